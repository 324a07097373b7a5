/*
 * Shows the no-network toast, reaching the MainActivity through the SearchRunnable's listener.
 */
package com.belnefen.xtzplayer;

import com.xtz.player.R;

final class NoNetworkRunnable implements Runnable {
	final SearchRunnable searchRunnable;

	NoNetworkRunnable(SearchRunnable searchRunnable) {
		this.searchRunnable = searchRunnable;
	}

	@Override
	public final void run() {
		MainActivity.showToast(this.searchRunnable.listener.activity, this.searchRunnable.listener.activity.getResources().getString(R.string.no_network));
	}
}
