package com.belnefen.xtzplayer;

import android.view.View;

import com.belnefen.service.PlaybackService;
import com.xtz.player.R;

public final class EQToggleClickListener implements View.OnClickListener {
    final EQSetActivity activity;

    public EQToggleClickListener(EQSetActivity paramEQSetActivity) {
        this.activity = paramEQSetActivity;
    }

    @Override
    public final void onClick(View paramView) {
        PlaybackService localPlaybackService1 = this.activity.playbackService;
        // State before the click. For the power button it is flipped locally to match the state
        // after toggleEqualizer.
        boolean bool = localPlaybackService1.isEqualizerEnabled();
        int i = ((Integer) paramView.getTag()).intValue();

        // Tag 0 is the power button, other tags select a preset
        if (i == 0) {
            if (bool) {
                bool = false;
            } else {
                bool = true;
            }
            String str = this.activity.getString(R.string.eq);
            if (bool) {
                EQSetActivity.showDialog(this.activity, str, this.activity.getString(R.string.eq_power_on));
            } else {
                EQSetActivity.showDialog(this.activity, str, this.activity.getString(R.string.eq_power_off));
            }
            PlaybackService localPlaybackService2 = this.activity.playbackService;
            localPlaybackService2.toggleEqualizer();
            this.activity.setPresetButtonsEnabled(bool);
            this.activity.setEqualizerState(bool);
            this.activity.updateButtonStyles();
            if (bool) {
                // When switched on, i becomes the service's current preset, so the bands show that
                // preset's curve.
                i = this.activity.playbackService.getCurrentPreset();
                this.activity.highlightPreset(i);
            }
        } else if (bool) {
            this.activity.playbackService.setCurrentPreset(i);
            this.activity.updateButtonStyles();
            this.activity.highlightPreset(i);
        }
        // After power off i stays 0. Otherwise it is the tapped or current preset.
        EQSetActivity.updateBands(this.activity, i);
    }
}
