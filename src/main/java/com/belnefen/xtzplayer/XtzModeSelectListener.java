/*
 * When the bank spinner changes, writes the chosen bank index together with the mode the service
 * already holds for it, then calls updateViews. The spinner position is used directly as the bank
 * index.
 */
package com.belnefen.xtzplayer;

import android.view.View;
import android.widget.AdapterView;

final class XtzModeSelectListener implements AdapterView.OnItemSelectedListener {
	
	final OptionPagerAdapter	owner;
	
	XtzModeSelectListener(OptionPagerAdapter owner) {
		this.owner= owner;
	}
	
	@Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// For example, selecting position 2 when bank 2 holds mode 4 calls setDspValue(2, 4).
		int dspSelect	= owner.activity.playbackService.getDspValue(position);
    	owner.activity.playbackService.setDspValue(position, dspSelect);
    	owner.updateViews();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {}
}
