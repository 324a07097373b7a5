/*
 * Holds public seek values for the service; reset sets position and savedPosition back to
 * initialValue, -999, and clears dirty.
 */
package com.belnefen.service;

final class SeekState {
	
    public SeekState(PlaybackService playbackService) {
        super();
        service = playbackService;
        initialValue = -999;
        reset();
    }

    public final void reset() {
        position = initialValue;
        savedPosition = initialValue;
        dirty = false;
    }

    public int position;
    public int savedPosition;
    public boolean dirty;
    public int initialValue;
    
	final PlaybackService service;

}
