/*
 * Watches one path and, when it or a file in it is deleted, schedules handler message 14 for 8
 * seconds later.
 */
package com.belnefen.service;

import android.os.FileObserver;

final class MediaFileObserver extends FileObserver {
	
	MediaFileObserver(PlaybackService playbackService, String path) {
		super(path);
		service = playbackService;
	}
	
	public void onEvent(int event, String path) {
		if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
			// Removing the queued message first turns a burst of deletes into one message, 8 s
			// after the last.
			service.handler.removeMessages(14);
			service.handler.sendMessageDelayed(service.handler.obtainMessage(14), 8000);
		}
	}
	
	final PlaybackService service;

}
