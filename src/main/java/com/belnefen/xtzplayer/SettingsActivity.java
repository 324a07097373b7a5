/*
 * Settings screen that mirrors AppPrefs: onCreate sets each checkbox and radio button from the
 * stored value, and onClick, chosen by view id, writes the new choice back. When PlaybackService
 * is running, rescan, media-control and sort changes are also applied to it at once, while a theme
 * change toggles the global theme and relaunches the app task. Only the timer button gets its
 * listener here in code.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belnefen.library.AudioDecoder;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.xtz.player.R;

public class SettingsActivity extends Activity implements View.OnClickListener {

	CheckBox autoRescanBox;
	CheckBox resumeHeadsetBox;
	CheckBox mediaControlBox;
	CheckBox volumeControlBox;
	CheckBox streamingNsfwBox;

	TextView timerButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Applied before setContentView so the inflated views use the current theme.
		setTheme(BelnefenApplication.currentTheme);
		setContentView(R.layout.activity_settings);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		autoRescanBox = (CheckBox) findViewById(R.id.auto_rescan);
		resumeHeadsetBox = (CheckBox) findViewById(R.id.resume_headset);

		final View controlParent = findViewById(R.id.media_control_parent);
		mediaControlBox = (CheckBox) findViewById(R.id.media_control_box);
		volumeControlBox = (CheckBox) findViewById(R.id.volume_control_box);
		streamingNsfwBox = (CheckBox) findViewById(R.id.streaming_nsfw_box);

		timerButton = (TextView) findViewById(R.id.timer_btn);

		// The theme radio follows the in-memory currentTheme rather than reading the preference
		// again.
		if (BelnefenApplication.currentTheme == R.style.LightTheme) {
			((RadioButton) findViewById(R.id.theme_white)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.theme_dark)).setChecked(true);
		}

		if (AppPrefs.isRescan(this)) {
			autoRescanBox.setChecked(true);
		}

		// Sort order 0 means alphabetical; any other value checks the date button. The audio
		// buffer below uses the same 0-or-other split.
		if (AppPrefs.getSortOrder(this) == 0) {
			((RadioButton) findViewById(R.id.sort_abc)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.sort_date)).setChecked(true);
		}

		if (AppPrefs.isResume(this)) {
			resumeHeadsetBox.setChecked(true);
		}

		if (AppPrefs.getAudioBuffer(this) == 0) {
			((RadioButton) findViewById(R.id.audio_buffer_normal))
					.setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.audio_buffer_large)).setChecked(true);
		}

		// From Lollipop on, the whole media-control row is hidden and its box is never set from
		// the preference.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			controlParent.setVisibility(View.GONE);
		} else {
			if (AppPrefs.isDefaultMediaController(this)) {
				mediaControlBox.setChecked(true);
			}
		}

		if (AppPrefs.isVolumeBar(this)) {
			volumeControlBox.setChecked(true);
		}

		if (AppPrefs.isStreamingNsfw(this)) {
			streamingNsfwBox.setChecked(true);
		}

		timerButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Checkbox cases run after the box has already toggled, so isChecked reports the new
		// state.
		switch (v.getId()) {

		case R.id.theme_dark:
			// Acts only when the theme really changes, since toggleTheme flips unconditionally.
			// CLEAR_TASK with NEW_TASK finishes every existing activity in the task, so the
			// relaunched app is built with the new style.
			if (BelnefenApplication.currentTheme == R.style.LightTheme) {
				BelnefenApplication.toggleTheme();
				Intent dark = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(
								getBaseContext().getPackageName());
				dark.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(dark);
			}
			break;

		case R.id.theme_white:
			if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
				BelnefenApplication.toggleTheme();
				Intent white = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(
								getBaseContext().getPackageName());
				white.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(white);
			}
			break;

		case R.id.auto_rescan:
			if (!autoRescanBox.isChecked()) {
				AppPrefs.setRescan(this, false);
				// isRunning is checked first so getInstance is only used while a service exists;
				// the preference is saved either way.
				if (PlaybackService.isRunning()) {
					PlaybackService.getInstance().stopRescan();
				}
			} else {
				AppPrefs.setRescan(this, true);
				if (PlaybackService.isRunning()) {
					PlaybackService.getInstance().startRescan();
				}
			}
			break;

		case R.id.resume_headset:
			if (!resumeHeadsetBox.isChecked()) {
				AppPrefs.setResume(this, false);
			} else {
				AppPrefs.setResume(this, true);
			}
			break;

		case R.id.audio_buffer_normal:
			// The stored value guards against repeated clicks on the already chosen button;
			// AudioDecoder.hiResEnabled is kept in step with the stored buffer choice, false for 0
			// and true for 1.
			if (AppPrefs.getAudioBuffer(this) == 1) {
				((RadioButton) findViewById(R.id.audio_buffer_normal))
						.setChecked(true);
				AppPrefs.setAudioBuffer(this, 0);
				AudioDecoder.hiResEnabled = false;
			}
			break;

		case R.id.audio_buffer_large:
			if (AppPrefs.getAudioBuffer(this) == 0) {
				((RadioButton) findViewById(R.id.audio_buffer_large))
						.setChecked(true);
				AppPrefs.setAudioBuffer(this, 1);
				AudioDecoder.hiResEnabled = true;
			}
			break;

		case R.id.sort_abc:
			if (AppPrefs.getSortOrder(this) == 1) {
				((RadioButton) findViewById(R.id.sort_abc)).setChecked(true);
				AppPrefs.setSortOrder(this, 0);
				// Re-sorts the current queue with the new order when a service and a queue exist;
				// otherwise only the preference changes.
				PlaybackService playbackService = PlaybackService.getInstance();
				if (playbackService != null
						&& playbackService.getQueue() != null) {
					playbackService.reorder(playbackService.getQueue());
				}
			}
			break;

		case R.id.sort_date:
			if (AppPrefs.getSortOrder(this) == 0) {
				((RadioButton) findViewById(R.id.sort_date)).setChecked(true);
				AppPrefs.setSortOrder(this, 1);
				PlaybackService service = PlaybackService.getInstance();
				if (service != null
						&& service.getQueue() != null) {
					service.reorder(service.getQueue());
				}
			}
			break;

		case R.id.folder_parent:
			Intent folderTree = new Intent(this, FolderTreeActivity.class);
			startActivity(folderTree);
			break;

		case R.id.streaming_nsfw_box:
			if (!streamingNsfwBox.isChecked()) {
				AppPrefs.setStreamingNsfw(this, false);
			} else {
				AppPrefs.setStreamingNsfw(this, true);
			}
			break;

		case R.id.timer_btn:
			// No dialog appears without a service; the current sleep timer index preselects its
			// entry in timer_arrays.
			PlaybackService runningService = PlaybackService.getInstance();
			if (runningService != null) {
				int index = runningService.getSleepTimerIndex();

				new AlertDialog.Builder(this)
						.setTitle(R.string.sleep_title)
						.setSingleChoiceItems(R.array.timer_arrays, index,
								new SleepTimerListener(this))
						.setNegativeButton(R.string.cancel,
								new SleepTimerDismissListener(this)).show();
			}
			break;

		case R.id.volume_control_box:
			if (!volumeControlBox.isChecked()) {
				AppPrefs.setVolumeBar(this, false);
			} else {
				AppPrefs.setVolumeBar(this, true);
			}
			break;

		case R.id.media_control_box:
			if (!mediaControlBox.isChecked()) {
				AppPrefs.setDefaultMediaController(this, false);
				if (PlaybackService.isRunning()) {
					PlaybackService.getInstance().removeMediaControls();
				}
			} else {
				AppPrefs.setDefaultMediaController(this, true);
				if (PlaybackService.isRunning()) {
					PlaybackService.getInstance().addMediaControls();
				}
			}
			break;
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

	@Override
	protected void onResume() {
		super.onResume();
		// The title is reset on every resume.
		getActionBar().setTitle(getString(R.string.settings));
	}

	/**
	 * Every menu item, including the home-as-up arrow, finishes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}
}
