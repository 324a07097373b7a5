/*
 * Hides a cover page's lyric layout when the layout itself is clicked, passing the clicked view to
 * the activity's animateOut.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class CoverLayoutClickListener implements View.OnClickListener {

	final CoverPagerAdapter owner;
	
	CoverLayoutClickListener(CoverPagerAdapter owner) {
		this.owner 		= owner;
	}

	@Override
	public void onClick(View view) {
		owner.activity.animateOut(view, false);
	}
}
