/*
 * Caches the theme's placeholder album art in an LRU map keyed by requested width, capped at 2 MB
 * of bitmap bytes. On a miss, create decodes the dark or light drawable sampled toward a
 * width-by-width area, and sizeOf charges each entry its pixel bytes.
 */
package com.belnefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

public final class PlaceholderArtCache extends LruCache<Integer, Bitmap> {

    private final Context context;

    public PlaceholderArtCache(Context context) {
        // 2 MB
        super(2 * 1024 * 1024);
        this.context = context;
    }

    @Override
    public final Bitmap create(Integer width){
        return loadPlaceholder(width);
    }

    @Override
    protected final int sizeOf(Integer key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    /**
     * Load the themed placeholder album art, sampled down to roughly the given size.
     *
     * @param width
     *            Width of the image
     * @return The placeholder bitmap, or null if couldn't be loaded
     */
    private Bitmap loadPlaceholder(final Integer width) {
        final int resourceId;


        // The theme is read at load time, so an entry cached before a theme switch keeps the old
        // drawable until it is evicted.
        if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
            resourceId = R.drawable.albumart_viewpager_dark;
        }
        else {
            resourceId = R.drawable.albumart_viewpager;
        }
        try {

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            options.inJustDecodeBounds = true;

            int scale = 1;
            // For width 500 the target is 250,000; a 1000x1000 drawable gives ratio 4 and square
            // root 2, so it decodes at half size.
            long targetArea = width.intValue() * width.intValue();
            BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            long actualArea = options.outHeight * options.outWidth;

            if(actualArea > targetArea) {
                final float ratio = (float) actualArea / targetArea;
                scale = Math.round((int) Math.sqrt(ratio));
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            return BitmapFactory.decodeResource(context.getResources(), resourceId, options);


        }
        catch( final Exception fallback ) {
            fallback.printStackTrace();
        }
        catch( final OutOfMemoryError fallback ) {
            fallback.printStackTrace();

        }
        // When create returns null, LruCache stores nothing, so the next get for that width
        // retries the decode.
        return null;
    }
}
