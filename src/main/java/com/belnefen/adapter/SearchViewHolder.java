/*
 * Keeps the header and title views of one search row for rebinding.
 */
package com.belnefen.adapter;

import android.widget.TextView;

final class SearchViewHolder
{

    public TextView headerView;
    public TextView titleView;

    SearchViewHolder()
    {
    }
}
