/*
 * Caches the five views of one library_list_item row; LibraryCursorAdapter.newView fills it once,
 * and every bind reads it back.
 */
package com.belnefen.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public final class LibraryRowHolder
{

    public ImageView albumArtView;
    public ImageView arrowView;
    public TextView headerView;
    public TextView subtitleView;
    public TextView titleView;

    public LibraryRowHolder()
    {
    }
}
