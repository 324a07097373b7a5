/*
 * Replaces the service's running MetadataUpdateTask with a new one for the given song; the old
 * task is cancelled first, so AsyncTask skips its onPostExecute.
 */
package com.belnefen.service;

import com.belnefen.model.SongItem;

final class CoverLoadStarter implements Runnable {
	
    CoverLoadStarter(PlaybackService playbackService, SongItem songItem) {
        super();
    	service = playbackService;
        item = songItem;
    }

    public void run() {
        if (service.metadataTask != null) {
        	service.metadataTask.cancel(true);
        	service.metadataTask = null;
        }
        service.metadataTask = new MetadataUpdateTask(service);
        service.metadataTask.execute(new SongItem[] {item});
    }
    
	final PlaybackService service;
    private final SongItem item;
}
