/*
 * Enumerates the two playback states, PLAY and PAUSE.
 */
package com.belnefen.service;

enum PlayState {
    PLAY,
    PAUSE
}
