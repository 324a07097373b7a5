package com.belnefen.xtzplayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class TwitterAuthWebViewClient
  extends WebViewClient
{
  TwitterAuthWebViewClient(TwitterAuthActivity authActivity)
{
	  this.activity = authActivity;
}
  
  final TwitterAuthActivity activity;
  
  @Override
  public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
  {
	  super.onPageStarted(paramWebView, paramString, paramBitmap);
	  this.activity.progressBar.setVisibility(View.VISIBLE);
  }
  
  @Override
  public final void onPageFinished(WebView paramWebView, String paramString)
  {
	  super.onPageFinished(paramWebView, paramString);
	  this.activity.progressBar.setVisibility(View.INVISIBLE);
  }
  
  @Override
  public final void onLoadResource(WebView paramWebView, String url)
  {
    super.onLoadResource(paramWebView, url);
      try
      {
        // The prefix is the callback URL passed when the request token was fetched.
        if (url.startsWith("http://callback.musicapp.example"))
        {
          // Take the verifier that follows "oauth_verifier=" in the callback URL
          int equalsIndex = url.indexOf("oauth_verifier=") + 14;
          // A callback without a verifier (the user denied access) cancels, as any failure below.
          if (equalsIndex < 14)
            throw new IllegalStateException("no oauth_verifier");
          // "oauth_verifier=" is 15 characters, so indexOf + 14 lands on '=' and equalsIndex + 1 starts
          // the verifier. For example, "...&oauth_verifier=xyz" gives "xyz".
          String pinCode = url.substring(equalsIndex + 1, url.length());
          this.activity.authIntent.putExtra("PINCODE", pinCode);
          // The PIN travels in the PINCODE extra.
          this.activity.setResult(Activity.RESULT_OK, this.activity.authIntent);
          this.activity.finish();
        } 
      }
      catch (Exception localException)
      {
    	  // Any exception ends the screen with RESULT_CANCELED.
    	  this.activity.progressBar.setVisibility(View.INVISIBLE);
    	  this.activity.setResult(Activity.RESULT_CANCELED, null);
    	  this.activity.finish();
      }
  }
}
