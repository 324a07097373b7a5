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
            File cFile = this.owner.adapter.getCurrentDir();
            String cPath = cFile.getAbsolutePath();
            // A trailing slash is ensured so each item's name can be appended to form its
            // destination path.
            if ((cPath.length() > 0) && (cPath.charAt(cPath.length() - 1) != '/'))
                cPath += "/";
            // This is the step per item, e.g. 3 items give 33, and the last item reports 100 to
            // cover the rounding loss. The clipboard must not be empty.
            int inc = 100 / this.owner.clipboard.size();
            for (int i = 0; i < this.owner.clipboard.size(); i++) {
                File iFile = (File)this.owner.clipboard.get(i);
                try {
                    if (iFile.isDirectory())
                        owner.copyRecursive(iFile, new File(cPath + iFile.getName()));
                    else
                        FolderFragment.copyFile(iFile, new File(cPath + iFile.getName()));
                    // Progress builds on the dialog's current value, so a failed item adds no
                    // step.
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
            FolderFragment.rescanMedia(owner, cFile, null);
        }
        catch(final Exception ex) {
            //Do Nothing
        }
    }
}
