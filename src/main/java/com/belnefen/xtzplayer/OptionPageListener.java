package com.belnefen.xtzplayer;

/**
 * Records only the index passed to a(int) as optionState. The other callbacks do nothing.
 */
final class OptionPageListener implements android.support.v4.view.bt {
	final PlayerActivity activity;

	OptionPageListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void a(int n) {
		this.activity.optionState = n;
	}

	@Override
	public final void a(int n, float f) {
	}

	@Override
	public final void b(int n) {
	}
}
