/*
 * Configures and shows the wait spinner for the song folder scan on the UI thread, where dialog
 * calls belong. Back and outside touches cannot cancel it, so only the scan thread's dismiss
 * closes it.
 */
package com.belnefen.xtzplayer;

import android.app.ProgressDialog;

import com.xtz.player.R;

final class ProgressDialogShowRunnable
  implements Runnable
{
  ProgressDialogShowRunnable(SongFolderScanThread paramSongFolderScanThread, ProgressDialog paramProgressDialog)
  {
	  this.thread = paramSongFolderScanThread;
	  this.dialog = paramProgressDialog;
  }
  
  final SongFolderScanThread thread;
  private final ProgressDialog dialog;
  
  public final void run()
  {
	  this.dialog.setMessage(this.thread.activity.getString(R.string.song_folder_finding));
	  this.dialog.setTitle(this.thread.activity.getString(R.string.please_wait));
	  this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	  this.dialog.setCanceledOnTouchOutside(false);
	  this.dialog.setCancelable(false);
	  this.dialog.show();
  }
}
