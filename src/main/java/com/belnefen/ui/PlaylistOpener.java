package com.belnefen.ui;

import com.belnefen.model.MediaQuery;

/**
 * The essential behavior of an activity that displays a playlist or, from some category perspective,
 * a list of media view.
 *
 */
public interface PlaylistOpener {
	/**
	 * Called with the query that describes the list to show next.
	 */
	void openPlaylist(MediaQuery model);
}
