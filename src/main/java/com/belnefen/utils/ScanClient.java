/*
 * Callback for MediaRescanner's connection. On connect it walks the target tree, queuing every
 * file and counting each one in MediaRescanner.fileCount. It then counts completions until they
 * equal that count, and at that point disconnects, clears the connection and dismisses the dialog.
 */
package com.belnefen.utils;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

final class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
	
    private int completedCount = 0;
    
    @Override
    public final synchronized void onMediaScannerConnected() {
        try {
            scanRecursively(MediaRescanner.targetFile);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // With no files queued, no completion will arrive, so an empty directory finishes
            // here.
            if (MediaRescanner.fileCount == 0) {
                finishScan();
            }
        }
    }

    @Override
    public final synchronized void onScanCompleted(String path, Uri uri) {
        // Synchronized with the walk above, so a completion is only counted once every file is
        // queued.
    	this.completedCount += 1;
        if (MediaRescanner.fileCount == this.completedCount) {
            finishScan();
        }
    }

    private void scanRecursively(File file) {
    	if (file.isDirectory()) {
            for ( File child : file.listFiles()) {
                scanRecursively(child);
            }
        }
        else {
            MediaRescanner.connection.scanFile(file.getAbsolutePath(), null);
            MediaRescanner.fileCount += 1;
        }
    }

    private void finishScan() {
        MediaRescanner.connection.disconnect();
        MediaRescanner.connection = null;
        // The client instance is shared across scans, so the counter must start again at zero.
        this.completedCount = 0;
        if (MediaRescanner.progressDialog != null) {
			MediaRescanner.progressDialog.dismiss();
			MediaRescanner.progressDialog = null;
        }
    }
}
