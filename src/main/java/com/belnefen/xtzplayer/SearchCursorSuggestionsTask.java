/*
 * Puts a prepared cursor of search suggestions into the main screen's search view by wrapping it
 * in a SearchAdapter, then notifies the adapter so the list redraws.
 */
package com.belnefen.xtzplayer;

import android.database.MatrixCursor;

import com.belnefen.adapter.SearchAdapter;

final class SearchCursorSuggestionsTask
  implements Runnable
{
  SearchCursorSuggestionsTask(MainActivity paramMainActivity, MatrixCursor paramMatrixCursor)
  {
	  this.activity = paramMainActivity;
	  this.cursor = paramMatrixCursor;
  }
  
  final MainActivity activity;
  private final MatrixCursor cursor;
  
  public final void run()
  {
	  // Each run replaces whatever suggestions adapter was set before.
	  this.activity.searchView.setSuggestionsAdapter(new SearchAdapter(this.activity, this.cursor));
	  this.activity.searchView.getSuggestionsAdapter().notifyDataSetChanged();
  }
}
