package com.belnefen.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the indexer visible as its fade-in starts.
 */
final class FadeInListener implements Animation.AnimationListener {
	final MusicIndexer indexer;

	FadeInListener(MusicIndexer indexer) {
		this.indexer = indexer;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		indexer.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
