/*
 * Lists playlists from a MediaStore cursor passed to the constructor, one name per row.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.xtz.player.R;

/**
 * List adapter for playlist dialog list
 *
 */
public final class PlaylistDialogAdapter extends CursorAdapter {
    public PlaylistDialogAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView playlistText = (TextView) view.findViewById(R.id.tv_text);
        String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
        playlistText.setText(playlistName);
        // Each row carries its playlist _ID as a Long tag.
        view.setTag(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.playlist_dialog_item, null);
    }
}
