/*
 * Holds the header, title, subtitle and art views of one search row.
 */
package com.belnefen.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class SearchItemHolder {
    public TextView headerView;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView artView;
}
