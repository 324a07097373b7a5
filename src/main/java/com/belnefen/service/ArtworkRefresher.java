/*
 * Refreshes the playback service's artwork caches and both music-folder lists (listed with the
 * flag false, then true), then posts handler message 11 so the handler sees the new lists.
 */
package com.belnefen.service;

import com.belnefen.utils.MediaUtils;

final class ArtworkRefresher implements Runnable {
	
    ArtworkRefresher(PlaybackService playbackService) {
    	super();
    	service = playbackService;
    }

    public void run() {
    	service.reloadArtworkCaches();
    	service.musicFolders = MediaUtils.listMusicFolders(service.getApplicationContext(), false);
    	service.musicFoldersRescan = MediaUtils.listMusicFolders(service.getApplicationContext(), true);
    	service.handler.sendMessage(service.handler.obtainMessage(11));
	}
    
    final PlaybackService service;

}
