/*
 * Turns headset and media-key broadcasts into PlaybackService actions. Unplugging a wired or
 * Bluetooth headset, or audio becoming noisy, pauses playback. Plugging one in schedules a resume
 * 1.7 s later. Play, pause and play/pause keys toggle state at once, and next and previous skip
 * tracks. Headset-hook presses are counted in a static counter, and MediaKeyRunnable handles them
 * together 600 ms after the first press. Every broadcast is ignored while no service instance
 * exists.
 */
package com.belnefen.broadcast;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.xtz.player.R;

public class HeadsetReceiver extends BroadcastReceiver {
	/**
	 * Shared with MediaKeyRunnable, which reads it and resets it to 0. For example, three presses
	 * within 600 ms leave 3, which plays the previous track.
	 */
	static int pressCount = 0;

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		PlaybackService service = PlaybackService.getInstance();

		if (service != null) {
			if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
				int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
				// Intermediate states are ignored.
				if (state == BluetoothProfile.STATE_DISCONNECTED) {
					if (service.isPlaying()) {
						service.pause();
					}
				} else if (state == BluetoothProfile.STATE_CONNECTED) {
					scheduleResume(context, service);
				}
			} else if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
				if (service.isPlaying()) {
					service.pause();
				}
			} else if (action.equals("android.intent.action.HEADSET_PLUG")) {
				// In this extra, 0 means unplugged and 1 means plugged. A missing extra gives -1,
				// which matches neither case.
				int state = intent.getIntExtra("state", -1);

				switch (state) {
					case 0:
						if (service.isPlaying()) {
							service.pause();
						}
						break;
					case 1:
						scheduleResume(context, service);
						break;
				}

			} else if (action.equals("android.intent.action.MEDIA_BUTTON")) {
				KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
				// Only ACTION_DOWN counts, so each press acts once and the key release is ignored.
				if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyEvent.getKeyCode()) {
						case KeyEvent.KEYCODE_HEADSETHOOK:
							// presses within the delay are counted and handled together
							pressCount++;
							Handler handler = new Handler();
							MediaKeyRunnable keyRunnable = new MediaKeyRunnable(this, service, handler, context);
							// Only the first press of a burst posts the runnable. Later presses
							// only raise the count before it runs.
							if (pressCount == 1) {
								handler.postDelayed(keyRunnable, 600);
							}

							break;
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						case KeyEvent.KEYCODE_MEDIA_PLAY:
						case KeyEvent.KEYCODE_MEDIA_PAUSE:

							// With an empty playlist the key does nothing and shows no toast.
							if (service.getPlaylistSize() > 0) {
								if (service.isPlaying()) {
									service.pause();
								} else if (service.isStopped()) {
									service.play();
								} else if (service.isPaused() && service.hasCurrentTrack()) {
									service.resume();
								} else {
									Toast.makeText(context, context.getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
								}
							}

							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							service.playNext();
							break;
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							service.playPrevious();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * ResumeRunnable checks again that the service is paused when it runs, so playback started
	 * during the 1.7 s wait is left alone.
	 */
	private void scheduleResume(Context context, PlaybackService service) {
		if (AppPrefs.isResume(context) || service.isPlaying()) {
			new Handler().postDelayed(new ResumeRunnable(this, service), 1700);
		}
	}
}
