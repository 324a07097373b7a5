package com.belnefen.xtzplayer;

import android.view.View;
import android.widget.AdapterView;

import com.belnefen.utils.DragSortItemView;

/**
 * Rows are DragSortItemViews whose first child carries the Track tag.
 */
final class TrackClickListener implements AdapterView.OnItemClickListener {
	final PlayerActivity activity;

	TrackClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView adapterView, View view, int n, long l) {
		com.belnefen.api.model.Track track;
		View parent = null;
		if (view instanceof DragSortItemView) {
			parent = ((DragSortItemView)view).getChildAt(0);
		}
		// Plays a track only if it has a performer. Other rows and taps are ignored.
		if (parent != null && (track = (com.belnefen.api.model.Track)parent.getTag()) != null && track.getPerformer() != null) {
			PlayerActivity.showArtistInfo(this.activity, track);
			return;
		}
	}
}
