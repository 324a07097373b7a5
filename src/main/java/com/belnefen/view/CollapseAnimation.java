/*
 * Animates a view's layout height from startHeight down to zero and hides the view with GONE on
 * the last frame. TreeViewManager.collapseNode uses it when animated is set.
 */
package com.belnefen.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class CollapseAnimation extends Animation {
	private final View view;
	private final int startHeight;

	CollapseAnimation(View v, int startHeight) {
		super();
		this.view = v;
		this.startHeight = startHeight;
	}

	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		if (interpolatedTime == 1.0F) {
			view.setVisibility(View.GONE);
		} else {
			// Height shrinks linearly. With startHeight 200 at interpolatedTime 0.25, the height
			// is 200 - 50 = 150.
			view.getLayoutParams().height = this.startHeight - (int) (this.startHeight * interpolatedTime);
			view.requestLayout();
		}
	}

	@Override
	public final boolean willChangeBounds() {
		return true;
	}
}
