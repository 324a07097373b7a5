/*
 * Click handler that makes an EQSetActivity's overlay text and OK button invisible; both views
 * keep their layout space.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class EQSetHideClickListener implements View.OnClickListener {

	final EQSetActivity activity;

	EQSetHideClickListener(EQSetActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.overlayTextView.setVisibility(View.INVISIBLE);
		activity.overlayOkButton.setVisibility(View.INVISIBLE);
	}
}
