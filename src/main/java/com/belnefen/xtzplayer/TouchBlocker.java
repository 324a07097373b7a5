/*
 * Consumes every touch on its view by returning true, so the view's own touch handling never runs.
 */
package com.belnefen.xtzplayer;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlocker implements View.OnTouchListener {
	final PlayerActivity activity;

	TouchBlocker(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		return true;
	}
}
