package com.belnefen.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.InputStream;

/**
 * Byte-counted; a 100x100 bitmap at 4 bytes per pixel is 40,000 bytes, so about 78 fit in 3 MB.
 */
public final class MediumAlbumArtCache extends LruCache<Long, Bitmap> {

    private final Context context;

    public MediumAlbumArtCache( final Context context) {
        // 3 MB
        super(3 * 1024 * 1024);
        this.context = context;
    }

    @Override
    public final Bitmap create(Long albumId){
        // Called by get on a miss; a null result is not cached, so the next get retries.
        return loadAlbumArt(albumId);
    }

    @Override
    protected final int sizeOf(Long key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    /**
     * Load a bitmap from the album art folder.
     *
     * @param albumId
     *            album identifier.
     * @return The cover bitmap, or null if couldn't be loaded
     */
    private Bitmap loadAlbumArt(final Long albumId) {
        Bitmap bitmap;

        final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart/" + albumId);
        final ContentResolver res = context.getContentResolver();

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            options.inJustDecodeBounds = true;

            final int scale = computeSampleSize(res, albumArtUri, options);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            final InputStream in = res.openInputStream( albumArtUri );
            Bitmap unscaled = BitmapFactory.decodeStream( in, null, options );
            in.close();

            // Images over 100 on either side are forced to exactly 100x100, not keeping aspect
            // ratio; smaller ones are kept as decoded.
            if (unscaled != null && ( unscaled.getWidth() > 100 || unscaled.getHeight() > 100 )) {
                bitmap = Bitmap.createScaledBitmap( unscaled, 100, 100, true );
            }
            else {
                bitmap = null;
            }
            if( bitmap != null ) {
                unscaled.recycle();
            }
            else {
                // A null decode stays null here.
                bitmap = unscaled;
            }
        }
        catch( final Exception fallback ) {
            // Any failure, including an unreadable uri, gives null.
            return null;
        }
        catch( final OutOfMemoryError e ) {
            return null;
        }

        return bitmap;
    }

    /**
     * Reads the image bounds into the options and computes a sample size
     * that brings the image area down to about 100x100 pixels.
     *
     * @param res
     *            resolver used to open the image
     * @param uri
     *            Where it lives
     * @param options
     *            receives the decoded bounds
     * @return The sample size, 1 if the bounds couldn't be read
     */
    private static int computeSampleSize(final ContentResolver res, final Uri uri, final BitmapFactory.Options options) {
        try {
            final InputStream in = res.openInputStream( uri );
            BitmapFactory.decodeStream( in, null, options );
            in.close();

            int scale = 1;
            // Example: 400x400 gives ratio 16 and sample size 4, about 100x100; 150x150 gives
            // ratio 2.25, truncated to 1.
            long imageArea = options.outHeight * options.outWidth;
            final long targetArea = 100 * 100;
            if(imageArea > targetArea) {
                final float ratio = imageArea / (float) targetArea;
                scale = Math.round((int) Math.sqrt(ratio));
            }

            return scale;
        }
        catch( final Exception ignored ) {
            // Unreadable bounds mean no subsampling.
            return 1;
        }
    }
}
