package com.belnefen.ui;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener{
    final FolderFragment owner;

    CancelClickListener(FolderFragment fragment)
    {
        this.owner = fragment;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Any click from the dialog runs cancelAction; the button index is ignored.
        FolderFragment.deleteCheckedFiles(this.owner);
    }
}
