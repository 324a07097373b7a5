/*
 * Play button handler for the main screen: while a track is still loading it only shows a loading
 * toast; otherwise it asks MainActivity to toggle playback.
 */
package com.belnefen.xtzplayer;

import android.view.View;

import com.xtz.player.R;

final class MainPlayButtonListener
  implements View.OnClickListener
{
  MainPlayButtonListener(MainActivity paramMainActivity)
  {
	  this.activity = paramMainActivity;
  }
  
  final MainActivity activity;
  
  @Override
  public final void onClick(View paramView)
  {
    if (this.activity.loadingTrack)
    {
      MainActivity.showToast(this.activity, this.activity.getString(R.string.loading_track));
      return;
    }
    MainActivity.togglePlayback(this.activity);
  }
}
