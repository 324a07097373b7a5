/*
 * Interrupts the given thread when its dialog is cancelled. A task that polls its interrupt flag,
 * as ArtistInfoTask does, stops at its next check.
 */
package com.belnefen.xtzplayer;

import android.content.DialogInterface;

final class ThreadCancelListener implements DialogInterface.OnCancelListener {
	final PlayerActivity activity;
	private final Thread thread;

	ThreadCancelListener(PlayerActivity activity, Thread thread) {
		this.activity = activity;
		this.thread = thread;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		this.thread.interrupt();
	}
}
