/*
 * When the search view loses focus, collapses the search menu item and empties the query without
 * submitting it, since setQuery is given false; gaining focus does nothing.
 */
package com.belnefen.xtzplayer;

import android.view.MenuItem;
import android.view.View;

final class SearchFocusListener implements View.OnFocusChangeListener
{
  private final MenuItem menuItem;

SearchFocusListener(MainActivity paramMainActivity, MenuItem paramMenuItem)
{
  this.activity = paramMainActivity;
  this.menuItem = paramMenuItem;
}

final MainActivity activity;
  public final void onFocusChange(View paramView, boolean paramBoolean)
  {
    if (!paramBoolean)
    {
      this.menuItem.collapseActionView();
      this.activity.searchView.setQuery("", false);
    }
  }
}
