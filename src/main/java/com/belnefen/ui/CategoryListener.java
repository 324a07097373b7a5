package com.belnefen.ui;

/**
 * The essential behavior of an activity that displays a category selection list.
 *
 */
public interface CategoryListener {
	/**
	 * groupColumn may be null, as for composers and genres.
	 */
	public void onCategorySelected (int mediaType, String groupColumn, String titleString);
	public void showPlaylists();
}
