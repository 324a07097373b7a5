/*
 * Plain holder of one list row's title, subtitle and art views, filled once and read on reuse.
 */
package com.belnefen.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches one row's views so a recycled row skips the findViewById lookups.
 */
final class LibraryDetailItemHolder {
    public TextView titleView;
    public TextView subtitleView;
    public ImageView artView;
}
