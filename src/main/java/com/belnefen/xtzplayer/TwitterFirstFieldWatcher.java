/*
 * Limits the tweet text field. After every edit it asks TwitterActivity.validateTextLength, and
 * when that returns false it removes the last character of tweetText. Only the after-change
 * callback acts; the other two are empty.
 */
package com.belnefen.xtzplayer;

import android.text.Editable;
import android.text.TextWatcher;

final class TwitterFirstFieldWatcher
  implements TextWatcher
{
  TwitterFirstFieldWatcher(TwitterActivity paramTwitterActivity)
  {
	  this.activity = paramTwitterActivity;
  }
  
final TwitterActivity activity;
  
  @Override
  public final void onTextChanged(CharSequence paramCharSequence, int start, int before, int count) {}
  
  @Override
  public final void beforeTextChanged(CharSequence paramCharSequence, int start, int count, int after) {}
  
  @Override
  public final void afterTextChanged(Editable paramEditable)
  {
    if (!this.activity.validateTextLength()) {
    	TwitterActivity.deleteLastChar(this.activity.tweetText);
    }
  }
}
