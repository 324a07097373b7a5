package com.belnefen.xtzplayer;

import android.view.View;

/**
 * Forwards any click to openEqInfo; the clicked view is ignored.
 */
final class EqSetClickListener implements View.OnClickListener {
	
	final EQSetActivity activity;
	
	EqSetClickListener(EQSetActivity activity) {
		this.activity	= activity;
	}

	@Override
	public final void onClick(View view) {
		EQSetActivity.openEqInfo(activity);
	}
}
