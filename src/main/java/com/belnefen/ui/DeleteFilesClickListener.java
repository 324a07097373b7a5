/*
 * Dialog click handler that forwards to FolderFragment's static deleteCheckedFiles with the owning
 * fragment; all the work happens there.
 */
package com.belnefen.ui;

import android.content.DialogInterface;

final class DeleteFilesClickListener implements DialogInterface.OnClickListener{
    final FolderFragment owner;

    DeleteFilesClickListener(FolderFragment fragment)
    {
        this.owner = fragment;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Any click from the dialog runs deleteCheckedFiles; the button index is ignored.
        FolderFragment.deleteCheckedFiles(this.owner);
    }
}
