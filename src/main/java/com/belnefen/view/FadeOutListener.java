package com.belnefen.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the indexer when its fade-out ends, unless a new touch has taken it back meanwhile.
 */
final class FadeOutListener implements Animation.AnimationListener {
	final MusicIndexer indexer;

	FadeOutListener(MusicIndexer indexer) {
		this.indexer = indexer;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (!indexer.touching) {
			indexer.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
