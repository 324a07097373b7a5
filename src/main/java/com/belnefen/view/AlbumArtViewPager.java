package com.belnefen.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

/**
 * Pager whose paging can be switched off and whose page-change scroll duration can be set through
 * setScrollDurationMs.
 */
public class AlbumArtViewPager extends ViewPager {

	private boolean pagingEnabled;
	private ViewPagerScroller scroller = null;

	public AlbumArtViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		pagingEnabled = true;

		// Swap in a scroller with a configurable duration, reusing the pager's interpolator
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);

			// get(null) reads a static field, so field "sInterpolator" must be static. If any reflection step
			// throws, the stock scroller is kept and scroller stays null.
			scroller = new ViewPagerScroller(this, getContext(),(Interpolator) interpolatorField.get(null));
			scrollerField.set(AlbumArtViewPager.this, scroller);
		} catch (Exception e) {
		}
	}

	public void setScrollDurationMs(int scrollDuration) {
		// Without the swapped-in scroller the stock duration stays.
		if (scroller != null)
			scroller.setDuration(scrollDuration);
	}

	/**
	 * While paging is disabled, or if the pager throws, the touch is still reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (pagingEnabled)
				return super.onTouchEvent(event);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Returning false while disabled leaves every touch to the child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			if (pagingEnabled)
				return super.onInterceptTouchEvent(event);
		} catch (Exception e) {
		}

		return false;
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}
}
