/*
 * Resumes after a headset connects, but only if the service is still paused when this runs.
 */
package com.belnefen.broadcast;

import com.belnefen.service.PlaybackService;

final class ResumeRunnable implements Runnable {

	final HeadsetReceiver receiver;
	private final PlaybackService service;

	ResumeRunnable(HeadsetReceiver receiver, PlaybackService service) {
		this.receiver = receiver;
		this.service = service;
	}

	public final void run() {
		if (service.isPaused()) {
			service.resume();
		}
	}
}
