/*
 * Builds and tears down one simulated device per test under Robolectric. The constructor clears
 * static state that outlives a test, then installs the songs, the decoder and a real-time pace on
 * audio output; launch drives the intro screen to MainActivity and starts the service it asked
 * for; close destroys that service and waits out background work. The static await and drain
 * helpers poll while advancing the main looper, because results come from real background threads
 * and reach the app through posted messages.
 */
package com.belnefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belnefen.service.PlaybackService;
import com.belnefen.stubs.DeviceDecoder;
import com.belnefen.stubs.DeviceMedia;
import com.belnefen.stubs.TwitterServer;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.TwitterTokenStore;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.belnefen.xtzplayer.IntroActivity;
import com.belnefen.xtzplayer.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import twitter4j.TwitterFactory;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The program as the device runs it in a test: the songs placed on its storage ("Alpha Band"/"First
 * Light": Morning, Noon, Evening; "Beta Trio"/"Night Drive": Dusk, Midnight; playlist Favourites),
 * audio output in real time, the launcher followed to the main screen and the service it starts.
 */
public final class AppRun {

	/** The device's output takes the audio in real time, so each 2 s song lasts 2 s. */
	private static final ShadowAudioTrack.OnAudioDataWrittenListener PACE = (track, data, format) -> {
		try {
			// Sleeps for the chunk's play time, bytes over sample rate times frame size;
			// multiplying by 1000L first keeps short chunks from truncating to zero, e.g. 17640
			// bytes at 44100 Hz with 4-byte frames sleeps 100 ms.
			Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getFrameSizeInBytes()));
		} catch (InterruptedException e) {
		}
	};

	public final Application app;
	public MainActivity main;
	public ServiceController<PlaybackService> service;

	/** A new device with the songs on it; call {@link #close()} after the test. */
	public AppRun() {
		// The app keeps its preferences and its mix web client in static fields, which outlive a test.
		AppPrefs.prefs = null;
		BelnefenApplication.mixClient = null;
		// So does the support library's local broadcast manager, with the receivers of earlier screens.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// And its Twitter token, which twitter4j's one client also keeps; the client talks to the stand-in.
		TwitterTokenStore.prefs = null;
		TwitterServer.start();
		// The singleton client outlives tests, so a token set by an earlier test is cleared
		// whenever its authorization is enabled.
		if (TwitterFactory.getSingleton().getAuthorization().isEnabled()) {
			TwitterFactory.getSingleton().setOAuthAccessToken(null);
		}
		app = RuntimeEnvironment.getApplication();
		DeviceMedia.placeSongs(app);
		DeviceDecoder.install();
		// The listener list is static on ShadowAudioTrack, so close must remove this same PACE or
		// it stays for later tests.
		ShadowAudioTrack.addAudioDataListener(PACE);
	}

	/** Starts the launcher activity and follows it to the main screen and the service it starts. */
	public MainActivity launch() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// Five seconds of looper time let the intro's posted work start the next activity, which
		// is then read back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent next = shadowOf(intro).getNextStartedActivity();
		// MainActivity gets exactly the intent the intro started, extras included.
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Robolectric records the started service without running it, so it is built from that
		// recorded intent and given one start command with startId 1.
		service = Robolectric.buildService(PlaybackService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		return main;
	}

	/**
	 * Destroys the service before draining, so tasks its teardown leaves behind still finish
	 * within this test.
	 */
	public void close() {
		if (service != null) {
			service.destroy();
		}
		ShadowAudioTrack.removeAudioDataListener(PACE);
		drain();
	}

	/**
	 * Lets the app's background tasks finish and deliver their results on the main thread within
	 * this test, so that none reaches the next test's device.
	 */
	public static void drain() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Ends after three polls in a row find no active thread and an empty queue, or after 250
		// polls; a busy poll resets quiet, so idle, idle, busy, idle, idle, idle stops at the
		// sixth.
		for (int quiet = 0, i = 0; quiet < 3 && i < 250; i++) {
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			// Each poll also runs 20 ms of main-looper work, where task results are delivered and
			// may start new tasks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Polls for up to 5 s, running what the main looper has due meanwhile. */
	public static void await(BooleanSupplier condition) {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		// Checks once more so that a timeout fails the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}
}
