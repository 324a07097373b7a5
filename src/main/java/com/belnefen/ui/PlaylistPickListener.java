package com.belnefen.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;

import com.xtz.player.R;

/**
 * Handles the choice of target playlist in the copy or move dialog. mode 10 copies and mode 11
 * moves.
 */
final class PlaylistPickListener implements AdapterView.OnItemClickListener {
	private final Dialog dialog;
	private final int mode;
	final PlaylistFragment fragment;
	
	PlaylistPickListener(PlaylistFragment fragment, Dialog dialog, int mode) {
	    this.fragment = fragment;
		this.dialog = dialog;
		this.mode = mode;
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
	    dialog.dismiss();
	    
        // The progress dialog is stored on the fragment so that the worker task can dismiss it
        // when done.
        fragment.progressDialog = new ProgressDialog(fragment.getActivity());
        fragment.progressDialog.setMessage(fragment.getString(R.string.copying));
        fragment.progressDialog.setTitle(fragment.getString(R.string.please_wait));
        fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        fragment.progressDialog.show();	    
		// Each playlist row's tag must hold its playlist id as a Long.
		final long playlistId = (Long) v.getTag();

		if (mode == 10) {
		    // The copy runs on its own thread, off the UI thread.
		    final Thread copyAction = new Thread(new CopyTracksTask(this, playlistId));
		    copyAction.start();
		} else if (mode == 11) {		    
		    final Thread moveAction = new Thread(new MoveTracksTask(this, playlistId));
		    moveAction.start();
		}
	}
}
