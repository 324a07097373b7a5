/*
 * Handles a tap in the playlist picker dialog and starts the chosen work on the picked playlist,
 * whose id it reads from the tapped row's tag. When built with a PlaylistFragment, it shows a
 * progress dialog and runs CopyTracksTask or MoveTracksTask on a new thread. Those tasks reach the
 * fragment, its adapter and its progressDialog through the fragment field here.
 */
package com.belnefen.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belnefen.model.MediaQuery;
import com.belnefen.utils.PlaylistUtils;
import com.xtz.player.R;

/**
 * Handles the choice of target playlist in the copy or move dialog. mode 10 copies and mode 11
 * moves.
 * Built with a LibraryDetailFragment, it adds the query's songs to the playlist chosen in the
 * picker. The dialog is dismissed before the insert.
 */
final class PlaylistPickListener implements AdapterView.OnItemClickListener {
	private final Dialog dialog;
	private final int mode;
	final PlaylistFragment fragment;

    /**
     * Set only by the second constructor; a non-null value selects the add-songs path in
     * onItemClick.
     */
    final LibraryDetailFragment owner;
    private final MediaQuery query;
	
	PlaylistPickListener(PlaylistFragment fragment, Dialog dialog, int mode) {
	    this.fragment = fragment;
		this.dialog = dialog;
		this.mode = mode;
		this.owner = null;
		this.query = null;
	}

    PlaylistPickListener(LibraryDetailFragment fragment, Dialog playlistDialog, MediaQuery model) {
        owner = fragment;
        dialog = playlistDialog;
        query = model;
        this.fragment = null;
        // Mode 0 matches neither branch; with a non-null owner, onItemClick returns before
        // reaching them.
        this.mode = 0;
    }
	
	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
	    dialog.dismiss();
        if (owner != null) {
            PlaylistUtils.addSongsToPlaylist(owner.getActivity().getContentResolver(), (Long) v.getTag(), query);
            Toast.makeText(owner.getActivity(), owner.getString(R.string.add_playlist_complete), Toast.LENGTH_SHORT).show();
            return;
        }
	    
        // The progress dialog is stored on the fragment before the thread starts, because the task
        // dismisses it through that field when it ends or fails.
        fragment.progressDialog = new ProgressDialog(fragment.getActivity());
        fragment.progressDialog.setMessage(fragment.getString(R.string.copying));
        fragment.progressDialog.setTitle(fragment.getString(R.string.please_wait));
        fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        fragment.progressDialog.show();	    
		// The row tag must be a Long; a missing tag makes the unboxing throw.
		final long playlistId = (Long) v.getTag();

		if (mode == 10) {
		    final Thread copyAction = new Thread(new CopyTracksTask(this, playlistId));
		    copyAction.start();
		} else if (mode == 11) {		    
		    final Thread moveAction = new Thread(new MoveTracksTask(this, playlistId));
		    moveAction.start();
		}
	}
}
