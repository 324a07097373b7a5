/*
 * Hides the mix info layout when its info text is clicked. It animates out the container passed
 * in, not the clicked text view.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class StreamingInfoClickListener implements View.OnClickListener {

	final StreamingCoverPagerAdapter owner;
	private final View container;
	
	StreamingInfoClickListener(StreamingCoverPagerAdapter owner, View container) {
		this.owner 		= owner;
		this.container	= container;
	}

	@Override
	public void onClick(View view) {
		owner.activity.animateOut(container, false);
	}
}
