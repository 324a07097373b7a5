/*
 * Keeps the cover pager in step with the playback queue. A swipe to a page behind or ahead of the
 * playing song calls pageBack or pageForward and turns paging off. When the pager goes idle, a
 * pending jump from edge page 0 or pageCount + 1 lands on its wrapped page, and paging is turned
 * back on.
 */
package com.belnefen.xtzplayer;

import android.support.v4.view.ViewPager;

final class PlayerPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
	final PlayerActivity activity;

	PlayerPageChangeListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageSelected(int position) {
		// The selected page shows queue position position - 1. A page behind the playing song steps
		// back, and one ahead steps forward.
		if (position - 1 < this.activity.playbackService.getPosition()) {
			PlayerActivity.pageBack(this.activity, position);
			this.activity.coverPager.setPagingEnabled(false);
		} else if (position - 1 > this.activity.playbackService.getPosition()) {
			PlayerActivity.pageForward(this.activity, position);
			this.activity.coverPager.setPagingEnabled(false);
		}
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			this.activity.pagerBusy = true;
		} else if (state == ViewPager.SCROLL_STATE_IDLE) {
			this.activity.pagerBusy = false;
			PlayerActivity.endScrolling(this.activity);
			// ignoreCallbacks is held true during the jump, so PageTransformer leaves the pages
			// alone, and -999 marks that no jump is pending. With a pageCount of 5, a pending page
			// 6 lands on page 1, and a pending page 0 lands on page 5.
			this.activity.ignoreCallbacks = true;
			if (this.activity.pendingPage == 0) {
				this.activity.coverPager.setCurrentItem(this.activity.pageCount);
				this.activity.pendingPage = -999;
			}
			if (this.activity.pendingPage == 1 + this.activity.pageCount) {
				this.activity.coverPager.setCurrentItem(1);
				this.activity.pendingPage = -999;
			}
			this.activity.coverPager.setPagingEnabled(true);
			this.activity.ignoreCallbacks = false;
		}
	}
}
