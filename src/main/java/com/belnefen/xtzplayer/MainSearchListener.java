/*
 * Handles search-box input: submitting collapses the menu item, and each non-empty text change,
 * while the playback service exists, goes either to a background remote tag lookup when the main
 * content fragment is a StreamingFragment, or to the activity's local search.
 */
package com.belnefen.xtzplayer;

import android.app.Fragment;
import android.view.MenuItem;
import android.widget.SearchView;

import com.belnefen.ui.StreamingFragment;
import com.belnefen.service.PlaybackService;
import com.xtz.player.R;

final class MainSearchListener implements SearchView.OnQueryTextListener
{
	final MainActivity activity;
	private final MenuItem menuItem;

	MainSearchListener(MainActivity activity,MenuItem item)
	{
		this.activity=activity;
		menuItem=item;
	}
	
	@Override
	public final boolean onQueryTextSubmit(String q)
	{
		menuItem.collapseActionView();
		// Returning false lets the SearchView carry out its default submit action after
		// collapsing.
		return false;
	}

	@Override
	public final boolean onQueryTextChange(String q)
	{
		if(q==null||q.length()<=0||PlaybackService.getInstance()==null)
			return true;
		Fragment fragment=activity.getFragmentManager().findFragmentById(R.id.main_content);
		if(fragment instanceof StreamingFragment)
			new Thread(new SearchRunnable(this,q)).start();
		else
			activity.searchLocal(q);
		return true;
	}
}
