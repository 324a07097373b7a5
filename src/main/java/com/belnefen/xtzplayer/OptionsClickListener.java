/*
 * Sends each click on its view to the player activity's toggleOptionPanel.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class OptionsClickListener implements View.OnClickListener {
	final PlayerActivity activity;

	OptionsClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		this.activity.toggleOptionPanel();
	}
}
