/*
 * Handles taps on the small player widget, which offers only play/pause, previous, next and album
 * art. It uses the same flow as the full-size provider: if the service is not running, it starts
 * it with the tapped action. Otherwise it acts on the live service and redraws each instance
 * through PlayerWidgetSmallUpdater.
 */
package com.belnefen.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.belnefen.service.PlaybackService;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

public class PlayerWidgetSmall extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String action = intent.getAction();
		boolean isServiceRunning = PlaybackService.isRunning();

		// Only the four small-widget actions start the service here; each is forwarded unchanged
		// with START_SERVICE set, and the method returns.
		if (!isServiceRunning
				&& ("com.belnefen.xtzplayer.WIDGET_SMALL_PLAY".equals(action)
						|| "com.belnefen.xtzplayer.WIDGET_SMALL_PRE".equals(action)
						|| "com.belnefen.xtzplayer.WIDGET_SMALL_NEXT".equals(action) || "com.belnefen.xtzplayer.WIDGET_SMALL_ALBUM"
							.equals(action))) {
			Intent i = new Intent(context, PlaybackService.class);
			i.setAction(action);
			i.putExtra("com.belnefen.xtzplayer.START_SERVICE", true);
			context.startService(i);
			return;
		}

		// If no instance is returned, any action starting with WIDGET_ shows the no-playlist
		// toast, and all instances are redrawn. That prefix includes every WIDGET_SMALL_ action.
		PlaybackService service = PlaybackService.getInstance();

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			updateWidgets(context);
		} else if (service == null) {
			// Only a button press reports it, not the system's own widget broadcasts.
			if (action != null && action.startsWith("com.belnefen.xtzplayer.WIDGET_"))
				showNoPlaylist(context);
			updateWidgets(context);
		} else {
			if ("com.belnefen.xtzplayer.WIDGET_SMALL_PLAY".equals(action)) {

				// Same state toggle as the full-size widget: playing pauses, paused resumes and
				// stopped with a current track plays. Anything else shows the no-playlist toast.
				if (service.getPlaylistSize() > 0) {
					if (service.isPlaying()) {
						service.pause();
					} else if (service.isPaused()) {
						service.resume();
					} else if (service.isStopped() && service.hasCurrentTrack()) {
						service.play();
					} else {
						showNoPlaylist(context);
					}
				} else {
					showNoPlaylist(context);
				}

			} else if ("com.belnefen.xtzplayer.WIDGET_SMALL_PRE".equals(action)) {

				if (!service.playPrevious())
					showNoPlaylist(context);

			} else if ("com.belnefen.xtzplayer.WIDGET_SMALL_NEXT".equals(action)) {

				if (!service.playNext())
					showNoPlaylist(context);

			} else if ("com.belnefen.xtzplayer.WIDGET_SMALL_ALBUM".equals(action)) {

				if (service.getPlaylistSize() > 0) {
					Intent i = new Intent(context, MainActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("start_status", 50);
					context.startActivity(i);
				} else {
					showNoPlaylist(context);
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// This class does not override onAppWidgetOptionsChanged, so each call reaches the
			// inherited AppWidgetProvider method. Drawing is done by updateWidgets when onReceive
			// sees the update broadcast.
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
		}
	}

	private static void showNoPlaylist(Context context) {
		Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
	}

	private void updateWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Ids are looked up for PlayerWidgetSmall only, and each gets its own
		// PlayerWidgetSmallUpdater task.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidgetSmall.class));
		for (int appWidgetId : appWidgetIds) {
			new PlayerWidgetSmallUpdater(context, appWidgetManager, appWidgetId).execute();
		}
	}
}
