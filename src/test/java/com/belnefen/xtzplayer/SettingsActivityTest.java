/*
 * Drives the settings screen of a running app. setUp launches the main screen through AppRun,
 * clicks drawer row 8 and builds SettingsActivity from the intent that click started, so each test
 * works on a screen connected to the running PlaybackService. Tests click controls by id and read
 * the effect back from AppPrefs, the service, AudioDecoder's static flag and the observers on the
 * content resolver. run is shared by every step and is closed in tearDown.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.belnefen.AppRun;
import com.belnefen.library.AudioDecoder;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * The settings screen as the drawer's last row opens it, with the service running.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private AppRun run;
	private MainActivity main;
	private SettingsActivity settings;

	@Before
	public void setUp() {
		run = new AppRun();
		main = run.launch();
		// Row 8 must start SettingsActivity, which the assert on the started intent's class
		// checks; the position is passed as both position and id.
		main.drawerList.performItemClick(null, 8, 8);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		// setup() runs create, start and resume, so every control is inflated and shows its stored
		// state before a test clicks it.
		settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
	}

	@After
	public void tearDown() {
		run.close();
	}

	private void click(int id) {
		settings.findViewById(id).performClick();
	}

	/**
	 * Joins titles with single spaces and trims the trailing one, e.g. [Dusk, Noon] gives "Dusk
	 * Noon"; an empty list gives an empty string.
	 */
	private static String titles(ArrayList<SongItem> songs) {
		StringBuilder s = new StringBuilder();
		for (SongItem song : songs) {
			s.append(song.title).append(' ');
		}
		return s.toString().trim();
	}

	/** The service's watchers of the media store that start a rescan. */
	private int storeWatchers() {
		int n = 0;
		for (ContentObserver o : shadowOf(run.app.getContentResolver()).getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
			// Matching on the simple class name counts only observers of the class named
			// MediaStoreObserver and ignores any other observer registered on the same URI.
			n += o.getClass().getSimpleName().equals("MediaStoreObserver") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void eachControlIsSavedAndAppliedAtOnce() {
		// Auto-rescan is on at first; the service stops and starts watching the media as it is switched.
		assertEquals(1, storeWatchers());
		// Each click toggles the preference and the observer together; the count going 1, 0, 1
		// also shows that switching back on registers exactly one watcher, not a second one.
		click(R.id.auto_rescan);
		assertFalse(AppPrefs.isRescan(run.app));
		assertEquals(0, storeWatchers());
		click(R.id.auto_rescan);
		assertTrue(AppPrefs.isRescan(run.app));
		assertEquals(1, storeWatchers());

		// A single click per box must be enough: the preference is written on the click itself,
		// with no separate save step.
		click(R.id.resume_headset);
		click(R.id.volume_control_box);
		click(R.id.streaming_nsfw_box);
		assertTrue(AppPrefs.isResume(run.app));
		assertTrue(AppPrefs.isVolumeBar(run.app));
		assertFalse(AppPrefs.isStreamingNsfw(run.app));
		// The lock-screen controls are the system's from Lollipop on.
		assertEquals(View.GONE, settings.findViewById(R.id.media_control_parent).getVisibility());

		// The buffer choice stores 1 for large and 0 for normal and sets AudioDecoder.hiResEnabled
		// at once to match, so the decoder follows without a restart.
		click(R.id.audio_buffer_large);
		assertEquals(1, AppPrefs.getAudioBuffer(run.app));
		assertTrue(AudioDecoder.hiResEnabled);
		click(R.id.audio_buffer_normal);
		assertEquals(0, AppPrefs.getAudioBuffer(run.app));
		assertFalse(AudioDecoder.hiResEnabled);

		// The playing queue is sorted again, newest first, and the playing song stays current.
		ContentValues newest = new ContentValues();
		// Giving Midnight the largest date_added makes it the newest song, so a date sort must
		// move it to the front, while the alphabetical order puts it third.
		newest.put("date_added", 2000000000L);
		run.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newest, "title = ?", new String[] { "Midnight" });
		MediaQueryBuilder all = new MediaQueryBuilder();
		all.type = 3;
		all.exeScreen = 4;
		// The queue becomes the five songs in alphabetical order, with Dusk, the first of them, as
		// the current song.
		main.openQuery(all.build());
		PlaybackService service = run.service.get();
		assertEquals("Dusk Evening Midnight Morning Noon", titles(service.getSongList()));
		// sort_date stores order 1 and re-sorts the queue already loaded; Midnight moves to the
		// front while Dusk must remain the current song even though its position changed.
		click(R.id.sort_date);
		assertEquals(1, AppPrefs.getSortOrder(run.app));
		assertEquals("Midnight", service.getSongList().get(0).title);
		assertEquals("Dusk", service.getCurrentSong().title);
		// Switching back to the alphabetical sort restores the original queue exactly.
		click(R.id.sort_abc);
		assertEquals("Dusk Evening Midnight Morning Noon", titles(service.getSongList()));
	}

	@Test
	public void themeChangeReopensTheAppInIt() {
		// Dark is the starting theme, so the click on white is a real change.
		assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.theme_dark)).isChecked());
		click(R.id.theme_white);
		assertEquals(R.style.LightTheme, BelnefenApplication.currentTheme);
		assertEquals(0, AppPrefs.getTheme(run.app));
		Intent relaunch = shadowOf(settings).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), relaunch.getComponent().getClassName());
		// Masking checks that both CLEAR_TASK and NEW_TASK are set without failing on any other
		// flag; together they restart the app from IntroActivity with an empty back stack.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
				relaunch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
		// A freshly built MainActivity stands for the reopened app; getThemeResId is reached
		// through reflection to confirm it picks the light style from the saved setting.
		MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.style.LightTheme, (int) ReflectionHelpers.callInstanceMethod(reopened, "getThemeResId"));
	}

	@Test
	public void sleepTimerPausesPlaybackWhenItRunsOut() {
		MediaQueryBuilder all = new MediaQueryBuilder();
		all.type = 3;
		all.exeScreen = 4;
		main.openQuery(all.build());
		PlaybackService service = run.service.get();
		// Playback must already run, because the timer is expected to pause it later.
		assertTrue(service.isPlaying());

		click(R.id.timer_btn);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = dialog.getListView();
		// The dialog offers six entries; entry 0 is checked while no timer runs and, as the end of
		// the test shows, acts as Off.
		assertEquals(6, choices.getCount());
		assertEquals(0, choices.getCheckedItemPosition());
		// Entry 1 is the 15-minute choice: the toast is sleep_message formatted with 15, the
		// service records index 1 and playback goes on.
		choices.performItemClick(null, 1, 1);
		assertEquals(settings.getString(R.string.sleep_message, 15), ShadowToast.getTextOfLatestToast());
		assertEquals(1, service.getSleepTimerIndex());
		assertTrue(service.isPlaying());

		// A quarter of an hour later: one second is left.
		ReflectionHelpers.setField(service, "sleepRemaining", 1);
		// The countdown fires asynchronously, so the test polls until both the pause and the
		// expiry toast have happened; the index then falls back to 0.
		AppRun.await(() -> service.isPaused() && settings.getString(R.string.sleep_timer_expired).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, service.getSleepTimerIndex());

		// "Off" stops a running timer.
		click(R.id.timer_btn);
		// Entry 4 starts a second timer; the reopened dialog shows it checked, so the dialog reads
		// its selection from the service.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
		assertEquals(4, service.getSleepTimerIndex());
		click(R.id.timer_btn);
		choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(4, choices.getCheckedItemPosition());
		// Entry 0 while a timer runs cancels it, resets the index to 0 and shows the same expiry
		// toast as a timer that ran out.
		choices.performItemClick(null, 0, 0);
		assertEquals(0, service.getSleepTimerIndex());
		assertEquals(settings.getString(R.string.sleep_timer_expired), ShadowToast.getTextOfLatestToast());
	}
}
