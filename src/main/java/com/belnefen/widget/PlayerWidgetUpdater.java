/*
 * Builds the RemoteViews for one full-size player widget instance, choosing among home-screen,
 * lock-screen and large lock-screen layouts from the widget's options. doInBackground picks the
 * cover bitmap off the main thread and stores the current local track. onPostExecute reads that
 * track and the service again to set the text, theme drawables, play/pause, repeat and shuffle
 * icons and the six button broadcasts. It then pushes the views to the AppWidgetManager; each task
 * handles one widget id once.
 */
package com.belnefen.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.service.SourceType;
import com.belnefen.tree.NowPlayingInfo;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.BitmapUtils;
import com.belnefen.utils.MediaUtils;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

final class PlayerWidgetUpdater extends AsyncTask<Object, Object, Object> {

	private Context context;
	private AppWidgetManager appWidgetManager;
	private int appWidgetId;

	/**
	 * Set by doInBackground and read by onPostExecute, which AsyncTask runs only after the
	 * background step ends. It stays null for streaming or an empty playlist.
	 */
	private SongItem track;

	public PlayerWidgetUpdater(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		this.appWidgetId = appWidgetId;
	}

	@Override
	protected final Object doInBackground(Object... params) {

		Bitmap b = null;
		PlaybackService service = PlaybackService.getInstance();

		if (service != null) {

			// Streaming art comes from the remote cache under its "sq250" URL. On a miss the image
			// cache entry for 500 is used, and either result is cropped to a circle.
			if (service.getSourceType() == SourceType.STREAMING) {
				b = null;

				// Without now-playing info, the cover lookup is skipped and the fallback below is
				// used.
				if (service.getNowPlayingInfo() != null) {
					ImageUrls urls = service.getCurrentMix().getCover(AppPrefs.isStreamingNsfw(BelnefenApplication.getAppContext()));
					if (urls != null) {
						final String artUrlString = (String) urls.getAttribute("sq250");
						b = (Bitmap) MediaUtils.getRemoteArtCache().get(Uri.parse(artUrlString));
					}
				}

				if (b == null) {
					int size = 500;
					b = (Bitmap) MediaUtils.getImageCache(context).get(size);
				}
				b = BitmapUtils.getRoundedBitmap(b, b.getWidth() / 2);

			} else {
				track = service.getPlaylistSize() > 0 ? service.getCurrentSong() : null;

				if (track != null) {
					// Local art is the track thumbnail, left square unless the track id equals
					// -99999L. In that case it is cut to a circle with radius half its width; for
					// example, 200 wide gives radius 100.
					b = track.getThumbnail(context);

					if (track.id == -99999L) {
						b = BitmapUtils.getRoundedBitmap(b, b.getWidth() / 2);
					}
				}

				// On this path the fallback image under key 500 is not rounded, unlike the
				// streaming one.
				if (b == null) {
					int size = 500;
					b = (Bitmap) MediaUtils.getImageCache(context).get(size);
				}
			}
		}

		return b;
	}

