/*
 * Receives the music-stream volume read on each VolumeObserver change.
 */
package com.belnefen.broadcast;

public interface VolumeCallback {
	public void onVolumeChanged(int vol);
}
