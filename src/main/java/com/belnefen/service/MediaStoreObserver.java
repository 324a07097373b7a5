/*
 * Registers on construction for changes to the external audio MediaStore table, and each change
 * reported on exactly that URI replaces any pending handler message 14 with one sent at once.
 * unregister detaches it through the same context's resolver.
 */
package com.belnefen.service;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

final class MediaStoreObserver extends ContentObserver {
	
    public MediaStoreObserver(PlaybackService playbackService, Context context) {
        super(new Handler());
    	service = playbackService;
    	
        this.context = context;
        // With notifyForDescendants false, changes to individual item URIs under the table are not
        // delivered here.
        this.context.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, this);
    }

    public final void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange);
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
        	service.handler.removeMessages(14);
        	service.handler.sendMessage(service.handler.obtainMessage(14));
        }
    }

    public final void unregister() {
        this.context.getContentResolver().unregisterContentObserver(this);
    }
    
	private Context context;
    
	final PlaybackService service;
}
