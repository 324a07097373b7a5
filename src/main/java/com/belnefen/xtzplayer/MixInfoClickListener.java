/*
 * Opens a mix's info panel when its cover is clicked. If the info view is visible it is given the
 * shared builder, then the layout is animated in. MixInfoRunnable fills that builder on another
 * thread, so the view shows whatever has been appended by the time of the click.
 */
package com.belnefen.xtzplayer;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

final class MixInfoClickListener implements View.OnClickListener {

	final StreamingCoverPagerAdapter owner;
	
	private final TextView 			infoView;
	private final View 				container;
	private final SpannableStringBuilder builder;
	
	MixInfoClickListener(StreamingCoverPagerAdapter owner, TextView infoView, SpannableStringBuilder builder, View container) {
		this.owner 		= owner;
		this.infoView	= infoView;
		this.builder	= builder;
		this.container	= container;
	}

	@Override
	public void onClick(View view) {
		if (infoView != null && infoView.getVisibility() == View.VISIBLE) {
			infoView.setText(builder);
		}
		owner.activity.animateIn(container, false);
	}
}
