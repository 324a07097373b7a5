/*
 * The Scroller that AlbumArtViewPager swaps into ViewPager by reflection. It runs every
 * startScroll with its own duration: 500 ms unless setDuration changed it. It uses the
 * interpolator it was built with.
 */
package com.belnefen.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

final class ViewPagerScroller extends Scroller {
	final AlbumArtViewPager pager;
	private int duration = 500;

	public ViewPagerScroller(AlbumArtViewPager pager, Context context,Interpolator interpolator) {
		super(context, interpolator);
		this.pager = pager;
	}

	public final void setDuration(int d) {
		duration = d;
	}

	// Ignores the requested duration in favour of the configured one
	@Override
	public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
