package com.belnefen.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.belnefen.AppRun;
import com.belnefen.utils.AppPrefs;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folder screen over the device's storage (Music/Alpha Band/First Light: 01 Morning, 02 Noon,
 * 03 Evening; Music/Beta Trio/Night Drive: 01 Dusk, 02 Midnight; playlist Favourites: Noon, Midnight).
 */
@RunWith(RobolectricTestRunner.class)
public class FolderFragmentTest {

	private AppRun run;
	private MainActivity main;
	private FolderFragment folders;

	@Before
	public void setUp() {
		run = new AppRun();
		AppPrefs.setRescan(run.app, false);
	}

	@After
	public void tearDown() {
		run.close();
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < folders.adapter.getCount(); i++) {
			names.add(folders.adapter.getFile(i).getName());
		}
		return names;
	}

	private void awaitNames(String... expected) {
		AppRun.await(() -> names().equals(Arrays.asList(expected)));
	}

	private void check(String name) {
		ListView list = folders.getListView();
		int position = names().indexOf(name) + 1;
		AppRun.await(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.iv_check).performClick();
	}

	private void menu(int id, String title) {
		RoboMenuItem item = new RoboMenuItem(id);
		item.setTitle(title);
		folders.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> favourites() {
		List<String> titles = new ArrayList<>();
		try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", favouritesId()),
				new String[] { "title" }, null, null, "play_order")) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		return titles;
	}

	private long favouritesId() {
		try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "name = ?", new String[] { "Favourites" }, null)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	@Test
	public void fileManagerCopiesOnlyCheckedEntriesPastesInPlaceAndAddsFilesToAPlaylist() throws Exception {
		File storage = Environment.getExternalStorageDirectory().getCanonicalFile();
		File song = new File(storage, "Dusk.wav");
		Files.copy(new File(storage, "Music/Beta Trio/Night Drive/01 Dusk.wav").toPath(), song.toPath());
		byte[] audio = Files.readAllBytes(song.toPath());
		main = run.launch();
		AppRun.await(() -> run.service.get().isFolderScanDone());
		main.onCategorySelected(14, "folder", main.getString(R.string.folders));
		AppRun.await(() -> main.getFragmentManager().findFragmentById(R.id.main_content) instanceof FolderFragment);
		folders = (FolderFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
		menu(R.id.folder_type, main.getString(R.string.all_folder));
		awaitNames("Music", "Dusk.wav");

		// With nothing checked, copy collects nothing and the next press collects again.
		ShadowToast.reset();
		menu(R.id.folder_copypaste, null);
		menu(R.id.folder_copypaste, null);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.check_empty_err), ShadowToast.getTextOfLatestToast());

		// Pasted into the folder it came from, the file keeps its contents.
		check("Dusk.wav");
		menu(R.id.folder_copypaste, null);
		menu(R.id.folder_copypaste, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.await(() -> ShadowToast.showedToast(main.getString(R.string.paste_complete)));
		assertArrayEquals(audio, Files.readAllBytes(song.toPath()));

		// Two files picked for Favourites are both added.
		File album = new File(storage, "Music/Alpha Band/First Light");
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(new File(album, "01 Morning.wav").getPath(),
				new File(album, "03 Evening.wav").getPath()));
		View playlist = new View(main);
		playlist.setTag(favouritesId());
		new PlaylistPickListener2(folders, new Dialog(main), 10, paths).onItemClick(null, playlist, 0, 0);
		assertEquals("[Noon, Midnight, Evening, Morning]", favourites().toString());

		// Leaving the screen ends its worker thread.
		Thread worker = ((Handler) ReflectionHelpers.getField(folders, "workerHandler")).getLooper().getThread();
		main.getFragmentManager().popBackStackImmediate();
		AppRun.await(() -> !worker.isAlive());
	}
}
