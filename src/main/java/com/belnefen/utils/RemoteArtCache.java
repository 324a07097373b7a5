package com.belnefen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keyed by the Uri of a remote image (mix cover, user avatar, artist picture); a miss downloads
 * and decodes it, so get must not run on the main thread. Byte-counted, 3 MB.
 */
public final class RemoteArtCache extends LruCache<Uri, Bitmap> {

    public RemoteArtCache() {
        // 3 MB
        super(3 * 1024 * 1024);
    }

    @Override
    public final Bitmap create(Uri uri) {
        // Any failure gives null, which is not cached, so the next get tries again.
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            try {
                return BitmapFactory.decodeStream(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final int sizeOf(Uri key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }
}
