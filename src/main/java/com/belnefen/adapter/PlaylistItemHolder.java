/*
 * Caches the views of one playlist row so binding skips repeated lookups.
 */
package com.belnefen.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistItemHolder {
    public TextView titleView;
    public TextView artistView;
    public TextView albumView;
    public ImageView checkView;
    public ImageView speakerView;
}
