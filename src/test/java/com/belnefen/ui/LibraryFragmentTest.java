package com.belnefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ListFragment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library's list screens from the main screen ("Alpha Band"/"First Light": Morning, Noon,
 * Evening; "Beta Trio"/"Night Drive": Dusk, Midnight; playlist Favourites: Noon, Midnight).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryFragmentTest {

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

	/** The fragment main_content shows once its list has count rows (headers included). */
	private <T extends ListFragment> T shown(Class<T> type, int count) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment fragment = main.getFragmentManager().findFragmentById(R.id.main_content);
		assertTrue(fragment.getClass().getSimpleName(), type.isInstance(fragment));
		AppRun.await(() -> type.cast(fragment).getListView().getCount() == count);
		return type.cast(fragment);
	}

	/** The device turned: the main screen is made again with its fragments and their loaders. */
	private void turn() {
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
		controller.recreate();
		main = (MainActivity) controller.get();
	}

	private static void tap(ListFragment fragment, int position) {
		ListView list = fragment.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	private static String text(ListFragment fragment, int position) {
		ListView list = fragment.getListView();
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_main_text)).getText().toString();
	}

	@Test
	public void listScreensShowTheirRowsAfterTheDeviceTurns() {
		main.onCategorySelected(1, "artist", "Artists");
		shown(LibraryFragment.class, 3);
		turn();
		tap(shown(LibraryFragment.class, 3), 1);
		shown(LibraryDetailFragment.class, 2);
		turn();
		LibraryDetailFragment artist = shown(LibraryDetailFragment.class, 2);
		assertEquals("All songs - 1 Albums", text(artist, 0));
		tap(artist, 1);
		shown(AlbumDetailFragment.class, 4);
		turn();
		shown(AlbumDetailFragment.class, 4);

		main.onCategorySelected(10, "playlist", main.getString(R.string.playlists));
		tap(shown(LibraryFragment.class, 2), 1);
		shown(PlaylistFragment.class, 2);
		turn();
		shown(PlaylistFragment.class, 2);
	}

	@Test
	public void aListScreenLeftEndsItsPlaylistEditThread() {
		main.onCategorySelected(10, "playlist", main.getString(R.string.playlists));
		LibraryFragment playlists = shown(LibraryFragment.class, 2);
		Thread edits = ((Handler) ReflectionHelpers.getField(playlists, "handler")).getLooper().getThread();
		main.getFragmentManager().popBackStackImmediate();
		AppRun.await(() -> !edits.isAlive());
	}
}
