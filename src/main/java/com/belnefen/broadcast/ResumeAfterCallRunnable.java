/*
 * Resumes playback once a call has ended, then clears pausedByCall so that a later idle state does
 * not resume again.
 */
package com.belnefen.broadcast;

import com.belnefen.service.PlaybackService;

final class ResumeAfterCallRunnable implements Runnable {

	final CallStateListener listener;
	private final PlaybackService service;

	ResumeAfterCallRunnable(CallStateListener listener, PlaybackService service) {
		this.listener = listener;
		this.service = service;
	}

	public final void run() {
		service.resume();
		listener.receiver.pausedByCall = false;
	}
}
