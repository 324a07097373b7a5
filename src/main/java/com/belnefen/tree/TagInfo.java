/*
 * Plain mutable holder whose six fields all start as empty strings, so an unset field reads as ""
 * rather than null.
 */
package com.belnefen.tree;

/**
 *
 * Tag info model: the six tag fields the tag editor shows and writes
 *
 * @category DataModel
 *
 */

public final class TagInfo {

    public String title = "";
    public String track = "";
    public String year = "";
    public String genre = "";
    public String artist = "";
    public String album = "";

}
