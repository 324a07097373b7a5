/*
 * Caches one song row's views plus the song id last bound to it.
 */
package com.belnefen.adapter;

import android.widget.TextView;

public final class SongRowHolder {
    public long songId;
    public TextView titleView;
    public TextView artistView;
    public TextView durationView;
}
