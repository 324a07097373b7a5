/*
 * Implemented by the activity that receives play requests from AlbumDetailFragment.
 */
package com.belnefen.ui;

import com.belnefen.model.MediaQuery;

public interface PlayRequestListener{
    public void onPlayRequested(MediaQuery q);
}
