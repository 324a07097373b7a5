/*
 * Dispatches MainActivity's handler messages: returning true marks 11 and 12 as consumed, and
 * false hands any other code back to the Handler. Case 11 only starts a SongFolderScanThread with
 * the service instance and a new progress dialog bound to the activity, then returns at once.
 */
package com.belnefen.xtzplayer;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.belnefen.service.PlaybackService;
import com.xtz.player.R;

/**
 * MainActivity's messages: 11 waits for the service's folder scan behind a progress dialog, 12
 * carries the wait's result (1 done, -1 timed out) and opens the folders when it is done.
 */
final class MainMessageHandler implements Handler.Callback {

	final MainActivity activity;

	MainMessageHandler(MainActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 11:
			new SongFolderScanThread(activity, PlaybackService.getInstance(), new ProgressDialog(activity)).start();
			return true;
		case 12:
			// Any arg1 other than 1, not only -1, gets the toast instead of the folders.
			if (msg.arg1 == 1) {
				activity.openSection(14, "folder", activity.getString(R.string.folders));
			} else {
				MainActivity.showToast(activity, activity.getString(R.string.song_folder_finding));
			}
			return true;
		}
		return false;
	}
}
