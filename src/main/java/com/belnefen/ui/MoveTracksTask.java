/*
 * Runs off the UI thread to move checked tracks from the playlist the PlaylistFragment shows (its
 * model's LKey) to the picked playlist. Rows come from the fragment's CheckablePlaylistAdapter,
 * and each batch is inserted into the target and then deleted from the source using the same
 * ContentValues. Afterwards the progress dialog is dismissed and message 13 with arg1 11 makes the
 * fragment reload its list and show the move toast.
 */
package com.belnefen.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.belnefen.adapter.CheckablePlaylistAdapter;
import com.belnefen.utils.PlaylistUtils;

import java.util.ArrayList;
import java.util.HashMap;

final class MoveTracksTask implements  Runnable{
    private final long playlistId;
    final PlaylistPickListener parent;
    
    MoveTracksTask(PlaylistPickListener parent, long playlistId) {
        this.parent = parent;
        this.playlistId = playlistId;
    }
    
    @Override
    public void run() {
        try {
            final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) parent.fragment.getListAdapter();
            final ContentResolver resolver = parent.fragment.getActivity().getContentResolver();
            final long inId = parent.fragment.model.getLKey();
            final long outId = playlistId;
            
            final Cursor inCursor = adapter.getSourceCursor();
            final HashMap<Long, Boolean> checked = adapter.getCheckedStates();
            final String keyColumn = adapter.getKeyColumn();
            final Uri outUri = MediaStore.Audio.Playlists.Members.getContentUri("external", outId);
            final Uri inUri = MediaStore.Audio.Playlists.Members.getContentUri("external", inId);

            // Incremented before each use, so if this returns 5 the moved tracks receive play
            // orders 6, 7, 8 and onward.
            int playOrder = PlaylistUtils.getNextPlayOrder(resolver, outUri);
                    
            if (inCursor != null && inCursor.moveToFirst()) {
                ArrayList<ContentValues> bulkValues = new ArrayList<ContentValues>();
                
                do {
                    final long value = inCursor.getLong(inCursor.getColumnIndex(keyColumn));
                    boolean isChecked = checked.get(value);
                    // A checked track already in the target is neither inserted nor removed from
                    // the source, so it stays in both playlists.
                    if (isChecked && !PlaylistUtils.containsAudio(resolver, outUri, value)) {
                            playOrder++;
                            bulkValues.add(PlaylistUtils.valuesFromColumn(inCursor, keyColumn, playOrder));
                    }
                    // Batches hold 50 rows, and each batch is inserted before it is deleted, so an
                    // exception between the two leaves that batch in both playlists rather than in
                    // neither.
                    if (bulkValues.size() == 50) {
                        PlaylistUtils.bulkInsertToPlaylist(resolver, bulkValues, outId);
                        PlaylistUtils.deleteFromPlaylist(resolver, bulkValues, inUri);
                        bulkValues = new ArrayList<>();
                    }
                } while (inCursor.moveToNext());
                
                if (bulkValues.size() > 0) {
                    PlaylistUtils.bulkInsertToPlaylist(resolver, bulkValues, outId);
                    PlaylistUtils.deleteFromPlaylist(resolver, bulkValues, inUri);
                }
            }
            parent.fragment.progressDialog.dismiss();
            parent.fragment.handler.obtainMessage(13, 11, 0).sendToTarget();
        } catch (Exception e) {
            // Any exception ends the walk with earlier batches already moved, and no message
            // reaches the fragment, so its list is not reloaded.
            parent.fragment.progressDialog.dismiss();
        }
    }
}
