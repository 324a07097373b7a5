/*
 * Cancel button handler for the Twitter sign-in web screen that finishes it with RESULT_CANCELED,
 * so the screen that started it for a result sees sign-in abandoned.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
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
	  // The caller receives no PIN.
	  this.activity.setResult(Activity.RESULT_CANCELED, null);
	  this.activity.finish();
  }
}
