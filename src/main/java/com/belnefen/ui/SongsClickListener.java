/*
 * Opens the full songs listing: a click builds a screen 1, type 3 query titled with the localized
 * songs string and passes it to the owning fragment's navigator.
 */
package com.belnefen.ui;

import android.view.View;

import com.belnefen.model.MediaQueryBuilder;
import com.xtz.player.R;

final class SongsClickListener implements View.OnClickListener {

    final LibraryFragment owner;

    SongsClickListener(LibraryFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        MediaQueryBuilder model = new MediaQueryBuilder();
        model.setExeScreen(1);
        model.setType(3);
        model.setTitle(owner.getResources().getString(R.string.songs));
        owner.navigator.openQuery(model.build());
    }

}
