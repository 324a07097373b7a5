package com.belnefen.service;

/**
 * The two overloads let callers pass the volume as an int or a float.
 */
public interface VolumeListener {

	void setVolume(int vol);
	void setVolume(float vol);
}
