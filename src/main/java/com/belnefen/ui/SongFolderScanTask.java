/*
 * Background thread that waits for the playback service's folder scan while keeping a progress
 * dialog shown on the UI thread. When the wait ends, it dismisses the dialog and sends
 * MSG_LOAD_FOLDER_BY_RESCAN_FINISHED to the owner's handler 200 ms later, with result as arg1.
 */
package com.belnefen.ui;

import android.app.ProgressDialog;

final class SongFolderScanTask extends Thread {

    final FolderFragment owner;
    int progress = 0;
    /**
     * Stays 1 if the service reports the scan done first, and becomes -1 if progress reaches 100
     * before that.
     */
    int result = 1;
    private final ProgressDialog dialog;

    SongFolderScanTask(FolderFragment fragment, ProgressDialog progressDialog) {
        owner = fragment;
        dialog = progressDialog;
    }

    @Override
    public final void run() {
        // Polls every 300 ms until the service reports the scan as done; gives up after 100 polls
        while (!owner.playbackService.isFolderScanDone()) {
            try {
                owner.getActivity().runOnUiThread(new ScanProgressRunnable(this, dialog));
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (progress >= 100) {
                result = -1;
                break;
            }

            progress++;
        }

        dialog.dismiss();
        owner.uiHandler.sendMessageDelayed(owner.uiHandler.obtainMessage(FolderFragment.MSG_LOAD_FOLDER_BY_RESCAN_FINISHED, result, 0, null), 200);
    }
}
