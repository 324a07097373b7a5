/*
 * Login button toggle: with no saved access token it starts Twitter sign-in through initTwitter;
 * with a saved token it logs out and refreshes the button.
 */
package com.belnefen.xtzplayer;

import android.view.View;

import com.belnefen.utils.TwitterTokenStore;

final class TwitterLoginClickListener
  implements View.OnClickListener
{
  TwitterLoginClickListener(TwitterActivity paramTwitterActivity)
  {
	  this.activity = paramTwitterActivity;
  }
  
  final TwitterActivity activity;

  
  @Override
  public final void onClick(View paramView)
  {
    if (TwitterTokenStore.loadToken(this.activity.getApplicationContext()) == null) {
    	this.activity.initTwitter();
    } else {
    	this.activity.logout();
    	this.activity.updateLoginButton();
    }
  }
}
