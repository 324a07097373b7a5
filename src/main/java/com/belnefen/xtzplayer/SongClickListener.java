/*
 * Plays the song tapped in the queue list and moves the cover pager to its page.
 */
package com.belnefen.xtzplayer;

import android.view.View;
import android.widget.AdapterView;

import com.belnefen.service.PlaybackService;
import com.belnefen.utils.DragSortItemView;

final class SongClickListener implements AdapterView.OnItemClickListener {
	final PlayerActivity activity;

	SongClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
		int nextPosition;
		long trackId = -1L;
		if (view instanceof DragSortItemView) {
			view = ((DragSortItemView)view).getChildAt(0);
			if (view != null) {
				trackId = (Long)view.getTag();
			}
		}
		// Taps on rows that are not a DragSortItemView, or on the song already playing, do
		// nothing. A trackId of -1 means no id was found.
		if (trackId != -1L && this.activity.playbackService.getCurrentSong().id != trackId) {
			this.activity.ignoreCallbacks = true;
			// playSong returns the song's queue position, and its pager page is one higher because
			// page 0 comes before the first song.
			nextPosition = this.activity.playbackService.playSong(trackId);
			PlayerActivity.beginPageChange(this.activity);
			this.activity.coverPager.setCurrentItem(nextPosition + 1);
			if (PlaybackService.isShuffleOn()) {
				// With shuffle on, the adapter is told to redraw its pages after the move.
				this.activity.coverPager.getAdapter().notifyDataSetChanged();
			}
			this.activity.handler.sendEmptyMessageDelayed(16, 300);
			this.activity.ignoreCallbacks = false;
		}
	}
}
