/*
 * Dialog button handler for the equalizer screen that closes the dialog it belongs to, whichever
 * button was pressed.
 */
package com.belnefen.xtzplayer;

import android.content.DialogInterface;

final class EQDialogDismissListener implements DialogInterface.OnClickListener {
    final EQSetActivity activity;

    EQDialogDismissListener(EQSetActivity paramEQSetActivity) {
        this.activity = paramEQSetActivity;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        paramDialogInterface.dismiss();
    }
}
