/*
 * Implemented by the activity that receives a mix tapped in StreamingFragment.
 */
package com.belnefen.ui;

import com.belnefen.api.model.Mix;

public abstract interface TrackSelectListener{
  public abstract void onTrackSelected(Mix mix);
}
