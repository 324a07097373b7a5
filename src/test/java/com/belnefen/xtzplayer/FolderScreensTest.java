/*
 * Works the folder screens of the main activity through their real UI: rows are found by file
 * name, tapped or checked, and options-menu items are fed straight to MainActivity's menu handler.
 * The checks read the FolderAdapter's files, toasts, dialogs, the PlaybackService queue and rows
 * in the device's media store. openFolders must run first; it fills main, folders and music, which
 * every helper relies on, after the service finishes its folder scan. Tests that use the
 * file-manager view set the rescan preference before launch. A final test drives
 * FolderTreeActivity, which saves the chosen music folders and makes the service rescan.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.AppRun;
import com.belnefen.adapter.FolderAdapter;
import com.belnefen.service.PlaybackService;
import com.belnefen.stubs.MediaStoreStandIn;
import com.belnefen.ui.FolderFragment;
import com.belnefen.ui.LibraryFragment;
import com.belnefen.utils.AppPrefs;
import com.xtz.player.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The folder screens from the main screen, over the device's songs (Music/Alpha Band/First Light:
 * 01 Morning, 02 Noon, 03 Evening; Music/Beta Trio/Night Drive: 01 Dusk, 02 Midnight), and the
 * music-folder setting.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderScreensTest {

	/**
	 * Made again in setUp for each test; main, folders and music stay null until openFolders or a
	 * test fills them.
	 */
	private AppRun run;
	private File music;
	private MainActivity main;
	private FolderFragment folders;

	@Before
	public void setUp() {
		run = new AppRun();
	}

	@After
	public void tearDown() {
		run.close();
	}

	/** Launches, waits for the service's folder scan and opens the folders as drawer row 5 does. */
	private void openFolders() throws Exception {
		// The canonical storage path is used so the file paths built from it compare equal to the
		// ones the app and the store report.
		music = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Music");
		main = run.launch();
		// The folder screen lists the service's scanned song folders, so opening it before the
		// scan finishes could show nothing, or wait behind a dialog as the drawer test shows.
		AppRun.await(() -> run.service.get().isFolderScanDone());
		main.openSection(14, "folder", main.getString(R.string.folders));
		AppRun.await(() -> main.getFragmentManager().findFragmentById(R.id.main_content) instanceof FolderFragment);
		folders = (FolderFragment) main.getFragmentManager().findFragmentById(R.id.main_content);
		// The adapter loads on its own, so callers can rely on at least one row once this returns.
		AppRun.await(() -> adapter().getCount() > 0);
	}

	private FolderAdapter adapter() {
		return (FolderAdapter) folders.getListAdapter();
	}

	/**
	 * Names come from the adapter in its order; the list's header row is not part of the adapter's
	 * files.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter().getCount(); i++) {
			names.add(adapter().getFile(i).getName());
		}
		return names;
	}

	private void awaitNames(String... expected) {
		AppRun.await(() -> names().equals(Arrays.asList(expected)));
	}

	/** The row's view; the header is list position 0. */
	private View row(String name) {
		ListView list = folders.getListView();
		// The child index is adapter index plus one for the header, minus the first visible
		// position; the wait covers the list laying out after new data. For a name not present,
		// indexOf gives -1, so this resolves to the header instead.
		AppRun.await(() -> list.getChildAt(names().indexOf(name) + 1 - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(names().indexOf(name) + 1 - list.getFirstVisiblePosition());
	}

	private void tap(String name) {
		// The same list position is passed as both position and id.
		int position = names().indexOf(name) + 1;
		folders.getListView().performItemClick(row(name), position, position);
	}

	private void check(String name) {
		row(name).findViewById(R.id.iv_check).performClick();
	}

	private void menu(int id) {
		// Calls the options-menu handler with an item from the activity's own menu, so optionsMenu
		// must already be built.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, main.optionsMenu.findItem(id));
	}

	/** Picks an entry of the row's menu, opened from its "more" icon. */
	private void rowAction(String name, String action) {
		row(name).findViewById(R.id.iv_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row menu is an AlertDialog list; every entry whose text equals the action is
		// clicked, and none is if nothing matches.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(action)) {
				items.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the name into the open name dialog and confirms it. */
	private void enterName(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
		dialog.findViewById(R.id.create).performClick();
	}

	private void awaitToast(int id, Object... args) {
		// The string resource is filled with args first; for example, delete_suc with 0 and 2
		// gives the exact toast text to wait for.
		String text = String.format(main.getString(id), args);
		AppRun.await(() -> ShadowToast.showedToast(text));
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int storeRows(File file) {
		// Counts store rows whose _data equals the path; after a delete or a rename the old path
		// should count 0.
		try (Cursor c = run.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data = ?",
				new String[] { file.getPath() }, null)) {
			return c.getCount();
		}
	}

	/** A song copied into a new folder and scanned into the device's store. */
	private File addSong(String folder) throws Exception {
		// The new song copies Morning's audio, so it plays like the others but needs new tags to
		// count as a new artist and album.
		File song = new File(music, folder + "/01 Encore.wav");
		song.getParentFile().mkdirs();
		Files.copy(new File(music, "Alpha Band/First Light/01 Morning.wav").toPath(), song.toPath());
		// By a new artist on a new album, named as its folders.
		AudioFile file = AudioFileIO.read(song);
		// The folder must contain a slash: "Gamma/Live" gives artist Gamma and album Live, while a
		// name without one makes index 1 fail.
		file.getTag().setField(FieldKey.ARTIST, folder.split("/")[0]);
		file.getTag().setField(FieldKey.ALBUM, folder.split("/")[1]);
		file.commit();
		// Scanning enters the new file into the device's store, which the app's folder list and
		// media-change handling read.
		MediaStoreStandIn.scan(run.app);
		return song;
	}

	@Test
	public void browsesMusicFoldersAndPlaysAFileItsFolderShuffledAndAll() throws Exception {
		openFolders();
		PlaybackService service = run.service.get();
		assertEquals(Arrays.asList("First Light", "Night Drive"), names());
		// At the top level there is no parent to go up to, so the parent row is hidden.
		assertEquals(View.GONE, folders.getView().findViewById(R.id.tv_parent).getVisibility());

		tap("First Light");
		awaitNames("01 Morning.wav", "02 Noon.wav", "03 Evening.wav");
		// Tapping a file queues its whole folder in file order and starts at the tapped file.
		tap("02 Noon.wav");
		assertEquals(3, service.getPlaylistSize());
		assertEquals("Noon", service.getCurrentSong().title);
		assertEquals("[Morning, Noon, Evening]", service.getSongList().stream().map(s -> s.title).collect(Collectors.toList()).toString());
		assertTrue(service.isPlaying());

		folders.getView().findViewById(R.id.img_shuffle).performClick();
		assertTrue(PlaybackService.isShuffleOn());
		// Shuffle reorders the queue without changing its size.
		assertEquals(3, service.getPlaylistSize());

		main.onBackPressed();
		awaitNames("First Light", "Night Drive");
		menu(R.id.folder_play_all);
		// Play all from the top level queues every song folder: 3 + 2 = 5; from inside Night Drive
		// it queues only that folder's 2.
		assertEquals(5, service.getPlaylistSize());
		tap("Night Drive");
		awaitNames("01 Dusk.wav", "02 Midnight.wav");
		menu(R.id.folder_play_all);
		assertEquals(2, service.getPlaylistSize());
		assertTrue(service.isPlaying());
	}

	@Test
	public void rowActionsPlayAddToPlaylistAndQueueShareAndEditMp3TagsOnly() throws Exception {
		// A few silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz): 417 bytes each.
		File mp3 = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Music/Clips/Silence.mp3");
		mp3.getParentFile().mkdirs();
		// Twenty frames of 417 bytes; the first three bytes of each frame are set and the rest
		// stay zero.
		byte[] frames = new byte[417 * 20];
		for (int i = 0; i < frames.length; i += 417) {
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = (byte) 0x90;
		}
		Files.write(mp3.toPath(), frames);
		// Scanned before launch so Clips is already a song folder when the service scans, and
		// sorts first in the list.
		MediaStoreStandIn.scan(run.app);
		openFolders();
		PlaybackService service = run.service.get();
		assertEquals(Arrays.asList("Clips", "First Light", "Night Drive"), names());

		rowAction("First Light", main.getString(R.string.play));
		// Play replaces the queue with the folder's 3 songs; Add to queue then appends Night
		// Drive's 2 for 5.
		assertEquals(3, service.getPlaylistSize());
		rowAction("Night Drive", main.getString(R.string.add_to_queue));
		assertEquals(5, service.getPlaylistSize());

		tap("Clips");
		awaitNames("Silence.mp3");
		rowAction("Silence.mp3", main.getString(R.string.edit_tag));
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(TagEditActivity.class.getName(), edit.getComponent().getClassName());
		// Tag editing opens for the MP3 and passes its path as "key".
		assertEquals(mp3.getPath(), edit.getStringExtra("key"));
		rowAction("Silence.mp3", main.getString(R.string.share_files));
		// Share starts a chooser that wraps the ACTION_SEND intent with the file's URI.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(mp3), share.getParcelableExtra(Intent.EXTRA_STREAM));

		main.onBackPressed();
		awaitNames("Clips", "First Light", "Night Drive");
		tap("First Light");
		awaitNames("01 Morning.wav", "02 Noon.wav", "03 Evening.wav");
		rowAction("01 Morning.wav", main.getString(R.string.edit_tag));
		// For a WAV file, tag editing is refused with a toast instead of opening the editor.
		assertEquals(main.getString(R.string.tag_edit_possible_err), ShadowToast.getTextOfLatestToast());
		rowAction("01 Morning.wav", main.getString(R.string.add_to_playlist));
		ListView playlists = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.playlist_dialog);
		// Favourites is row 0 of the playlist dialog; the click is given a row view built from the
		// dialog's own adapter.
		playlists.performItemClick(playlists.getAdapter().getView(0, null, playlists), 0, 0);
		assertEquals(main.getString(R.string.add_playlist_complete), ShadowToast.getTextOfLatestToast());
		long favourites = playlists.getAdapter().getItemId(0);
		try (Cursor c = run.app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", favourites),
				new String[] { "title" }, null, null, null)) {
			// Favourites held Noon and Midnight, so one added song gives 3 members, with Morning
			// last.
			assertEquals(3, c.getCount());
			c.moveToLast();
			assertEquals("Morning", c.getString(0));
		}
	}

	@Test
	public void rescanFindsNewSongFoldersAndTheFileManagerIsLeftOnlyAfterTheScan() throws Exception {
		// Set before openFolders so the launched app already reads it.
		AppPrefs.setRescan(run.app, false);
		openFolders();
		addSong("Gamma/Live");
		// A song added after launch is listed only after the manual rescan completes, which the
		// toast announces.
		menu(R.id.folder_rescan);
		awaitToast(R.string.song_folder_rescan_complete);
		awaitNames("First Light", "Live", "Night Drive");

		menu(R.id.folder_type);
		// The type item switches to the file manager at the storage root, where "Music" is the
		// only entry, and its title then names the song-folder view it switches back to.
		awaitNames("Music");
		assertEquals(main.getString(R.string.song_folder), main.optionsMenu.findItem(R.id.folder_type).getTitle());
		// A rescan started directly keeps the scan running, so the next two menu presses only get
		// the "finding" toast and the view stays the file manager.
		run.service.get().rescanSongFolders();
		menu(R.id.folder_rescan);
		assertEquals(main.getString(R.string.song_folder_finding), ShadowToast.getTextOfLatestToast());
		menu(R.id.folder_type);
		assertEquals(main.getString(R.string.song_folder_finding), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.song_folder), main.optionsMenu.findItem(R.id.folder_type).getTitle());

		AppRun.await(() -> run.service.get().isFolderScanDone());
		// Once the scan is done, the same item switches back and its title names the all-folder
		// view.
		menu(R.id.folder_type);
		assertEquals(main.getString(R.string.all_folder), main.optionsMenu.findItem(R.id.folder_type).getTitle());
		awaitNames("First Light", "Live", "Night Drive");
	}

	@Test
	public void fileManagerCreatesAFolderAndRenamesExactlyOneCheckedFile() throws Exception {
		AppPrefs.setRescan(run.app, false);
		openFolders();
		menu(R.id.folder_type);
		awaitNames("Music");
		// The new folder is made in the directory being shown, the storage root, next to Music.
		menu(R.id.folder_create_folder);
		enterName("Live");
		awaitToast(R.string.make_folder_suc);
		awaitNames("Live", "Music");
		assertTrue(new File(music.getParentFile(), "Live").isDirectory());

		check("Live");
		check("Music");
		menu(R.id.folder_rename);
		// Rename needs exactly one checked entry; two checked give the single-choice error and no
		// dialog.
		assertEquals(main.getString(R.string.check_single_err), ShadowToast.getTextOfLatestToast());

		tap("Music");
		awaitNames("Alpha Band", "Beta Trio");
		tap("Alpha Band");
		awaitNames("First Light");
		tap("First Light");
		awaitNames("01 Morning.wav", "02 Noon.wav", "03 Evening.wav");
		check("01 Morning.wav");
		menu(R.id.folder_rename);
		AppRun.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.playlist_name) != null);
		// The rename dialog offers the name without its extension, and the extension is kept, so
		// "Sunrise" becomes Sunrise.wav.
		assertEquals("01 Morning", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.playlist_name)).getText().toString());
		enterName("Sunrise");
		awaitNames("02 Noon.wav", "03 Evening.wav", "Sunrise.wav");
		File sunrise = new File(music, "Alpha Band/First Light/Sunrise.wav");
		// The store entry follows the file: one row at the new path, none at the old.
		AppRun.await(() -> storeRows(sunrise) == 1);
		assertEquals(0, storeRows(new File(music, "Alpha Band/First Light/01 Morning.wav")));
	}

	@Test
	public void fileManagerCopiesAndPastesWithProgressAndDeletesWithCounts() throws Exception {
		AppPrefs.setRescan(run.app, false);
		openFolders();
		menu(R.id.folder_type);
		awaitNames("Music");
		tap("Music");
		awaitNames("Alpha Band", "Beta Trio");
		tap("Beta Trio");
		awaitNames("Night Drive");
		tap("Night Drive");
		awaitNames("01 Dusk.wav", "02 Midnight.wav");
		check("01 Dusk.wav");
		check("02 Midnight.wav");
		// The first press with entries checked only collects them, toasting the count formatted
		// with 0 and 2; the next press pastes.
		menu(R.id.folder_copypaste);
		assertEquals(String.format(main.getString(R.string.copy_suc), 0, 2), ShadowToast.getTextOfLatestToast());

		main.onBackPressed();
		awaitNames("Night Drive");
		main.onBackPressed();
		awaitNames("Alpha Band", "Beta Trio");
		menu(R.id.folder_copypaste);
		// Paste asks for confirmation before copying, and the copy then runs behind a
		// ProgressDialog.
		confirm();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		awaitToast(R.string.paste_complete);
		// Progress reaches 100 and the dialog is dismissed before the completion toast; folders
		// stay listed before files.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		awaitNames("Alpha Band", "Beta Trio", "01 Dusk.wav", "02 Midnight.wav");
		File dusk = new File(music, "01 Dusk.wav");
		// Pasted files are scanned into the store, which the later delete checks against.
		AppRun.await(() -> storeRows(dusk) == 1);

		check("Alpha Band");
		check("01 Dusk.wav");
		check("02 Midnight.wav");
		// The checked folder stays and only the two checked files are deleted, matching the
		// toast's counts of 0 and 2, and their store rows go too.
		menu(R.id.folder_delete);
		confirm();
		awaitToast(R.string.delete_suc, 0, 2);
		awaitNames("Alpha Band", "Beta Trio");
		assertFalse(dusk.exists());
		assertEquals(0, storeRows(dusk));
		// Deleting the copies leaves the originals in Night Drive.
		assertTrue(new File(music, "Beta Trio/Night Drive/01 Dusk.wav").exists());
	}

	@Test
	public void fileManagerCopiesOnlyCheckedEntriesPastesInPlaceAndAddsFilesToAPlaylist() throws Exception {
		AppPrefs.setRescan(run.app, false);
		File storage = Environment.getExternalStorageDirectory().getCanonicalFile();
		File song = new File(storage, "Dusk.wav");
		Files.copy(new File(storage, "Music/Beta Trio/Night Drive/01 Dusk.wav").toPath(), song.toPath());
		// The bytes are read before the paste so they can be compared with the file after it is
		// pasted onto itself.
		byte[] audio = Files.readAllBytes(song.toPath());
		openFolders();
		menu(R.id.folder_type);
		awaitNames("Music", "Dusk.wav");

		// With nothing checked, copy collects nothing and the next press collects again.
		ShadowToast.reset();
		menu(R.id.folder_copypaste);
		menu(R.id.folder_copypaste);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.check_empty_err), ShadowToast.getTextOfLatestToast());

		// Pasted into the folder it came from, the file keeps its contents.
		check("Dusk.wav");
		menu(R.id.folder_copypaste);
		menu(R.id.folder_copypaste);
		confirm();
		awaitToast(R.string.paste_complete);
		assertArrayEquals(audio, Files.readAllBytes(song.toPath()));

		// Two files picked for Favourites (row 0 of the playlist dialog) are both added; the screen
		// itself hands over one file at a time.
		View favourites = new View(main);
		try (Cursor c = run.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "name = ?", new String[] { "Favourites" }, null)) {
			c.moveToFirst();
			favourites.setTag(c.getLong(0));
		}
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(new File(music, "Alpha Band/First Light/01 Morning.wav").getPath(),
				new File(music, "Alpha Band/First Light/03 Evening.wav").getPath()));
		@SuppressWarnings("unchecked")
		Class<AdapterView.OnItemClickListener> pick = (Class<AdapterView.OnItemClickListener>) Class.forName("com.belnefen.ui.FolderPlaylistPickListener");
		ReflectionHelpers.callConstructor(pick, ClassParameter.from(FolderFragment.class, folders),
				ClassParameter.from(Dialog.class, new Dialog(main)), ClassParameter.from(int.class, 10),
				ClassParameter.from(Object.class, paths)).onItemClick(null, favourites, 0, 0);
		List<String> titles = new ArrayList<>();
		try (Cursor c = run.app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", (Long) favourites.getTag()),
				new String[] { "title" }, null, null, "play_order")) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		// The two files are appended after the existing Noon and Midnight, in reverse order of the
		// path list.
		assertEquals(Arrays.asList("Noon", "Midnight", "Evening", "Morning"), titles);

		// Leaving the screen ends its worker thread.
		Thread worker = ((Handler) ReflectionHelpers.getField(folders, "workerHandler")).getLooper().getThread();
		main.getFragmentManager().popBackStackImmediate();
		AppRun.await(() -> !worker.isAlive());
	}

	@Test
	public void mediaChangesRescanAndRefreshTheFolderList() throws Exception {
		openFolders();
		// Counts the app's MEDIA_CHANGED local broadcasts, each of which should come with a folder
		// rescan.
		AtomicInteger changes = new AtomicInteger();
		LocalBroadcastManager.getInstance(run.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changes.incrementAndGet();
			}
		}, new IntentFilter("com.belnefen.xtzplayer.MEDIA_CHANGED"));

		// The device's store takes a new song.
		File song = addSong("Gamma/Live");
		AppRun.await(() -> changes.get() == 1);
		awaitNames("First Light", "Live", "Night Drive");
		assertEquals(main.getString(R.string.song_folder_rescan_msg), ShadowToast.getTextOfLatestToast());
		// The artists list loaded now has the new artist: header and three artists.
		main.onCategorySelected(1, "artist", "Artists");
		shadowOf(Looper.getMainLooper()).idle();
		ListView artists = ((LibraryFragment) main.getFragmentManager().findFragmentById(R.id.main_content)).getListView();
		// The artist list reloads with the new artist: one header row plus three artists.
		AppRun.await(() -> artists.getCount() == 4);

		// A file goes from a music folder, then the storage is mounted again.
		assertTrue(song.delete());
		// Deleting the file is noticed without a scan call; each turn advances the looper one
		// second and sleeps 50 ms of real time so background work can run. It stops at the first
		// new broadcast or after 100 turns.
		for (int i = 0; i < 100 && changes.get() == 1; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		assertEquals(2, changes.get());
		run.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(music.getParentFile())));
		// After the mount broadcast, nothing is sent within 14 seconds of looper time; the next
		// second brings exactly one more change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals(2, changes.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppRun.await(() -> changes.get() == 3);
	}

	@Test
	public void drawerRowWaitsForTheFolderScanBehindAProgressDialog() throws Exception {
		main = run.launch();
		AppRun.await(() -> run.service.get().isFolderScanDone());
		// A rescan is started so the folders are not ready when the drawer row is tapped.
		run.service.get().rescanSongFolders();
		// Drawer row 5 while the folders are not ready: message 11, run as it comes due.
		main.drawerList.performItemClick(null, 5, 5);
		assertTrue(main.handler.hasMessages(11));
		// The queued copy is removed and the message dispatched now, so it runs as if it had come
		// due, without advancing the clock.
		main.handler.removeMessages(11);
		main.handler.dispatchMessage(main.handler.obtainMessage(11));
		Thread.sleep(200);
		AppRun.await(() -> main.getFragmentManager().findFragmentById(R.id.main_content) instanceof FolderFragment);
		ProgressDialog wait = null;
		// The last ProgressDialog among all shown dialogs is the wait dialog; it was shown while
		// the scan ran and is dismissed once the folders open.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			wait = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : wait;
		}
		assertEquals(main.getString(R.string.please_wait), shadowOf(wait).getTitle());
		assertFalse(wait.isShowing());
	}

	/**
	 * Depth-first search for a node_value TextView with exactly this text, returning the
	 * node_selector CheckBox beside it in the same parent; null if no node matches, which would
	 * fail at the caller.
	 */
	private static CheckBox box(View root, String name) {
		if (root instanceof TextView && root.getId() == R.id.node_value && name.contentEquals(((TextView) root).getText())) {
			return (CheckBox) ((View) root.getParent()).findViewById(R.id.node_selector);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			CheckBox box = box(((ViewGroup) root).getChildAt(i), name);
			if (box != null) {
				return box;
			}
		}
		return null;
	}

	@Test
	public void musicFolderTreeSavesTheCheckedFoldersAndRefusesAnEmptyChoice() throws Exception {
		main = run.launch();
		PlaybackService service = run.service.get();
		AppRun.await(() -> service.isFolderScanDone());
		FolderTreeActivity tree = Robolectric.buildActivity(FolderTreeActivity.class).setup().get();
		View content = tree.findViewById(R.id.folder_container);
		// With the default folder setting, the tree opens with Music and its subfolders checked.
		assertTrue(box(content, "Music").isChecked());
		assertTrue(box(content, "Beta Trio").isChecked());

		// Unchecking a folder unchecks everything under it; checking one child does not check its
		// parent again.
		box(content, "Music").performClick();
		assertFalse(box(content, "Alpha Band").isChecked());
		assertFalse(box(content, "Beta Trio").isChecked());
		box(content, "Beta Trio").performClick();
		assertFalse(box(content, "Music").isChecked());
		tree.findViewById(R.id.folder_save).performClick();
		assertTrue(tree.isFinishing());
		File betaTrio = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Music/Beta Trio");
		// Only the checked folder is saved, as its canonical path, and saving closes the screen.
		assertEquals(Arrays.asList(betaTrio.getPath()), AppPrefs.getFolderPaths(run.app));
		AppRun.await(() -> service.isFolderScanDone());
		// Saving makes the service rescan, after which its song folders are only Night Drive
		// inside Beta Trio.
		assertEquals(Arrays.asList(new File(betaTrio, "Night Drive")), Arrays.asList(service.getSongFolders()));

		tree = Robolectric.buildActivity(FolderTreeActivity.class).setup().get();
		content = tree.findViewById(R.id.folder_container);
		// A reopened tree shows the saved choice.
		assertFalse(box(content, "Music").isChecked());
		assertTrue(box(content, "Beta Trio").isChecked());
		box(content, "Beta Trio").performClick();
		tree.findViewById(R.id.folder_save).performClick();
		// With nothing checked, save shows the empty-choice toast and keeps the screen open;
		// cancel still closes it.
		assertEquals(tree.getString(R.string.setting_folder_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(tree.isFinishing());
		tree.findViewById(R.id.folder_cancel).performClick();
		assertTrue(tree.isFinishing());
	}
}
