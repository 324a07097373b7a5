/*
 * Handles a tap on a search suggestion. In the streaming fragment the suggestion text runs as a
 * streaming search, and elsewhere the suggestion's MediaQuery is opened. The search view collapses
 * in both cases.
 */
package com.belnefen.xtzplayer;

import android.app.Fragment;
import android.view.MenuItem;
import android.widget.SearchView;

import com.belnefen.adapter.SearchAdapter;
import com.belnefen.adapter.SearchSuggestionAdapter;
import com.belnefen.ui.StreamingFragment;
import com.belnefen.model.MediaQuery;
import com.xtz.player.R;

final class SuggestionClickListener implements SearchView.OnSuggestionListener {
	final MainActivity activity;
	private final MenuItem item;

	SuggestionClickListener(MainActivity activity, MenuItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Returning false leaves suggestion selection to the SearchView's default behaviour.
	 */
	@Override
	public final boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public final boolean onSuggestionClick(int position) {
		Fragment fragment = this.activity.getFragmentManager().findFragmentById(R.id.main_content);
		// The adapter type depends on the current fragment: a SearchAdapter here, a
		// SearchSuggestionAdapter elsewhere. The cast must match.
		if (fragment instanceof StreamingFragment) {
			String streamingQuery = ((SearchAdapter) this.activity.searchView.getSuggestionsAdapter()).getSuggestion(position);
			if (streamingQuery != null) {
				((StreamingFragment) fragment).load(streamingQuery);
			}
			this.item.collapseActionView();
		} else {
			MediaQuery mediaQuery = ((SearchSuggestionAdapter) this.activity.searchView.getSuggestionsAdapter()).getItemAt(position);
			this.activity.openQuery(mediaQuery);
			this.item.collapseActionView();
		}
		// Returning true tells the SearchView the click is handled, so it skips its default
		// action.
		return true;
	}

}
