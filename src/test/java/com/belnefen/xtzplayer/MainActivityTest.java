/*
 * Launches MainActivity through an AppRun fixture, which brings up the playback service with it,
 * and closes the run after each test. The tests reach the screen through its exposed fields and
 * read the service through its ServiceController. Work posted to the main looper is run with
 * idle() or awaited with AppRun.await before anything is read.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import com.belnefen.AppRun;
import com.belnefen.adapter.SearchSuggestionAdapter;
import com.belnefen.service.PlaybackService;
import com.belnefen.ui.AlbumDetailFragment;
import com.belnefen.ui.CategoryListFragment;
import com.belnefen.ui.LibraryFragment;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;


/**
 * The main screen as the launcher reaches it, with the device's songs ("Alpha Band"/"First Light":
 * Morning, Noon, Evening; "Beta Trio"/"Night Drive": Dusk, Midnight) and the service running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private AppRun run;
	private Application app;
	private MainActivity activity;
	private ServiceController<PlaybackService> service;

	@Before
	public void setUp() {
		run = new AppRun();
		app = run.app;
		activity = run.launch();
		service = run.service;
	}

	@After
	public void tearDown() {
		run.close();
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
		// The suggestions adapter is swapped in asynchronously, so it is awaited rather than read
		// right after setQuery.
		AppRun.await(() -> activity.searchView.getSuggestionsAdapter() instanceof SearchSuggestionAdapter);
		SearchSuggestionAdapter suggestions = (SearchSuggestionAdapter) activity.searchView.getSuggestionsAdapter();
		// Of the fixture's names only Beta Trio, Night Drive and Evening contain an "e", giving
		// one artist, one album and one song, in that order.
		assertEquals(3, suggestions.getCount());
		assertEquals("Beta Trio", suggestions.getItemAt(0).getTitle());
		assertEquals("Night Drive", suggestions.getItemAt(1).getTitle());
		assertEquals("Evening", suggestions.getItemAt(2).getTitle());

		// Position 1 is the album, and tapping it opens the album's detail screen once idling has
		// run the fragment transaction.
		new SuggestionClickListener(activity, search).onSuggestionClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof AlbumDetailFragment);
		// The suggestions are filled again before the second tap; position 2 is the song, and
		// tapping it plays Evening.
		search.expandActionView();
		activity.searchView.setQuery("e", false);
		shadowOf(Looper.getMainLooper()).idle();
		new SuggestionClickListener(activity, search).onSuggestionClick(2);
		assertTrue(service.get().isPlaying());
		assertEquals("Evening", service.get().getCurrentSong().title);
	}

	@Test
	public void playButtonWithoutTheServiceSaysThereIsNoPlaylist() {
		// The system has not (re)created the service yet.
		service.destroy();
		// Cleared so that nothing later reaches the destroyed controller through the run.
		run.service = null;
		activity.playPauseButton.performClick();
		assertEquals(app.getString(R.string.no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nowPlayingBarShowsTheSongAndPlaysAndPauses() {
		// Before anything has played, even a running service only yields the no_playlist toast.
		activity.playPauseButton.performClick();
		assertEquals(app.getString(R.string.no_playlist), ShadowToast.getTextOfLatestToast());

		// The first suggestion for "Noon" is opened once idling has filled the suggestions; the
		// bar is awaited because it updates asynchronously.
		activity.searchLocal("Noon");
		shadowOf(Looper.getMainLooper()).idle();
		activity.openQuery(((SearchSuggestionAdapter) activity.searchView.getSuggestionsAdapter()).getItemAt(0));
		AppRun.await(() -> "Noon".contentEquals(activity.titleView.getText()));
		assertEquals("Alpha Band - First Light", activity.subtitleView.getText().toString());

		// Each click toggles the running song: the first pauses it and the second resumes it.
		activity.playPauseButton.performClick();
		assertTrue(service.get().isPaused());
		activity.playPauseButton.performClick();
		assertTrue(service.get().isPlaying());

		// Started from Songs, Midnight ends by itself and the bar follows the next song.
		activity.onCategorySelected(3, "song", "Songs");
		shadowOf(Looper.getMainLooper()).idle();
		ListView songs = ((LibraryFragment) activity.getFragmentManager().findFragmentById(R.id.main_content)).getListView();
		// Row 3 is clicked only after the list has filled, with the adapter's own view and id, as
		// a real tap would give.
		AppRun.await(() -> songs.getCount() == 7);
		songs.performItemClick(songs.getAdapter().getView(3, null, songs), 3, songs.getAdapter().getItemId(3));
		AppRun.await(() -> "Midnight".contentEquals(activity.titleView.getText()));
		AppRun.await(() -> "Morning".contentEquals(activity.titleView.getText()));
	}
}
