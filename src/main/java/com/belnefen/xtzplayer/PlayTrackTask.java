package com.belnefen.xtzplayer;

import com.belnefen.db.model.Track;
import com.belnefen.service.PlaybackService;

final class PlayTrackTask implements Runnable {

    final MainActivity activity;

    private final long trackId;

    PlayTrackTask(MainActivity paramMainActivity, long paramLong) {
        this.activity = paramMainActivity;
        this.trackId = paramLong;
    }

    @Override
    public final void run() {
        try {
            // Looks the track up by id and hands it to the service.
            Track localTrack = BelnefenApplication.getDatabase().getTrack(this.trackId);
            if (localTrack != null) {
                PlaybackService localPlaybackService = PlaybackService.getInstance();
                if (localPlaybackService != null) {
                    localPlaybackService.play(localTrack);
                    return;
                }
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        // Reached for a missing track, a missing service or any exception. The failure message
        // goes through the activity handler.
        this.activity.handler.post(new PlayTrackFailureRunnable(PlayTrackTask.this));
    }
}
