package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.belnefen.adapter.SearchSuggestionAdapter;
import com.belnefen.service.PlaybackService;
import com.belnefen.stubs.DeviceDecoder;
import com.belnefen.stubs.DeviceMedia;
import com.belnefen.ui.AlbumDetailFragment;
import com.belnefen.ui.CategoryListFragment;
import com.belnefen.utils.AppPrefs;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The main screen as the launcher reaches it, with the device's songs ("Alpha Band"/"First Light":
 * Morning, Noon, Evening; "Beta Trio"/"Night Drive": Dusk, Midnight) and the service running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** The device's output plays in real time, so a song lasts its 2 s. */
	private static final ShadowAudioTrack.OnAudioDataWrittenListener PACE = (track, data, format) -> {
		try {
			Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getFrameSizeInBytes()));
		} catch (InterruptedException e) {
		}
	};

	private Application app;
	private MainActivity activity;
	private ServiceController<PlaybackService> service;

	@Before
	public void setUp() {
		// A new device: the app keeps its preferences in a static field, which outlives a test.
		AppPrefs.prefs = null;
		app = RuntimeEnvironment.getApplication();
		DeviceMedia.placeSongs(app);
		DeviceDecoder.install();
		ShadowAudioTrack.addAudioDataListener(PACE);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IntroActivity.SPLASH_MS));
		Intent main = shadowOf(intro).getNextStartedActivity();
		assertTrue(intro.isFinishing());
		activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		service.destroy();
		ShadowAudioTrack.removeAudioDataListener(PACE);
	}

	/** Polls for up to 5 s, running what the main looper has due meanwhile. */
	private static void await(BooleanSupplier condition) {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void launchReachesTheCategoryList() {
		CategoryListFragment home = (CategoryListFragment) activity.getFragmentManager().findFragmentById(R.id.main_content);
		assertEquals(6, home.getListView().getCount());
		assertEquals("Category", activity.getActionBar().getTitle());
		assertEquals(9, activity.drawerList.getCount());
	}

	@Test
	public void localSearchSuggestsArtistAlbumAndSongAndPlaysTheTappedSong() {
		MenuItem search = activity.optionsMenu.findItem(R.id.action_search);
		search.expandActionView();
		activity.searchView.setQuery("e", false);
		await(() -> activity.searchView.getSuggestionsAdapter() instanceof SearchSuggestionAdapter);
		SearchSuggestionAdapter suggestions = (SearchSuggestionAdapter) activity.searchView.getSuggestionsAdapter();
		assertEquals(3, suggestions.getCount());
		assertEquals("Beta Trio", suggestions.getItemAt(0).getTitle());
		assertEquals("Night Drive", suggestions.getItemAt(1).getTitle());
		assertEquals("Evening", suggestions.getItemAt(2).getTitle());

		new SuggestionClickListener(activity, search).onSuggestionClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof AlbumDetailFragment);
		search.expandActionView();
		activity.searchView.setQuery("e", false);
		shadowOf(Looper.getMainLooper()).idle();
		new SuggestionClickListener(activity, search).onSuggestionClick(2);
		assertTrue(service.get().isPlaying());
		assertEquals("Evening", service.get().getCurrentSong().artist);
	}

	@Test
	public void nowPlayingBarShowsTheSongAndPlaysAndPauses() {
		activity.playPauseButton.performClick();
		assertEquals(app.getString(R.string.no_playlist), ShadowToast.getTextOfLatestToast());

		activity.searchLocal("Noon");
		shadowOf(Looper.getMainLooper()).idle();
		activity.openQuery(((SearchSuggestionAdapter) activity.searchView.getSuggestionsAdapter()).getItemAt(0));
		await(() -> "Noon".contentEquals(activity.titleView.getText()));
		assertEquals("Alpha Band - First Light", activity.subtitleView.getText().toString());

		activity.playPauseButton.performClick();
		assertTrue(service.get().isPaused());
		activity.playPauseButton.performClick();
		assertTrue(service.get().isPlaying());
	}
}
