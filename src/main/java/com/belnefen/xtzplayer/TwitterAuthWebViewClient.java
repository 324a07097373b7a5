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
  public final void onLoadResource(WebView paramWebView, String paramString)
  {
    super.onLoadResource(paramWebView, paramString);
      try
      {
        // The prefix is the callback URL passed when the request token was fetched.
        if (paramString.startsWith("http://callback.musicapp.example"))
        {
          // Take the verifier that follows "oauth_verifier=" in the callback URL
          int i = 0 + paramString.indexOf("oauth_verifier=") + 14;
          // A callback without a verifier (the user denied access) cancels, as any failure below.
          if (i < 14)
            throw new IllegalStateException("no oauth_verifier");
          // "oauth_verifier=" is 15 characters, so indexOf + 14 lands on '=' and i + 1 starts the
          // verifier. For example, "...&oauth_verifier=xyz" gives "xyz".
          String str = paramString.substring(i + 1, paramString.length());
          this.activity.authIntent.putExtra("PINCODE", str);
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
