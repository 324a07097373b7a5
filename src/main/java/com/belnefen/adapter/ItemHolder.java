/*
 * Holds a track together with the title and subtitle views of one list row.
 */
package com.belnefen.adapter;

import android.widget.TextView;

import com.belnefen.api.model.Track;

public final class ItemHolder
{

    public Track item;
    public TextView titleView;
    public TextView subtitleView;

    public ItemHolder()
    {
    }
}
