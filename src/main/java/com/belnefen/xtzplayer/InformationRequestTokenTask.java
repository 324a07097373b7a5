package com.belnefen.xtzplayer;

import android.content.Intent;

import com.xtz.player.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.TwitterException;

/**
 * Starts the information screen's Twitter sign-in: gets a request token and opens the sign-in page,
 * whose PIN InformationTokenTask exchanges. A refused request is reported to the handler as message 1.
 */
final class InformationRequestTokenTask implements Runnable {

	final InformationActivity activity;

	InformationRequestTokenTask(InformationActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		Twitter t = TwitterFactory.getSingleton();
		try {
			t.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
					"YOUR_TWITTER_CONSUMER_SECRET");
		} catch (Exception e) {
		}
		try {
			this.activity.requestToken = t.getOAuthRequestToken("http://callback.musicapp.example");
			Intent intent = new Intent(this.activity, TwitterAuthActivity.class);
			intent.putExtra("uri", this.activity.requestToken.getAuthenticationURL() + "&force_login=true");
			this.activity.startActivityForResult(intent, 0);
			this.activity.twitter = t;
		} catch (TwitterException e) {
			this.activity.handler.sendMessage(this.activity.handler.obtainMessage(1,
					this.activity.getString(R.string.twitter_auth_fail)));
		}
	}
}
