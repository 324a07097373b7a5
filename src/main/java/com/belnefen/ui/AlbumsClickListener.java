/*
 * Opens the albums listing: a click builds a screen 1, type 2 query titled with the localized
 * albums string and passes it to the owning fragment's navigator.
 */
package com.belnefen.ui;

import android.view.View;

import com.belnefen.model.MediaQueryBuilder;
import com.xtz.player.R;

final class AlbumsClickListener implements View.OnClickListener {

    final LibraryFragment owner;

    AlbumsClickListener(LibraryFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        MediaQueryBuilder model = new MediaQueryBuilder();
        model.setExeScreen(1);
        model.setType(2);
        model.setTitle(owner.getResources().getString(R.string.albums));
        owner.navigator.openQuery(model.build());
    }

}
