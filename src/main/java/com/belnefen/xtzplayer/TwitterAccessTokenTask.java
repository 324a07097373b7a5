/*
 * Completes Twitter sign-in on the Twitter screen. It exchanges the activity's request token and
 * the PIN for an access token, stores it, and has the UI thread refresh the login button. With a
 * null client it does nothing; on failure the client is cleared and no UI update follows.
 */
package com.belnefen.xtzplayer;

import com.belnefen.utils.TwitterTokenStore;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

final class TwitterAccessTokenTask
  implements Runnable
{
  TwitterAccessTokenTask(TwitterActivity paramTwitterActivity, String paramString)
  {
	  this.activity = paramTwitterActivity;
	  this.pinCode = paramString;
  }
  
  final TwitterActivity activity;
  private final String pinCode;

  @Override
  public final void run()
  {
    try
    {
      if (this.activity.twitter != null)
      {
        // This call blocks on the network, so the task must run off the UI thread.
        AccessToken localAccessToken = this.activity.twitter.getOAuthAccessToken(this.activity.requestToken, this.pinCode);
        TwitterTokenStore.saveToken(this.activity.getApplicationContext(), localAccessToken);
        this.activity.runOnUiThread(new TwitterLoginSuccessRunnable(TwitterAccessTokenTask.this));
      }
      return;
    }
    catch (TwitterException localTwitterException)
    {
      localTwitterException.printStackTrace();
      this.activity.twitter = null;
    }
  }
}
