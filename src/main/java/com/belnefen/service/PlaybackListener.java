/*
 * Callback type the service holds at most one of, through addListener.
 */
package com.belnefen.service;

/**
 * Told by the service of its state codes and of the pregain index the user set.
 */
public interface PlaybackListener {

	void onStateChanged(int code);
	void onPregainChanged(float index);
}
