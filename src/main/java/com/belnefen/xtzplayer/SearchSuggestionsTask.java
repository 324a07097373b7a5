/*
 * Builds search suggestions for a query from three kinds, 1, 2 and 3, each fetched through
 * MainActivity.querySuggestions. They are joined in that order into one MergeCursor for the search
 * view's adapter. The row counts go along in the same order, with 0 for a kind whose cursor is
 * null. So counts 2, 0, 5 mean merged rows 0 and 1 are kind 1 and rows 2 to 6 are kind 3.
 */
package com.belnefen.xtzplayer;

import android.database.Cursor;
import android.database.MergeCursor;

import com.belnefen.adapter.SearchSuggestionAdapter;

final class SearchSuggestionsTask implements Runnable
{

	  SearchSuggestionsTask(MainActivity paramMainActivity, String paramString)
	  {
	    this.activity = paramMainActivity;
	    this.query = paramString;
	  }
	  
	  final MainActivity activity;
	  private final String query;
	  
	  public final void run()
	  {
	    Cursor[] cursors = new Cursor[3];
	    int[] kinds = { 1, 2, 3 };
	    int[] counts = new int[3];
	    
	    for (int i = 0; i < kinds.length; i++) {
	      cursors[i] = MainActivity.querySuggestions(this.activity, kinds[i], this.query);
	      if (cursors[i] != null) {
	        counts[i] = cursors[i].getCount();
	      } else {
	        counts[i] = 0;
	      }
	    }
	    
	    // MergeCursor skips null entries, so a kind that returned no cursor adds no rows.
	    MergeCursor merged = new MergeCursor(cursors);
	    this.activity.searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(this.activity, merged, counts));
	    this.activity.searchView.getSuggestionsAdapter().notifyDataSetChanged();
	  }
	}
