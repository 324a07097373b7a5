/*
 * Callback that receives the more-icon view tapped in a LibraryAdapter mode 10 row.
 */
package com.belnefen.adapter;

import android.view.View;

public abstract interface LibraryItemClickListener
{

    public abstract void onItemClick(View view);
}
