/*
 * A drag starts, in onInterceptTouchEvent or onTouchEvent, on an ACTION_DOWN inside the grip
 * strip; from then on every event comes to onTouchEvent, which tracks the row under the finger as
 * the drop target and moves the lifted row by translation only. Other rows do not shift during the
 * drag, and the adapter's data changes only when moveItem runs on ACTION_UP.
 */
package com.belnefen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to another place. A touch that starts on the right-hand grip
 * strip of a row lifts it, the row follows the finger, and lifting the finger drops it: the input
 * adapter, when it is an ItemMoveListener, is told moveItem(from, to) in adapter positions.
 * Every row is wrapped in a DragSortItemView.
 */
public class DragSortListView extends ListView {
	private ListAdapter inputAdapter;
	private ItemMoveListener moveListener;
	private boolean dragEnabled = true;
	/** Adapter position of the lifted row, or INVALID_POSITION when nothing is dragged. */
	private int dragFrom = INVALID_POSITION;
	private int dragTo;
	private float downY;
	private View dragView;
	private final float gripWidth;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 48dp in pixels: at density 3 the strip is the right-most 144 pixels.
		gripWidth = 48 * context.getResources().getDisplayMetrics().density;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	/**
	 * The adapter given to setAdapter, not the wrapper, or null if none.
	 */
	public ListAdapter getInputAdapter() {
		return inputAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		inputAdapter = adapter;
		moveListener = adapter instanceof ItemMoveListener ? (ItemMoveListener) adapter : null;
		super.setAdapter(adapter == null ? null : new DragSortAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming the ACTION_DOWN here keeps child rows from taking the gesture, so the rest of
		// it comes to onTouchEvent.
		return startDrag(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION && !startDrag(ev)) {
			return super.onTouchEvent(ev);
		}
		// A finger outside every row leaves dragTo at the last row it was over.
		final int position = positionAt(ev.getY());
		if (position != INVALID_POSITION) {
			dragTo = position;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				dragView.setTranslationY(ev.getY() - downY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// ACTION_CANCEL drops the row back in place without calling moveItem.
				dragView.setTranslationY(0);
				dragView.setTranslationZ(0);
				final int from = dragFrom;
				dragFrom = INVALID_POSITION;
				dragView = null;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					moveListener.moveItem(from, dragTo);
				}
				break;
		}
		return true;
	}

	/**
	 * Lifts the row under a press on the grip strip; true when a drag began.
	 */
	private boolean startDrag(MotionEvent ev) {
		if (dragFrom != INVALID_POSITION || ev.getActionMasked() != MotionEvent.ACTION_DOWN
				|| !dragEnabled || moveListener == null || ev.getX() < getWidth() - gripWidth) {
			return false;
		}
		final int position = positionAt(ev.getY());
		if (position == INVALID_POSITION) {
			return false;
		}
		dragFrom = dragTo = position;
		downY = ev.getY();
		// Converts adapter position to child index: with first visible position 4 and one header,
		// adapter position 5 is list position 6 and child 2.
		dragView = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
		dragView.setTranslationZ(8 * getResources().getDisplayMetrics().density);
		return true;
	}

	/**
	 * Adapter position of the row laid out at y, ignoring the lifted row's offset.
	 */
	private int positionAt(float y) {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			// Inverse of the index math in startDrag; header and footer rows give positions
			// outside 0 to count-1 and are skipped.
			final int position = getFirstVisiblePosition() + i - getHeaderViewsCount();
			if (y >= child.getTop() && y < child.getBottom() && position >= 0
					&& position < inputAdapter.getCount()) {
				return position;
			}
		}
		return INVALID_POSITION;
	}
}
