/*
 * Caches one folder row's views and position so that FolderAdapter.getView can rebind a reused row
 * without looking its views up again.
 */
package com.belnefen.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public final class FolderItemHolder
{

    public ImageView checkView;
    public ImageView moreView;
    public int position;
    public TextView titleView;

    public FolderItemHolder()
    {
    }
}
