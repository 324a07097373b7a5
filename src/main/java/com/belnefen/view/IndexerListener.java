/*
 * Callbacks from MusicIndexer: a letter touched along with its list position, and the touch ended.
 */
package com.belnefen.view;

public abstract interface IndexerListener {
	void onIndexReleased();

	void onIndexSelected(int position, char index);
}
