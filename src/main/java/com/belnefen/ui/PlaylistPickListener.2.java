package com.belnefen.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belnefen.model.MediaQuery;
import com.belnefen.utils.PlaylistUtils;
import com.xtz.player.R;

/**
 * Adds the query's songs to the playlist chosen in the picker. The dialog is dismissed before the
 * insert.
 */
final class PlaylistPickListener implements AdapterView.OnItemClickListener {

    final LibraryDetailFragment owner;
    private final Dialog dialog;
    private final MediaQuery query;

    PlaylistPickListener(LibraryDetailFragment fragment, Dialog playlistDialog, MediaQuery model) {
        owner = fragment;
        dialog = playlistDialog;
        query = model;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        dialog.dismiss();
        // The tapped row's tag must be a Long playlist id; any other tag type throws
        // ClassCastException.
        PlaylistUtils.addSongsToPlaylist(owner.getActivity().getContentResolver(), (Long) v.getTag(), query);
        Toast.makeText(owner.getActivity(), owner.getString(R.string.add_playlist_complete), Toast.LENGTH_SHORT).show();
    }
}
