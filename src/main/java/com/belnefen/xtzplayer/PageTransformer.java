package com.belnefen.xtzplayer;

import android.view.View;

/**
 * Fades, shrinks and tilts pages by their offset position. At 0 alpha and scale are 1 with no tilt.
 * At 0.5 alpha is 0.5, scale 0.75 and rotation -5. At ±1 alpha is 0 and scale 0.5.
 */
final class PageTransformer implements android.support.v4.view.ViewPager.PageTransformer {
	final PlayerActivity activity;

	PageTransformer(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void transformPage(View view, float position) {
		// Skipped during programmatic page jumps.
		if (!this.activity.ignoreCallbacks) {
			float closeness = Math.abs(Math.abs(position) - 1.0f);
			view.setAlpha(closeness);
			view.setScaleX(closeness / 2.0f + 0.5f);
			view.setScaleY(closeness / 2.0f + 0.5f);
			view.setRotationY(-10.0f * position);
		}
	}
}
