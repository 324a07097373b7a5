/*
 * Turns the service's playback-state codes into progress updates, handler messages and cover pager
 * moves, and shows pregain changes on the option panel's seek bar and label. Both callbacks
 * swallow any exception, so a failed update is skipped without notice.
 */
package com.belnefen.xtzplayer;

import com.belnefen.service.PlaybackListener;
import com.belnefen.utils.AppPrefs;
import com.xtz.player.R;

final class PlayerServiceListener implements PlaybackListener {
	final PlayerActivity activity;

	PlayerServiceListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onStateChanged(int state) {
		try {
			// State 1 turns progress updates on and posts 21. State 7 posts 12 and leaves progress
			// updates alone. Every other state turns them off.
			if (state == 1) {
				this.activity.setProgressUpdates(true);
				if (this.activity.handler != null) {
					this.activity.handler.sendEmptyMessage(21);
				}
			} else if (state == 7) {
				this.activity.handler.sendEmptyMessage(12);
			} else {
				this.activity.setProgressUpdates(false);
				if (state == 2) {
					if (this.activity.handler != null) {
						this.activity.handler.sendEmptyMessage(20);
					}
				} else if (state == 4) {
					// State 4 sets ignoreCallbacks and drops any pending jump. State 5 then moves
					// the pager to the service position plus one, because page p shows queue
					// position p - 1, and clears the flag.
					this.activity.ignoreCallbacks = true;
					this.activity.pendingPage = -999;
					if (this.activity.handler != null) {
						this.activity.handler.removeMessages(12);
					}
				} else if (state == 5) {
					this.activity.lastPosition = this.activity.playbackService.getPosition();
					PlayerActivity.beginPageChange(this.activity);
					this.activity.coverPager.setCurrentItem((int)this.activity.lastPosition + 1);
					if (this.activity.handler != null) {
						this.activity.handler.sendEmptyMessage(12);
					}
					this.activity.ignoreCallbacks = false;
				}
			}
		}
		catch (Exception exception) {
			// empty catch block
		}
	}

	@Override
	public final void onPregainChanged(float pregain) {
		try {
			if (this.activity.optionAdapter != null) {
				OptionPagerAdapter optionPagerAdapter = this.activity.optionAdapter;
				// The float is truncated, so a pregain of 3.7 sets progress 3 and labels it with
				// gainValues[3].
				int index = (int)pregain;
				optionPagerAdapter.pregainSeek.setProgress(index);
				optionPagerAdapter.seekTitle.setText(String.format(optionPagerAdapter.activity.getString(R.string.gain_title), AppPrefs.gainValues[index]));
			}
		}
		catch (Exception exception) {
			// empty catch block
		}
	}
}
