/*
 * Drawer toggle for the main screen that invalidates the activity's options menu whenever the
 * navigation drawer finishes opening or closing, so the menu is prepared again for the new state.
 */
package com.belnefen.xtzplayer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.belnefen.utils.BaseDrawerToggle;
import com.belnefen.utils.BaseMenuHelper;

final class MainDrawerToggle extends BaseDrawerToggle {

    final MainActivity activity;

    /**
     * The main activity receives the menu refresh; the other three arguments go to
     * BaseDrawerToggle.
     */
    MainDrawerToggle(MainActivity paramMainActivity, Activity paramActivity, DrawerLayout paramDrawerLayout, BaseMenuHelper paramBaseMenuHelper) {
        super(paramActivity, paramDrawerLayout, paramBaseMenuHelper);
        this.activity = paramMainActivity;
    }

    /**
     * Neither override calls the BaseDrawerToggle version of its callback.
     */
    @Override
    public final void onDrawerClosed(View paramView) {
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public final void onDrawerOpened(View paramView) {
        this.activity.invalidateOptionsMenu();
    }
}
