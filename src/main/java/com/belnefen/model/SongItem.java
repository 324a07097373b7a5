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
    public String path;
    public String title;
    public String album;
    public String artist;
    public long albumId;
    public long artistId;
    public long duration;
    public int position;


    /**
     * Columns are read by index from MediaUtils' song projection {_id, _data, title, album, artist,
     * album_id, artist_id, duration, track}; duration is in milliseconds.
     */
    public final void loadFrom(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.path = cursor.getString(1);
        this.title = cursor.getString(2);
        this.album = cursor.getString(3);
        this.artist = cursor.getString(4);
        this.albumId = cursor.getLong(5);
        this.artistId = cursor.getLong(6);
        this.duration = cursor.getLong(7);
        this.position = cursor.getInt(8);
    }

    public final Bitmap getArtwork(Context context) {
        // An id of -99999L skips the cache and returns the demo album bitmap.
        if (this.id == -99999L) {
            return MediaUtils.getDemoAlbumBitmap(context);
        }

        // Artwork is keyed by album id, so all tracks of one album share one bitmap.
        return MediaUtils.getMediaCache(context).get(Long.valueOf(this.albumId));
    }

    public final Bitmap getThumbnail(Context context) {
        if (this.id == -99999L) {
            return MediaUtils.getDemoAlbumBitmap(context);
        }

        return MediaUtils.getDataCache(context).get(Long.valueOf(this.albumId));
    }

    /**
     * Equality ignores id, path, album id and artist id. This instance's title, album and artist
     * must be non-null, or a NullPointerException is thrown.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final SongItem item = (SongItem) obj;

        return this.title.equals(item.title) &&
                this.album.equals(item.album) &&
                this.artist.equals(item.artist) &&
                this.duration == item.duration &&
                this.position == item.position;
    }

    /**
     * Built from the fields equals compares, so equal items hash alike.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] { this.title, this.album, this.artist, this.duration, this.position });
    }

}
