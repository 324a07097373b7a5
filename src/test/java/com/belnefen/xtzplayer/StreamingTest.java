/*
 * Plays mixes from a MixServer started for each test: setUp starts the server before launching the
 * app, and tearDown closes the app before stopping the server. openStreaming opens the streaming
 * section and returns its fragment; playFirstMix waits for the twenty-mix list, taps the first mix
 * and pauses once its first track is loaded. Tests follow the path from the list and the search
 * through PlaybackService to the main and player screens. AppRun.await waits wherever results come
 * from the server or through posted work, and the server's recorded reports are read back.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.adapter.SearchAdapter;
import com.belnefen.adapter.StreamingTrackAdapter;
import com.belnefen.api.model.Mix;
import com.belnefen.service.PlaybackService;
import com.belnefen.stubs.MixServer;
import com.belnefen.ui.StreamingFragment;
import com.belnefen.utils.DragSortListView;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Streaming from the mix web API stand-in: by plays "Focus Mode" (Still Water, Grid by Marco Vell)
 * leads the list and "Coffee Shop Acoustic" (Latte, Corner Table) follows; the tags with "ro" are
 * electronic (5 mixes), rock (4) and retro (2).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

	private AppRun run;
	private MixServer server;
	private MainActivity main;

	@Before
	public void setUp() {
		run = new AppRun();
		server = MixServer.start();
		main = run.launch();
	}

	@After
	public void tearDown() {
		run.close();
		server.stop();
	}

	private StreamingFragment openStreaming() {
		// Section 18 is opened with the tag "streaming"; idling lets the fragment transaction
		// commit, so the fragment can be found in main_content.
		main.openSection(18, "streaming", main.getString(R.string.streaming));
		shadowOf(Looper.getMainLooper()).idle();
		return (StreamingFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
	}

	private static String names(ListAdapter mixes) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < mixes.getCount(); i++) {
			// Every name is followed by ';', so mixes A, B and C give "A;B;C;", and an empty list
			// gives an empty string.
			names.append(((Mix) mixes.getItem(i)).getName()).append(';');
		}
		return names.toString();
	}

	/**
	 * Taps the first mix of the list and waits until its first track plays, then pauses it so the
	 * 2 s track does not end while the screens are checked.
	 */
	private PlaybackService playFirstMix() {
		StreamingFragment streaming = openStreaming();
		// The test waits for all 20 mixes, so position 0 is the mix that leads the list when it is
		// tapped.
		AppRun.await(() -> streaming.getListAdapter().getCount() == 20);
		ListView list = streaming.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		PlaybackService service = run.service.get();
		// Playing alone is not enough: the track must be set and main.loadingTrack cleared, so the
		// screens have finished loading before the pause.
		AppRun.await(() -> service.isPlaying() && service.getCurrentTrack() != null && !main.loadingTrack);
		service.pause();
		return service;
	}

	@Test
	public void searchWhileStreamingSuggestsTagsAndListsTheTappedTagsMixes() {
		StreamingFragment streaming = openStreaming();
		AppRun.await(() -> streaming.getListAdapter().getCount() == 20);
		MenuItem search = main.optionsMenu.findItem(R.id.action_search);
		// The search view must be expanded before a query is set; false types the query without
		// submitting it.
		search.expandActionView();
		main.searchView.setQuery("ro", false);
		// While streaming is shown, the suggestions switch to a SearchAdapter of tags, filled
		// asynchronously in the order electronic, rock, retro.
		AppRun.await(() -> main.searchView.getSuggestionsAdapter() instanceof SearchAdapter);
		SearchAdapter tags = (SearchAdapter) main.searchView.getSuggestionsAdapter();
		assertEquals(3, tags.getCount());
		assertEquals("electronic", tags.getSuggestion(0));
		assertEquals("rock", tags.getSuggestion(1));
		assertEquals("retro", tags.getSuggestion(2));

		// Suggestion 1 is rock; the list then holds exactly rock's four mixes in the server's
		// order.
		new SuggestionClickListener(main, search).onSuggestionClick(1);
		AppRun.await(() -> names(streaming.getListAdapter()).equals("Garage Days;Indie Discoveries;Retro Rock Revival;Loud And Live;"));
	}

	@Test
	public void offlineTheListAndTheSearchShowTheNoNetworkMessage() {
		// A null active network makes the app see no connection, so the list load ends with the
		// no-network toast and no rows.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StreamingFragment streaming = openStreaming();
		AppRun.await(() -> main.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, streaming.getListAdapter().getCount());

		// The toast record is reset so that the search's own no-network toast is awaited, not the
		// one left by the list.
		ShadowToast.reset();
		main.optionsMenu.findItem(R.id.action_search).expandActionView();
		main.searchView.setQuery("ro", false);
		AppRun.await(() -> main.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aTappedMixPlaysTrackByTrackThenTheNextMix() {
		PlaybackService service = playFirstMix();
		assertEquals("Focus Mode", service.getCurrentMix().getName());
		assertEquals("Still Water", service.getCurrentTrack().getName());
		// The title and subtitle are updated through posted work, so the title is awaited before
		// the subtitle is read.
		AppRun.await(() -> "Still Water".contentEquals(main.titleView.getText()));
		assertEquals("Dune Choir", main.subtitleView.getText().toString());
		// The server records play reports; the wait ends once it has received the report for the
		// first track.
		AppRun.await(() -> server.reports.contains("1005/10051"));

		// Each track's end fetches the next one; the end of the mix plays the next mix of the list.
		service.resume();
		// Seeking to 950 lets the track end, and its end fetches the mix's next track, Grid, which
		// must then start playing.
		service.seekTo(950);
		AppRun.await(() -> "Grid".equals(service.getCurrentTrack().getName()) && service.isPlaying());
		service.seekTo(950);
		// Grid is the last track of Focus Mode, so its end moves on to the next mix of the list,
		// Coffee Shop Acoustic, starting with Latte.
		AppRun.await(() -> "Latte".equals(service.getCurrentTrack().getName()) && service.isPlaying());
		assertEquals("Coffee Shop Acoustic", service.getCurrentMix().getName());
	}

	@Test
	public void playerShowsTheMixInfoSharesItAndListsPlayedTracksWithArtistInfo() {
		PlaybackService service = playFirstMix();
		// The player is built without an intent and takes the streaming state from the running
		// service, as its title and its streaming cover adapter show.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = (TextView) player.getActionBar().getCustomView().findViewById(R.id.action_bar_title);
		assertEquals("Still Water", title.getText().toString());
		assertTrue(player.coverPager.getAdapter() instanceof StreamingCoverPagerAdapter);

		player.findViewById(R.id.next).performClick();
		// next skips to Grid, which is paused again at once so it does not end during the checks.
		AppRun.await(() -> "Grid".equals(service.getCurrentTrack().getName()) && service.isPlaying());
		service.pause();
		AppRun.await(() -> "Grid".contentEquals(title.getText()));

		// Tapping the cover shows the mix info.
		View cover = player.coverPager.findViewById(R.id.cover_img);
		TextView info = (TextView) player.coverPager.findViewById(R.id.mix_info_view);
		// The click is repeated on every poll until the mix info, which comes from the server,
		// contains the curator's name.
		AppRun.await(() -> {
			cover.performClick();
			return info.getText().toString().contains("THE-CURATOR");
		});
		// The info starts with the mix name, then its tags in capitals, then the start of its
		// description, separated by blank lines.
		assertTrue(info.getText().toString().startsWith("Focus Mode\n\nFOCUS AMBIENT ELECTRONIC\n\nNothing with words"));

		player.findViewById(R.id.end_action).performClick();
		Intent share = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Only the prefix is checked, because the test does not fix the server's port.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Focus Mode (http://127.0.0.1:"));

		// The played tracks, the current one first; a tapped track shows its artist's info.
		player.onOptionsItemSelected(new RoboMenuItem(R.id.player_song_list));
		DragSortListView tracks = (DragSortListView) player.findViewById(R.id.songlist_view);
		// The played-track list swaps in a StreamingTrackAdapter and shows two rows: Grid, now
		// current, and then Still Water.
		AppRun.await(() -> tracks.getInputAdapter() instanceof StreamingTrackAdapter && tracks.getChildCount() == 2);
		// Tapping the first row, Grid, asks for its artist's info, which is shown in a dialog once
		// it arrives.
		tracks.performItemClick(tracks.getChildAt(0), 0, 0);
		AppRun.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_info) != null);
		Dialog artist = ShadowDialog.getLatestDialog();
		assertEquals("Marco Vell is a jazz pianist who came to electronic music late and never left.",
				((TextView) artist.findViewById(R.id.artist_info)).getText().toString());
	}
}
