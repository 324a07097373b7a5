package com.belnefen.xtzplayer;

import android.content.DialogInterface;
import android.widget.Toast;

import com.belnefen.service.PlaybackService;
import com.xtz.player.R;

/**
 * Handles a pick from the sleep timer list. Index 0 cancels the timer and indices 1..5 select 15
 * to 90 minutes. Any other index leaves seconds at 0 and also cancels.
 */
final class SleepTimerListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    SleepTimerListener(SettingsActivity paramSettingsActivity) {
        this.activity = paramSettingsActivity;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int which) {

        PlaybackService localPlaybackService = PlaybackService.getInstance();
        // Minute values for the confirmation text. Entry which - 1 matches the picked index, so
        // index 3 shows 45.
        int[] minutes = {15, 30, 45, 60, 90};
        int seconds = 0;

        if (localPlaybackService != null) {
            // Timer length in seconds; the first entry turns the timer off
            switch (which) {
                case 0:
                    seconds = 0;
                    break;
                case 1:
                    seconds = 15 * 60;
                    break;
                case 2:
                    seconds = 30 * 60;
                    break;
                case 3:
                    seconds = 45 * 60;
                    break;
                case 4:
                    seconds = 60 * 60;
                    break;
                case 5:
                    seconds = 90 * 60;
                    break;
            }
            if (seconds == 0) {
                localPlaybackService.cancelSleepTimer();
                Toast.makeText(activity, R.string.sleep_timer_expired, Toast.LENGTH_SHORT).show();
            } else {
                // Index 4 gives 3600 seconds. The list index is passed along as well.
                localPlaybackService.setSleepTimer(seconds, which);
                String message = String.format(activity.getString(R.string.sleep_message), minutes[which - 1]);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }
        // The dialog closes even when no service instance exists.
        paramDialogInterface.cancel();
    }
}
