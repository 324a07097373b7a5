/*
 * Exercises PlaybackService directly, with no activity: each test builds the service through
 * start, plays the album through the album helper and watches its state through a listener that
 * records codes and gains in codes. Decoding and audio writes run on real threads paced to real
 * time, so tests poll with await while advancing the main looper, and before a resume they wait in
 * awaitParked until the decoder thread is really waiting. setUp clears static state left by
 * earlier tests and places fresh song files; tearDown destroys the service, removes the pacing
 * listener and drains background tasks.
 */
package com.belnefen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.broadcast.PhoneStateReceiver;
import com.belnefen.library.AudioDecoder;
import com.belnefen.library.AudioProcessor;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.stubs.DeviceDecoder;
import com.belnefen.stubs.DeviceMedia;
import com.belnefen.stubs.MixServer;
import com.belnefen.tree.ContentQuery;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.MediaUtils;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The service playing the album "First Light" (Morning, Noon, Evening) from the device's store,
 * with the decoder threads running for real.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

	/** The device's output takes the audio in real time, so each 2 s song lasts 2 s. */
	private static final ShadowAudioTrack.OnAudioDataWrittenListener PACE = (track, data, format) -> {
		try {
			// Sleeps for the chunk's real duration: 4096 bytes at 44100 Hz with 4-byte frames
			// gives 4096000 / 176400 = 23 ms after integer division.
			Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getFrameSizeInBytes()));
		} catch (InterruptedException e) {
		}
	};

	/**
	 * The listener can be called off the test thread while await polls and tests clear the list,
	 * hence a concurrent list; it mixes Integer codes and Float gains, and contains(1) boxes to
	 * Integer, so a gain never matches.
	 */
	private final List<Object> codes = new CopyOnWriteArrayList<>();
	private final PlaybackListener listener = new PlaybackListener() {
		public void onStateChanged(int code) { codes.add(code); }
		public void onPregainChanged(float gain) { codes.add(gain); }
	};

	private Application app;
	private List<File> files;
	private ServiceController<PlaybackService> controller;
	private PlaybackService service;

	@Before
	public void setUp() {
		// AppPrefs keeps the first preferences it was given; each test has its own.
		AppPrefs.prefs = null;
		// So does the receiver's one call listener, registered with an earlier test's device.
		ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "phoneStateListener", null);
		app = RuntimeEnvironment.getApplication();
		// The placed files are kept so a test can overwrite one before the service opens it.
		files = DeviceMedia.placeSongs(app);
		ShadowAudioTrack.addAudioDataListener(PACE);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		ShadowAudioTrack.removeAudioDataListener(PACE);
		AppRun.drain();
	}

	private void start() {
		DeviceDecoder.install();
		controller = Robolectric.buildService(PlaybackService.class).create().startCommand(0, 0);
		service = controller.get();
		// The listener is added after create and the first start command, so nothing reported
		// during those reaches codes.
		service.addListener(listener);
	}

	/** The album's songs as AlbumDetailFragment asks to play one: type 9, the row's id marked. */
	private MediaQuery album(int track) {
		// Walks every row of the type 2 query and keeps column 0 of the last row whose column 2 is
		// "First Light"; with no match albumId stays -1.
		ContentQuery albums = MediaUtils.buildQuery(2, "invalid-x", -9999L, "invalid-x");
		long albumId = -1;
		try (Cursor c = app.getContentResolver().query(albums.uri, albums.projection, albums.selection.toString(), albums.selectionArgs, albums.sortOrder)) {
			while (c.moveToNext()) {
				if ("First Light".equals(c.getString(2))) {
					albumId = c.getLong(0);
				}
			}
		}
		ContentQuery songs = MediaUtils.buildQuery(9, "album_id", albumId, "invalid-x");
		MediaQueryBuilder builder = new MediaQueryBuilder();
		try (Cursor c = app.getContentResolver().query(songs.uri, songs.projection, songs.selection.toString(), songs.selectionArgs, songs.sortOrder)) {
			// The row at position track supplies the chosen song's id; track 1 is Noon, as the
			// first test expects.
			c.moveToPosition(track);
			builder.lExtraArg = c.getLong(0);
		}
		builder.exeScreen = 4;
		builder.type = 9;
		builder.keyColumn = "album_id";
		builder.lKey = albumId;
		builder.marked = true;
		return builder.build();
	}

	/** Polls for up to 10 s, running what the main looper has due meanwhile. */
	private static void await(BooleanSupplier condition) {
		// 500 polls of 20 ms sleep make about 10 s of real time, and each also moves the looper
		// clock 20 ms.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Waits until the paused decoder thread waits for its resume. Robolectric's codec keeps the
	 * thread interrupted when pause() interrupts it inside a codec call, so a resume before that
	 * wait would leave it spinning.
	 */
	private void awaitParked() {
		// Reads the private fields decoder and thread by name, so renaming either breaks this
		// helper.
		Object decoder = ReflectionHelpers.getField(service, "decoder");
		Thread thread = ReflectionHelpers.getField(decoder, "thread");
		// Only an untimed wait counts; TIMED_WAITING or BLOCKED keeps polling.
		await(() -> thread.getState() == Thread.State.WAITING);
	}

	private String song() {
		return service.getCurrentSong().title;
	}

	@Test
	public void playsTheQueueWithNextPreviousPauseAndCompletion() {
		start();
		service.playQuery(album(1));
		// playQuery sets the song and its position before returning; only the state code arrives
		// later, hence the await.
		assertEquals("Noon", song());
		assertEquals(1, service.getPosition());
		assertTrue(service.isPlaying());
		assertEquals("RAW", service.getNowPlayingInfo().format);
		assertEquals("44.1kHz", service.getNowPlayingInfo().detail);
		await(() -> codes.contains(1));

		// Next from the last index wraps: Noon (1), Evening (2), then Morning (0); previous from 0
		// wraps back to 2.
		assertTrue(service.playNext());
		assertEquals("Evening", song());
		assertTrue(service.playNext());
		assertEquals("Morning", song());
		assertEquals(0, service.getPosition());
		assertTrue(service.playPrevious());
		assertEquals("Evening", song());
		assertEquals(2, service.getPosition());

		// Cleared so that code 2 can only come from this pause, and code 1 below only from the
		// resume.
		codes.clear();
		service.pause();
		assertTrue(service.isPaused());
		assertTrue(codes.contains(2));
		awaitParked();
		codes.clear();
		service.resume();
		assertTrue(service.isPlaying());
		assertTrue(codes.contains(1));

		// The queue repeats by default: the last song ends and the first follows.
		await(() -> codes.contains(5));
		// The end code 4 must be recorded before code 5.
		assertTrue(codes.indexOf(4) < codes.indexOf(5));
		assertEquals("Morning", song());

		// All, one, then off: the end of the last song stops playback there.
		service.getEndActionIcon(false, false);
		// The first call stepped repeat-all on; this one steps to off, returns its icon and saves
		// the mode where AppPrefs.getRepeat reads it.
		assertEquals(R.drawable.icon_repeat_off, service.getEndActionIcon(false, false));
		assertEquals(PlaybackService.REPEAT_OFF, AppPrefs.getRepeat(app));
		// Previous from Morning (0) wraps to Evening (2), the last song, so its end with repeat
		// off stops the service there and the last code is 2.
		service.playPrevious();
		await(() -> service.isStopped());
		assertEquals("Evening", song());
		assertEquals(2, codes.get(codes.size() - 1));
	}

	/** True while the decoder thread waits for pauseLock on its way into the wait in run. */
	private static boolean heldAtPauseCheck(Thread thread) {
		StackTraceElement[] stack = thread.getStackTrace();
		// A top frame named run means the thread is blocked in run itself, on the pause check's
		// monitor, not in a callee; the length check covers a thread with no frames.
		return thread.getState() == Thread.State.BLOCKED && stack.length > 0 && stack[0].getMethodName().equals("run");
	}

	@Test
	public void aParkedDecoderGivesWayToANewStartAndAResumeAtItsPauseCheckIsKept() throws Exception {
		start();
		service.playQuery(album(0));
		await(() -> codes.contains(1));
		service.pause();
		awaitParked();
		// Started again without a stop: the parked run returns and the new one plays.
		AudioDecoder decoder = ReflectionHelpers.getField(service, "decoder");
		Thread parked = ReflectionHelpers.getField(decoder, "thread");
		codes.clear();
		decoder.start();
		try {
			await(() -> codes.contains(1));
		} finally {
			// Lets a run still parked return, so that the service can stop.
			parked.interrupt();
		}

		// A pause, then a resume while the thread is past its paused check but not yet waiting.
		Object pauseLock = ReflectionHelpers.getField(decoder, "pauseLock");
		Thread thread = ReflectionHelpers.getField(decoder, "thread");
		// Holding pauseLock here blocks the decoder at its pause check once paused; resume lands
		// in that window and the lock is let go only after it.
		synchronized (pauseLock) {
			service.pause();
			await(() -> heldAtPauseCheck(thread));
			// Monitors are reentrant, so resume can take pauseLock on this thread too.
			service.resume();
		}
		// A growing position shows the resume given before the thread reached its wait was not
		// lost.
		long at = service.getPlaybackPosition();
		await(() -> service.getPlaybackPosition() > at);
	}

	/** The descriptors this process has open on album art files. */
	private static int openAlbumArt() throws IOException {
		int open = 0;
		// Each entry of /proc/self/fd links to what the descriptor has open, so this count works
		// only on Linux.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					open += Files.readSymbolicLink(fd).toString().contains("/albumart/") ? 1 : 0;
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		return open;
	}

	@Test
	public void theNotificationAndTheLockScreenCloseTheAlbumArtTheyRead() throws Exception {
		start();
		service.playQuery(album(0));
		await(() -> shadowOf(service).getLastForegroundNotification() != null);
		// Drains so the first posting's art reads are over before the baseline is counted.
		AppRun.drain();
		int open = openAlbumArt();
		// The pause posts both again, and each reads the art.
		service.pause();
		AppRun.drain();
		// An equal count means every art file opened for the pause was closed again.
		assertEquals(open, openAlbumArt());
	}

	@Test
	public void dspSettingsReachTheEngineAndOutliveTheService() {
		start();
		service.setDctEnabled(false);
		// Bank 2 with value 4 must reach the engine as peq mode 2 and preset 4.
		service.setDspValue(2, 4);
		service.setPregain(0);
		AudioProcessor processor = AudioProcessor.getInstance();
		assertFalse(processor.isPeqEnabled());
		assertEquals(2, processor.getPeqMode());
		assertEquals(4, processor.getPeqPreset());
		// setPregain reports through onPregainChanged, so the first recorded entry is the Float 0.
		assertEquals(0f, codes.get(0));

		// -6 dB is a linear gain of 0.501.
		processor.setPreSrcEnabled(false);
		// processFrames changes the array in place, so pcm is read back afterwards.
		processor.initSession(44100);
		byte[] pcm = { 0x10, 0x27, 0x10, 0x27 };
		processor.processFrames(pcm, pcm.length);
		// The first sample is little-endian 0x2710, i.e. 10000; at 0.501 it should come out near
		// 5012, within 2.
		assertEquals(5012, (pcm[0] & 0xff) | (pcm[1] << 8), 2);

		// A new service (the old one released the engine) applies the saved settings again.
		controller.destroy();
		start();
		processor = AudioProcessor.getInstance();
		assertFalse(processor.isPeqEnabled());
		assertEquals(2, processor.getPeqMode());
		assertEquals(4, processor.getPeqPreset());
		assertEquals(2, service.getDspBank());
		assertEquals(4, service.getDspValue(2));
	}

	@Test
	public void aSongTheDecoderCannotOpenShowsTheWrongSongToast() throws Exception {
		// The second placed file is replaced with text before the service starts, and the album is
		// then played from track 1.
		Files.write(files.get(1).toPath(), "not audio".getBytes());
		start();
		service.playQuery(album(1));
		// The toast comes from a message on the main looper, so the looper runs first.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.wrong_song), ShadowToast.getTextOfLatestToast());
		assertTrue(service.isStopped());
	}

	/** Sends the notification's own PendingIntent for the action, as the system does on a tap. */
	private void tap(String action) throws Exception {
		// The intent must match the notification's in action and component, or FLAG_NO_CREATE
		// makes getService return null and send fails.
		Intent intent = new Intent("com.belnefen.xtzplayer." + action).setClassName(app, PlaybackService.class.getName());
		PendingIntent.getService(app, 0, intent, PendingIntent.FLAG_NO_CREATE).send();
		// Robolectric only records the started service; the controller delivers that intent to
		// onStartCommand.
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
	}

	@Test
	public void notificationButtonsReachTheService() throws Exception {
		start();
		service.playQuery(album(0));
		service.pause();
		awaitParked();
		// The taps start from a parked pause, so the first toggle resumes and the second pauses
		// again.
		await(() -> shadowOf(service).getLastForegroundNotification() != null);
		tap("TOGGLE_PLAYBACK_NOTIFICATION");
		assertTrue(service.isPlaying());
		tap("TOGGLE_PLAYBACK_NOTIFICATION");
		assertTrue(service.isPaused());
		tap("NEXT_NOTIFICATION");
		assertEquals("Noon", song());
		tap("PREVIOUS_NOTIFICATION");
		assertEquals("Morning", song());
		tap("ACTION_LAUNCH_PLAYERACTIVITY");
		assertEquals("com.belnefen.xtzplayer.PlayerActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap("CLOSE_NOTIFICATION");
		assertTrue(service.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(PlaybackState.STATE_STOPPED, ((PlaybackState) ReflectionHelpers.getField(service.mediaSession, "mPlaybackState")).getState());
		assertEquals(RemoteControlClient.PLAYSTATE_STOPPED, (int) ReflectionHelpers.getField(service.remoteControlClient, "mPlaybackState"));
	}

	@Test
	public void lockScreenShowsTheSongAndTheState() {
		start();
		service.playQuery(album(0));
		await(() -> codes.contains(1));
		service.pause();
		RemoteControlClient lockScreen = service.remoteControlClient;
		// The lock-screen metadata is applied after pause returns, so it is polled before the
		// bundle is read.
		await(() -> ((Bundle) ReflectionHelpers.getField(lockScreen, "mMetadata")).containsKey("7"));
		Bundle metadata = ReflectionHelpers.getField(lockScreen, "mMetadata");
		assertEquals("Morning", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
		assertEquals("Alpha Band", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
		assertEquals("First Light", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ALBUM)));
		assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, (int) ReflectionHelpers.getField(lockScreen, "mPlaybackState"));
		awaitParked();
		service.resume();
		assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(lockScreen, "mPlaybackState"));
		await(() -> service.mediaSession != null && service.mediaSession.isActive());
		// Another app clears the media-button setting while this one plays.
		app.getContentResolver().notifyChange(Settings.System.getUriFor("media_button_receiver"), null);
		ShadowLooper.idleMainLooper();

		service.removeMediaControls();
		assertFalse(PlaybackService.isRegistrationEnabled());
	}

	private String notificationText(int id) {
		// Inflates the last foreground notification's RemoteViews to read one text view.
		View view = shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void aMixPlayedAfterTheQueueShowsItsTrackInTheNotification() throws Exception {
		start();
		service.playQuery(album(0));
		await(() -> shadowOf(service).getLastForegroundNotification() != null);
		assertEquals("Morning", notificationText(R.id.title));
		assertEquals("Alpha Band", notificationText(R.id.artist));
		MixServer server = MixServer.start();
		try {
			// Cleared so getMixClient builds its client anew rather than using one kept from an
			// earlier test.
			BelnefenApplication.mixClient = null;
			service.playMix(BelnefenApplication.getMixClient().loadMix(1001));
			await(() -> service.getCurrentTrack() != null && service.isPlaying());
			// Paused, so that the 2 s track stays while the notification is posted again.
			service.pause();
			// The notification is posted again after the pause, so the test waits until its title
			// matches the mix track.
			await(() -> service.getCurrentTrack().getName().equals(notificationText(R.id.title)));
			assertEquals(service.getCurrentTrack().getPerformer(), notificationText(R.id.artist));
		} finally {
			server.stop();
		}
	}

	@Test
	public void headsetUnplugAndNoisyPauseAndPlugResumes() {
		// Set in the preferences before the service starts, so the new service reads it.
		AppPrefs.setResume(app, true);
		start();
		service.playQuery(album(0));
		// The state extra is 0 for unplugged and 1 for plugged, as ACTION_HEADSET_PLUG defines.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		ShadowLooper.idleMainLooper();
		assertTrue(service.isPaused());
		awaitParked();
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Advances 1.7 s so a resume posted with a delay up to that length has run.
		ShadowLooper.idleMainLooper(1700, TimeUnit.MILLISECONDS);
		assertTrue(service.isPlaying());
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		ShadowLooper.idleMainLooper();
		assertTrue(service.isPaused());
	}

	@Test
	public void headsetButtonPressedOnceTwiceThrice() {
		start();
		service.playQuery(album(0));
		// The session callback that NotificationTask sets.
		MediaButtonCallback session = new MediaButtonCallback(new NotificationTask(service, service));
		// Rounds of 1, 2 and 3 presses follow on one another: one pauses Morning, two skip on to
		// Noon and play, three go back to Morning and play.
		for (int presses = 1; presses <= 3; presses++) {
			for (int i = 0; i < presses; i++) {
				session.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
						.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
				ShadowLooper.idleMainLooper();
			}
			// 600 ms of looper time lets the delayed action for the counted presses run before the
			// check.
			ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
			if (presses == 1) {
				assertTrue(service.isPaused());
			} else {
				assertEquals(presses == 2 ? "Noon" : "Morning", song());
				assertTrue(service.isPlaying());
			}
		}
	}

	@Test
	public void aCallPausesAndItsEndResumes() {
		start();
		service.playQuery(album(0));
		// The first broadcast gets PhoneStateReceiver to register its listener, which setCallState
		// then reaches.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(service.isPaused());
		awaitParked();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The device announces each call state with a broadcast; one listener stays registered.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// One second of looper time lets the resume after the idle state run.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(service.isPlaying());
		// The second broadcast must not register another listener.
		assertEquals(1, ReflectionHelpers.<Map<?, ?>>getField(shadowOf(telephony), "phoneStateRegistrations").size());
	}

	@Test
	public void aColdStartLoadsTheQueueThatPlayedLast() {
		start();
		service.playQuery(album(0));
		service.playNext();
		controller.destroy();
		// Nulled so that, if the next start fails, tearDown does not destroy the old service a
		// second time.
		controller = null;
		assertFalse(PlaybackService.isRunning());

		start();
		assertTrue(service.isStopped());
		// The cold start restores all three songs with Noon current, yet stays stopped until play.
		assertEquals(3, service.getPlaylistSize());
		assertEquals("Noon", song());
		service.play();
		assertTrue(service.isPlaying());
	}
}
