/*
 * Sends each click on its view to the player activity's back handling, the same as a back key
 * press.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
	final PlayerActivity activity;

	BackClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		this.activity.onBackPressed();
	}
}
