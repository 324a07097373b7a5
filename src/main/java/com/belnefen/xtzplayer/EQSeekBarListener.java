/*
 * Reacts to dragging an equalizer band slider. Touch down shows the overlay text and OK button.
 * Each progress change turns the position into a clamped gain, shows it on the band's label and
 * hands it to the playback service. Touch up drops the selected preset and clears the highlight.
 * Every event also forwards the slider and progress to EQSetActivity.onBandChanged.
 */
package com.belnefen.xtzplayer;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.service.PlaybackService;

final class EQSeekBarListener implements com.belnefen.view.VerticalSeekBarListener {
    final EQSetActivity activity;

    EQSeekBarListener(EQSetActivity paramEQSetActivity) {
        this.activity = paramEQSetActivity;
    }

    @Override
    public final void onTouchUp(SeekBar paramSeekBar, int progress) {
        this.activity.playbackService.clearPreset();
        this.activity.updateButtonStyles();
        this.activity.highlightPreset(-1);
        EQSetActivity.onBandChanged(this.activity, paramSeekBar, progress);
    }

    @Override
    public final void onProgressChanged(SeekBar paramSeekBar, int progress) {
        // Progress 0..120 maps to a gain of -6..+6 dB
        float gain = (progress - 60.0F) / 10.0F;
        // Clamping keeps the gain within 6 dB either way even if progress goes past the expected
        // range; progress 130 would give 7 and is cut to 6.
        if (gain <= -6) {
            gain = -6;
        } else if (gain >= 6) {
            gain = 6;
        }
        // The slider's tag is its label TextView, and that label's tag is the band index.
        TextView label = (TextView) paramSeekBar.getTag();
        int band = ((Integer) label.getTag()).intValue();
        label.setText(String.valueOf(gain));
        EQSetActivity.onBandChanged(this.activity, paramSeekBar, progress);
        PlaybackService.applyEqualizer();
        this.activity.playbackService.updateBandGains(band, gain);
    }

    @Override
    public final void onTouchDown(SeekBar paramSeekBar, int progress) {
        this.activity.overlayTextView.setVisibility(View.VISIBLE);
        this.activity.overlayOkButton.setVisibility(View.VISIBLE);
        EQSetActivity.onBandChanged(this.activity, paramSeekBar, progress);
    }
}
