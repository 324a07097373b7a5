/*
 * Starts a media scan of a file or directory. scan stores the target and the dialog in static
 * fields that ScanClient reads, resets fileCount and connects; ScanClient then does the walk and
 * the cleanup.
 */
package com.belnefen.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public final class MediaRescanner extends MediaScannerConnection {

    static MediaRescanner connection = null;
    static File targetFile = null;

    static int fileCount;    

    static ProgressDialog progressDialog;
    
    // Scans the given file or directory tree; the dialog is dismissed when scanning ends.
    public static void scan(Context context, File target, ProgressDialog pd) {
        targetFile = target;
        progressDialog = pd;
    	// A null or missing target finishes at once by dismissing the dialog, without connecting.
    	if (targetFile == null || !targetFile.exists()) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
            return;
        }
        if (connection == null) {
            connection = new MediaRescanner(context, scanClient);
        }
        fileCount = 0;
        connection.connect();
    }
    
    private MediaRescanner(Context context, MediaScannerConnectionClient client) {
        super(context, client);
    }

    private static MediaScannerConnectionClient scanClient = new ScanClient();
}
