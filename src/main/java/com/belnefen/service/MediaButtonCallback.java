/*
 * Media session callback that turns media-button intents into broadcasts to the service's
 * mediaButtonReceiver component, so session button presses reach the same receiver.
 */
package com.belnefen.service;

import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

final class MediaButtonCallback extends MediaSession.Callback {
    MediaButtonCallback(NotificationTask notificationTask) {
    	super();
        owner = notificationTask;
    }

    public final boolean onMediaButtonEvent(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
        // Only key-downs are forwarded, so each press is sent once. Returning true also
        // consumes key-ups.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
        	// Setting the component makes the broadcast explicit, so it is delivered only to that
        	// receiver.
        	intent.setComponent(owner.service.mediaButtonReceiver);
        	owner.service.sendBroadcast(intent);
        }
        return true;
    }
    final NotificationTask owner;
}
