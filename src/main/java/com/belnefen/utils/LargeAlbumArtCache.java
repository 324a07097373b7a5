package com.belnefen.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.InputStream;

/**
 * Keyed by album id; size counts bytes, so 3 MB holds about three 500x500 bitmaps at 4 bytes per
 * pixel.
 */
public final class LargeAlbumArtCache extends LruCache<Long, Bitmap> {

    private final Context context;

    public LargeAlbumArtCache(Context context) {
        // 3 MB
        super(3 * 1024 * 1024);
        this.context = context;
    }

    @Override
    public final Bitmap create(Long albumId){
        // Called by get on a miss; a null result is returned without being cached.
        return loadAlbumArt(albumId);
    }

    @Override
    protected final int sizeOf(Long key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    /**
     * Load a rounded bitmap from the album art folder.
     *
     * @param albumId
     *            album identifier.
     * @return The rounded cover bitmap, the rounded default art if it couldn't be read,
     *         or null when out of memory
     */
    private Bitmap loadAlbumArt(final Long albumId) {
        Bitmap bitmap;

        final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart/" + albumId);
        final ContentResolver res = context.getContentResolver();

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ALPHA_8;
            options.inJustDecodeBounds = true;

            // This fills the bounds into options while inJustDecodeBounds is true, which must be
            // switched off before the real decode.
            final int scale = computeSampleSize(res, albumArtUri, options);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            final InputStream in = res.openInputStream( albumArtUri );
            Bitmap unscaled = BitmapFactory.decodeStream( in, null, options );
            in.close();

            // Images over 500 on either side are forced to exactly 500x500, not keeping aspect
            // ratio; smaller ones are only rounded.
            if (unscaled != null && ( unscaled.getWidth() > 500 || unscaled.getHeight() > 500 )) {
                Bitmap scaled = Bitmap.createScaledBitmap( unscaled, 500, 500, true );
                bitmap = BitmapUtils.getRoundedBitmap(scaled, scaled.getWidth() / 2);
            }
            else {
                bitmap = null;
            }
            if( bitmap != null ) {
                unscaled.recycle();
            }
            else {
                // If decoding returned null, this throws and the Exception handler serves the
                // rounded default art.
                bitmap = BitmapUtils.getRoundedBitmap( unscaled, unscaled.getWidth() / 2 );
            }
        }
        catch( final Exception fallback ) {
            final Bitmap defaultArt = MediaUtils.getImageCache( context ).get( 500 );
            return BitmapUtils.getRoundedBitmap( defaultArt, defaultArt.getWidth() / 2);
        }
        catch( final OutOfMemoryError fallback ) {
            // Out of memory yields null, so nothing is cached and the next get retries.
            return null;
        }

        return bitmap;
    }

    /**
     * Reads the image bounds into the options and computes a sample size
     * that brings the image area down to about 500x500 pixels.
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
            // Example: 1000x1000 gives ratio 4 and sample size 2, about 500x500. Ratios under 4
            // truncate to 1.
            long imageArea = options.outHeight * options.outWidth;
            final long targetArea = 500 * 500;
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
