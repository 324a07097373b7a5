/*
 * Drawer listener that also owns the home button: the constructor turns on the action bar's up
 * affordance with the given indicator, the drawer callbacks drive the indicator's progress, and
 * onOptionsItemSelected lets a home tap toggle the start drawer. The instance has to be registered
 * as the DrawerLayout's listener for the indicator to move.
 */
package com.belnefen.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

/**
 * Ties a DrawerLayout to the action bar's home button: the indicator follows the drawer as it
 * slides, and a tap on home opens or closes the drawer.
 */
public class BaseDrawerToggle implements DrawerLayout.DrawerListener {
	private final DrawerLayout drawerLayout;
	private final BaseMenuHelper indicator;

	public BaseDrawerToggle(Activity activity, DrawerLayout drawerLayout, BaseMenuHelper indicator) {
		this.drawerLayout = drawerLayout;
		this.indicator = indicator;
		// The activity must have an action bar; getActionBar() returns null otherwise and the next
		// call throws.
		ActionBar actionBar = activity.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setHomeAsUpIndicator(indicator);
	}

	/**
	 * Returns true when the item was the home button, which toggles the drawer.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		// isDrawerVisible is also true while the drawer is only partly open, so a tap mid-slide
		// closes it.
		if (this.drawerLayout.isDrawerVisible(Gravity.START)) {
			this.drawerLayout.closeDrawer(Gravity.START);
		} else {
			this.drawerLayout.openDrawer(Gravity.START);
		}
		return true;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		this.indicator.setProgress(slideOffset);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// Opened and closed pin the exact ends, since the last slide offset need not land on
		// exactly 0 or 1.
		this.indicator.setProgress(1f);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		this.indicator.setProgress(0f);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
}
