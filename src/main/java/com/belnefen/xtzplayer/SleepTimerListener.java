package com.belnefen.xtzplayer;

import android.content.DialogInterface;
import android.widget.Toast;

import com.belnefen.service.PlaybackService;
import com.xtz.player.R;

/**
 * Handles a pick from the sleep timer list. Index 0 cancels the timer and indices 1..5 select 15
 * to 90 minutes. Any other index leaves i at 0 and also cancels.
 */
final class SleepTimerListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    SleepTimerListener(SettingsActivity paramSettingsActivity) {
        this.activity = paramSettingsActivity;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {

        PlaybackService localPlaybackService = PlaybackService.getInstance();
        // Minute values for the confirmation text. Entry paramInt - 1 matches the picked index, so
        // index 3 shows 45.
        int[] arrayOfInt = {15, 30, 45, 60, 90};
        int i = 0;

        if (localPlaybackService != null) {
            // Timer length in seconds; the first entry turns the timer off
            switch (paramInt) {
                case 0:
                    i = 0;
                    break;
                case 1:
                    i = 15 * 60;
                    break;
                case 2:
                    i = 30 * 60;
                    break;
                case 3:
                    i = 45 * 60;
                    break;
                case 4:
                    i = 60 * 60;
                    break;
                case 5:
                    i = 90 * 60;
                    break;
            }
            if (i == 0) {
                localPlaybackService.cancelSleepTimer();
                Toast.makeText(activity, R.string.sleep_timer_expired, Toast.LENGTH_SHORT).show();
            } else {
                // i is in seconds, so index 4 gives 3600. The list index is passed along as well.
                localPlaybackService.setSleepTimer(i, paramInt);
                String str = String.format(activity.getString(R.string.sleep_message), new Object[]{Integer.valueOf(arrayOfInt[(paramInt - 1)])});
                Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
            }
        }
        // The dialog closes even when no service instance exists.
        paramDialogInterface.cancel();
    }
}
