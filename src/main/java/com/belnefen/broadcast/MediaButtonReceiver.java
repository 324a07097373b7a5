/*
 * Accepts only volume-changed broadcasts and reads the music stream volume extra from them.
 */
package com.belnefen.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MediaButtonReceiver extends BroadcastReceiver {

	private final String volumeAction = "android.media.VOLUME_CHANGED_ACTION";
	private final String volumeExtra = "android.media.EXTRA_VOLUME_STREAM_VALUE";
	
	private static VolumeListener listener = null;

	public void onReceive(Context context, Intent intent) {
		
		// A null intent or any other action returns before the extras are read.
		if (intent == null || 
			    !volumeAction.equals(intent.getAction())) return;
		
		Bundle bundle = intent.getExtras();
		bundle.getInt(volumeExtra);

		if (listener != null) {
			VolumeListener current = listener;
		}

	}
}
