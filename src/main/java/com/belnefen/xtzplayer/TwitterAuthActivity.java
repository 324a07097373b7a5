/*
 * Sign-in screen that loads the "uri" extra into a WebView and hands its page events to
 * TwitterAuthWebViewClient, while the close button goes to TwitterAuthCancelListener. progressBar
 * and authIntent are package-visible fields set during onCreate.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.xtz.player.R;

public class TwitterAuthActivity extends Activity {

	ProgressBar progressBar;

	Intent authIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_auth);

		getActionBar().hide();

		ImageView closeButton = (ImageView) findViewById(R.id.twitter_cancel);

		this.progressBar = ((ProgressBar) findViewById(R.id.twitter_progress));

		authIntent = getIntent();

		closeButton.setOnClickListener(new TwitterAuthCancelListener(this));

		WebView webView = (WebView) findViewById(R.id.twitter_webview);
		// Requires the "uri" extra, since loadUrl receives whatever getStringExtra returns.
		webView.loadUrl(authIntent.getStringExtra("uri"));
		webView.setWebViewClient(new TwitterAuthWebViewClient(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	
}
