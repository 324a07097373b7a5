/*
 * Click handler that closes the guide screen by finishing the GuideActivity it was built with.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class GuideFinishListener
  implements View.OnClickListener
{
  GuideFinishListener(GuideActivity guideActivity)
  {
	  this.activity = guideActivity;
  }

  final GuideActivity activity;
  
  
  @Override
  public final void onClick(View paramView)
  {
    this.activity.finish();
  }
}
