package com.belnefen.xtzplayer;

import android.view.View;

/**
 * Fades, shrinks and tilts pages by their offset f. At f=0 alpha and scale are 1 with no tilt. At
 * f=0.5 alpha is 0.5, scale 0.75 and rotation -5. At f=±1 alpha is 0 and scale 0.5.
 */
final class PageTransformer implements android.support.v4.view.ViewPager.PageTransformer {
	final PlayerActivity activity;

	PageTransformer(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void transformPage(View view, float f) {
		// Skipped during programmatic page jumps.
		if (!this.activity.ignoreCallbacks) {
			float f2 = Math.abs(Math.abs(f) - 1.0f);
			view.setAlpha(f2);
			view.setScaleX(f2 / 2.0f + 0.5f);
			view.setScaleY(f2 / 2.0f + 0.5f);
			view.setRotationY(-10.0f * f);
		}
	}
}
