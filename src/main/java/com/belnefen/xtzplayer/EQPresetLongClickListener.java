package com.belnefen.xtzplayer;

import android.view.View;

import com.belnefen.library.PeqTables;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.belnefen.view.VerticalSeekBar;
import com.xtz.player.R;

import java.util.ArrayList;

/**
 * Long press on a user preset button saves the current slider curve into that slot.
 */
public final class EQPresetLongClickListener implements View.OnLongClickListener {
    final EQSetActivity activity;

    public EQPresetLongClickListener(EQSetActivity paramEQSetActivity) {
        this.activity = paramEQSetActivity;
    }

    @Override
    public final boolean onLongClick(View paramView) {
        PlaybackService localPlaybackService1 = this.activity.playbackService;
        // Does nothing while the equalizer is off. Both paths return false, so the press is not
        // consumed.
        if (localPlaybackService1.isEqualizerEnabled()) {
            int i = ((Integer) paramView.getTag()).intValue();
            float[] arrayOfFloat = new float[this.activity.seekBars.size()];
            for (int j = 0; j < this.activity.seekBars.size(); j++) {
                VerticalSeekBar localVerticalSeekBar = (VerticalSeekBar) this.activity.seekBars.get(j);
                // Same mapping as the sliders: progress 80 is stored as 2.0 dB.
                arrayOfFloat[j] = ((localVerticalSeekBar.getProgress() - 60.0F) / 10.0F);
            }
            String str1 = "";
            String str2 = "";
            // Only tags 1..3 are user slots. For other tags nothing is stored or persisted, but
            // the rest still runs.
            switch (i) {
                default:
                    break;
                case 1:
                    str1 = this.activity.getString(R.string.pre1);
                    PeqTables.setUserCurve1(arrayOfFloat);
                    // Preference key for this slot. The table and the stored array receive the
                    // same values.
                    str2 = "belnefen_eq_pre1";
                    break;
                case 2:
                    str1 = this.activity.getString(R.string.pre2);
                    PeqTables.setUserCurve2(arrayOfFloat);
                    str2 = "belnefen_eq_pre2";
                    break;
                case 3:
                    str1 = this.activity.getString(R.string.pre3);
                    PeqTables.setUserCurve3(arrayOfFloat);
                    str2 = "belnefen_eq_pre3";
                    break;
            }
            if (str2.length() > 0)
                AppPrefs.saveFloatArray(this.activity.getApplicationContext(), str2, arrayOfFloat);
            PlaybackService localPlaybackService2 = this.activity.playbackService;
            // The service drops its preset before the new gains are applied.
            localPlaybackService2.clearPreset();
            for (int k = 0; k < arrayOfFloat.length; k++) {
                PlaybackService localPlaybackService3 = this.activity.playbackService;
                localPlaybackService3.updateBandGains(k, arrayOfFloat[k]);
                PlaybackService localPlaybackService4 = this.activity.playbackService;
                localPlaybackService4.applyEqualizer();
            }
            PlaybackService localPlaybackService5 = this.activity.playbackService;
            this.activity.playbackService.isEqualizerEnabled();
            // Saves the equalizer after the new curve has been applied.
            localPlaybackService5.saveEqSettings();
            ArrayList localArrayList = new ArrayList();
            localArrayList.add(str1);
            this.activity.updateButtonStyles();
            this.activity.highlightPreset(i);
            // The slot name fills the single placeholder in eq_preset_saved.
            String str3 = String.format(this.activity.getString(R.string.eq_preset_saved), new Object[]{localArrayList.get(0)});
            EQSetActivity.showDialog(this.activity, this.activity.getResources().getString(R.string.preset_dialog_title), str3);
            return false;
        }
        return false;
    }
}
