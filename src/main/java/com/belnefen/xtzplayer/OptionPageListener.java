package com.belnefen.xtzplayer;

/**
 * Records only the index passed to onPageSelected as optionState. The other callbacks do nothing.
 */
final class OptionPageListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
	final PlayerActivity activity;

	OptionPageListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageSelected(int position) {
		this.activity.optionState = position;
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int n) {
	}
}
