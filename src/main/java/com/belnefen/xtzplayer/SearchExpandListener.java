/*
 * Hides the player_top menu item while the search action view is expanded and shows it again on
 * collapse. Returning true lets each expand or collapse go ahead.
 */
package com.belnefen.xtzplayer;

import android.view.MenuItem;

import com.xtz.player.R;

final class SearchExpandListener implements MenuItem.OnActionExpandListener {
	final MainActivity activity;

	SearchExpandListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
		this.activity.optionsMenu.findItem(R.id.player_top).setVisible(true);
		return true;
	}

	@Override
	public final boolean onMenuItemActionExpand(MenuItem menuItem) {
		this.activity.optionsMenu.findItem(R.id.player_top).setVisible(false);
		return true;
	}

}
