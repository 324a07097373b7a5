/*
 * Binds playlist member rows from a MediaStore cursor, each with a check toggle and an optional
 * highlight for the song that is playing, and lets the shown order change by drag without touching
 * the cursor. setCursor picks the key column from the mode, seeds one unchecked entry per row key
 * in checkedStates, clears the reorder map and swaps the cursor in. It must run before any
 * binding, since bindView and onClick read checkedStates. moveItem rewrites positionMap, and every
 * override that takes a position sends it through that map to find the cursor row to show.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.service.PlaybackService;
import com.belnefen.utils.ItemMoveListener;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List adapter for playlist items
 *
 */
public final class CheckablePlaylistAdapter extends CursorAdapter
        implements View.OnClickListener, ItemMoveListener {
    private Cursor cursor;
    private int keyMode;
    private String keyColumn;
    /**
     * Maps each row key (a Long read from keyColumn) to a Boolean checked flag, in cursor order
     * because setCursor builds a LinkedHashMap; it stays null until setCursor runs.
     */
    private HashMap checkedStates;
    private boolean highlightCurrent = false;
    private SparseIntArray positionMap = new SparseIntArray(); // displayed positions mapped to cursor positions after reordering
    private PlaybackService playbackService;

    public CheckablePlaylistAdapter(Context context) {
        super(context, null, false);
        playbackService = PlaybackService.getInstance();
    }

    public final void clearPositions() {
        positionMap.clear();
    }

    public final void setHighlightCurrent(boolean value) {
        highlightCurrent = value;
    }

    /**
     * Modes 3, 9, 12 and 14 key rows by the playlist member _ID and every other mode keys them by
     * AUDIO_ID, so with AUDIO_ID the same song listed twice shares one map entry and one checked
     * state.
     */
    public final void setCursor(int keyMode, Cursor cursor) {
        this.keyMode = keyMode;
        switch (this.keyMode) {
            case 3:
            case 9:
            case 12:
            case 14:
                keyColumn = MediaStore.Audio.Playlists.Members._ID;
                break;
            default:
                keyColumn = MediaStore.Audio.Playlists.Members.AUDIO_ID;
        }
        this.cursor = cursor;
        checkedStates = new LinkedHashMap();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                checkedStates.put(cursor.getLong(cursor
                        .getColumnIndex(keyColumn)), false);
            } while (cursor.moveToNext());
            // The loop leaves the cursor past the last row, so it is moved back to the first row
            // before being handed to the adapter.
            cursor.moveToFirst();
        }
        // Old display positions would point at the wrong rows of a new cursor, so any reordering
        // is dropped.
        positionMap.clear();
        super.swapCursor(cursor);
    }

    /**
     * Only keys seeded by the last setCursor are changed; nothing is added.
     */
    public final void setAllChecked(boolean isChecked) {
        Set checkedValues = checkedStates.entrySet();
        Iterator iter = checkedValues.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            entry.setValue(isChecked);
        }
    }

    public final Cursor getSourceCursor() {
        return cursor;
    }

    /**
     * Returns the live map, so changes made through it show up the next time rows are bound.
     */
    public final HashMap getCheckedStates() {
        return checkedStates;
    }

    public final String getKeyColumn() {
        return keyColumn;
    }

    @Override
    public final Object getItem(int position) {
        // A position with no entry maps to itself, so with no reordering position 3 reads cursor
        // row 3.
        return super.getItem(positionMap.get(position, position));
    }

    @Override
    public final long getItemId(int position) {
        return super.getItemId(positionMap.get(position, position));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(positionMap.get(position, position), convertView, parent);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(positionMap.get(position, position), convertView, parent);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // The holder was stored by newView under this tag key, so bindView relies on newView
        // having built the view.
        PlaylistItemHolder holder = (PlaylistItemHolder) view.getTag("MediaPlayListCursorAdapter".hashCode());
        holder.titleView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        holder.artistView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
        holder.albumView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
        long id = cursor.getLong(cursor.getColumnIndex(keyColumn));

        holder.checkView.setOnClickListener(this);
        holder.checkView.setTag(id);
        // The id was read from keyColumn, the same column setCursor used for the map, so a row
        // from the current cursor has an entry here.
        this.setCheckIcon(holder.checkView, (Boolean)checkedStates.get(id));

        // -9999 marks "not the playing song"; it stays so unless highlighting is on, playback is
        // active and the playing song's id equals this row's key.
        long currentAudioId = -9999;
        if (highlightCurrent && playbackService.isActive()) {
            long playingId = playbackService.getCurrentSong().id;
            currentAudioId = playingId == id ? playingId : currentAudioId;
        }
        if (currentAudioId == -9999) {
            holder.titleView.setTextColor(BelnefenApplication.textSelector);
            holder.artistView.setTextColor(BelnefenApplication.subTextSelector);
            holder.albumView.setTextColor(BelnefenApplication.subTextSelector);
            holder.speakerView.setVisibility(View.GONE);
        } else {
            holder.titleView.setTextColor(BelnefenApplication.accentColor);
            holder.artistView.setTextColor(BelnefenApplication.accentColor);
            holder.albumView.setTextColor(BelnefenApplication.accentColor);
            holder.speakerView.setVisibility(View.VISIBLE);
        }
        // The row key is stored on the view under a second tag key, apart from the holder tag.
        view.setTag("MediaPlayListFragment".hashCode(), id);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.media_playlist_item, null);
        PlaylistItemHolder holder = new PlaylistItemHolder();
        holder.titleView = (TextView) view.findViewById(R.id.tv_main_text);
        holder.artistView = (TextView) view.findViewById(R.id.tv_sub_text);
        holder.albumView = (TextView) view.findViewById(R.id.tv_bottom_text);
        holder.checkView = (ImageView) view.findViewById(R.id.iv_check);
        holder.speakerView = (ImageView) view.findViewById(R.id.iv_speaker);
        view.setTag("MediaPlayListCursorAdapter".hashCode(), holder);
        return view;
    }

    @Override
    public final void onClick(View v) {
        ImageView check = (ImageView)v;
        // The tag is the row key that bindView set on this check icon.
        long key = (Long)check.getTag();
        boolean isChecked = (Boolean)checkedStates.get(key) ? false : true;
        checkedStates.put(key, isChecked);
        this.setCheckIcon(check, isChecked);
    }

    private static void setCheckIcon(ImageView check, boolean isChecked) {
        int resId = isChecked ? R.drawable.icon_list_check_on : R.drawable.icon_list_check_off;
        check.setImageResource(resId);
    }
	
	/**
	 * Shifts every entry between the two positions one step toward the old slot, then drops the
	 * moved row at the target. Example with no prior moves, moving 1 to 3: movedValue is 1,
	 * positions 1 and 2 take rows 2 and 3, and position 3 takes row 1, giving {1:2, 2:3, 3:1}.
	 * Moving 3 back to 1 then writes 3 to 3, 2 to 2 and 1 to 1, and the cleanup below empties the
	 * map.
	 */
	@Override
    public final void moveItem(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            int movedValue = positionMap.get(fromPosition, fromPosition);
            if (fromPosition > toPosition) {
                while (fromPosition > toPosition) {
                    positionMap.put(fromPosition, positionMap.get(fromPosition - 1, fromPosition - 1));
                    fromPosition--;
                }
            } else {
                while (fromPosition < toPosition) {
                    positionMap.put(fromPosition, positionMap.get(fromPosition + 1, fromPosition + 1));
                    fromPosition++;
                }
            }
            positionMap.put(toPosition, movedValue);
            
            // drop entries that map a position to itself
            List posList = new ArrayList();
            int moveSize = positionMap.size();
            for (int i = 0; i < moveSize; i++) {
                if (positionMap.keyAt(i) == positionMap.valueAt(i)) {
                    posList.add(positionMap.keyAt(i));
                }
            }
            int deleteSize = posList.size();
            for (int i = 0; i < deleteSize; i++) {
                positionMap.delete((Integer)posList.get(i));
            }
            
            // Tells the list to ask for its views again so the new order shows.
            notifyDataSetChanged();
        }
    }
}
