/*
 * Shows a list of SongItem rows with title, "artist - album" and duration, and tints the row whose
 * id matches the song playing in PlaybackService. Drag moves are not applied to the list here.
 * moveItem hands them to the ItemMoveCallback given to setMoveListener, which must be set before
 * any move.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.ItemMoveListener;
import com.belnefen.utils.TextHelper;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.util.ArrayList;

public final class PlaylistArrayAdapter extends ArrayAdapter implements ItemMoveListener {
    private ArrayList items = null;
    private Context context = null;
    private final String logTag = "PlayListArrayAdapter";
    private PlaybackService playbackService;
    ItemMoveCallback moveListener;

    public PlaylistArrayAdapter(Context context, ArrayList items) {
        super(context, R.layout.songlist_item, items);
        this.items = items;
        this.context = context;
        playbackService = PlaybackService.getInstance();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        SongRowHolder holder;
        if (convertView == null) {
            LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent with attach false applies the parent's layout params
            // without adding the view.
            convertView = inflater.inflate(R.layout.songlist_item, parent, false);
            holder = new SongRowHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_main_text);
            holder.artistView = (TextView) convertView.findViewById(R.id.tv_sub_text);
            holder.durationView = (TextView) convertView.findViewById(R.id.tv_time_text);
            convertView.setTag("PlayListArrayAdapter".hashCode(), holder);
        } else {
            holder = (SongRowHolder) convertView.getTag("PlayListArrayAdapter".hashCode());
        }
        // -1 when playback is inactive, so no row is tinted.
        long currentAudioId = -1;
        if (playbackService.isActive()) {
            currentAudioId = playbackService.getCurrentSong().id;
        }
        SongItem song = (SongItem) items.get(position);
        holder.songId = song.id;
        holder.titleView.setText(song.title);
        holder.artistView.setText(song.artist + " - " + song.album);
        // Song durations are milliseconds cut to whole seconds for formatting.
        holder.durationView.setText(TextHelper.formatDuration(song.duration / 1000));
        if (currentAudioId == song.id) {
            holder.titleView.setTextColor(BelnefenApplication.accentColor);
            holder.artistView.setTextColor(BelnefenApplication.accentColor);
            // The selected state follows the playing row and is cleared again on recycled rows.
            holder.artistView.setSelected(true);
        } else {
            holder.titleView.setTextColor(BelnefenApplication.textSelector);
            holder.artistView.setTextColor(BelnefenApplication.subTextSelector);
            holder.artistView.setSelected(false);
        }
        // The song id goes in the plain tag, apart from the holder stored under its own tag key.
        convertView.setTag(song.id);
        return convertView;
    }

	@Override
    public final void moveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            // Equal positions are ignored; setMoveListener must have been called first.
            moveListener.onItemMoved(fromPosition, toPosition);
        }
    }
	
    public final void setMoveListener(ItemMoveCallback moveListener) {
        this.moveListener = moveListener;
    }
}
