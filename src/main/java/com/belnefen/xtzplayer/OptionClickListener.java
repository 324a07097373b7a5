/*
 * Handles every click on the DSP page. The DSP button toggles DCT in the playback service and
 * shows an on/off toast, and the EQ button opens EQSetActivity. Every other button selects its
 * tagged mode within the current DSP bank. Each click ends with updateViews, so icons, selection
 * and enabled state follow the service.
 */
package com.belnefen.xtzplayer;

import android.content.Intent;
import android.view.View;

import com.xtz.player.R;

public final class OptionClickListener implements View.OnClickListener {
	
	final OptionPagerAdapter	owner;
	
	public OptionClickListener(OptionPagerAdapter owner) {
		this.owner	= owner;
	}

	@Override
	public final void onClick(View view) {
    	boolean isDspEnabled	= owner.activity
    					  				   .playbackService
    					  				   .isDctEnabled();
    	
		// Any view other than the DSP and EQ buttons must carry an Integer mode tag, or the cast below
		// fails.
		if (view == owner.dspButton) {
			// The return value becomes the enabled state written to the service and picks the
			// toast text.
			isDspEnabled		= PlayerActivity.toggleDctIcon(owner.activity.dctButton, owner.activity.dctOffIcon);
			
			owner.activity.playbackService.setDctEnabled(isDspEnabled);
			
			owner.activity.showToast(isDspEnabled ? owner.activity.getString(R.string.dsp_on) :
					 									   owner.activity.getString(R.string.dsp_off));
		} else if (view.getId() == R.id.eq_btn) {
			owner.activity.startActivity(new Intent(owner.activity, EQSetActivity.class));
		} else {
			// Mode tags 0 to 5 come from OptionPagerAdapter; the mode is stored for the current
			// bank only.
			final int mode	= (Integer) view.getTag();
			
			owner.activity	.playbackService
							.setDspValue(owner.activity.playbackService.getDspBank(), mode);
		}
		
		// Runs after every branch, including opening the EQ screen.
		owner.updateViews();
	}

}
