/*
 * Click handler that closes the Twitter screen by finishing the TwitterActivity it was created
 * with.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class TwitterFinishListener
  implements View.OnClickListener
{
  TwitterFinishListener(TwitterActivity paramTwitterActivity)
  {
	  this.activity = paramTwitterActivity;
  }
  
  final TwitterActivity activity;

  @Override
  public final void onClick(View paramView)
  {
    this.activity.finish();
  }
}
