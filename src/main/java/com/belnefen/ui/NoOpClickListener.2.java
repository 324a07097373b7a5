package com.belnefen.ui;

import android.content.DialogInterface;

/**
 * Leaves the dialog to close on its own; nothing is changed.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
    final LibraryFragment owner;
    NoOpClickListener(LibraryFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
