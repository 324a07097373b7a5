package com.belnefen.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.belnefen.utils.MediaUtils;

import java.util.Arrays;

/**
 *
 * Song item model
 *
 * @category DataModel
 *
 */

public final class SongItem {

    public long id;
    public String title;
    public String artist;
    public String album;
    public String path;
    public long albumId;
    public long genreId;
    public long addedTime;
    public int position;


    /**
     * Columns are read by index from MediaUtils' song projection {_id, _data, title, album, artist,
     * album_id, artist_id, duration, track}, so title holds the file path, artist the song title,
     * path the artist, genreId the artist id and addedTime the duration in milliseconds.
     */
    public final void loadFrom(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.title = cursor.getString(1);
        this.artist = cursor.getString(2);
        this.album = cursor.getString(3);
        this.path = cursor.getString(4);
        this.albumId = cursor.getLong(5);
        this.genreId = cursor.getLong(6);
        this.addedTime = cursor.getLong(7);
        this.position = cursor.getInt(8);
    }

    public final Bitmap getArtwork(Context context) {
        // An id of -99999L skips the cache and returns the demo album bitmap.
        if (this.id == -99999L) {
            return MediaUtils.getDemoAlbumBitmap(context);
        }

        // Artwork is keyed by album id, so all tracks of one album share one bitmap.
        return (Bitmap) MediaUtils.getMediaCache(context).get(Long.valueOf(this.albumId));
    }

    public final Bitmap getThumbnail(Context context) {
        if (this.id == -99999L) {
            return MediaUtils.getDemoAlbumBitmap(context);
        }

        return (Bitmap) MediaUtils.getDataCache(context).get(Long.valueOf(this.albumId));
    }

    /**
     * Equality ignores id, title, album id and genre id. This instance's artist, album and path
     * must be non-null, or a NullPointerException is thrown.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final SongItem item = (SongItem) obj;

        return this.artist.equals(item.artist) &&
                this.album.equals(item.album) &&
                this.path.equals(item.path) &&
                this.addedTime == item.addedTime &&
                this.position == item.position;
    }

    /**
     * Built from the fields equals compares, so equal items hash alike.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] { this.artist, this.album, this.path, this.addedTime, this.position });
    }

}
