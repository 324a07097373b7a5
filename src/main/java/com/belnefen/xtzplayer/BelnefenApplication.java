/*
 * Sets up process-wide state at startup: it records the application context, registers a
 * ForegroundTracker, chooses the theme style, list text selectors and accent color from the stored
 * theme preference, and clears the stored playback item when the installed version code differs
 * from the stored one. Other code then reads these static fields, toggleTheme flips them, and
 * getMixClient shares one MixClient.
 */
package com.belnefen.xtzplayer;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.ColorStateList;

import com.belnefen.api.MixClient;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.ForegroundTracker;
import com.belnefen.utils.LoadException;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.SystemUtils;
import com.xtz.player.R;

public class BelnefenApplication extends Application implements
		ComponentCallbacks2 {

	public static boolean streamingNoticeShown = false;

	public static int currentTheme;

	public static ColorStateList textSelector;
	public static ColorStateList subTextSelector;

	public static int accentColor;
	public static MixClient mixClient;

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = getApplicationContext();
		registerActivityLifecycleCallbacks(new ForegroundTracker());

		// A stored value of 1 selects the dark resources; any other value falls to the light
		// branch.
		final int theme = AppPrefs.getTheme(this);
		if (theme == 1) {
			currentTheme = R.style.DarkTheme;
			textSelector = getResources().getColorStateList(
					R.drawable.list_item_text_selector_dark);
			subTextSelector = getResources().getColorStateList(
					R.drawable.list_item_sub_text_selector_dark);
			accentColor = getResources().getColor(R.color.blue);
		} else {
			currentTheme = R.style.LightTheme;
			textSelector = getResources().getColorStateList(
					R.drawable.list_item_text_selector);
			subTextSelector = getResources().getColorStateList(
					R.drawable.list_item_sub_text_selector);
			accentColor = getResources().getColor(R.color.blue);
		}

		// reset the stored playback item when the app version changed
		try {
			// Example: stored 12 and installed 13 clears the playback item and stores 13, so the
			// next launch with 13 keeps it. Exceptions are only printed, leaving the stored item
			// untouched.
			final int curVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			final int preVersion = AppPrefs.getDctVersionCode(this);

			if (preVersion == -9 || preVersion != curVersion) {
				AppPrefs.clearPlaybackItem(this);
				AppPrefs.setDctVersionCode(this, curVersion);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTrimMemory(final int level) {

		// Runs for UI_HIDDEN and every higher level; the lower running-memory levels keep the
		// caches.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			MediaUtils.evictCaches();
		}

	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Stores the flipped theme with the same 1-for-dark encoding that onCreate reads; accentColor
	 * is not changed and open activities keep the old style until they are recreated.
	 */
	public static void toggleTheme() {

		MediaUtils.evictCaches();

		currentTheme = currentTheme == R.style.DarkTheme ? R.style.LightTheme
				: R.style.DarkTheme;

		AppPrefs.setTheme(appContext, currentTheme == R.style.DarkTheme ? 1 : 0);

		if (currentTheme == R.style.DarkTheme) {
			textSelector = appContext.getResources().getColorStateList(
					R.drawable.list_item_text_selector_dark);
			subTextSelector = appContext.getResources().getColorStateList(
					R.drawable.list_item_sub_text_selector_dark);
		} else {
			textSelector = appContext.getResources().getColorStateList(
					R.drawable.list_item_text_selector);
			subTextSelector = appContext.getResources().getColorStateList(
					R.drawable.list_item_sub_text_selector);
		}
		
	}

	/**
	 * Throws LoadException whenever the network is down, even if a client already exists;
	 * otherwise the first call creates the client and later calls reuse it.
	 */
	public static MixClient getMixClient() throws LoadException {
		if (!SystemUtils.isNetworkConnected()) {
			throw new LoadException();
		}
		if (mixClient == null) {
			mixClient = new MixClient();
		}
		return mixClient;
	}
}
