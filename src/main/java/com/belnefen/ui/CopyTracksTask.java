/*
 * Runs off the UI thread to append the checked tracks of a PlaylistFragment's list to another
 * playlist. It reads the cursor, checked states and key column from the fragment's
 * CheckablePlaylistAdapter, skips tracks already in the target and writes the rest in batches. It
 * then dismisses the progress dialog that PlaylistPickListener showed and posts message 13 with
 * arg1 10 to the fragment's handler, so handleMessage shows the copy toast.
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

final class CopyTracksTask implements  Runnable{
    private final long playlistId;
    final PlaylistPickListener parent;
    
    CopyTracksTask(PlaylistPickListener parent, long playlistId) {
        this.parent = parent;
        this.playlistId = playlistId;
    }
    
    @Override
    public void run() {
        try {
            final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) parent.fragment.getListAdapter();
            final ContentResolver resolver = parent.fragment.getActivity().getContentResolver();
            final Cursor inCursor = adapter.getSourceCursor();
            final HashMap<Long, Boolean> checked = adapter.getCheckedStates();
            final String keyColumn = adapter.getKeyColumn();
            final Uri outUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

            // Each added track increments this first, so if it returns 5 the checked tracks get
            // play orders 6, 7, 8 and so on, in cursor order.
            int playOrder = PlaylistUtils.getNextPlayOrder(resolver, outUri);

            if (inCursor != null && inCursor.moveToFirst()) {
                final int start = inCursor.getPosition();
                ArrayList<ContentValues> bulkValues = new ArrayList<ContentValues>();
                do {
                    final long value = inCursor.getLong(inCursor.getColumnIndex(keyColumn));
                    boolean isChecked = checked.get(value);
                    if (isChecked && !PlaylistUtils.containsAudio(resolver, outUri, value)) {
                        playOrder++;
                        bulkValues.add(PlaylistUtils.valuesFromColumn(inCursor, keyColumn, playOrder));
                    }
                    // Checked once per row, so a batch is flushed as soon as it reaches 100; 230
                    // new tracks go in as inserts of 100, 100 and 30.
                    if (bulkValues.size() == 100) {
                        PlaylistUtils.bulkInsertToPlaylist(resolver, bulkValues, playlistId);
                        bulkValues = new ArrayList<>();
                    }
                } while (inCursor.moveToNext());
                // Puts the adapter's shared cursor back on its first row after the walk.
                inCursor.moveToPosition(start);
                if (bulkValues.size() > 0) {
                    PlaylistUtils.bulkInsertToPlaylist(resolver, bulkValues, playlistId);
                }

            }

            parent.fragment.progressDialog.dismiss();
            parent.fragment.handler.obtainMessage(13, 10, 0).sendToTarget();
        } catch (Exception e) {
            // On any exception only the dialog is dismissed: no message is posted, and batches
            // already inserted stay in the target.
            parent.fragment.progressDialog.dismiss();
        }
    }
}
