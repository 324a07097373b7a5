/*
 * Drives the library and mix list adapters on a launched device and checks that getView, given an
 * old row as convertView, rebinds every view that depends on the current data and mode. Each test
 * gets a fresh AppRun in setUp and closes it in tearDown. Cursors made by the cursor helper are
 * kept in a list so tearDown can close them after the device has been drained.
 */
package com.belnefen.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.api.model.Mix;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows the library and mix adapters hand back for reuse show the data and the mode they are bound
 * to now, not what they showed before.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	private AppRun run;
	private MainActivity main;
	private final List<MatrixCursor> cursors = new ArrayList<>();

	@Before
	public void setUp() {
		run = new AppRun();
		main = run.launch();
	}

	@After
	public void tearDown() {
		run.close();
		for (MatrixCursor cursor : cursors) {
			cursor.close();
		}
	}

	/**
	 * Builds a one-row cursor; the values must match the columns in number and order, or
	 * MatrixCursor.addRow throws.
	 */
	private MatrixCursor cursor(String[] columns, Object... row) {
		MatrixCursor cursor = new MatrixCursor(columns);
		cursor.addRow(row);
		cursors.add(cursor);
		return cursor;
	}

	@Test
	public void libraryRowsReusedInAnotherModeShowThatMode() {
		// The songs list, with the first song (Dusk) playing: its row has a header, the accent and the speaker.
		main.onCategorySelected(3, "song", "Songs");
		// Runs the pending fragment transaction so findFragmentById finds the new list fragment.
		shadowOf(Looper.getMainLooper()).idle();
		ListFragment songs = (ListFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
		ListView list = songs.getListView();
		// The list fills from a background load, so its count is polled rather than read at once.
		AppRun.await(() -> list.getCount() == 7);
		// The clicked view is a throwaway row from getView; the click handler gets position 1 and
		// that row's id from the adapter.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		LibraryCursorAdapter adapter = (LibraryCursorAdapter) songs.getListAdapter();
		// A null convertView forces a fresh row, which the later calls then reuse.
		View row = adapter.getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.header_view).getVisibility());
		assertEquals(BelnefenApplication.accentColor, ((TextView) row.findViewById(R.id.tv_main_text)).getCurrentTextColor());

		// The same row reused for a playlist, then for an album.
		adapter.setCursor(cursor(new String[]{"_id", "name"}, 1, "Favourites"), 10);
		// Passing the old row back as convertView is the reuse under test: the playing row's
		// header must not survive.
		row = adapter.getView(0, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.header_view).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.iv_album_art).getVisibility());
		adapter.setCursor(cursor(new String[]{"_id", "album", "artist"}, 1, "First Light", "Alpha Band"), 2);
		row = adapter.getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_album_art).getVisibility());
		// The accent colour left from the playing-song row must be replaced, not merely kept.
		assertTrue(((TextView) row.findViewById(R.id.tv_main_text)).getCurrentTextColor() != BelnefenApplication.accentColor);

		// A genre row reused for a playlist gets the playlist row's more icon.
		LibraryAdapter names = new LibraryAdapter(main);
		names.setData(cursor(new String[]{"_id", "name"}, 1, "Rock"), 4);
		View nameRow = names.getView(0, null, list);
		names.setData(cursor(new String[]{"_id", "name"}, 1, "Favourites"), 10);
		nameRow = names.getView(0, nameRow, list);
		assertEquals("Favourites", ((TextView) nameRow.findViewById(R.id.tv_main_text)).getText().toString());
		assertNotNull(nameRow.findViewById(R.id.iv_more));
	}

	@Test
	public void composersListFollowsATagChange() {
		main.onCategorySelected(13, null, "Composers");
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.main_content)).getListView();
		// Waits for the first load, then changes Dusk's composer through the resolver; the list
		// must reload by itself after that change.
		AppRun.await(() -> list.getCount() == 2);
		ContentValues values = new ContentValues();
		values.put("composer", "Cy Writer");
		main.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "title = ?", new String[]{"Dusk"});
		// The new composer's row is expected at index 2 once the count reaches three.
		AppRun.await(() -> list.getCount() == 3);
		assertEquals("Cy Writer", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_main_text)).getText().toString());
	}

	@Test
	public void mixRowReusedForAMixWithoutDescriptionShowsNone() {
		ArrayList<Mix> mixes = new ArrayList<>();
		// The empty description comes second, so the reused row still holds the first mix's text
		// and must clear it.
		for (String description : new String[]{"Slow songs for a slow start.", ""}) {
			Mix mix = new Mix();
			// Ids and names come from the list size before each add, giving 1 and 2.
			mix.setAttribute("id", mixes.size() + 1);
			mix.setAttribute("name", "Mix " + (mixes.size() + 1));
			mix.setAttribute("nsfw", false);
			mix.setAttribute("description", description);
			mixes.add(mix);
		}
		// No list is on screen; a bare ListView only serves as the parent for getView.
		StreamingArrayAdapter adapter = new StreamingArrayAdapter(main, mixes);
		ListView list = new ListView(main);
		View row = adapter.getView(0, null, list);
		row = adapter.getView(1, row, list);
		assertEquals("Mix 2", ((TextView) row.findViewById(R.id.mainText)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.subText)).getText().toString());
	}
}
