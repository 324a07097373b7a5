/*
 * Wraps the no-playlist toast in a Runnable so a Handler can queue it. It fires when a single hook
 * press finds a non-empty playlist but nothing to play or resume.
 */
package com.belnefen.broadcast;

import android.content.Context;
import android.widget.Toast;

import com.xtz.player.R;

/**
 * Shows the no-playlist toast when posted through MediaKeyRunnable's handler.
 */
final class NoPlaylistToast implements Runnable {

	final MediaKeyRunnable owner;
	private final Context context;

	NoPlaylistToast(MediaKeyRunnable owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	public final void run() {
		Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
	}
}
