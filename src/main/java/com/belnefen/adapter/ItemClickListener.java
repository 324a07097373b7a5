/*
 * Callback that receives the more-icon view tapped in a FolderAdapter row.
 */
package com.belnefen.adapter;

import android.view.View;

public abstract interface ItemClickListener
{

    public abstract void onItemClick(View view);
}
