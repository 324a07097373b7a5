package com.belnefen.xtzplayer;

import com.xtz.player.R;

/**
 * Runs through the activity handler and shows the wrong_track message.
 */
final class PlayTrackFailureRunnable
  implements Runnable
{
  PlayTrackFailureRunnable(PlayTrackTask paramPlayTrackTask)
  {
	  this.task = paramPlayTrackTask;
  }
  
  final PlayTrackTask task;

  
  public final void run()
  {
	  MainActivity.showMessage(this.task.activity, this.task.activity.getString(R.string.wrong_track));
  }
}
