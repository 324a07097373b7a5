/*
 * Caches a library row's title view and, for mode 10 rows only, its more icon.
 */
package com.belnefen.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public final class LibraryItemHolder
{

    public ImageView moreView;
    public TextView titleView;

    public LibraryItemHolder()
    {
    }
}
