/*
 * Clicks ignore the view and call the activity's onBackPressed, so the button takes exactly the
 * path the Back key takes on InfoActivity.
 */
package com.belnefen.xtzplayer;

import android.view.View;

/**
 * Click handler of the promotion button: goes on to the guide and finishes, as Back does there.
 */
final class PromotionListener
  implements View.OnClickListener
{
  PromotionListener(InfoActivity infoActivity)
  {
	  this.activity = infoActivity;
  }

  final InfoActivity activity;


  @Override
  public final void onClick(View paramView)
  {
    this.activity.onBackPressed();
  }
}
