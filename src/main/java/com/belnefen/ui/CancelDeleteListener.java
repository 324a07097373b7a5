/*
 * Click handler for a dialog button whose body is empty, so choosing it deletes nothing and leaves
 * the list and its loader untouched.
 */
package com.belnefen.ui;

import android.content.DialogInterface;

/**
 * Leaves the dialog to close on its own; nothing is changed.
 */
final class CancelDeleteListener implements DialogInterface.OnClickListener {
    final LibraryFragment owner;
    CancelDeleteListener(LibraryFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
