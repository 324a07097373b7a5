/*
 * Animates a view's layout height from zero up to targetHeight. TreeViewManager.expandNode uses it
 * when animated is set.
 */
package com.belnefen.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class ExpandAnimation extends Animation {
	private final View view;
	private final int targetHeight;

	ExpandAnimation(View v, int targetHeight) {
		super();
		this.view = v;
		this.targetHeight = targetHeight;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		// The last frame sets WRAP_CONTENT instead of targetHeight, so the view can still follow
		// later content changes. At 0.5 with targetHeight 200, the height is 100.
		view.getLayoutParams().height = interpolatedTime == 1.0F ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (this.targetHeight * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public final boolean willChangeBounds() {
		return true;
	}
}
