/*
 * Each click, whichever view fired it, is passed to the static PlayerActivity.toggleMute with the
 * activity given at construction.
 */
package com.belnefen.xtzplayer;

import android.view.View;

/**
 * The sound button beside the volume bar mutes the music stream, or restores the muted volume.
 */
final class MuteClickListener implements View.OnClickListener {
	final PlayerActivity activity;

	MuteClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		PlayerActivity.toggleMute(this.activity);
	}
}
