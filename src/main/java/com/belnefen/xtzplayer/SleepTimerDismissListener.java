/*
 * Dialog button handler for the settings screen whose click does nothing itself; a standard
 * AlertDialog still dismisses after its button is clicked.
 */
package com.belnefen.xtzplayer;

import android.content.DialogInterface;

final class SleepTimerDismissListener implements DialogInterface.OnClickListener {
    final SettingsActivity activity;

    SleepTimerDismissListener(SettingsActivity paramSettingsActivity) {
        this.activity = paramSettingsActivity;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    }
}
