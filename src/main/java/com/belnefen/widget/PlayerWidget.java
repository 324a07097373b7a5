/*
 * Turns taps on the full-size player widget into PlaybackService commands and keeps every placed
 * instance of the widget redrawn. onReceive first lets AppWidgetProvider dispatch the broadcast.
 * It then does one of three things: starts the service with the tapped action, redraws, or acts on
 * the live service and redraws. PlayerWidgetUpdater does the drawing, one async task per widget
 * id. On the lock screen, onAppWidgetOptionsChanged also switches the default media controller
 * off.
 */
package com.belnefen.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.belnefen.xtzplayer.MainActivity;
import com.xtz.player.R;

public class PlayerWidget extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String action = intent.getAction();
		boolean isServiceRunning = PlaybackService.isRunning();

		// When the service is not running, a button press is forwarded to PlaybackService as a
		// start command. The command carries the same action plus the START_SERVICE flag, and the
		// method returns so that nothing below uses the absent instance.
		if (!isServiceRunning
				&& ("com.belnefen.xtzplayer.WIDGET_PLAY".equals(action)
						|| "com.belnefen.xtzplayer.WIDGET_PRE".equals(action)
						|| "com.belnefen.xtzplayer.WIDGET_NEXT".equals(action)
						|| "com.belnefen.xtzplayer.WIDGET_REPEAT".equals(action)
						|| "com.belnefen.xtzplayer.WIDGET_SHUFFLE".equals(action) || "com.belnefen.xtzplayer.WIDGET_ALBUM"
							.equals(action))) {
			Intent i = new Intent(context, PlaybackService.class);
			i.setAction(action);
			i.putExtra("com.belnefen.xtzplayer.START_SERVICE", true);
			context.startService(i);
			return;
		}

		PlaybackService service = PlaybackService.getInstance();

		// super.onReceive has already passed this broadcast to onUpdate; this branch also redraws
		// every instance of this provider, whatever its options.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			updateWidgets(context);
		} else if (service == null) {
			// Only a button press reports it, not the system's own widget broadcasts.
			if (action != null && action.startsWith("com.belnefen.xtzplayer.WIDGET_"))
				showNoPlaylist(context);
			updateWidgets(context);
		} else {

			// Play toggles by state: playing pauses and paused resumes, while stopped with a
			// current track plays it. An empty playlist, or a stopped service with no current
			// track, only shows the toast.
			if ("com.belnefen.xtzplayer.WIDGET_PLAY".equals(action)) {
				if (service.getPlaylistSize() > 0) {
					if (service.isPlaying())
						service.pause();
					else if (service.isPaused())
						service.resume();
					else if (service.isStopped() && service.hasCurrentTrack()) {
						service.play();
					} else {
						showNoPlaylist(context);
					}
				} else {
					showNoPlaylist(context);
				}

			} else if ("com.belnefen.xtzplayer.WIDGET_PRE".equals(action)) {

				if (!service.playPrevious())
					showNoPlaylist(context);

			} else if ("com.belnefen.xtzplayer.WIDGET_NEXT".equals(action)) {

				if (!service.playNext())
					showNoPlaylist(context);

			} else if ("com.belnefen.xtzplayer.WIDGET_REPEAT".equals(action)) {
				service.getEndActionIcon(false, true);
				updateWidgets(context);

			} else if ("com.belnefen.xtzplayer.WIDGET_SHUFFLE".equals(action)) {

				// The returned icon decides the new flag: the selected shuffle drawable turns
				// shuffle on, and any other drawable turns it off.
				if (PlaybackService.getShuffleIcon(false, true) == R.drawable.widget_btn_shuffle_selected) {
					service.setShuffle(true);
				} else {
					service.setShuffle(false);
				}

				updateWidgets(context);

			} else if ("com.belnefen.xtzplayer.WIDGET_ALBUM".equals(action)) {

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
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, final int appWidgetId, Bundle newOptions) {
		// A host category of keyguard marks a lock-screen instance; a missing category reads as -1
		// and so counts as home screen.
		boolean isLockScreen = (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		String message = "onAppWidgetOptionsChanged isLockScreen:" + isLockScreen;
		if (isLockScreen) {
			new PlayerWidgetUpdater(context, appWidgetManager, appWidgetId).execute();
			if (PlaybackService.isRunning()) {
				AppPrefs.setDefaultMediaController(context, false);
				// With a lock-screen widget placed and the service running, the default media
				// controller preference is cleared. The service is then told to refresh its
				// controller, and the user sees a short toast.
				PlaybackService.getInstance().updateMediaController();
				Toast.makeText(context, context.getString(R.string.media_control_disable_msg), Toast.LENGTH_SHORT).show();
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
			// Each id goes through onAppWidgetOptionsChanged with its current options, so this
			// loop redraws only lock-screen instances. Home-screen instances are redrawn by
			// updateWidgets from onReceive.
			onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
		}
	}

	private static void showNoPlaylist(Context context) {
		Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
	}

	private void updateWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// An empty id array means nothing is drawn; otherwise each id gets its own updater task.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayerWidget.class));
		for (int appWidgetId : appWidgetIds) {
			new PlayerWidgetUpdater(context, appWidgetManager, appWidgetId).execute();
		}
	}
}
