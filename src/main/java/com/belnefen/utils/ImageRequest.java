/*
 * Plain holder for the id, uri, type and rounding flag that BitmapWorkerTask reads.
 */
package com.belnefen.utils;

import android.net.Uri;

public final class ImageRequest
{
    public long id;
    public Uri uri;
    public int type;
    public boolean  rounded;
}
