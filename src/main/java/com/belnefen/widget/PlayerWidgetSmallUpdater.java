/*
 * Builds the RemoteViews for one small player widget instance in two steps. doInBackground picks
 * and rounds the cover bitmap off the main thread and records the current local track.
 * onPostExecute reads that track and the service again to fill in the text, theme colours,
 * play/pause icon and button broadcasts, then pushes the views to the AppWidgetManager. Each task
 * serves one widget id and runs once.
 */
package com.belnefen.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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

final class PlayerWidgetSmallUpdater extends AsyncTask<Object, Object, Object> {

	private Context context;
	private AppWidgetManager appWidgetManager;
	private int appWidgetId;

	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after the
	 * background step ends. It stays null for streaming and for an empty playlist.
	 */
	private SongItem track;

	public PlayerWidgetSmallUpdater(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		this.appWidgetId = appWidgetId;
	}

	@Override
	protected final Object doInBackground(Object... params) {

		Bitmap b = null;
		PlaybackService service = PlaybackService.getInstance();

		if (service != null) {
			if (service.getSourceType() == SourceType.STREAMING) {
				b = null;
				if (service.getNowPlayingInfo() != null) {
					// The cover set follows the streaming NSFW preference, and the "sq250" URL is
					// looked up in the remote art cache. A null result falls through to the
					// default image below.
					ImageUrls urls = service.getCurrentMix().getCover(AppPrefs.isStreamingNsfw(BelnefenApplication.getAppContext()));
					if (urls != null) {
						final String artUrlString = (String) urls.getAttribute("sq250");
						b = (Bitmap) MediaUtils.getRemoteArtCache().get(Uri.parse(artUrlString));
					}
				}

			} else {
				track = service.getPlaylistSize() > 0 ? service.getCurrentSong() : null;

				if (track != null) {
					b = track.getArtwork(context);
				}
			}

			if (b == null) {
				// Fallback is the image cache entry under key 100, used when there is no cover,
				// the playlist is empty or the track has no artwork.
				int size = 100;
				b = (Bitmap) MediaUtils.getImageCache(context).get(size);

			}
			
			// A radius of half the width makes a square bitmap a circle; for example, 100 pixels
			// wide gives radius 50. This applies to both streaming and local art.
			b = BitmapUtils.getRoundedBitmap(b, b.getWidth() / 2);
		}
		return b;
	}

	@Override
	protected final void onPostExecute(Object result) {
		Bitmap b = (Bitmap) result;
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.player_widget_small);

		Intent playIntent = new Intent("com.belnefen.xtzplayer.WIDGET_SMALL_PLAY");
		Intent previousIntent = new Intent("com.belnefen.xtzplayer.WIDGET_SMALL_PRE");
		Intent nextIntent = new Intent("com.belnefen.xtzplayer.WIDGET_SMALL_NEXT");
		Intent albumIntent = new Intent("com.belnefen.xtzplayer.WIDGET_SMALL_ALBUM");

		// All four share request code 0 and flags 0, yet they stay four distinct PendingIntents
		// because their actions differ.
		PendingIntent playPending = PendingIntent.getBroadcast(context, 0, playIntent, 0);
		PendingIntent previousPending = PendingIntent.getBroadcast(context, 0, previousIntent, 0);
		PendingIntent nextPending = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
		PendingIntent albumPending = PendingIntent.getBroadcast(context, 0, albumIntent, 0);

		views.setOnClickPendingIntent(R.id.wg_play_pause, playPending);
		views.setOnClickPendingIntent(R.id.wg_previous, previousPending);
		views.setOnClickPendingIntent(R.id.wg_next, nextPending);
		views.setOnClickPendingIntent(R.id.wg_album_art, albumPending);

		// background
		views.setInt(R.id.wg_control_parent, "setBackgroundResource", BelnefenApplication.currentTheme == R.style.DarkTheme ? R.drawable.widget_bg_dark : R.drawable.widget_bg);

		// Get info
		String title = context.getString(R.string.no_title);
		String artistAndAlbum = context.getString(R.string.no_artist);

		SourceType type = SourceType.LOCAL;

		// The service is read again here, so the text and buttons show its state at drawing time,
		// while the bitmap shows the earlier background step. With no service, the default strings
		// remain and type stays LOCAL.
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

				artistAndAlbum = track.artist + " - " + track.album;
				title = track.title;
			}
		}

		views.setImageViewBitmap(R.id.wg_album_art, b);
		// One line holds both parts; for example, artist A, album B and title C give "A - B / C".
		views.setTextViewText(R.id.wg_artist_album, artistAndAlbum + " / " + title);
		if (BelnefenApplication.currentTheme == R.style.DarkTheme) {
			views.setTextColor(R.id.wg_artist_album, context.getResources().getColor(R.color.sub_text_white));
		} else {
			views.setTextColor(R.id.wg_artist_album, context.getResources().getColor(R.color.sub_text));
		}

		if (service != null && service.isPlaying()) {
			views.setImageViewResource(R.id.wg_play_pause, R.drawable.widget_pause_selector);
		} else {
			views.setImageViewResource(R.id.wg_play_pause, R.drawable.widget_play_selector);
		}

		// Streaming hides previous; local sources, and the no-service case, keep it visible.
		if (type == SourceType.STREAMING) {
			views.setViewVisibility(R.id.wg_previous, View.GONE);
		} else {
			views.setViewVisibility(R.id.wg_previous, View.VISIBLE);
		}

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
