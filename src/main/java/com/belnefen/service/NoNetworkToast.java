/*
 * Runnable that SongUpdateTask posts to uiHandler on a LoadException to toast the no_network
 * string through the task's service.
 */
package com.belnefen.service;

import com.xtz.player.R;

final class NoNetworkToast implements Runnable {
    NoNetworkToast(SongUpdateTask songUpdateTask) {
    	super();
    	this.owner = songUpdateTask;
    }

    public final void run() {
        owner.service.showToast(owner.service.getResources().getString(R.string.no_network));
    }

    final SongUpdateTask owner;
}
