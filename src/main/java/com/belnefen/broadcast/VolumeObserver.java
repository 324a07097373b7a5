/*
 * On each content change notification, reads the current music-stream volume and hands it to the
 * callback. The callback field is static, so the callback from the most recently built observer
 * serves every instance. lastVolume is read once at construction and is never compared.
 */
package com.belnefen.broadcast;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public final class VolumeObserver extends ContentObserver {

	Context context;
	int lastVolume;
	private static VolumeCallback callback = null;

	public VolumeObserver(Context context, Handler handler, VolumeCallback volumeCallback) {
		super(handler);
		this.context = context;

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		lastVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

		callback = volumeCallback;
	}

	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// The value is reported on every change, even when it matches the previous one.
		int newVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (callback != null) {
			callback.onVolumeChanged(newVolume);
		}
	}
}
