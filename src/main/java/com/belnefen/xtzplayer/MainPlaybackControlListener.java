/*
 * Single play/pause control that picks one action from the playback service's state, checked in
 * order: pause if playing, resume if paused, start playback if a playlist exists and is loaded.
 * Otherwise it shows a no-playlist toast.
 */
package com.belnefen.xtzplayer;

import android.view.View;

import com.belnefen.service.PlaybackService;
import com.xtz.player.R;

final class MainPlaybackControlListener implements View.OnClickListener
{
  MainPlaybackControlListener(MainActivity mainActivity)
{
	this.activity = mainActivity;
}
  
  final MainActivity activity;

  
  @Override
  public final void onClick(View paramView)
  {
    // The shared instance may be null, so every branch tests it before use.
    PlaybackService localPlaybackService = PlaybackService.getInstance();
    if (localPlaybackService != null && localPlaybackService.isPlaying())
    {
      localPlaybackService.pause();
      return;
    }
    if (localPlaybackService != null && localPlaybackService.isPaused())
    {
      localPlaybackService.resume();
      return;
    }
    if ((localPlaybackService != null) && (localPlaybackService.hasPlaylist()) && (localPlaybackService.isLoaded()))
    {
      localPlaybackService.play();
      return;
    }
    // Shown when nothing is playing or paused and no ready playlist exists, or no service yet.
    MainActivity.showToast(this.activity, this.activity.getString(R.string.no_playlist));
  }
}
