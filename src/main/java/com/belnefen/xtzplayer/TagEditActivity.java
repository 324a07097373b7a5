/*
 * Edits six text tags of one audio file. onCreate takes the path from the "key" extra and fills
 * the fields from MediaUtils.readTagInfo; the save button's listener calls saveTags, which checks
 * that year and track parse as integers, writes all six through writeTags, then refreshes the
 * media store, rescans the file, shows a toast and finishes.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.tree.TagInfo;
import com.belnefen.utils.MediaRescanner;
import com.belnefen.utils.MediaUtils;
import com.xtz.player.R;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

public class TagEditActivity extends Activity {

	TextView locationView;

	EditText titleEdit;
	EditText trackEdit;
	EditText yearEdit;
	EditText genreEdit;
	EditText artistEdit;
	EditText albumEdit;

	String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the layout inflates with the current theme.
		setTheme(BelnefenApplication.currentTheme);
		setContentView(R.layout.activity_tagedit);

		getActionBar().hide();

		locationView = (TextView) findViewById(R.id.tag_location);
		titleEdit = (EditText) findViewById(R.id.tag_title);
		trackEdit = (EditText) findViewById(R.id.tag_track);
		yearEdit = (EditText) findViewById(R.id.tag_year);
		genreEdit = (EditText) findViewById(R.id.tag_genre);
		artistEdit = (EditText) findViewById(R.id.tag_artist);
		albumEdit = (EditText) findViewById(R.id.tag_album);

		Button saveButton = (Button) findViewById(R.id.tag_save);
		saveButton.setOnClickListener(new TagEditActionListener(this));

		Button cancelButton = (Button) findViewById(R.id.tag_cancel);
		cancelButton.setOnClickListener(new TagEditFinishListener(this));

		Intent intent = getIntent();

		if (intent != null) {
			filePath = intent.getStringExtra("key");

			TagInfo info = MediaUtils.readTagInfo(filePath);

			locationView.setText(filePath);

			// Every TagInfo field is trimmed here, so readTagInfo must return non-null strings for
			// all six.
			titleEdit.setText(info.title.trim());
			trackEdit.setText(info.track.trim());
			yearEdit.setText(info.year.trim());
			genreEdit.setText(info.genre.trim());
			artistEdit.setText(info.artist.trim());
			albumEdit.setText(info.album.trim());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returns true only after commit succeeds; any exception from reading, an unsupported format
	 * or a rejected field value is printed and gives false, leaving the caller to show the error
	 * toast.
	 */
	static boolean writeTags(File file, TagInfo info) {
		try {

			// Puts the shared jaudiotagger options into Android mode before any file is read.
			TagOptionSingleton.getInstance().setAndroid(true);

			AudioFile f = AudioFileIO.read(file);
			// A file with no tag yet gets the format's default one.
			Tag tag = f.getTagOrCreateAndSetDefault();

			tag.setField(FieldKey.TITLE, info.title);
			tag.setField(FieldKey.TRACK, info.track);
			tag.setField(FieldKey.YEAR, info.year);
			tag.setField(FieldKey.GENRE, info.genre);
			tag.setField(FieldKey.ARTIST, info.artist);
			tag.setField(FieldKey.ALBUM, info.album);

			// Writes the changed tag back to the file; until then every change exists only in
			// memory.
			f.commit();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	// Validates the numeric fields, then writes the edited tags to the file.
	static void saveTags(TagEditActivity activity) {
		TagInfo info = new TagInfo();
		info.title = activity.titleEdit.getText().toString().trim();
		info.track = activity.trackEdit.getText().toString().trim();
		info.year = activity.yearEdit.getText().toString().trim();
		info.genre = activity.genreEdit.getText().toString().trim();
		info.artist = activity.artistEdit.getText().toString().trim();
		info.album = activity.albumEdit.getText().toString().trim();

		// Year is checked before track, so only the first failing field's toast appears. Empty
		// fields fail too: parseInt("") throws, so a blank year or track cannot be saved.
		if (!isNumeric(info.year)) {
			activity.showToast(activity.getString(R.string.year_number_chk));
		} else if (!isNumeric(info.track)) {
			activity.showToast(activity.getString(R.string.track_number_chk));
		} else {
			File file = new File(activity.filePath);
			// A missing file short-circuits before writeTags and gets the same error toast as a
			// failed write.
			if (file.exists() && writeTags(file, info)) {
				MediaUtils.refreshFile(activity.getApplicationContext(), file);
				MediaRescanner.scan(activity, file, null);
				activity.showToast(activity.getString(R.string.save_complete));
				activity.finish();
			} else {
				activity.showToast(activity.getString(R.string.tag_edit_error));
			}
		}
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * True only when Integer.parseInt accepts the text: "2019", "-3" and "+7" pass, while "12a",
	 * "" and out-of-int-range values such as "99999999999" fail.
	 */
	static boolean isNumeric(String text) {
		boolean ret = false;
		try {
			Integer.parseInt(text);
			ret = true;
		} catch (NumberFormatException e) {
		}
		return ret;
	}

}