	@Override
	protected final void onPostExecute(Object result) {

		Bitmap b = (Bitmap) result;

		// determine to use PlayerWidget or Player Widget Lock Screen
		Bundle appWidgetOption = appWidgetManager.getAppWidgetOptions(appWidgetId);
		boolean isLockScreen = (appWidgetOption.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		// A missing "appWidgetMaxHeight" option reads as 0; a height of 301 counts as large, while
		// 300 does not. The flag is computed for every instance, not only lock-screen ones.
		boolean isLargeLockScreen = appWidgetOption.getInt("appWidgetMaxHeight") > 300;

		RemoteViews views = null;

		if (isLockScreen) {
			int layoutId = R.layout.player_widget_lockscreen;

			// for Large lock screen
			if (isLargeLockScreen) {
				layoutId = R.layout.player_widget_lockscreen_large;
			}

			views = new RemoteViews(context.getPackageName(), layoutId);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.player_widget);
		}

		Intent repeatIntent = new Intent("com.belnefen.xtzplayer.WIDGET_REPEAT");
		Intent shuffleIntent = new Intent("com.belnefen.xtzplayer.WIDGET_SHUFFLE");
		Intent playIntent = new Intent("com.belnefen.xtzplayer.WIDGET_PLAY");
		Intent previousIntent = new Intent("com.belnefen.xtzplayer.WIDGET_PRE");
		Intent nextIntent = new Intent("com.belnefen.xtzplayer.WIDGET_NEXT");
		Intent albumIntent = new Intent("com.belnefen.xtzplayer.WIDGET_ALBUM");

		// The six broadcasts share request code 0 and flags 0; their distinct actions keep the
		// PendingIntents apart.
		PendingIntent repeatPending = PendingIntent.getBroadcast(context, 0, repeatIntent, 0);
		PendingIntent shufflePending = PendingIntent.getBroadcast(context, 0, shuffleIntent, 0);
		PendingIntent playPending = PendingIntent.getBroadcast(context, 0, playIntent, 0);
		PendingIntent previousPending = PendingIntent.getBroadcast(context, 0, previousIntent, 0);
		PendingIntent nextPending = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
		PendingIntent albumPending = PendingIntent.getBroadcast(context, 0, albumIntent, 0);

		views.setOnClickPendingIntent(R.id.end_action, repeatPending);
		views.setOnClickPendingIntent(R.id.shuffle, shufflePending);
		views.setOnClickPendingIntent(R.id.wg_play_pause, playPending);
		views.setOnClickPendingIntent(R.id.wg_previous, previousPending);
		views.setOnClickPendingIntent(R.id.wg_next, nextPending);
		views.setOnClickPendingIntent(R.id.wg_album_art, albumPending);

		// set Background
		int backgroundLayout;
		int albumArtFrameLayout;
		// Lock-screen instances use the _1 background drawables and home-screen ones the plain
		// drawables, each with a dark variant under DarkTheme.
		if (isLockScreen) {
			backgroundLayout = BelnefenApplication.currentTheme == R.style.DarkTheme ? R.drawable.widget_bg_1_dark : R.drawable.widget_bg_1;
		} else {
			backgroundLayout = BelnefenApplication.currentTheme == R.style.DarkTheme ? R.drawable.widget_bg_dark : R.drawable.widget_bg;
		}

		// isLargeLockScreen ignores the host category, so a home-screen instance taller than 300
		// also gets the large album frame, which has no dark variant.
		if (isLargeLockScreen) {
			albumArtFrameLayout = R.drawable.bg_albumskin_large;
		} else {
			albumArtFrameLayout = BelnefenApplication.currentTheme == R.style.DarkTheme ? R.drawable.widget_albumart_small_frame_dark : R.drawable.widget_albumart_small_frame;
		}

		views.setInt(R.id.wg_control_parent, "setBackgroundResource", backgroundLayout);
		views.setInt(R.id.wg_album_art_bg, "setBackgroundResource", albumArtFrameLayout);

		// Get info
		String title = context.getString(R.string.no_title);
		String artistAndAlbum = context.getString(R.string.no_artist);
		SourceType type = SourceType.LOCAL;

		// Service state is read again at drawing time and can differ from what the background step
		// saw. With no service, the default strings and the LOCAL type remain.
		PlaybackService service = PlaybackService.getInstance();

		if (service != null) {
			type = service.getSourceType();

			if (type == SourceType.STREAMING) {
				NowPlayingInfo np = service.getNowPlayingInfo();
				if (np != null) {
					title = np.title;
					artistAndAlbum = np.artist + " - " + np.album;
				}
			} else if (track != null) {

				title = track.title;
				artistAndAlbum = track.artist + " - " + track.album;
			}
		}

		views.setImageViewBitmap(R.id.wg_album_art, b);
		views.setTextViewText(R.id.wg_title, title);
		views.setTextViewText(R.id.wg_artist_album, artistAndAlbum);
		if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
			views.setTextColor(R.id.wg_title, context.getResources().getColor(R.color.main_text_white));
			views.setTextColor(R.id.wg_artist_album, context.getResources().getColor(R.color.sub_text_white));
		} else {
			views.setTextColor(R.id.wg_title, context.getResources().getColor(R.color.main_text));
			views.setTextColor(R.id.wg_artist_album, context.getResources().getColor(R.color.sub_text));
		}

		if (service != null && service.isPlaying()) {
			views.setImageViewResource(R.id.wg_play_pause, R.drawable.widget_pause_selector);
		} else {
			views.setImageViewResource(R.id.wg_play_pause, R.drawable.widget_play_selector);
		}

		if (service != null && type != SourceType.STREAMING) {
			// Icons come from the service with both flags true, whereas PlayerWidget's repeat and
			// shuffle handlers pass false first. Without a service this is skipped and the
			// layout's own icons stay.
			views.setImageViewResource(R.id.end_action, service.getEndActionIcon(true, true));
			views.setImageViewResource(R.id.shuffle, PlaybackService.getShuffleIcon(true, true));

		}

		// Streaming hides repeat, shuffle and previous; any other type, including the LOCAL
		// default when no service exists, shows them.
		if (type == SourceType.STREAMING) {
			views.setViewVisibility(R.id.end_action, View.GONE);
			views.setViewVisibility(R.id.shuffle, View.GONE);
			views.setViewVisibility(R.id.wg_previous, View.GONE);
		} else {
			views.setViewVisibility(R.id.end_action, View.VISIBLE);
			views.setViewVisibility(R.id.shuffle, View.VISIBLE);
			views.setViewVisibility(R.id.wg_previous, View.VISIBLE);
		}

		// updateAppWidget replaces the whole view set for this id, so every view is set again on
		// each run.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
