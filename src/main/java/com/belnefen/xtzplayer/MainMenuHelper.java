/*
 * BaseMenuHelper built on a context that also holds the main activity which created it.
 */
package com.belnefen.xtzplayer;

import android.content.Context;

import com.belnefen.utils.BaseMenuHelper;

final class MainMenuHelper extends BaseMenuHelper
{
  MainMenuHelper(MainActivity mainActivity, Context context)
{
	super(context);
	this.activity = mainActivity;
}

  final MainActivity activity;
}
