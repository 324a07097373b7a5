/*
 * Posts a tweet whose text comes from TwitterActivity.buildTweetText, attaching the activity's
 * image file when one is set. It then sends handler message 1 with a Boolean that is true only
 * when updateStatus finished without a TwitterException.
 */
package com.belnefen.xtzplayer;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

final class TwitterStatusPostTask
  implements Runnable
{
  TwitterStatusPostTask(TwitterActivity paramTwitterActivity)
  {
	  this.activity = paramTwitterActivity;
  }
  
  final TwitterActivity activity;

  
  @Override
  public final void run()
  {
    Boolean posted = false;
      try
      {
        StatusUpdate localStatusUpdate = new StatusUpdate(TwitterActivity.buildTweetText(activity));
        if (activity.imageFile != null) {
            localStatusUpdate.setMedia(this.activity.imageFile);
          }
        // Blocks on the network upload, including any attached image.
        this.activity.twitter.updateStatus(localStatusUpdate);
        posted = true;
      }
      catch (TwitterException localTwitterException)
      {
      }
      this.activity.handler.sendMessage(this.activity.handler.obtainMessage(1, posted));
  }
}
