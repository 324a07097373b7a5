/*
 * Writes the pregain to the playback service on every progress change, whether from the user or
 * from setProgress in updateViews. It reads the adapter's pregainSeek, which is the only bar this
 * listener is attached to. The gain title is not redrawn here; it changes on the next updateViews
 * call.
 */
package com.belnefen.xtzplayer;

import android.widget.SeekBar;

final class PregainSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	final OptionPagerAdapter	owner;
	PregainSeekListener(OptionPagerAdapter owner) {
		this.owner	= owner;
	}
	
	@Override
	public final void onStartTrackingTouch				(SeekBar seekBar)									  {}
	@Override
	public final void onStopTrackingTouch				(SeekBar seekBar)									  {}
	@Override
	public final void onProgressChanged					(SeekBar seekBar, int progress, boolean fromUser) {
		owner	.activity
				.playbackService
				.setPregain(owner.pregainSeek.getProgress());
	}
}
