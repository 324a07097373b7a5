/*
 * Opens a view of the songs the playback service currently holds. It joins their ids into an SQL
 * IN clause and passes that clause as the string key of a screen 5, type 12 query to the owner's
 * navigator. Nothing happens when the service is not running. A missing current query, a type 16
 * or 17 query, or an empty song list shows the no_playlist toast instead.
 */
package com.belnefen.ui;

import android.view.View;

import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.xtz.player.R;

import java.util.ArrayList;

final class PlayingQueueClickListener implements View.OnClickListener {

    final LibraryFragment owner;

    PlayingQueueClickListener(LibraryFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (PlaybackService.isRunning()) {
            PlaybackService playbackService = PlaybackService.getInstance();
            MediaQuery query = playbackService.getCurrentQuery();
            if (query == null || query.getType() == 17 || query.getType() == 16) {
                owner.showToast(owner.getString(R.string.no_playlist));
            } else {
                ArrayList<SongItem> songs = playbackService.getSongList();
                if (songs.size() > 0) {
                    StringBuilder sqlClause = new StringBuilder();
                    sqlClause.append("_id IN (");
                    // Example: songs with ids 3, 8 and 15 give "_id IN (3,8,15)"; no comma is
                    // added after the last id.
                    for (int i = 0; i < songs.size(); i++) {
                        sqlClause.append(songs.get(i).id);
                        if (i != songs.size() - 1) sqlClause.append(",");
                    }
                    sqlClause.append(")");
                    MediaQueryBuilder model = new MediaQueryBuilder();
                    model.setExeScreen(5);
                    model.setSKey(sqlClause.toString());
                    model.setType(12);
                    owner.navigator.openQuery(model.build());
                } else {
                    owner.showToast(owner.getString(R.string.no_playlist));
                }
            }
        }
    }

}
