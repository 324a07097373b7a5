/*
 * Hides the mix info layout when the layout itself is clicked, passing the clicked view to
 * animateOut.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class StreamingLayoutClickListener implements View.OnClickListener {

	final StreamingCoverPagerAdapter owner;
	
	StreamingLayoutClickListener(StreamingCoverPagerAdapter owner) {
		this.owner 		= owner;
	}

	@Override
	public void onClick(View view) {
		owner.activity.animateOut(view, false);
	}
}
