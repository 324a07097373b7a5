/*
 * Drives the two home-screen widgets under Robolectric. Each test creates a widget through the
 * shadow AppWidgetManager, clicks its buttons and idles the main looper, then checks both the
 * PlaybackService state and the text and images the widget redraws. One test works against a
 * service already running from a launched MainActivity. The other presses a button while no
 * service exists, so it must take the start intent the widget sent and build the service from it.
 * All app state lives in the AppRun instance, which is closed after every test.
 */
package com.belnefen.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.service.PlaybackService;
import com.belnefen.ui.AlbumDetailFragment;
import com.belnefen.utils.AppPrefs;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Both widgets placed on the home screen, their buttons pressed as the launcher would send their
 * PendingIntents, with the device's songs ("First Light": Morning, Noon, Evening).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own AppRun; its service
	 * field is filled by launch() or by startedByWidget.
	 */
	private final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.close();
	}

	private View place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
		// The shadow manager hosts the widget in the test's own application, so its views can be
		// read and clicked directly.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(run.app));
		// The first widget of a provider is drawn on the host's APPWIDGET_ENABLED.
		int id = widgets.createWidget(provider, layout);
		// A click listener on play/pause shows the provider has bound its PendingIntents; pressing
		// before that would click an unbound layout and do nothing.
		AppRun.await(() -> widgets.getViewFor(id).findViewById(R.id.wg_play_pause).hasOnClickListeners());
		return widgets.getViewFor(id);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static void press(View widget, int id) {
		widget.findViewById(id).performClick();
		// Idling delivers the broadcast or service start the click queued, so the next assertion
		// sees the effect of the press.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens "First Light" on the main screen and taps its first song. */
	private void playFirstLight(MainActivity main) {
		// lKey takes the album's _id from the store and is matched against album_id; if no "First
		// Light" row exists, moveToFirst fails and getLong throws.
		MediaQueryBuilder album = new MediaQueryBuilder();
		try (Cursor c = run.app.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "album=?", new String[] { "First Light" }, null)) {
			c.moveToFirst();
			album.lKey = c.getLong(0);
		}
		album.exeScreen = 3;
		album.type = 9;
		album.keyColumn = "album_id";
		main.openQuery(album.build());
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((AlbumDetailFragment) main.getFragmentManager().findFragmentById(R.id.main_content)).getListView();
		// Position 0 is the album header, so the test waits until the first song row (position 1)
		// exists before clicking it.
		AppRun.await(() -> list.getChildCount() > 1);
		list.performItemClick(list.getChildAt(1), 1, 0);
	}

	/** The service as the system starts it for the widget's press. */
	private PlaybackService startedByWidget(String action) {
		// The press could not reach a running service, so the app instead asked the system to
		// start one; the shadow application records that intent.
		Intent start = shadowOf(run.app).getNextStartedService();
		assertEquals(action, start.getAction());
		assertTrue(start.getBooleanExtra("com.belnefen.xtzplayer.START_SERVICE", false));
		// Building the service from the recorded intent, with startCommand(0, 2) as flags and
		// start id, replays how the system delivers the widget's action.
		run.service = Robolectric.buildService(PlaybackService.class, start).create().startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		return run.service.get();
	}

	@Test
	public void buttonsDriveTheServiceAndTheWidgetShowsTheSong() {
		View widget = place(PlayerWidget.class, R.layout.player_widget);
		MainActivity main = run.launch();
		PlaybackService service = run.service.get();
		playFirstLight(main);
		AppRun.await(() -> text(widget, R.id.wg_title).equals("Morning"));
		// The large widget puts artist and album on one line, joined by " - ".
		assertEquals("Alpha Band - First Light", text(widget, R.id.wg_artist_album));

		press(widget, R.id.wg_next);
		AppRun.await(() -> text(widget, R.id.wg_title).equals("Noon"));
		press(widget, R.id.wg_play_pause);
		assertTrue(service.isPaused());
		// The widget redraws after the service changes state, so the test waits for play/pause to
		// show the play selector instead of reading it at once.
		AppRun.await(() -> shadowOf(((ImageView) widget.findViewById(R.id.wg_play_pause)).getDrawable()).getCreatedFromResId() == R.drawable.widget_play_selector);
		press(widget, R.id.wg_previous);
		// Previous from Noon goes back to Morning and resumes playback that was paused one step
		// earlier.
		AppRun.await(() -> service.isPlaying() && text(widget, R.id.wg_title).equals("Morning"));

		press(widget, R.id.end_action);
		// The end-action press writes its mode through AppPrefs, so the result is read from
		// preferences and not from the service.
		assertEquals(52, AppPrefs.getRepeat(run.app));
		press(widget, R.id.shuffle);
		assertTrue(PlaybackService.isShuffleOn());
		// Turning shuffle on leaves the current song where it was.
		assertEquals("Morning", service.getCurrentSong().title);

		press(widget, R.id.wg_album_art);
		Intent open = shadowOf(run.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The album-art press opens MainActivity with a start_status extra whose value is compared
		// as given.
		assertEquals(50, open.getIntExtra("start_status", 0));
	}

	@Test
	public void aPressWithoutTheServiceStartsItOnTheLastQueue() {
		View widget = place(PlayerWidgetSmall.class, R.layout.player_widget_small);
		// Nothing has played yet: the started service has nothing to play.
		int toasts = ShadowToast.shownToastCount();
		press(widget, R.id.wg_play_pause);
		startedByWidget("com.belnefen.xtzplayer.WIDGET_SMALL_PLAY");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(run.app.getString(R.string.no_playlist), ShadowToast.getTextOfLatestToast());
		// The service that had nothing to play is destroyed so the launch below builds a fresh
		// one.
		run.service.destroy();

		playFirstLight(run.launch());
		AppRun.await(() -> run.service.get().isPlaying());
		run.service.destroy();
		run.service = null;

		// With the service gone again, Next starts it on the queue it last held (First Light,
		// stopped on Morning) and moves to Noon.
		press(widget, R.id.wg_next);
		PlaybackService service = startedByWidget("com.belnefen.xtzplayer.WIDGET_SMALL_NEXT");
		// The small widget shows artist, album and title on one line as "artist - album / title".
		AppRun.await(() -> service.isPlaying() && text(widget, R.id.wg_artist_album).equals("Alpha Band - First Light / Noon"));
	}
}
