/*
 * Dialog button handler with an empty onClick, so pressing that button runs no fragment code.
 */
package com.belnefen.ui;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener{
    final FolderFragment owner;

    DismissClickListener(FolderFragment fragment)
    {
        this.owner = fragment;
    }

    public final void onClick(DialogInterface dialog, int which) {}
}
