/*
 * Moves from the intro screen to the main screen: starts MainActivity, then finishes the intro so
 * Back does not return to it.
 */
package com.belnefen.xtzplayer;

import android.content.Intent;

final class IntroLaunchRunnable
  implements Runnable
{
  IntroLaunchRunnable(IntroActivity introActivity)
{
	this.activity = introActivity;
}
  
  final IntroActivity activity;

  public final void run()
  {
	  Intent localIntent = new Intent(this.activity, MainActivity.class);
    this.activity.startActivity(localIntent);
    this.activity.finish();
  }
}
