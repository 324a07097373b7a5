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
	public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
		com.belnefen.api.model.Track track;
		View row = null;
		if (view instanceof DragSortItemView) {
			row = ((DragSortItemView)view).getChildAt(0);
		}
		// Shows the artist info only for a track with a performer. Other rows and taps are ignored.
		if (row != null && (track = (com.belnefen.api.model.Track)row.getTag()) != null && track.getPerformer() != null) {
			PlayerActivity.showArtistInfo(this.activity, track);
			return;
		}
	}
}
