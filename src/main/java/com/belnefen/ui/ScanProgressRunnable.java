/*
 * The folder scan thread posts this to the UI thread. It sets the progress dialog's title, message
 * and spinner style, makes the dialog non-cancelable and shows it, and it is posted again on each
 * poll.
 */
package com.belnefen.ui;

import android.app.ProgressDialog;

import com.xtz.player.R;

final class ScanProgressRunnable implements Runnable {

    final SongFolderScanTask task;
    private final ProgressDialog dialog;

    ScanProgressRunnable(SongFolderScanTask task, ProgressDialog dialog) {
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.setMessage(task.owner.getString(R.string.song_folder_finding));
        dialog.setTitle(task.owner.getString(R.string.song_folder_rescan));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
}
