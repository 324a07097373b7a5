/*
 * First step of Twitter sign-in. It asks the given client for a request token and opens
 * TwitterAuthActivity on the token's authentication page with a forced fresh login, waiting for a
 * result under request code 0. The client is stored on the activity only when all of that
 * succeeds. On failure it logs out, posts TwitterRequestFailureRunnable and clears the client.
 */
package com.belnefen.xtzplayer;

import android.content.Intent;

import twitter4j.Twitter;
import twitter4j.TwitterException;

final class TwitterRequestTokenTask implements Runnable {
	
	final TwitterActivity activity;
	private final Twitter twitter;
	
	TwitterRequestTokenTask(TwitterActivity activity,Twitter paramTwitter) {
	 this.activity = activity;
	 this.twitter = paramTwitter;
	}
	  
	  
	  public final void run(){
		try
	      {
	        // This callback address must match the prefix TwitterAuthWebViewClient watches for to
	        // pick up the verifier.
	        this.activity.requestToken = this.twitter.getOAuthRequestToken("http://callback.musicapp.example");
	        Intent localIntent = new Intent(this.activity, TwitterAuthActivity.class);
	        localIntent.putExtra("uri", this.activity.requestToken.getAuthenticationURL() + "&force_login=true");
	        this.activity.startActivityForResult(localIntent, 0);
	        this.activity.twitter = this.twitter;
	      }
	      catch (TwitterException localTwitterException)
	      {
	        localTwitterException.printStackTrace();
	        this.activity.logout();
	        this.activity.runOnUiThread(new TwitterRequestFailureRunnable(TwitterRequestTokenTask.this));
	        this.activity.twitter = null;
	      }
	}
}
