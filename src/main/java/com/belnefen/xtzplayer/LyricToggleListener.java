/*
 * Handles a cover click by storing the page's song path as the lyric view's tag, posting a
 * LyricTextRunnable to that view, and animating the lyric layout in.
 */
package com.belnefen.xtzplayer;

import android.view.View;
import android.widget.TextView;

import com.belnefen.model.SongItem;

final class LyricToggleListener implements View.OnClickListener {

	final CoverPagerAdapter owner;
	
	private final TextView 		lyricView;
	private final SongItem 		song;
	private final View container;
	
	LyricToggleListener(CoverPagerAdapter owner, TextView lyricView, SongItem song, View container) {
		this.owner 		= owner;
		this.lyricView	= lyricView;
		this.song		= song;
		this.container	= container;
	}

	@Override
	public void onClick(View view) {
		// The tag must be set before posting, because the runnable reads it as the lyric key.
		lyricView.setTag(song.path);
		lyricView.post(new LyricTextRunnable(this, lyricView));
		owner.activity.animateIn(container, false);
	}
}
