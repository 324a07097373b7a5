/*
 * Runnable that shows the wrong_song string as a toast through the playback service.
 */
package com.belnefen.service;

import com.xtz.player.R;

final class WrongSongToast implements Runnable {
	WrongSongToast(PlaybackService playbackService) {
		super();
		service = playbackService;
	}

	public void run() {
		service.showToast(service.getResources().getString(R.string.wrong_song));
	}
	
	final PlaybackService service;
}
