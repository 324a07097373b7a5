/*
 * Receiver whose action is checked against the media mounted, unmounted and eject action strings;
 * a match schedules handler message 14 for 15 seconds later.
 */
package com.belnefen.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MediaMountReceiver extends BroadcastReceiver {
	
    MediaMountReceiver(PlaybackService playbackService) {
    	super();
    	service = playbackService;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == "android.intent.action.MEDIA_MOUNTED" ||
            intent.getAction() == "android.intent.action.MEDIA_UNMOUNTED" ||
            intent.getAction() == "android.intent.action.MEDIA_EJECT") {
	    	// Dropping any queued message 14 first turns repeated storage events into one message,
	    	// sent 15 s after the last.
	    	service.handler.removeMessages(14);
	        service.handler.sendMessageDelayed(service.handler.obtainMessage(14), 15000);
        }
    }
    
    final PlaybackService service;

}
