/*
 * Handler callback that maps three message codes to PlaybackService calls and starts a new
 * NextMixLoader thread for code 16.
 */
package com.belnefen.service;

import android.os.Handler;
import android.os.Message;

/**
 * The service's message handler: 11 when ArtworkRefresher has refreshed the folder lists, 14 when a
 * rescan source saw the media change, 16 when the streaming mix has no more tracks (the next mix is
 * fetched on a worker thread).
 */
final class ServiceMessageHandler implements Handler.Callback {

	final PlaybackService service;

	ServiceMessageHandler(PlaybackService playbackService) {
		service = playbackService;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 11:
			service.onFoldersScanned();
			break;
		case 14:
			service.onMediaChanged();
			break;
		case 16:
			new Thread(new NextMixLoader(service)).start();
			break;
		}
		// True for every code, unknown ones included, so the Handler's own handleMessage never
		// runs.
		return true;
	}
}
