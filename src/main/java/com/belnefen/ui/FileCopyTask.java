/*
 * Pastes the owner's clipboard into the folder the owner's adapter shows, copying folders
 * recursively and files directly, then rescans that folder. After each copied item it posts a
 * percent: the dialog's current progress plus 100 divided by the item count, with the last item
 * set to 100. For three items that gives 33, 66, then 100, once each update has landed. An
 * IOException skips that item and its update; any other exception ends the run without the rescan.
 */
package com.belnefen.ui;

import java.io.File;
import java.io.IOException;

final class FileCopyTask implements Runnable {
    final FolderFragment owner;

    FileCopyTask(FolderFragment fragment) {
      this.owner = fragment;
    }

    public final void run()
    {
        try {
            File currentDir = this.owner.adapter.getCurrentDir();
            String currentPath = currentDir.getAbsolutePath();
            if ((currentPath.length() > 0) && (currentPath.charAt(currentPath.length() - 1) != '/'))
                currentPath += "/";
            int inc = 100 / this.owner.clipboard.size();
            for (int i = 0; i < this.owner.clipboard.size(); i++) {
                File file = (File)this.owner.clipboard.get(i);
                try {
                    if (file.isDirectory())
                        owner.copyRecursive(file, new File(currentPath + file.getName()));
                    else
                        FolderFragment.copyFile(file, new File(currentPath + file.getName()));
                    int percent = owner.progressDialog.getProgress();
                    if (i == this.owner.clipboard.size() - 1)
                        percent = 100;
                    else
                        percent += inc;
                    owner.uiHandler.sendMessage(owner.uiHandler.obtainMessage(FolderFragment.MSG_COPYPASTE_UPDATE_PROGRESS, percent, 0));
                }
                catch (IOException e)
                {
                    //Do Nothing so we can continue with other files
                }
            }
            FolderFragment.rescanMedia(owner, currentDir, null);
        }
        catch(final Exception ex) {
            //Do Nothing
        }
    }
}
