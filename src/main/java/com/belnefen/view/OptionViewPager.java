/*
 * A ViewPager that gives touches inside one chosen view to that view instead of paging, except in
 * a second view's bounds. onInterceptTouchEvent decides for each event and sets intercepting.
 * onTouchEvent then forwards events inside the chosen view while that flag is on.
 */
package com.belnefen.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OptionViewPager extends ViewPager {
	private View interceptView, exceptView;
	private Rect interceptRect = new Rect();
	private Rect exceptRect = new Rect();
	private boolean intercepting;

	public OptionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (intercepting && interceptView != null) {
			interceptView.getHitRect(interceptRect);
			if (interceptRect.contains((int) event.getX(), (int) event.getY())) {
				interceptView.dispatchTouchEvent(event);
				return true;
			}
		}

		try {
			handled = super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the pager's touch handling is logged, and the event
			// is reported as not handled.
			e.printStackTrace();
			return handled;
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (interceptView != null) {
			interceptView.getHitRect(interceptRect);
			if (exceptView != null){
				exceptView.getHitRect(exceptRect);
			}
			// With no exceptView set, exceptRect keeps its last value. A Rect that was never set
			// is empty and contains no point, so only the intercept view's bounds decide.
			if (!exceptRect.contains((int) event.getX(), (int) event.getY())
					&& interceptRect.contains((int) event.getX(),
							(int) event.getY())) {
				intercepting = true;
				return true;
			}
		}
		intercepting = false;
		return super.onInterceptTouchEvent(event);
	}

	public void setInterceptingView(View v) {
		interceptView = v;
	}

	public void setExceptView(View v){
		exceptView = v;
	}
}
