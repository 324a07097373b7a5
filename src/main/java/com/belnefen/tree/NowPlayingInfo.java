/*
 * Plain mutable holder of now-playing text; all six fields start null and are read and written
 * directly, with no copying or checks.
 */
package com.belnefen.tree;

/**
 *
 * Now playing info model: what the service reports for the current local song or streaming track
 *
 * @category DataModel
 *
 */

public final class NowPlayingInfo {

    public String title;
    public String artist;
    public String album;
    /**
     * First part of the player's info line and must not be null; detail and extra are appended
     * after " / " when set.
     */
    public String format;
    public String detail;
    public String extra;

}
