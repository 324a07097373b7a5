/*
 * One-child ViewGroup: its child is measured to the holder's full width and laid out at the
 * top-left, and the child's height becomes the holder's own.
 */
package com.belnefen.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holder row of a DragSortListView. Its only child is the input adapter's row, unchanged, so the
 * row's tags are read back through getChildAt(0).
 */
public class DragSortItemView extends ViewGroup {

	public DragSortItemView(Context context) {
		super(context);
	}

	/**
	 * The row takes the full width and its own height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final View child = getChildAt(0);
		int height = 0;
		if (child != null) {
			final int lpHeight = child.getLayoutParams().height;
			// A positive layout height is used exactly; wrap_content and match_parent, which are
			// negative, both get an unspecified spec, so 72 gives 72 and -1 gives the row's
			// natural height.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), lpHeight > 0
					? MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = child.getMeasuredHeight();
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final View child = getChildAt(0);
		if (child != null) {
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}
}
