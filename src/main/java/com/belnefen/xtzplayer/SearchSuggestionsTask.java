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
	    // Queries suggestion kinds 1, 2 and 3, merged in that order.
	    Cursor[] arrayOfCursor = new Cursor[3];
	    int[] arrayOfInt = { 1, 2, 3 };
	    int[] types = new int[3];
	    
	    for (int i = 0; i < arrayOfInt.length; i++) {
	      arrayOfCursor[i] = MainActivity.querySuggestions(this.activity, arrayOfInt[i], this.query);
	      if (arrayOfCursor[i] != null) {
	        // Row count per kind, 0 for a null cursor. It is passed to the adapter with the merged
	        // cursor.
	        types[i] = arrayOfCursor[i].getCount();
	      } else {
	        types[i] = 0;
	      }
	    }
	    
	    // MergeCursor accepts null entries, so a kind with no cursor adds no rows.
	    MergeCursor localMergeCursor = new MergeCursor(arrayOfCursor);
	    // Sets the search view's adapter, so this must run on the UI thread.
	    this.activity.searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(this.activity, localMergeCursor, types));
	    this.activity.searchView.getSuggestionsAdapter().notifyDataSetChanged();
	  }
	}
