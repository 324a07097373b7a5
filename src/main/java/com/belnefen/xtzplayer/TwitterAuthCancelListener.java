package com.belnefen.xtzplayer;

import android.view.View;

final class TwitterAuthCancelListener
  implements View.OnClickListener
{
  TwitterAuthCancelListener(TwitterAuthActivity authActivity)
{
	this.activity = authActivity;
}
  
  final TwitterAuthActivity activity;
  
  @Override
  public final void onClick(View paramView)
  {
	  // 0 is Activity.RESULT_CANCELED, and the caller receives no PIN.
	  this.activity.setResult(0, null);
	  this.activity.finish();
  }
}
