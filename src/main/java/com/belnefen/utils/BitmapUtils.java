/*
 * A single static helper that makes rounded or circular copies of bitmaps; it keeps no state
 * between calls.
 */
package com.belnefen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap shaping shared by the lists, the notification, the widgets and the art caches.
 */
public final class BitmapUtils {

    /**
     * Returns a new ARGB_8888 bitmap of src's size, showing src inside a rounded rectangle with
     * this corner radius and transparent outside it; half the width gives a circle. src itself is
     * neither changed nor recycled, and a null src throws.
     */
    public static Bitmap getRoundedBitmap(Bitmap src, int radius) {
        final Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The bitmap shader makes drawRoundRect fill with src's own pixels at the same coordinates
        // instead of a flat colour; with a rect the size of src, CLAMP never has to extend past
        // the edges.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return output;
    }

}
