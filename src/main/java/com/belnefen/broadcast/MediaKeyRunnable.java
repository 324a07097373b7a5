/*
 * Runs once per burst of headset-hook presses, after HeadsetReceiver's delay, and acts on the
 * press count. One press toggles pause, play or resume, two play the next track and three play the
 * previous one. Any other count does nothing.
 */
package com.belnefen.broadcast;

import android.content.Context;
import android.os.Handler;

import com.belnefen.service.PlaybackService;

final class MediaKeyRunnable implements Runnable {

	final HeadsetReceiver receiver;
	private final PlaybackService service;
	private final Handler handler;
	private final Context context;

	MediaKeyRunnable(HeadsetReceiver receiver, PlaybackService service,
			Handler handler, Context context) {
		this.receiver = receiver;
		this.service = service;
		this.handler = handler;
		this.context = context;
	}

	public final void run() {
		switch (HeadsetReceiver.pressCount) {
			case 1:
				if (service.getPlaylistSize() > 0) {
					if (service.isPlaying()) {
						service.pause();
					} else if (service.isStopped()) {
						service.play();
					} else if (service.isPaused() && service.hasCurrentTrack()) {
						service.resume();
					} else {
						// The toast goes through the handler, so it is shown on that handler's
						// thread.
						handler.post(new NoPlaylistToast(this, context));
					}
				}

				break;
			case 2:
				service.playNext();
				break;
			case 3:
				service.playPrevious();
				break;
		}

		// Resetting the count makes the next press start a new burst.
		HeadsetReceiver.pressCount = 0;
	}
}
