/*
 * Passes a tap on a library row's more icon to the adapter's LibraryItemClickListener;
 * setClickListener must have been called before any tap.
 */
package com.belnefen.adapter;

import android.view.View;

final class LibraryMoreListener
    implements android.view.View.OnClickListener
{
    final LibraryAdapter adapter;

    LibraryMoreListener(LibraryAdapter libraryadapter)
    {
        adapter = libraryadapter;
    }

    @Override
    public final void onClick(View view)
    {
        adapter.listener.onItemClick(view);
    }
}
