/*
 * Runnable that SleepTimerTask posts to uiHandler when the timer ends during playback, toasting
 * the sleep_timer_expired string.
 */
package com.belnefen.service;

import com.xtz.player.R;

final class SleepTimerExpiredToast implements Runnable {
	
	SleepTimerExpiredToast(SleepTimerTask sleepTimerTask) {
        super();
        owner = sleepTimerTask;
    }

    public final void run() {
        owner.service.showToast(owner.service.getResources().getString(R.string.sleep_timer_expired));
    }
    
    final SleepTimerTask owner;
}
