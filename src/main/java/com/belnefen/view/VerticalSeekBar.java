/*
 * A SeekBar that runs bottom to top. SeekBar lays out and measures with width and height swapped,
 * and onDraw rotates the canvas to match. Touches map the vertical position to progress and go to
 * a VerticalSeekBarListener as down, move and up.
 */
package com.belnefen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

	private VerticalSeekBarListener listener;
	private boolean touchable = true;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Width and height are swapped since the bar is drawn rotated
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar receives the swapped size, so it lays out its track along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// super measured with swapped specs, so its measured width is the real height. Swapping
		// back reports the upright size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Rotating by -90 degrees turns the track upward, and translating by -height brings it
		// back inside the view, so progress 0 sits at the bottom.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// With max 100, height 400 and y = 100, progress is 100 - 25 = 75. A finger past either end
		// gives that end's value, max or 0.
		int currentProgress = Math.max(0, Math.min(getMax(), getMax() - (int) (getMax() * event.getY() / getHeight())));
		setProgress(currentProgress);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (listener != null)
				listener.onTouchDown(this, currentProgress);
			break;
		case MotionEvent.ACTION_MOVE:
			if (listener != null)
				listener.onProgressChanged(this, currentProgress);
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			if (listener != null)
				listener.onTouchUp(this, currentProgress);
			break;
		}
		return true;

	}

	public void setOnVerticalSeekBarListener(VerticalSeekBarListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Re-runs the swapped onSizeChanged with the current size after each progress change.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		// onTouchEvent also calls setProgress, so each move notifies onProgressChanged here and
		// again in ACTION_MOVE. setIsTouchable(false) silences only this call.
		if (listener != null && touchable)
			listener.onProgressChanged(this, progress);
	}

	public void setIsTouchable(boolean touchable) {
		this.touchable = touchable;
	}

}
