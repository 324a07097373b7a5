/*
 * Starts a new NotificationTask for one song, first cancelling and dropping any task the service
 * still holds, so only the latest request can rebuild the notification.
 */
package com.belnefen.service;

import com.belnefen.model.SongItem;

final class ArtworkTaskStarter implements Runnable {
	
    ArtworkTaskStarter(PlaybackService playbackService, SongItem songItem) {
        super();
    	service = playbackService;
        item = songItem;
    }

    public void run() {
        if (service.notificationTask != null) {
        	service.notificationTask.cancel(true);
        	service.notificationTask = null;
        }
        // The service is passed twice, once as owner and once as the Context for resources and
        // intents.
        service.notificationTask = new NotificationTask(service, service);
        service.notificationTask.execute(new SongItem[] {item});
    }
    
    final PlaybackService service;
    private final SongItem item;
}
