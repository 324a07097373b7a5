/*
 * Passes a tap on a folder row's more icon, with the tapped view, to the adapter's
 * ItemClickListener; setClickListener must have been called before any tap.
 */
package com.belnefen.adapter;

import android.view.View;

final class FolderMoreListener
    implements android.view.View.OnClickListener
{
   final FolderAdapter adapter;
   
   FolderMoreListener(FolderAdapter folderadapter)
    {
        adapter = folderadapter;
    }

    @Override
    public final void onClick(View view)
    {
        adapter.clickListener.onItemClick(view);
    }
}
