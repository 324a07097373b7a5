/*
 * A label that turns horizontal drags across itself into progress changes on an adopted SeekBar.
 * Touch down records the start x and the bar's progress and presses the bar. Each move sets the
 * progress from the distance dragged, and up or cancel releases the bar. Every event is consumed,
 * even when no SeekBar is set.
 */
package com.belnefen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

public class EqOverlayTextView extends TextView {

	private SeekBar seekBar;
	private boolean dragging;
	private int downX;
	private int startProgress;

	public EqOverlayTextView(Context context) {
		super(context);
	}

	public EqOverlayTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EqOverlayTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdoptedSeekBar(SeekBar seekBar) {
		this.seekBar = seekBar;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		final int x = (int) event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			downX = x;
			if (seekBar != null) {
				startProgress = seekBar.getProgress();
				seekBar.setPressed(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging && seekBar != null) {
				int max = seekBar.getMax();
				float pixelsPerStep = (float) getWidth() / max;
				// Dragging left raises progress. With width 300 and max 100, pixelsPerStep is 3,
				// so a finger 30px left of downX gives a shift of +10. The result is then clamped
				// to 0..max.
				int progressShift = (int) ((downX - x) / pixelsPerStep);

				int newProgress = startProgress + progressShift;
				if (newProgress < 0)
					newProgress = 0;
				else if (newProgress > max)
					newProgress = max;
				seekBar.setProgress(newProgress);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			dragging = false;
			if (seekBar != null) {
				seekBar.setPressed(false);
			}
			break;
		}

		return true;
	}
}
