/*
 * Background thread that waits for the playback service's song folder scan while a wait dialog
 * shows. It then sends MainActivity's handler message 12 with the result in arg1: 1 when the scan
 * finished, -1 when it gave up.
 */
package com.belnefen.xtzplayer;

import android.app.ProgressDialog;

import com.belnefen.service.PlaybackService;

final class SongFolderScanThread
  extends Thread
{
  SongFolderScanThread(MainActivity paramMainActivity, PlaybackService playbackService, ProgressDialog progressDialog)
  {
    this.activity = paramMainActivity;
    this.service = playbackService;
    this.dialog = progressDialog;
  }

  final MainActivity activity;
  private final ProgressDialog dialog;
  /**
   * Stays 1 unless the attempt limit is reached.
   */
  int result = 1;
  private final PlaybackService service;

  int attempts = 0;

  public final void run()
  {
    // Poll every 500 ms, giving up after 40 attempts
    while (!this.service.isFolderScanDone())
    {
      try
      {
        // The show request is posted again on every pass, not only the first.
        this.activity.runOnUiThread(new ProgressDialogShowRunnable(this, this.dialog));
        Thread.sleep(500L);
      }
      catch (InterruptedException localInterruptedException)
      {
        // An interrupt is only logged; polling carries on.
        localInterruptedException.printStackTrace();
      }
      // The check follows the sleep, so giving up takes 41 waits of 500 ms, about 20.5 seconds.
      if (this.attempts >= 40)
      {
        this.result = -1;
        break;
      }
      this.attempts = (1 + this.attempts);
    }
    this.dialog.dismiss();
    this.activity.handler.sendMessageDelayed(this.activity.handler.obtainMessage(12, this.result, 0, null), 200L);
  }
}
