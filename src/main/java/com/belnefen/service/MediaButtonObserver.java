/*
 * Watches the system setting "media_button_receiver" and, when it no longer names the player's
 * receiver, asks the player to reclaim media-button focus. Checks stop once count passes
 * PlaybackService.maxChecks; resetCount lets them start again, and unregister detaches the
 * observer.
 */
package com.belnefen.service;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

final class MediaButtonObserver extends ContentObserver {
	
    MediaButtonObserver(PlaybackService playbackService, PlaybackService player) {
        super(new Handler());
    	service = playbackService;
    	
        count = 0;
        this.player = player;
        resolver = player.getContentResolver();
        resolver.registerContentObserver(Settings.System.getUriFor("media_button_receiver"), false, this);
    }

    public final void onChange(boolean selfChange) {
        // Example with maxChecks 3: changes one to four run with count 0 to 3, and the fifth sees
        // count 4 and is ignored until resetCount.
        if (!PlaybackService.isRegistrationEnabled() || !this.player.isActive() || count > PlaybackService.maxChecks) {
            return;
       }
        String mediaButtonReceiver = Settings.System.getString(this.resolver, "media_button_receiver");
        // Self-caused changes are skipped, and focus is reclaimed only when the stored value
        // differs from the player's flattened component name.
        if (!selfChange && !this.player.mediaButtonReceiver.flattenToString().equals(mediaButtonReceiver)) {
        	this.player.reclaimMediaButtonFocus();
        }
        count++;
    }

    public final void resetCount() {
    	count = 0;
    }

    public final void unregister() {
        if (this.resolver != null) {
        	this.resolver.unregisterContentObserver(this);
        }
    }
    
    private ContentResolver resolver;
    private PlaybackService player;
    private int count;
    
    final PlaybackService service;
}
