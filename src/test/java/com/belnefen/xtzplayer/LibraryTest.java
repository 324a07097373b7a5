/*
 * Browses the music library through MainActivity's fragments and checks the rows each list shows
 * and what row taps and context-menu items do to the PlaybackService queue and to the Favourites
 * playlist. Each test gets a freshly launched main screen from setUp. The shown helper idles the
 * looper, checks which fragment fills main_content and waits until its list has the expected row
 * count, so callers can read or tap rows right after it returns. Context-menu actions are fed in
 * as RoboMenuItems carrying a row's key, and turn() rebuilds the activity to check that lists
 * reload.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.ui.AlbumDetailFragment;
import com.belnefen.ui.LibraryDetailFragment;
import com.belnefen.ui.LibraryFragment;
import com.belnefen.ui.PlaylistFragment;
import com.belnefen.view.MusicIndexer;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Browsing the device's songs from the main screen ("Alpha Band"/"First Light" (Rock, 2001, by Ann
 * Writer): Morning, Noon, Evening; "Beta Trio"/"Night Drive" (Jazz, 2005, by Bob Composer): Dusk,
 * Midnight; playlist Favourites: Noon, Midnight).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private AppRun run;
	private MainActivity main;

	@Before
	public void setUp() {
		run = new AppRun();
		// Every test starts from a launched main screen, with its service reachable through
		// run.service.
		main = run.launch();
	}

	@After
	public void tearDown() {
		run.close();
	}

	/** The fragment main_content shows once the list has count rows (headers and footers included). */
	private <T extends ListFragment> T shown(Class<T> type, int count) {
		// Idling first lets a pending fragment transaction commit; the failure message names the
		// fragment actually shown.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment fragment = main.getFragmentManager().findFragmentById(R.id.main_content);
		assertTrue(fragment.getClass().getSimpleName(), type.isInstance(fragment));
		AppRun.await(() -> type.cast(fragment).getListView().getCount() == count);
		return type.cast(fragment);
	}

	/** Back as the device takes it: the fragment manager pops the top screen. */
	private void back() {
		// The immediate pop runs the transaction before returning, so the next shown() sees the
		// screen below.
		main.getFragmentManager().popBackStackImmediate();
	}

	/** The device turned: the main screen is made again with its fragments and their loaders. */
	private void turn() {
		// The activity controller is read from the shadow by field name; after recreate, main is
		// replaced because the old instance has been destroyed.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
		controller.recreate();
		main = (MainActivity) controller.get();
	}

	private static View row(ListFragment fragment, int position) {
		ListView list = fragment.getListView();
		// A fresh row view is built from the adapter instead of taking a list child, so rows off
		// screen can be read; its click listeners come from the adapter.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void tap(ListFragment fragment, int position) {
		ListView list = fragment.getListView();
		list.performItemClick(row(fragment, position), position, list.getAdapter().getItemId(position));
	}

	private static RoboMenuItem menuItem(int id, String key) {
		RoboMenuItem item = new RoboMenuItem(id);
		// The row key travels as a Long extra named "intent_key", so it must parse as a long.
		item.setIntent(new Intent().putExtra("intent_key", Long.valueOf(key)));
		return item;
	}

	private static String rowKey(ListFragment fragment, int position, String tag) {
		// Rows are tagged under the hash of the fragment's class name with a String array whose
		// first entry is the row's key.
		return ((String[]) row(fragment, position).getTag(tag.hashCode()))[0];
	}

	private PlaybackService service() {
		return run.service.get();
	}

	private List<String> queueTitles() {
		List<String> titles = new ArrayList<>();
		for (SongItem song : service().getSongList()) {
			titles.add(song.title);
		}
		return titles;
	}

	@Test
	public void categoryRowsAndDrawerOpenTheirSections() {
		String[] titles = {"Artists", "Albums", "Songs", "Composers", "Genres", "Playlists"};
		int[] types = {1, 2, 3, 13, 4, 10};
		for (int i = 0; i < 6; i++) {
			ListFragment home = (ListFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
			tap(home, i);
			// Counts include header and footer rows; Songs has 7: one header, five songs and a
			// footer that counts them.
			LibraryFragment section = shown(LibraryFragment.class, new int[]{3, 3, 7, 2, 2, 2}[i]);
			assertEquals(types[i], section.listType);
			assertEquals(titles[i], main.getActionBar().getTitle());
			back();
		}
		for (int i = 1; i <= 3; i++) {
			main.drawerList.performItemClick(null, i, i);
			// Drawer rows 1 to 3 open list types 1 to 3; entry 0 of the count array is never used.
			assertEquals(i, shown(LibraryFragment.class, new int[]{0, 3, 3, 7}[i]).listType);
		}
	}

	@Test
	public void artistsIndexAndArtistDetail() {
		main.onCategorySelected(1, "artist", "Artists");
		LibraryFragment artists = shown(LibraryFragment.class, 3);
		assertEquals("All albums - 2 Artists", text(row(artists, 0), R.id.tv_main_text));
		assertEquals("Beta Trio", text(row(artists, 2), R.id.tv_main_text));

		// Touching B on the side index jumps to Beta Trio and shows the letter, which fades after release.
		MusicIndexer indexer = (MusicIndexer) artists.getView().findViewById(R.id.section_indexer);
		TextView letter = (TextView) artists.getView().findViewById(R.id.index_char);
		// Wait for the index to be laid out so the touch lands inside the B entry, one pixel in
		// from its corner.
		AppRun.await(() -> indexer.getChildAt(1).getHeight() > 0);
		View b = indexer.getChildAt(1);
		long now = SystemClock.uptimeMillis();
		// The down event is sent again on every check until the letter shows and the list has
		// selected Beta Trio at position 2.
		AppRun.await(() -> {
			indexer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, b.getLeft() + 1, b.getTop() + 1, 0));
			return "B".contentEquals(letter.getText()) && artists.getListView().getSelectedItemPosition() == 2;
		});
		assertEquals(View.VISIBLE, letter.getVisibility());
		indexer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, b.getLeft() + 1, b.getTop() + 1, 0));
		// Two seconds of looper time after release is enough for the letter and the index to be
		// hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.INVISIBLE, letter.getVisibility());
		assertEquals(View.INVISIBLE, indexer.getVisibility());

		// The header opens all albums; an artist opens the artist's albums, whose header opens its songs.
		row(artists, 0).performClick();
		// The header of the artist list opens the album list, type 2.
		assertEquals(2, shown(LibraryFragment.class, 3).listType);
		back();
		tap(shown(LibraryFragment.class, 3), 1);
		LibraryDetailFragment detail = shown(LibraryDetailFragment.class, 2);
		assertEquals("Alpha Band", main.getActionBar().getTitle());
		assertEquals("All songs - 1 Albums", text(row(detail, 0), R.id.tv_main_text));
		assertEquals("First Light", text(row(detail, 1), R.id.tv_main_text));
		row(detail, 0).performClick();
		// Header, three songs in title order and a footer: Evening comes first at row 1.
		LibraryFragment songs = shown(LibraryFragment.class, 5);
		assertEquals("Evening", text(row(songs, 1), R.id.tv_main_text));
		back();
		tap(shown(LibraryDetailFragment.class, 2), 1);
		// The album detail has a header row and one row per song: 1 + 3 = 4.
		shown(AlbumDetailFragment.class, 4);
	}

	@Test
	public void albumDetailShowsTheAlbumPlaysATrackAndShufflesTheAlbum() {
		main.onCategorySelected(2, "album", "Albums");
		LibraryFragment albums = shown(LibraryFragment.class, 3);
		assertEquals("All songs - 2 Albums", text(row(albums, 0), R.id.tv_main_text));
		assertEquals("Alpha Band", text(row(albums, 1), R.id.tv_sub_text));
		tap(albums, 1);
		AlbumDetailFragment album = shown(AlbumDetailFragment.class, 4);
		View header = row(album, 0);
		assertEquals("Alpha Band", text(header, R.id.tv_main_text));
		assertEquals("First Light", text(header, R.id.tv_medium_text));
		assertEquals("Released 2001", text(header, R.id.tv_released_text));
		// The header sums the album's three songs into a total playing time.
		assertEquals("3 Songs, 0:06", text(header, R.id.tv_bottom_text));
		assertNotNull(((android.widget.ImageView) header.findViewById(R.id.iv_album_art)).getDrawable());
		assertEquals("Noon", text(row(album, 2), R.id.tv_main_text));

		tap(album, 2);
		// Tapping a track queues the whole album in track order and starts at the tapped song.
		assertTrue(service().isPlaying());
		assertEquals("Noon", service().getCurrentSong().title);
		assertEquals("[Morning, Noon, Evening]", queueTitles().toString());
		// Opened again while it plays, the album marks the playing row.
		back();
		tap(shown(LibraryFragment.class, 3), 1);
		album = shown(AlbumDetailFragment.class, 4);
		// On the reopened album, the playing song's row clears its track number while the other
		// rows keep theirs.
		assertEquals("", text(row(album, 2), R.id.tv_seq));
		assertEquals("1", text(row(album, 1), R.id.tv_seq));

		// The header's shuffle button turns shuffle on without changing the 3-song queue.
		row(album, 0).findViewById(R.id.ib_shuffle).performClick();
		assertTrue(PlaybackService.isShuffleOn());
		assertTrue(service().isPlaying());
		assertEquals(3, service().getPlaylistSize());
	}

	@Test
	public void songsPlayTheTappedSongMarkItAndShuffleAll() {
		main.onCategorySelected(3, "song", "Songs");
		LibraryFragment songs = shown(LibraryFragment.class, 7);
		// The footer at row 6 counts all songs; rows sort by title, so Midnight is at row 3 with
		// its artist and album below.
		assertEquals("5 Songs", text(row(songs, 6), R.id.tv_main_text));
		assertEquals("Midnight", text(row(songs, 3), R.id.tv_main_text));
		assertEquals("Beta Trio - Night Drive", text(row(songs, 3), R.id.tv_sub_text));

		tap(songs, 3);
		assertTrue(service().isPlaying());
		assertEquals("Midnight", service().getCurrentSong().title);
		assertEquals(5, service().getPlaylistSize());
		ListView list = songs.getListView();
		TextView playing = (TextView) list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.tv_main_text);
		TextView other = (TextView) list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.tv_main_text);
		// Only the playing row is drawn in the application's accent colour; child indexes are
		// offset by the first visible position.
		assertEquals(BelnefenApplication.accentColor, playing.getCurrentTextColor());
		assertTrue(other.getCurrentTextColor() != BelnefenApplication.accentColor);

		row(songs, 0).findViewById(R.id.ib_shuffle).performClick();
		assertTrue(PlaybackService.isShuffleOn());
		assertTrue(service().isPlaying());
		assertEquals(5, service().getPlaylistSize());
	}

	@Test
	public void genresAndComposersDrillDownToTheAlbum() {
		// Genres are opened with a null key, as are composers below.
		main.onCategorySelected(4, null, "Genres");
		LibraryFragment genres = shown(LibraryFragment.class, 2);
		assertEquals("Rock", text(row(genres, 1), R.id.tv_main_text));
		tap(genres, 1);
		LibraryDetailFragment artists = shown(LibraryDetailFragment.class, 2);
		assertEquals("All albums - 1 Artists", text(row(artists, 0), R.id.tv_main_text));
		assertEquals("Alpha Band", text(row(artists, 1), R.id.tv_main_text));
		tap(artists, 1);
		LibraryDetailFragment albums = shown(LibraryDetailFragment.class, 2);
		assertEquals("First Light", text(row(albums, 1), R.id.tv_main_text));
		// Item 30 on an album row replaces the queue with that album's songs.
		albums.onContextItemSelected(menuItem(30, rowKey(albums, 1, "LibraryDetailFragment")));
		assertEquals("[Morning, Noon, Evening]", queueTitles().toString());
		row(albums, 0).performClick();
		assertEquals("Evening", text(row(shown(LibraryFragment.class, 5), 1), R.id.tv_main_text));
		back();
		tap(shown(LibraryDetailFragment.class, 2), 1);
		shown(AlbumDetailFragment.class, 4);

		main.onCategorySelected(13, null, "Composers");
		LibraryFragment composers = shown(LibraryFragment.class, 2);
		assertEquals("Bob Composer", text(row(composers, 1), R.id.tv_main_text));
		tap(composers, 1);
		// A composer opens the album detail directly: header and two songs make 3 rows.
		AlbumDetailFragment album = shown(AlbumDetailFragment.class, 3);
		assertEquals("Night Drive", text(row(album, 0), R.id.tv_medium_text));
	}

	@Test
	public void rowActionsPlayQueueShareAndAddToPlaylist() {
		main.onCategorySelected(2, "album", "Albums");
		LibraryFragment albums = shown(LibraryFragment.class, 3);
		// With nothing played yet, the album added to the queue becomes the queue.
		albums.onContextItemSelected(menuItem(32, rowKey(albums, 2, "LibraryFragment")));
		assertEquals("[Dusk, Midnight]", queueTitles().toString());
		// Playing the album already queued leaves the queue as it was and starts playback.
		albums.onContextItemSelected(menuItem(30, rowKey(albums, 2, "LibraryFragment")));
		assertEquals("[Dusk, Midnight]", queueTitles().toString());
		assertTrue(service().isPlaying());
		// Item 32 then appends the second album after the first.
		albums.onContextItemSelected(menuItem(32, rowKey(albums, 1, "LibraryFragment")));
		assertEquals("[Dusk, Midnight, Morning, Noon, Evening]", queueTitles().toString());

		// An artist's album added to Favourites through the playlist dialog.
		tap(albums, 1);
		back();
		main.onCategorySelected(1, "artist", "Artists");
		tap(shown(LibraryFragment.class, 3), 1);
		LibraryDetailFragment detail = shown(LibraryDetailFragment.class, 2);
		// Item 31 opens the playlist dialog for the artist's album.
		detail.onContextItemSelected(menuItem(31, rowKey(detail, 1, "LibraryDetailFragment")));
		pickPlaylist("Favourites");
		// Noon was already a member, so only Morning and Evening are appended.
		assertEquals("[Noon, Midnight, Morning, Evening]", favourites().toString());

		main.onCategorySelected(3, "song", "Songs");
		LibraryFragment songs = shown(LibraryFragment.class, 7);
		// Row 1 of the title-sorted songs is Dusk; its key is reused by the next three actions.
		String dusk = rowKey(songs, 1, "LibraryFragment");
		songs.onContextItemSelected(menuItem(31, dusk));
		pickPlaylist("Favourites");
		assertEquals("[Noon, Midnight, Morning, Evening, Dusk]", favourites().toString());

		songs.onContextItemSelected(menuItem(33, dusk));
		// Share starts a chooser whose EXTRA_INTENT is an audio ACTION_SEND for the song's file.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/*", share.getType());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Music/Beta Trio/Night Drive/01 Dusk.wav"));

		// While a demo plays, nothing is queued.
		MediaQueryBuilder demo = new MediaQueryBuilder();
		demo.type = 16;
		service().playQuery(demo.build());
		// The queue size is read once the demo plays, so the check shows item 32 added nothing.
		int queued = service().getPlaylistSize();
		songs.onContextItemSelected(menuItem(32, dusk));
		assertEquals(main.getString(R.string.not_support_demo), ShadowToast.getTextOfLatestToast());
		assertEquals(queued, service().getPlaylistSize());
	}

	@Test
	public void listScreensShowTheirRowsAfterTheDeviceTurns() {
		main.onCategorySelected(1, "artist", "Artists");
		shown(LibraryFragment.class, 3);
		// After each turn the same screen comes back and its loader fills the list again before it
		// is tapped.
		turn();
		tap(shown(LibraryFragment.class, 3), 1);
		shown(LibraryDetailFragment.class, 2);
		turn();
		LibraryDetailFragment artist = shown(LibraryDetailFragment.class, 2);
		assertEquals("All songs - 1 Albums", text(row(artist, 0), R.id.tv_main_text));
		tap(artist, 1);
		shown(AlbumDetailFragment.class, 4);
		turn();
		shown(AlbumDetailFragment.class, 4);

		main.onCategorySelected(10, "playlist", main.getString(R.string.playlists));
		// Row 1 of the playlists list opens that playlist's own screen.
		tap(shown(LibraryFragment.class, 2), 1);
		shown(PlaylistFragment.class, 2);
		turn();
		shown(PlaylistFragment.class, 2);
	}

	@Test
	public void aListScreenLeftEndsItsPlaylistEditThread() {
		main.onCategorySelected(10, "playlist", main.getString(R.string.playlists));
		LibraryFragment playlists = shown(LibraryFragment.class, 2);
		// The fragment's handler is read by field name to get the thread its looper runs on;
		// leaving the screen must end it.
		Thread edits = ((Handler) ReflectionHelpers.getField(playlists, "handler")).getLooper().getThread();
		back();
		AppRun.await(() -> !edits.isAlive());
	}

	private void pickPlaylist(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.playlist_dialog);
		// Every row whose text matches is clicked; if none matches, the dialog stays open and the
		// next assertion fails.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.contentEquals(((TextView) row.findViewById(R.id.tv_text)).getText())) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
			}
		}
		assertTrue(!dialog.isShowing());
		assertEquals(main.getString(R.string.add_playlist_complete), ShadowToast.getTextOfLatestToast());
	}

	private List<String> favourites() {
		List<String> titles = new ArrayList<>();
		// Looks up Favourites' _id by name, then reads its members in play order; it fails if no
		// playlist has that name.
		Cursor playlists = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[]{"_id"}, "name = ?", new String[]{"Favourites"}, null);
		playlists.moveToFirst();
		Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlists.getLong(0));
		playlists.close();
		Cursor cursor = main.getContentResolver().query(members, new String[]{"title"}, null, null, "play_order");
		while (cursor.moveToNext()) {
			titles.add(cursor.getString(0));
		}
		cursor.close();
		return titles;
	}
}
