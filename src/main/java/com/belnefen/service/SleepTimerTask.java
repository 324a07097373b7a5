/*
 * Each tick decrements the service's sleepRemaining. At zero or below it pauses with a toast if
 * playing, clears the timer state, cancels and purges sleepTimer, and notifies the service.
 */
package com.belnefen.service;

import java.util.TimerTask;

final class SleepTimerTask extends TimerTask {
	
	SleepTimerTask(PlaybackService playbackService) {
		super();
		service = playbackService;
	}
	
	public void run() {
		--service.sleepRemaining;
		if (service.sleepRemaining <= 0) {
			if(service.isPlaying()) {
				service.pause();
				service.uiHandler.post(new SleepTimerExpiredToast(this));
			}
			service.clearSleepTimerState();
			service.sleepTimer.cancel();
			service.sleepTimer.purge();
			service.onSleepTimerStopped();
		}
	}
	
    final PlaybackService service;

}
