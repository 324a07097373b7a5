/*
 * Item-click handler of a playlist picker dialog: it dismisses the dialog, reads the chosen
 * playlist id from the clicked row's tag and adds songs to that playlist. In mode 10 it looks the
 * given files up in the media store, skips those already in the playlist and bulk-inserts the rest
 * with rising play orders; in any other mode PlaylistUtils adds a whole folder. Every query and
 * insert runs on the calling thread, and a toast reports success.
 */
package com.belnefen.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.PlaylistUtils;
import com.xtz.player.R;

import java.util.ArrayList;

final class FolderPlaylistPickListener implements AdapterView.OnItemClickListener{
    final FolderFragment owner;
    private final Dialog dialog;
    private final int mode;
    /**
     * In mode 10 the payload is an ArrayList of file paths. In any other mode it is a folder path
     * String.
     */
    private final Object payload;
    
    FolderPlaylistPickListener(FolderFragment owner, Dialog dialog, int mode, Object payload) {
        this.owner = owner;
        this.dialog = dialog;
        this.mode = mode;
        this.payload = payload;
    }
    
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Dismissed first, so the dialog closes even when the work below throws or finds nothing
        // to add.
        dialog.dismiss();
        boolean added = false;
        if(mode == 10) {
            ContentResolver resolver = owner.getActivity().getContentResolver();
            // The clicked row's tag holds the playlist id as a Long.
            long playlistId = ((Long)view.getTag()).longValue();
            ArrayList<String> paths = (ArrayList<String>) payload;
            // Each resolved path is its own selection argument, with one placeholder per path.
            StringBuilder pathList = new StringBuilder();
            // For example, three paths build "?,?,?" and fill three argument slots, so no path
            // enters the SQL text.
            String[] pathArgs = new String[paths.size()];
            for (int i = 0; i < paths.size(); i++) {
                // Each path is rewritten to the storage root form the media store keeps, so a file
                // reached through a link still matches its _data value.
                pathArgs[i] = MediaUtils.resolveExternalPath(paths.get(i));
                pathList.append("?");
                if (i != paths.size() - 1) {
                    pathList.append(",");
                }
            }
            // Same nine columns as MediaUtils' SONG_COLUMNS; rows come back in title-key order, so
            // new tracks join the playlist in that order.
            Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", "_data", "title", "album", "artist", "album_id", "artist_id", "duration", "track"}, 
                "_data IN (" + pathList + ")", pathArgs, "title_key ASC ");
            // Members URI of the chosen playlist, used for both the next play order and the
            // duplicate check.
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            // The pre-increment gives the first new row one more than getNextPlayOrder returned,
            // e.g. 5 gives 6, 7, and so on.
            int playOrder = PlaylistUtils.getNextPlayOrder(resolver, uri);
            // A null cursor or one with no matching row inserts nothing and leaves added false.
            if(cursor != null && cursor.moveToFirst()) {
                ArrayList<ContentValues> batch = new ArrayList();
                do{
                    long audioId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // Tracks already in the playlist are skipped.
                    if(!PlaylistUtils.containsAudio(resolver, uri, audioId)){
                        ContentValues insertable = PlaylistUtils.valuesFromCursor(cursor, ++playOrder);
                        batch.add(insertable);
                    }
                    // Inserts are flushed in batches of 100.
                    if(batch.size() == 100){
                        PlaylistUtils.bulkInsertToPlaylist(resolver, batch, playlistId);
                        batch = new ArrayList();
                    }
                }while (cursor.moveToNext());

                // The remaining rows, fewer than 100, are inserted here.
                if(batch.size() > 0){
                    PlaylistUtils.bulkInsertToPlaylist(resolver, batch, playlistId);
                    added = true;
                }
                else {
                    added = false;
                }
            }
            // Closed whether or not the cursor had rows.
            if (cursor != null) {
                cursor.close();
            }
        }else{
            ContentResolver resolver = owner.getActivity().getContentResolver();
            // Same tag rule as mode 10: the row's tag must be a Long, or the cast throws.
            long playlistId = ((Long)view.getTag()).longValue();
            String folderPath = (String)payload;
            // Folder mode leaves the whole insert to PlaylistUtils, and its result sets added.
            added = PlaylistUtils.addFolderToPlaylist(resolver, playlistId, folderPath);
        }
        // A toast appears only when added is true.
        if(added){
            FolderFragment.toast(owner, owner.getString(R.string.add_playlist_complete));
        }
    }
}
