/*
 * Shows the volume label while the seek bar moves and sets the music stream's volume from it.
 */
package com.belnefen.xtzplayer;

import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

final class VolumeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final PlayerActivity activity;

	VolumeSeekBarListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		this.activity.volumeDbText.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// Cancels the pending message 17 that VolumeChangeListener posts, so it cannot fire during
		// the drag. onStopTrackingTouch hides the label afterwards.
		this.activity.handler.removeMessages(17);
		this.activity.volumeDbText.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		this.activity.volumeDbText.setText(String.valueOf(progress));
		// Changes from a drag, or ones made while volumeSyncing is set, go to the music stream and
		// then end the sync. Other changes made in code only update the label.
		if (fromUser || this.activity.volumeSyncing) {
			// Flag 0 shows no system volume UI.
			this.activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			PlayerActivity.endVolumeSync(this.activity);
		}
	}
}
