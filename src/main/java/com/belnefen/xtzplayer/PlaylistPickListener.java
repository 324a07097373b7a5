/*
 * Adds the songs matched by a MediaQuery to the playlist picked in a dialog, then tells the user
 * it is done.
 */
package com.belnefen.xtzplayer;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.belnefen.model.MediaQuery;
import com.belnefen.utils.PlaylistUtils;
import com.xtz.player.R;

final class PlaylistPickListener implements AdapterView.OnItemClickListener {
	final PlayerActivity activity;
	private final Dialog dialog;
	private final MediaQuery query;

	PlaylistPickListener(PlayerActivity activity, Dialog dialog, MediaQuery query) {
		this.activity = activity;
		this.dialog = dialog;
		this.query = query;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
		this.dialog.dismiss();
		// The tapped row's tag holds the target playlist id as a Long. The dialog is dismissed
		// before the songs are added.
		PlaylistUtils.addSongsToPlaylist(this.activity.getApplicationContext().getContentResolver(), (Long)view.getTag(), this.query);
		PlayerActivity.notifyUser(this.activity, this.activity.getString(R.string.add_playlist_complete));
	}
}
