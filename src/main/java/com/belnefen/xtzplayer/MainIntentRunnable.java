/*
 * Deferred task that passes MainActivity's current intent, read when it runs rather than when
 * created, to handleIntent.
 */
package com.belnefen.xtzplayer;

final class MainIntentRunnable
  implements Runnable
{
  MainIntentRunnable(MainActivity mainActivity)
{
	this.activity = mainActivity;
}
  
  final MainActivity activity;

  public final void run()
  {
	  MainActivity.handleIntent(this.activity,this.activity.getIntent());
  }
}
