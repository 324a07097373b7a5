/*
 * Holds the play queue: a list of SongItem rows read through the content resolver, a permutation
 * order used when shuffle is on, and a position whose meaning depends on shuffle mode. loadQuery
 * replaces the whole queue from a MediaQuery, appendQuery adds rows not yet present and
 * reshuffles, and shuffle and selectId rearrange order. Under shuffle the current item is
 * items[order[position]]; otherwise position indexes items directly. getCurrent and getItemAt read
 * this state under the instance lock, while the loading methods don't take it.
 */
package com.belnefen.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.belnefen.service.PlaybackService;
import com.belnefen.tree.ContentQuery;
import com.belnefen.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 *
 * Playlist queue model
 *
 * @category DataModel
 *
 */

public final class PlaylistQueue {

    /**
     * Raw list holding SongItem objects, so every read casts.
     */
    public ArrayList items;
    public MediaQuery query;
    /**
     * Permutation of items indices, rebuilt by fillFromCursor and appendQuery with the same length
     * as items.
     */
    public int[] order;
    public int position = 0;
    private final Context context;

    public PlaylistQueue(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    // RESET AND LOAD QUERY

    public final int loadQuery(MediaQuery query) {
        final ContentResolver cr = this.context.getContentResolver();
        this.query = query;
        ContentQuery cq = MediaUtils.buildQuery(query.getType(),
                query.getKeyColumn(), query.getLKey(), query.getSKey(),
                query.getIds());
        // For a customized query with ids, the selection becomes an IN clause: ids ["7","3"] give
        // the IS_MUSIC column AND length(_data) AND _id IN (7,3). The id strings go into the text,
        // and selectionArgs is cleared.
        if (query.isCustomized()) {
            String[] ids = query.getIds();
            if (ids != null && ids.length > 0) {
                // Create custom select query
                StringBuffer selection = new StringBuffer();
                selection.append(MediaStore.Audio.Media.IS_MUSIC
                        + " AND length(_data) AND _id IN (");
                for (int i = 0; i < ids.length; i++) {
                    selection.append(ids[i]);
                    if (i != ids.length - 1) {
                        selection.append(",");
                    }
                }
                selection.append(")");
                cq.selection = selection;
                cq.selectionArgs = null;
            }
        }
        Cursor cursor = null;
        try {
            cursor = cr.query(cq.uri, cq.projection,
                    cq.selection.toString(), cq.selectionArgs, cq.sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            // -1 signals a failed query, the same value returned for a null or empty result.
            return -1;
        }

        // Populate items from local media
        int numTracks = -1;
        // fillFromCursor closes the cursor on this path, and the else branch closes an empty one.
        if (cursor != null && cursor.getCount() > 0) {
            // Number of tracks added as play queue
            numTracks = cursor.getCount();

            // Fill queue items, get track number
            boolean shuffleOn = PlaybackService.isShuffleOn();
            fillFromCursor(cursor, shuffleOn,
                    query.getLExtraArg());
            if (query.isCustomized()) {
                // Reorder queue according to selected order
                String[] ids = query.getIds();
                // Reordering needs exactly as many ids as fetched rows.
                if (ids != null && ids.length == this.items.size()) {
                    int size = ids.length;
                    ArrayList<SongItem> reordered = new ArrayList<>();
                    // Rebuilds items in the order of ids: ids ["7","3"] with fetched rows 3,7 give
                    // items 7,3.
                    for (int i = 0; i < size; i++) {
                        long id = Long.valueOf(ids[i]);

                        // Check if metadata picked music exists in fetched queue
                        // and reorder it as picked
                        for (int j = 0; j < size; j++) {
                            if (id == ((SongItem) this.items.get(j)).id) {
                                reordered.add(((SongItem) this.items.get(j)));
                            }
                        }
                    }
                    // The reordered list replaces items only when one entry was collected per id
                    // slot.
                    if (size == reordered.size()) {
                        // Replace items with the reordered list
                        this.items = reordered;
                        // fillFromCursor set position against the old row order, so it is
                        // recomputed for the reordered list.
                        if (query.getLExtraArg() != -9999L) {

                            if (!shuffleOn) {
                                // Get start position when shuffle is not on
                                for (int i = 0; i < this.items.size(); i++) {
                                    if (((SongItem) this.items.get(i)).id
                                            == query.getLExtraArg()) {
                                        this.position = i;
                                    }
                                }
                            } else {
                                // Get start position when shuffle is on
                                for (int i = 0; i < this.order.length; i++) {
                                    if (query.getLExtraArg()
                                            == ((SongItem) this.items
                                            .get(this.order[i])).id) {
                                        this.position = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else if (cursor != null) {
            cursor.close();
        }
        // Row count on success, -1 when the cursor is null or empty.
        return numTracks;
    }

    // APPEND QUERY

    public final int[] appendQuery(MediaQuery query) {
        // Expects a loaded, non-empty queue, because it reads the current song's id and copies the
        // existing order. Unlike loadQuery, it builds no IN clause from the query's ids.
        final ContentResolver cr = this.context.getContentResolver();
        ContentQuery cq = MediaUtils.buildQuery(query.getType(),
                query.getKeyColumn(), query.getLKey(), query.getSKey(),
                query.getIds());
        Cursor cursor = null;
        try {
            cursor = cr.query(cq.uri, cq.projection,
                    cq.selection.toString(), cq.selectionArgs, cq.sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // counts[0] is the number of rows returned and counts[1] the number actually added: 5 rows
        // of which 2 are already queued give {5, 3}.
        int[] counts = new int[2];
        counts[0] = cursor.getCount();
        counts[1] = counts[0];

        // Append songs
        int index = this.items.size();

        final long oldSongId = this.getCurrent().id;

        List<Integer> orders = new ArrayList<>();
        for (int i = 0; i < this.order.length; i++) {
            orders.add(this.order[i]);
        }

        while (cursor.moveToNext()) {
            final SongItem song = new SongItem();
            song.loadFrom(cursor);
            // Positions continue 1-based after the existing items.
            song.position = index + 1;

            // Check if song already exist
            boolean ifExisted = false;
            // Newly added songs are in items too, so a repeated id within this cursor is also
            // skipped.
            for (int i = 0; i < this.items.size(); i++) {
                if (((SongItem) this.items.get(i)).id == song.id) {
                    ifExisted = true;
                    break;
                }
            }

            if (ifExisted) {
                counts[1]--;
            } else {
                this.items.add(song);
                // New items indices are appended to the old order before the whole array is
                // reshuffled below.
                orders.add(index);
                index++;
            }
        }

        this.order = new int[orders.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = orders.get(i);
        }

        // Random order
        Random rand = new Random();
        int tempPos, temp;
        // Fisher–Yates shuffle from the last slot down to 0. Each slot i is final after its swap,
        // so under shuffle position ends on the slot holding the previously playing song. With
        // shuffle off, position stays a valid items index because new items only go at the end.
        for (int i = this.order.length; --i != -1; ) {
            tempPos = rand.nextInt(i + 1);
            temp = this.order[tempPos];
            this.order[tempPos] = this.order[i];
            this.order[i] = temp;

            // Update playing track index when necessary
            if (PlaybackService.isShuffleOn()) {
                if (((SongItem) this.items.get(this.order[i])).id == oldSongId) {
                    this.position = i;
                }
            }

        }

        cursor.close();

        return counts;
    }

    // HELPERS

    private void fillFromCursor(Cursor cursor, boolean shuffleOn,
                                long selTrackId) {
        boolean goSelect = false;
        // -9999 means no track to select. Otherwise position starts as the items index of the row
        // with that id, or of the last row if several match.
        if (selTrackId != -9999L) {
            goSelect = true;
        }
        int index = 0;
        this.position = 0;
        // Sized from the row count before reading, then filled as the identity 0..n-1 in the loop.
        this.order = new int[cursor.getCount()];
        if (this.items.size() > 0) {
            this.items.clear();
            index = 0;
        }

        while (cursor.moveToNext()) {
            final SongItem song = new SongItem();
            song.loadFrom(cursor);
            // Overwrites the track value loaded from the cursor with the 1-based row index.
            song.position = ++index;
            if (goSelect) {
                if (song.id == selTrackId) {
                    this.position = index - 1;
                }
            }
            this.items.add(song);
            this.order[index - 1] = index - 1;
        }

        // Random order
        Random rand = new Random();
        int tempPos, temp;
        boolean findSel = false;
        // Each swap fixes slot i for good, so the slot where the selected items index lands holds
        // the selected song. With the selection at index 2 and a final order [1,2,0], position
        // becomes 1. findSel keeps only the first match, and with shuffle off position stays an
        // items index.
        for (int i = this.order.length; --i != -1; ) {
            tempPos = rand.nextInt(i + 1);
            temp = this.order[tempPos];
            this.order[tempPos] = this.order[i];
            this.order[i] = temp;
            // Update playing track index when necessary
            if (goSelect
                    && this.position == temp
                    && shuffleOn && !findSel) {
                this.position = i;
                findSel = true;
            }
        }
        // The cursor is closed here, so callers can't read it afterwards.
        cursor.close();
    }

    public final void shuffle() {
        Random rand = new Random();
        int tempPos, temp;
        // Reshuffles order in place without touching position, so under shuffle the current song
        // becomes whatever item lands in that slot.
        for (int i = this.order.length; --i != -1; ) {
            tempPos = rand.nextInt(i + 1);
            temp = this.order[tempPos];
            this.order[tempPos] = this.order[i];
            this.order[i] = temp;
        }
    }

    public final synchronized SongItem getCurrent() {
        // Returns null for an empty queue; otherwise position must be valid for the current mode.
        if (this.items == null || this.items.size() <= 0) {
            return null;
        }
        return (PlaybackService.isShuffleOn()) ?
                (SongItem) this.items.get(this.order[this.position]) :
                (SongItem) this.items.get(this.position);
    }

    public final int indexOfId(long id) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((SongItem) this.items.get(i)).id == id) {
                return i;
            }
        }
        // An absent id also yields 0, the same as a match on the first item.
        return 0;
    }

    public final int selectId(long id) {
        // Falls back to 0 when the id is absent.
        int index = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (((SongItem) this.items.get(i)).id == id) {
                index = i;
                break;
            }
        }
        if (PlaybackService.isShuffleOn()) {
            // Under shuffle, the slot holding the song is swapped into slot 0 and position becomes
            // 0: order [2,0,1] with items index 0 gives [0,2,1].
            for (int i = 0; i < this.order.length; i++) {
                if (this.order[i] == index) {
                    index = 0;
                    int temp = this.order[index];
                    this.order[index] = this.order[i];
                    this.order[i] = temp;
                    break;
                }
            }
        }
        this.position = index;
        return this.position;
    }

    public final SongItem getItemAt(int position) {
        synchronized (this) {
            // position is a play-order slot under shuffle and an items index otherwise.
            return PlaybackService.isShuffleOn() ?
                    (SongItem) this.items.get(this.order[position]) :
                    (SongItem) this.items.get(position);
        }
    }

    public final int size() {
        return this.items == null ? 0 : this.items.size();
    }

    /**
     * Ids follow items order, not the shuffled play order.
     */
    public final ArrayList<Long> getItemIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (SongItem item : (ArrayList<SongItem>) this.items) {
            ids.add(item.id);
        }
        return ids;
    }

}
