/*
 * UI-thread step after a failed request-token call: refreshes the Twitter screen's login button
 * and shows the sign-in failure toast.
 */
package com.belnefen.xtzplayer;

import com.xtz.player.R;

final class TwitterRequestFailureRunnable
  implements Runnable
{
  TwitterRequestFailureRunnable(TwitterRequestTokenTask task)
  {
	  this.task = task;
  }
  
 final TwitterRequestTokenTask task;

  public final void run()
  {
    this.task.activity.updateLoginButton();
    this.task.activity.showToast(this.task.activity.getString(R.string.twitter_auth_fail));
  }
}
