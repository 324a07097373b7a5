/*
 * Animation listener for the index letter's fade; only the end callback acts, and the owner's
 * indexCharView must already be set when the animation finishes.
 */
package com.belnefen.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the floating index letter once its fade-out ends; onIndexSelected shows it again.
 */
final class AnimationEndListener implements Animation.AnimationListener {

    final LibraryFragment owner;

    AnimationEndListener(LibraryFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // INVISIBLE rather than GONE keeps the letter's space in the layout, so showing it again
        // needs no relayout.
        owner.indexCharView.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

}
