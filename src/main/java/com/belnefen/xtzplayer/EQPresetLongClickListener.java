/*
 * Saves the equalizer's current band positions as one of three user presets when a preset button
 * is long-pressed, and does nothing while the equalizer is off. Each band's slider progress
 * becomes a gain. For slots 1 to 3, that curve is stored in the matching PeqTables user curve and
 * in app preferences. The gains then go to the playback service band by band, the service saves
 * its settings, and the screen re-highlights the slot and shows a confirmation dialog.
 */
package com.belnefen.xtzplayer;

import android.view.View;

import com.belnefen.library.PeqTables;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.belnefen.view.VerticalSeekBar;
import com.xtz.player.R;

public final class EQPresetLongClickListener implements View.OnLongClickListener {
    final EQSetActivity activity;

    public EQPresetLongClickListener(EQSetActivity paramEQSetActivity) {
        this.activity = paramEQSetActivity;
    }

    @Override
    public final boolean onLongClick(View paramView) {
        PlaybackService service = this.activity.playbackService;
        if (service.isEqualizerEnabled()) {
            // The view's tag holds the preset slot; only 1, 2 and 3 have a stored curve and a
            // preference key.
            int slot = ((Integer) paramView.getTag()).intValue();
            float[] gains = new float[this.activity.seekBars.size()];
            for (int band = 0; band < this.activity.seekBars.size(); band++) {
                VerticalSeekBar seekBar = (VerticalSeekBar) this.activity.seekBars.get(band);
                // Progress 60 is 0 dB and each 10 steps is 1 dB, so progress 85 gives (85 - 60) /
                // 10 = 2.5 dB.
                gains[band] = ((seekBar.getProgress() - 60.0F) / 10.0F);
            }
            String slotName = "";
            String prefKey = "";
            // For any other slot the name and key stay empty, so nothing is stored or persisted,
            // but the gains are still applied below.
            switch (slot) {
                default:
                    break;
                case 1:
                    slotName = this.activity.getString(R.string.pre1);
                    PeqTables.setUserCurve1(gains);
                    prefKey = "belnefen_eq_pre1";
                    break;
                case 2:
                    slotName = this.activity.getString(R.string.pre2);
                    PeqTables.setUserCurve2(gains);
                    prefKey = "belnefen_eq_pre2";
                    break;
                case 3:
                    slotName = this.activity.getString(R.string.pre3);
                    PeqTables.setUserCurve3(gains);
                    prefKey = "belnefen_eq_pre3";
                    break;
            }
            if (prefKey.length() > 0)
                AppPrefs.saveFloatArray(this.activity.getApplicationContext(), prefKey, gains);
            // The service's preset selection is cleared before any band is rewritten.
            service.clearPreset();
            for (int band = 0; band < gains.length; band++) {
                service.updateBandGains(band, gains[band]);
                // The equalizer is reapplied after every band update, once per band, not once at
                // the end.
                PlaybackService.applyEqualizer();
            }
            PlaybackService.saveEqSettings();
            this.activity.updateButtonStyles();
            this.activity.highlightPreset(slot);
            String message = String.format(this.activity.getString(R.string.eq_preset_saved), slotName);
            EQSetActivity.showDialog(this.activity, this.activity.getResources().getString(R.string.preset_dialog_title), message);
            // Returning false leaves the long press unconsumed, so the view's normal click
            // handling can still follow on release.
            return false;
        }
        return false;
    }
}
