/*
 * Callbacks from VerticalSeekBar for touch down, progress changes and touch up, each with the bar
 * and its progress.
 */
package com.belnefen.view;

import android.widget.SeekBar;

public abstract interface VerticalSeekBarListener {

	public abstract void onTouchDown(SeekBar seekBar, int progress);

	public abstract void onProgressChanged(SeekBar seekBar, int progress);

	public abstract void onTouchUp(SeekBar seekBar, int progress);
}
