/*
 * Final Twitter sign-in step for the information screen. It trades the activity's request token
 * and the user's PIN for an access token and saves it. It then reports the outcome to the
 * activity's handler as message 1 carrying a text. It blocks on the network, and the result
 * reaches the UI only through that handler.
 */
package com.belnefen.xtzplayer;

import com.belnefen.utils.TwitterTokenStore;
import com.xtz.player.R;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

final class  InformationTokenTask
  implements Runnable
{
	 final InformationActivity activity;
  private final String pinCode;
  
  InformationTokenTask(InformationActivity activity,String pinCode)
{
	this.activity = activity;
	this.pinCode = pinCode;
}
  
  
  public final void run()
  {
    try
    {
      // The activity's requestToken must come from an earlier request-token call on this same
      // client.
      AccessToken localAccessToken = this.activity.twitter.getOAuthAccessToken(this.activity.requestToken, this.pinCode);
        TwitterTokenStore.saveToken(this.activity.getApplicationContext(), localAccessToken);
        this.activity.handler.sendMessage(this.activity.handler.obtainMessage(1, this.activity.getString(R.string.twitter_auth_complete)));
    }
    catch (TwitterException localTwitterException)
    {
    	// On failure the client is cleared and the failure text is sent as message 1.
    	this.activity.twitter = null;
    	this.activity.handler.sendMessage(this.activity.handler.obtainMessage(1, this.activity.getString(R.string.twitter_auth_fail)));
    }
  }
}
