/*
 * Builds the artist-info dialog from the performer, bio and avatar that ArtistInfoTask gathered.
 * ArtistInfoTask hands it to runOnUiThread, so run executes on the UI thread.
 */
package com.belnefen.xtzplayer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.xtz.player.R;

final class ArtistDialogRunnable implements Runnable {
	final ArtistInfoTask task;
	private final com.belnefen.api.model.Track artist;
	private final String bio;
	private final Bitmap avatar;

	ArtistDialogRunnable(ArtistInfoTask task, com.belnefen.api.model.Track artist, String bio, Bitmap bitmap) {
		this.task = task;
		this.artist = artist;
		this.bio = bio;
		this.avatar = bitmap;
	}

	/**
	 * The avatar can be null when only a bio was found. The bio is parsed as HTML, so markup in
	 * the service's summary shows as formatted text.
	 */
	@Override
	public final void run() {
		Dialog dialog = new Dialog(this.task.activity);
		dialog.setContentView(R.layout.streaming_artist_info);
		dialog.setTitle(this.artist.getPerformer().toUpperCase());
		((TextView)dialog.findViewById(R.id.artist_info)).setText(Html.fromHtml(this.bio));
		((ImageView)dialog.findViewById(R.id.avatar)).setImageBitmap(this.avatar);
		dialog.show();
	}
}
