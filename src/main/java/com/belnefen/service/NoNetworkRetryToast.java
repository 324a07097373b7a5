/*
 * Runnable that SongFetchTask posts on a LoadException to show the no_network string as a toast
 * through the task's service.
 */
package com.belnefen.service;

import com.xtz.player.R;

final class NoNetworkRetryToast implements Runnable {
    NoNetworkRetryToast(SongFetchTask songFetchTask) {
    	super();
    	owner = songFetchTask;
    }

    public final void run() {
        owner.service.showToast(owner.service.getResources().getString(R.string.no_network));
    }
    
    final SongFetchTask owner;
}
