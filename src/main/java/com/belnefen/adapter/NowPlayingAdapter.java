/*
 * Binds playback queue rows from a cursor, each showing title, formatted duration and either its
 * 1-based queue number or, for the song now playing, a speaker icon. setPlaying turns that marking
 * on or off. The playing song's id comes from the PlaybackService instance taken at construction.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.TextHelper;
import com.xtz.player.R;

/**
 * List adapter for playback queue listview
 *
 */
public final class NowPlayingAdapter extends CursorAdapter {
    private final Drawable speakerIcon;
    private boolean playing = false;
    private PlaybackService playbackService;

    public NowPlayingAdapter(Context context) {
        super(context, null, false);
        speakerIcon = context.getResources().getDrawable(R.drawable.icon_speaker);
        playbackService = PlaybackService.getInstance();
    }

    public final void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // -1 when not playing or when playback is inactive, so no row takes the speaker icon.
        long currentAudioId = playing && playbackService.isActive() ? playbackService.getCurrentSong().id : -1;
        TextView titleText = (TextView) view.findViewById(R.id.tv_main_text);
        TextView durationText = (TextView)view.findViewById(R.id.tv_sub_text);
        TextView seqText = (TextView) view.findViewById(R.id.tv_seq);
        int index = -1;
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        // A zero duration column is replaced by reading the file's duration in microseconds and
        // dividing by 1000 to get milliseconds. A failed read leaves 0.
        if (duration == 0) {
            try {
                duration = MediaUtils.getDurationUs(cursor.getString(cursor.getColumnIndex(
                        MediaStore.Audio.Media.DATA)))/1000;
            } catch (Exception ex) {}
        }
        // Milliseconds are cut to whole seconds before formatting: 185000 becomes 185.
        String duration1 = TextHelper.formatDuration(duration/1000);
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        if (currentAudioId != id) {
            // Numbers are 1-based: cursor row 0 shows "1". The playing row keeps -1 and gets the
            // icon instead.
            index = cursor.getPosition() + 1;
        }
        if(title != null) {
            titleText.setText(title);
        }
        if(duration1 != null) {
            durationText.setText(duration1);
        }
        if (index == -1) {
            seqText.setCompoundDrawablesWithIntrinsicBounds(speakerIcon, null, null, null);
            seqText.setText("");
        } else {
            seqText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            seqText.setText(String.valueOf(index));
        }
        // The row's media _ID becomes the view's plain tag.
        view.setTag(id);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.playlist_item, null);
    }
}
