/*
 * Edits the tags of a generated MP3 under the external Music folder and checks the result in the
 * file, read back with jaudiotagger, and in the media store. The first test reaches the editor the
 * way a user does, through the folder list's long-press menu, and checks that a bad year or track
 * number is refused before anything is written. The second test starts TagEditActivity directly,
 * with the file's path in the "key" extra, on a file whose tag was deleted. run is created with
 * each test instance and closed in tearDown, and placeMp3 must run before the app or the editor
 * reads the file.
 */
package com.belnefen.xtzplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.belnefen.AppRun;
import com.belnefen.stubs.MediaStoreStandIn;
import com.belnefen.ui.FolderFragment;
import com.xtz.player.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The tag editor on an MP3 of the device's music folders.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditActivityTest {

	private final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.close();
	}

	/** Twenty silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, stereo) tagged with the given title. */
	private static File placeMp3(String title) throws Exception {
		// Only the first three bytes of each 417-byte frame are set, and jaudiotagger reads the
		// result as an MP3.
		byte[] frames = new byte[20 * 417];
		for (int i = 0; i < frames.length; i += 417) {
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = (byte) 0x90;
		}
		// The file always lands at Music/Gamma/Live.mp3 under the canonical external storage
		// directory, so each call overwrites the same file.
		File file = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Music/Gamma/Live.mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), frames);
		AudioFile audio = AudioFileIO.read(file);
		// getTagOrCreateAndSetDefault returns a tag even for a file without one; commit then
		// writes the six fields into the file.
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, "Gamma");
		tag.setField(FieldKey.ALBUM, "Live");
		tag.setField(FieldKey.GENRE, "Pop");
		tag.setField(FieldKey.YEAR, "1999");
		tag.setField(FieldKey.TRACK, "7");
		audio.commit();
		return file;
	}

	private String storedTitle(File file) {
		try (Cursor c = run.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "title" }, "_data = ?", new String[] { file.getPath() }, null)) {
			// Returns null when the media store has no row with that path; try-with-resources
			// closes the cursor.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			// Only File items count, so other rows are skipped; -1 is returned when no row
			// matches.
			if (list.getItemAtPosition(i) instanceof File && ((File) list.getItemAtPosition(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void savesTheSixTagsAndRefreshesTheMediaStoreButRefusesABadYearOrTrack() throws Exception {
		File file = placeMp3("Old Song");
		// The scan puts the file into the media store before launch, so storedTitle later finds
		// its row.
		MediaStoreStandIn.scan(run.app);
		// The file's row in the folder list, long-pressed for "Edit tags".
		MainActivity main = run.launch();
		// The folder list is filled only after the service's folder scan, so the drawer is used
		// once that scan is done.
		AppRun.await(() -> run.service.get().isFolderScanDone());
		main.drawerList.performItemClick(null, 5, 5);
		AppRun.await(() -> main.getFragmentManager().findFragmentById(R.id.main_content) instanceof FolderFragment);
		ListView folders = ((FolderFragment) main.getFragmentManager().findFragmentById(R.id.main_content)).getListView();
		// Waits for Gamma to appear after position 0, opens it, and then waits for Live.mp3 in the
		// same way.
		AppRun.await(() -> row(folders, "Gamma") > 0);
		folders.performItemClick(null, row(folders, "Gamma"), 0);
		AppRun.await(() -> row(folders, "Live.mp3") > 0);
		// The long press goes to the row's child view and opens a menu dialog whose item 3 is Edit
		// tags.
		folders.getChildAt(row(folders, "Live.mp3")).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(run.app.getString(R.string.edit_tag), menu.getItemAtPosition(3).toString());
		menu.performItemClick(null, 3, 3);
		Intent next = shadowOf(main).getNextStartedActivity();
		// The editor's intent carries the file's absolute path under "key".
		assertEquals(file.getAbsolutePath(), next.getStringExtra("key"));
		TagEditActivity editor = Robolectric.buildActivity(TagEditActivity.class, next).setup().get();
		EditText title = editor.findViewById(R.id.tag_title);
		EditText year = editor.findViewById(R.id.tag_year);
		EditText track = editor.findViewById(R.id.tag_track);
		// The fields are filled from the file's tag as placeMp3 wrote it.
		assertEquals("Old Song", title.getText().toString());
		assertEquals("1999", year.getText().toString());
		assertEquals("7", track.getText().toString());
		assertEquals("Pop", ((EditText) editor.findViewById(R.id.tag_genre)).getText().toString());

		title.setText("New Song");
		// A year containing a letter is refused with year_number_chk, and the title typed before
		// it is not saved either.
		year.setText("19x9");
		editor.findViewById(R.id.tag_save).performClick();
		assertEquals(editor.getString(R.string.year_number_chk), ShadowToast.getTextOfLatestToast());
		year.setText("2010");
		// A track of the form 3/12 is refused with track_number_chk; the editor stays open and the
		// file keeps its old title, so validation runs before any write.
		track.setText("3/12");
		editor.findViewById(R.id.tag_save).performClick();
		assertEquals(editor.getString(R.string.track_number_chk), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		assertEquals("Old Song", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));

		track.setText("3");
		((EditText) editor.findViewById(R.id.tag_album)).setText("Live Again");
		// With valid values, save writes all six fields, shows save_complete and finishes; fields
		// that were not edited keep their old values.
		editor.findViewById(R.id.tag_save).performClick();
		assertEquals(editor.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		Tag tag = AudioFileIO.read(file).getTag();
		assertEquals("New Song 2010 3 Pop Gamma Live Again", tag.getFirst(FieldKey.TITLE) + " " + tag.getFirst(FieldKey.YEAR) + " "
				+ tag.getFirst(FieldKey.TRACK) + " " + tag.getFirst(FieldKey.GENRE) + " " + tag.getFirst(FieldKey.ARTIST) + " "
				+ tag.getFirst(FieldKey.ALBUM));
		// The media store row is updated asynchronously, so its new title is awaited.
		AppRun.await(() -> "New Song".equals(storedTitle(file)));
	}

	@Test
	public void savesTagsIntoAFileThatHasNone() throws Exception {
		File file = placeMp3("Old Song");
		AudioFile audio = AudioFileIO.read(file);
		// Deleting the tag leaves a file with none, so the editor has to create one when it saves.
		audio.delete();
		TagEditActivity editor = Robolectric.buildActivity(TagEditActivity.class,
				new Intent(run.app, TagEditActivity.class).putExtra("key", file.getAbsolutePath())).setup().get();
		((EditText) editor.findViewById(R.id.tag_title)).setText("First Tag");
		((EditText) editor.findViewById(R.id.tag_year)).setText("2001");
		((EditText) editor.findViewById(R.id.tag_track)).setText("1");
		editor.findViewById(R.id.tag_save).performClick();
		assertEquals(editor.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());
		// The save succeeds, and the title can be read back from the newly created tag.
		assertEquals("First Tag", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));
	}
}
