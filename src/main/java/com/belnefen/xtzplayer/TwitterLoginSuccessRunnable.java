/*
 * Posted to the UI thread by TwitterAccessTokenTask after the access token is saved, to refresh
 * the Twitter screen's login button.
 */
package com.belnefen.xtzplayer;

final class TwitterLoginSuccessRunnable
  implements Runnable
{
  TwitterLoginSuccessRunnable(TwitterAccessTokenTask paramTwitterAccessTokenTask)
  {
	  this.task = paramTwitterAccessTokenTask;
  }
  
  final TwitterAccessTokenTask task;

  @Override
  public final void run()
  {
    this.task.activity.updateLoginButton();
  }
}
