package com.belnefen.ui;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener{
    final FolderFragment owner;

    ConfirmClickListener(FolderFragment fragment)
    {
        this.owner = fragment;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Any click from the dialog runs startPaste; the button index is ignored.
        FolderFragment.startPaste(this.owner);
    }
}
