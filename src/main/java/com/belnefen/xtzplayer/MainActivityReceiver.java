/*
 * Broadcast receiver that passes only the action string of each received intent to
 * MainActivity.handleAction for its activity; extras are not read.
 */
package com.belnefen.xtzplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MainActivityReceiver
  extends BroadcastReceiver
{
  MainActivityReceiver(MainActivity paramMainActivity)
  {
	  this.activity = paramMainActivity;
  }
  
  final MainActivity activity;
  
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
	  MainActivity.handleAction(this.activity,paramIntent.getAction());
  }
}
