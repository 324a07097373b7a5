/*
 * Handles a pick from a playlist list in a dialog. It dismisses the dialog, then passes the
 * content resolver, the clicked row's tag and the captured query to
 * PlaylistUtils.addSongsToPlaylist. Finally it shows a completion toast through the owning
 * fragment.
 */
package com.belnefen.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.belnefen.model.MediaQuery;
import com.belnefen.utils.PlaylistUtils;
import com.xtz.player.R;

final class LibraryPlaylistPickListener implements AdapterView.OnItemClickListener {

    private final Dialog dialog;
    private final MediaQuery query;
    final LibraryFragment owner;

    LibraryPlaylistPickListener(LibraryFragment fragment, Dialog playlistDialog, MediaQuery model) {
        owner = fragment;
        dialog = playlistDialog;
        query = model;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        dialog.dismiss();
        // The row's tag must be a Long; a null tag fails when it is unboxed.
        PlaylistUtils.addSongsToPlaylist(owner.getActivity().getContentResolver(), (Long) v.getTag(), query);
        owner.showToast(owner.getString(R.string.add_playlist_complete));
    }

}
