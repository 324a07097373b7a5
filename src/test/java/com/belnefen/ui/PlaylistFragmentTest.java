/*
 * Drives the app's playlist screens end to end under Robolectric, through taps, menus and dialogs,
 * and checks the result in three places: the rows shown, the playback service's queue and the
 * media store's playlist tables. Each test launches a fresh AppRun in setUp and closes it in
 * tearDown. The helpers share one pattern. They act on a view, idle the main looper so posted work
 * and fragment transactions run, then wait with AppRun.await for the list to reach an expected row
 * count before reading it.
 */
package com.belnefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlists from the main screen, on the device's store: "Favourites" holds Noon ("Alpha Band",
 * "First Light") and Midnight ("Beta Trio", "Night Drive").
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {
	/**
	 * Built and closed per test; its service reference gives the playback service that the queue
	 * checks read.
	 */
	private AppRun run;
	private MainActivity main;

	@Before
	public void setUp() {
		run = new AppRun();
		main = run.launch();
	}

	@After
	public void tearDown() {
		run.close();
	}

	private PlaybackService service() {
		return run.service.get();
	}

	/** The playlists list, once it shows its header and count playlists. */
	private LibraryFragment playlists(int count) {
		main.onCategorySelected(10, "playlist", main.getString(R.string.playlists));
		return (LibraryFragment) shown(count + 1);
	}

	/** The list fragment in main_content, once it has count rows. */
	private android.app.ListFragment shown(int count) {
		// Idling first lets the pending fragment transaction commit, so main_content holds the new
		// fragment rather than the previous one; the await then covers rows that arrive after the
		// idle.
		shadowOf(Looper.getMainLooper()).idle();
		android.app.ListFragment fragment = (android.app.ListFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
		AppRun.await(() -> fragment.getListView().getCount() == count);
		return fragment;
	}

	/** Opens the playlist at row position of the playlists list. */
	private PlaylistFragment open(LibraryFragment lists, int position, int count) {
		// Position 0 of the playlists list is its header, so the first playlist is row 1; the
		// position also serves as the row id.
		ListView list = lists.getListView();
		list.performItemClick(list.getChildAt(position), position, position);
		return (PlaylistFragment) shown(count);
	}

	/** Texts of a playlist row (unwrapped from the drag holder): title, artist, album. */
	private static String row(PlaylistFragment fragment, int position) {
		// Idling lets pending list updates show before the row is read.
		shadowOf(Looper.getMainLooper()).idle();
		View item = ((ViewGroup) fragment.getListView().getChildAt(position)).getChildAt(0);
		return text(item, R.id.tv_main_text) + "|" + text(item, R.id.tv_sub_text) + "|" + text(item, R.id.tv_bottom_text);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the check view inside the wrapped row, not the row itself, so the track is marked
	 * without the playback that a tap on the row starts.
	 */
	private static void check(PlaylistFragment fragment, int position) {
		((ViewGroup) fragment.getListView().getChildAt(position)).getChildAt(0).findViewById(R.id.iv_check).performClick();
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/**
	 * Opens a playlist row's context menu through its "more" icon and picks an item: 0 play all,
	 * 1 rename, 2 delete, 3 duplicate, 4 add to queue.
	 */
	private static void rowMenu(LibraryFragment lists, int position, int index) {
		lists.getListView().getChildAt(position).findViewById(R.id.iv_more).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Asserting five entries first keeps the index-to-action mapping in the doc above from
		// silently shifting to a different action.
		assertEquals(5, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(index);
		// Idling lets the chosen action's posted work, dialogs included, run before the caller
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int id) {
		// The ids used are the playlist fragment's own actions, reached through the activity's
		// menu.
		shadowOf(main).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> queue() {
		// Titles are kept in queue order, so both order and repeated songs show in the compared
		// string.
		List<String> titles = new ArrayList<>();
		for (SongItem song : service().getSongList()) {
			titles.add(song.title);
		}
		return titles;
	}

	/** Playlist names, or with a name, that playlist's track titles, from the device's store. */
	private List<String> store(String playlist) {
		List<String> names = new ArrayList<>();
		// Playlists come back sorted by name, which fixes the order the tests compare, for example
		// "Favourites" before "Favourites(1)" before "Trip".
		try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] {"_id", "name"}, null, null, "name")) {
			while (c.moveToNext()) {
				// With null, every playlist name is collected; otherwise only the matching
				// playlist's members are, and if several playlists share that name their members
				// are appended one after another.
				if (playlist == null) {
					names.add(c.getString(1));
				} else if (playlist.equals(c.getString(1))) {
					try (Cursor m = main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0)),
							new String[] {"title"}, null, null, "play_order")) {
						while (m.moveToNext()) {
							names.add(m.getString(0));
						}
					}
				}
			}
		}
		return names;
	}

	/** Types a name into the shown playlist-name dialog and presses Create. */
	private static void name(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails at once when some other dialog, such as a confirmation, is on top instead of the
		// name prompt.
		assertTrue(dialog instanceof NewPlaylistDialog);
		EditText edit = (EditText) dialog.findViewById(R.id.playlist_name);
		edit.setText(name);
		dialog.findViewById(R.id.create).performClick();
		// Idling runs the work the Create click posted before the caller checks the store or the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the named playlist in the shown copy/move dialog. */
	private static void pick(String name) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.playlist_dialog);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter rather than read from the list's children,
			// so a row is found even when the dialog's list has no laid-out children.
			View view = list.getAdapter().getView(i, null, list);
			if (name.equals(text(view, R.id.tv_text))) {
				// There is no break: every row carrying that name is tapped.
				list.performItemClick(view, i, i);
			}
		}
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void playlistsListOpensAPlaylistAndPlaysOrQueuesItWhole() {
		// One playlist plus the header row gives two rows, with Favourites at row 1.
		LibraryFragment lists = playlists(1);
		assertEquals("Favourites", text(lists.getListView().getChildAt(1), R.id.tv_main_text));
		PlaylistFragment favourites = open(lists, 1, 2);
		assertEquals("Favourites", main.getActionBar().getTitle());
		assertEquals("Noon|Alpha Band|First Light", row(favourites, 0));
		assertEquals("Midnight|Beta Trio|Night Drive", row(favourites, 1));
		// Only Midnight is checked, so playing the selection queues it alone.
		check(favourites, 1);
		menu(R.id.playlist_selected);
		AppRun.await(() -> service().isPlaying());
		assertEquals("[Midnight]", queue().toString());

		lists = playlists(1);
		// Adding Favourites to the queue appends Noon but not Midnight, which is already queued,
		// giving [Midnight, Noon].
		rowMenu(lists, 1, 4);
		assertEquals("[Midnight, Noon]", queue().toString());
		// Play all replaces the queue with the playlist in its own order and starts at its first
		// track, Noon.
		rowMenu(lists, 1, 0);
		AppRun.await(() -> "Noon".equals(service().getCurrentSong().title));
		assertEquals("[Noon, Midnight]", queue().toString());
		favourites = open(lists, 1, 2);
		// Row 0 is Noon, the current song, so its speaker mark shows.
		View playing = ((ViewGroup) favourites.getListView().getChildAt(0)).getChildAt(0);
		assertEquals(View.VISIBLE, playing.findViewById(R.id.iv_speaker).getVisibility());
		// The mark follows the next song.
		service().playNext();
		// The second row's view is captured before the wait so the await watches that same view
		// take the mark.
		View next = ((ViewGroup) favourites.getListView().getChildAt(1)).getChildAt(0);
		AppRun.await(() -> next.findViewById(R.id.iv_speaker).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, playing.findViewById(R.id.iv_speaker).getVisibility());
	}

	@Test
	public void createRenameDuplicateAndDeleteAPlaylist() {
		LibraryFragment lists = playlists(1);
		// The create action opens the name prompt; saving "Road" grows the list to the header plus
		// two playlists.
		menu(R.id.playlist_create_new);
		name("Road");
		shown(3);
		assertEquals("[Favourites, Road]", store(null).toString());

		// Row 2 is Road, as rows follow name order after the header; menu entry 1 renames, and the
		// prompt starts with the current name.
		rowMenu(lists, 2, 1);
		assertEquals("Road", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.playlist_name)).getText().toString());
		name("Trip");
		// Awaited rather than asserted at once, since name() only idles the main looper before
		// returning.
		AppRun.await(() -> store(null).toString().equals("[Favourites, Trip]"));
		// The list's reload after the rename ends before the next change starts another.
		AppRun.drain();

		// Duplicating Favourites at row 1 makes "Favourites(1)" with the same tracks in the same
		// order.
		rowMenu(lists, 1, 3);
		shown(4);
		assertEquals("[Favourites, Favourites(1), Trip]", store(null).toString());
		assertEquals("[Noon, Midnight]", store("Favourites(1)").toString());

		// Delete first shows the row menu and then a separate confirmation, so the wait is for a
		// newer dialog than that menu.
		rowMenu(lists, 1, 2);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
		assertEquals(main.getString(R.string.playlist_del_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The positive button removes the playlist, taking the list back to the header plus two
		// rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown(3);
		assertEquals("[Favourites(1), Trip]", store(null).toString());
		assertEquals(main.getString(R.string.delete_complete), toast());
	}

	@Test
	public void pickTracksPlayThemAndDragToReorder() {
		PlaylistFragment favourites = open(playlists(1), 1, 2);
		menu(R.id.playlist_selected);
		// Nothing is checked yet, so the action only shows a toast and playback stays off.
		assertEquals(main.getString(R.string.check_empty_err), toast());
		assertFalse(service().isPlaying());

		favourites.getView().findViewById(R.id.header_layout).performClick();
		menu(R.id.playlist_play_all);
		AppRun.await(() -> service().isPlaying());
		assertEquals("[Noon, Midnight]", queue().toString());
		// Play all leaves query type 12 on the service, while the single-row tap further down
		// leaves 11.
		assertEquals(12, service().getCurrentQuery().getType());

		// Noon's grip strip, at the row's right edge, dragged down onto Midnight.
		ListView list = favourites.getListView();
		float x = list.getWidth() - 10;
		// from is the middle of row 0, whose top is 0; to adds row 1's top to reach the same point
		// in row 1, so rows 100 pixels high give 50 and 150.
		float from = list.getChildAt(0).getHeight() / 2f;
		float to = list.getChildAt(1).getTop() + from;
		long time = SystemClock.uptimeMillis();
		// Down, move and up share one down time and are spaced 100 ms apart, so the list reads
		// them as one drag.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, to, 0));
		assertTrue(row(favourites, 0).startsWith("Midnight|"));
		assertTrue(row(favourites, 1).startsWith("Noon|"));

		// Row 0 is now Midnight; tapping it plays Midnight while the queue keeps the order play
		// all gave it.
		tap(list, 0);
		AppRun.await(() -> "Midnight".equals(service().getCurrentSong().title));
		assertEquals("[Noon, Midnight]", queue().toString());
		assertEquals(11, service().getCurrentQuery().getType());
	}

	@Test
	public void saveAsCopyMoveAndRemoveCheckedTracks() {
		PlaylistFragment favourites = open(playlists(1), 1, 2);
		// Playing a track from this playlist makes it refuse moves and deletions below.
		tap(favourites.getListView(), 0);
		AppRun.await(() -> service().isPlaying());
		check(favourites, 0);
		menu(R.id.playlist_move_to);
		assertEquals(main.getString(R.string.not_modify_playlist), toast());
		// Resetting makes the next check read a new toast rather than the one just asserted, since
		// both carry the same text.
		ShadowToast.reset();
		menu(R.id.playlist_delete_from);
		assertEquals(main.getString(R.string.not_modify_playlist), toast());
		assertEquals("[Noon, Midnight]", store("Favourites").toString());

		// Save as writes the checked track, Noon, into a new playlist named through the prompt.
		menu(R.id.playlist_save_as);
		name("Picked");
		assertEquals("[Noon]", store("Picked").toString());
		assertEquals(main.getString(R.string.save_complete), toast());

		check(favourites, 1);
		menu(R.id.playlist_copy_to);
		pick("Picked");
		AppRun.await(() -> main.getString(R.string.copy_complete).equals(toast()));
		assertEquals("[Noon, Midnight]", store("Picked").toString());

		// Playing the checked tracks leaves the playlist free to change.
		menu(R.id.playlist_selected);
		check(favourites, 0);
		menu(R.id.playlist_save_as);
		name("Spare");
		check(favourites, 0);
		check(favourites, 1);
		menu(R.id.playlist_move_to);
		pick("Spare");
		AppRun.await(() -> main.getString(R.string.move_complete).equals(toast()));
		// Favourites keeps Midnight and Spare holds Noon after Midnight, so Spare was saved from
		// Midnight alone and the move took only Noon.
		assertEquals("[Midnight]", store("Favourites").toString());
		assertEquals("[Midnight, Noon]", store("Spare").toString());
		// One row is left here, and none after the delete below.
		shown(1);

		check(favourites, 0);
		menu(R.id.playlist_delete_from);
		assertEquals(main.getString(R.string.delete_complete), toast());
		assertEquals("[]", store("Favourites").toString());
		shown(0);
	}

	@Test
	public void currentQueueOpensAsAList() {
		LibraryFragment lists = playlists(1);
		View header = lists.getListView().getChildAt(0).findViewById(R.id.current_playlist);
		// With nothing playing, the header has no queue to open and only shows a toast.
		header.performClick();
		assertEquals(main.getString(R.string.no_playlist), toast());

		// Play all on Favourites fills the queue, which the header then opens as a two-row list.
		rowMenu(lists, 1, 0);
		AppRun.await(() -> service().isPlaying());
		header.performClick();
		PlaylistFragment queue = (PlaylistFragment) shown(2);
		// The queue view carries type 12, the same type play all set on the service query.
		assertEquals(12, queue.playlistType);
		assertTrue(row(queue, 0).startsWith("Noon|"));
		assertTrue(row(queue, 1).startsWith("Midnight|"));
		RoboMenu actions = new RoboMenu(main);
		// The options menu is inflated by hand into a RoboMenu; the queue offers four actions and
		// no move.
		queue.onCreateOptionsMenu(actions, main.getMenuInflater());
		assertEquals(4, actions.size());
		assertNull(actions.findItem(R.id.playlist_move_to));
	}
}
