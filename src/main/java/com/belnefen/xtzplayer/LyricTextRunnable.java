/*
 * Fills a lyric TextView with lyrics read through MediaUtils, keyed by the song path that
 * LyricToggleListener stored as the view's tag. It acts only while the view is visible. Any
 * exception or OutOfMemoryError leaves the text unchanged.
 */
package com.belnefen.xtzplayer;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belnefen.utils.MediaUtils;

final class LyricTextRunnable implements Runnable {
	final LyricToggleListener owner;
	private final TextView view;
	
	LyricTextRunnable(LyricToggleListener owner, TextView view) {
		this.owner 	= owner;
		this.view	= view;
	}

	@Override
	public final void run() {
		try {
					
			if (view != null && view.getVisibility() == View.VISIBLE) {
				final Context appContext	= owner.owner.activity.getApplicationContext();
				final String title			= (String) view.getTag();
				
				final String lyricString	= MediaUtils.readLyrics(appContext, title);
				view.setText(lyricString);
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
	}

}
