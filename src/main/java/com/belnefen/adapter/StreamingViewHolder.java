/*
 * Caches one streaming row's views and bound item id for reuse.
 */
package com.belnefen.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public final class StreamingViewHolder {
    public long itemId;
    public TextView mainTextView;
    public TextView subTextView;
    public ImageView backgroundView;
}
