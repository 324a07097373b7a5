/*
 * Shows an incoming volume change on the player screen in the value label, the seek bar and the
 * speaker icon. The icon is soundOffIcon only at 0.
 */
package com.belnefen.xtzplayer;

import android.view.View;

import com.belnefen.broadcast.VolumeCallback;

final class VolumeChangeListener implements VolumeCallback {
	final PlayerActivity activity;

	VolumeChangeListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onVolumeChanged(int volume) {
		this.activity.volumeDbText.setText(String.valueOf(volume));
		this.activity.volumeDbText.setVisibility(View.VISIBLE);
		this.activity.volumeSeek.setProgress(volume);
		this.activity.volumeDownButton.setImageResource(volume > 0 ? this.activity.soundOnIcon : this.activity.soundOffIcon);
		// Message 17 is removed and posted again on each change, so it fires 2 s after the last
		// change rather than after the first.
		if (this.activity.handler != null) {
			this.activity.handler.removeMessages(17);
			this.activity.handler.sendEmptyMessageDelayed(17, 2000);
		}
	}
}
