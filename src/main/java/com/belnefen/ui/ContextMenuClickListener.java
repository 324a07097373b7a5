/*
 * Registers the clicked library item view for a context menu on the owning fragment, then opens
 * that menu at once through its activity.
 */
package com.belnefen.ui;

import android.view.View;

import com.belnefen.adapter.LibraryItemClickListener;

final class ContextMenuClickListener implements LibraryItemClickListener {

    final LibraryFragment owner;

    ContextMenuClickListener(LibraryFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onItemClick(View v) {
        owner.registerForContextMenu(v);
        owner.getActivity().openContextMenu(v);
    }

}
