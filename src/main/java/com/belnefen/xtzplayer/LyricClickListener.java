/*
 * Hides a cover page's lyric layout when its lyric text is clicked. It animates out the container
 * passed in, not the clicked text view.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class LyricClickListener implements View.OnClickListener {

	final CoverPagerAdapter owner;
	private final View container;
	
	LyricClickListener(CoverPagerAdapter owner, View container) {
		this.owner 		= owner;
		this.container	= container;
	
	}

	@Override
	public void onClick(View view) {
		owner.activity.animateOut(container, false);
	}
}
