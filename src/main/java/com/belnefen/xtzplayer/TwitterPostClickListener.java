/*
 * Tweet button handler. Without a client, or with one whose authorization is not enabled, it
 * starts sign-in instead of posting. Otherwise it calls TwitterActivity.sendTweet, and any
 * exception from that call is dropped.
 */
package com.belnefen.xtzplayer;

import android.view.View;

final class TwitterPostClickListener
  implements View.OnClickListener
{
  TwitterPostClickListener(TwitterActivity paramTwitterActivity)
  {
	  this.activity = paramTwitterActivity;
	  }
  
  final TwitterActivity activity;

  @Override
  public final void onClick(View paramView)
  {
    if ((this.activity.twitter == null) || (!this.activity.twitter.getAuthorization().isEnabled())) {
    	this.activity.initTwitter();
    } else {
	      try
	      {
	        TwitterActivity.sendTweet(this.activity);
	      }
	      catch (Exception localException)
	      {
	      }
    }
  }
}
