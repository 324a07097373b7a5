/*
 * Click handler that closes the info screen by finishing the InfoActivity it was built with.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class InfoFinishListener
  implements View.OnClickListener
{
  InfoFinishListener(InfoActivity infoActivity)
  {
	  this.activity = infoActivity;
  }
  
  final InfoActivity activity;

  
  @Override
  public final void onClick(View paramView)
  {
    this.activity.finish();
  }
}
