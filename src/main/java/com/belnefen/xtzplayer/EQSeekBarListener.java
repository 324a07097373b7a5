package com.belnefen.xtzplayer;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.service.PlaybackService;

/**
 * Band slider handler. Each seek bar's tag holds its value label, and the label's tag holds an
 * Integer.
 */
final class EQSeekBarListener implements com.belnefen.view.VerticalSeekBarListener {
    final EQSetActivity activity;

    EQSeekBarListener(EQSetActivity paramEQSetActivity) {
        this.activity = paramEQSetActivity;
    }

    @Override
    public final void onTouchUp(SeekBar paramSeekBar, int paramInt) {
        PlaybackService localPlaybackService1 = this.activity.playbackService;
        // Releasing a slider drops the selected preset and passes -1 to highlightPreset, because
        // the curve no longer matches a preset.
        localPlaybackService1.clearPreset();
        this.activity.updateButtonStyles();
        this.activity.highlightPreset(-1);
        EQSetActivity.onBandChanged(this.activity, paramSeekBar, paramInt);
    }

    @Override
    public final void onProgressChanged(SeekBar paramSeekBar, int paramInt) {
        // Progress 0..120 maps to a gain of -6..+6 dB
        float f = (paramInt - 60.0F) / 10.0F;
        // For example, progress 75 gives 1.5 dB. The clamp keeps the label within ±6 even if
        // progress leaves 0..120.
        if (f <= -6) {
            f = -6;
        } else if (f >= 6) {
            f = 6;
        }
        TextView localTextView = (TextView) paramSeekBar.getTag();
        int band = ((Integer) localTextView.getTag()).intValue();
        localTextView.setText(String.valueOf(f));
        EQSetActivity.onBandChanged(this.activity, paramSeekBar, paramInt);
        PlaybackService localPlaybackService1 = this.activity.playbackService;
        // Every progress change re-applies the equalizer and band gains immediately.
        localPlaybackService1.applyEqualizer();
        PlaybackService localPlaybackService2 = this.activity.playbackService;
        localPlaybackService2.updateBandGains(band, f);
    }

    @Override
    public final void onTouchDown(SeekBar paramSeekBar, int paramInt) {
        this.activity.overlayTextView.setVisibility(View.VISIBLE);
        this.activity.overlayOkButton.setVisibility(View.VISIBLE);
        EQSetActivity.onBandChanged(this.activity, paramSeekBar, paramInt);
    }
}
