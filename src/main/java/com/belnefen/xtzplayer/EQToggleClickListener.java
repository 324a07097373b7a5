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
        PlaybackService service = this.activity.playbackService;
        // State before the click. For the power button it is flipped locally to match the state
        // after toggleEqualizer.
        boolean enabled = service.isEqualizerEnabled();
        int preset = ((Integer) paramView.getTag()).intValue();

        // Tag 0 is the power button, other tags select a preset
        if (preset == 0) {
            if (enabled) {
                enabled = false;
            } else {
                enabled = true;
            }
            String title = this.activity.getString(R.string.eq);
            if (enabled) {
                EQSetActivity.showDialog(this.activity, title, this.activity.getString(R.string.eq_power_on));
            } else {
                EQSetActivity.showDialog(this.activity, title, this.activity.getString(R.string.eq_power_off));
            }
            service.toggleEqualizer();
            this.activity.setPresetButtonsEnabled(enabled);
            this.activity.setEqualizerState(enabled);
            this.activity.updateButtonStyles();
            if (enabled) {
                // When switched on, preset becomes the service's current preset, so the bands
                // show that preset's curve.
                preset = this.activity.playbackService.getCurrentPreset();
                this.activity.highlightPreset(preset);
            }
        } else if (enabled) {
            this.activity.playbackService.setCurrentPreset(preset);
            this.activity.updateButtonStyles();
            this.activity.highlightPreset(preset);
        }
        // After power off preset stays 0. Otherwise it is the tapped or current preset.
        EQSetActivity.updateBands(this.activity, preset);
    }
}
