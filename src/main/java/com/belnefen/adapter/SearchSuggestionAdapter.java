/*
 * Shows search results from a MergeCursor whose rows are artists, albums or songs, grouped into
 * sections. Each section opens with a header of the section name and its count. The kind of each
 * row comes from classifyRow, which reads which columns the row's cursor exposes. bindView decides
 * whether a row starts a section by comparing its kind with the row before, and caches that answer
 * per position in sectionTypes. getItemAt turns a row into a MediaQuery. Both helpers move the
 * shared cursor and then put it back, so CursorAdapter's own positioning is kept.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.utils.BitmapLoader;
import com.belnefen.utils.ImageRequest;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

public final class SearchSuggestionAdapter extends CursorAdapter  {
    private Context context;
    // per row: 1 = starts a section, 2 = does not, 0 = not yet computed
    private int[] sectionTypes;
    private BitmapLoader imageLoader;
    /**
     * Result counts per section, read as counts[sectionType - 1]: [0] artists, [1] albums, [2]
     * songs.
     */
    private int[] counts;

    public SearchSuggestionAdapter(Context context, MergeCursor cursor, int[] counts) {
        super(context, cursor, false);
        this.context = context;
        // Sized once from the cursor's row count; it is null when no cursor is given.
        this.sectionTypes = (cursor == null ? null : new int[cursor.getCount()]);
        this.counts = counts;
        // The default art follows the current theme.
        int defaultCover = BelnefenApplication.currentTheme == R.style.DarkTheme ?
                R.drawable.ic_launcher_dark : R.drawable.ic_launcher;
        Resources resources = context.getResources();
        Bitmap defaultArt = ((BitmapDrawable) resources.getDrawable(defaultCover)).getBitmap();
        imageLoader = new BitmapLoader(context, defaultArt);
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.search_list_item, null, false);
        SearchItemHolder holder = new SearchItemHolder();
        holder.headerView = (TextView) view.findViewById(R.id.header_view);
        holder.titleView = (TextView) view.findViewById(R.id.tv_main_text);
        holder.subtitleView = (TextView) view.findViewById(R.id.tv_sub_text);
        holder.artView = (ImageView) view.findViewById(R.id.iv_album_art);
        view.setTag("MusicSuggestionAdapter".hashCode(), holder);
        return view;
    }

    /**
     * Saves and restores the cursor position so the caller's row stays current.
     */
    private int sectionTypeAt(int position) {
        Cursor cursor = this.getCursor();
        int cursorPos = cursor.getPosition();
        cursor.moveToPosition(position);
        int result = classifyRow(cursor);
        cursor.moveToPosition(cursorPos);
        return result;
    }

    // 1 = artist, 2 = album, 3 = song
    private static int classifyRow(Cursor cursor) {
        int sectionType;
        // A MergeCursor reports the columns of the sub-cursor it is on, so the result changes by
        // row: a TITLE column means song, else an ALBUM column past index 0 means album, else
        // artist.
        if (cursor.getColumnIndex(MediaStore.Audio.Media.TITLE) >= 0) {
            sectionType = 3;
        } else {
            sectionType = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM) > 0
                    ? 2 : 1;
        }
        return sectionType;
    }

    public final MediaQuery getItemAt(int position) {
        Cursor cursor = this.getCursor();
        int cursorPos = cursor.getPosition();
        cursor.moveToPosition(position);
        int sectionType = classifyRow(cursor);
        MediaQuery result = null;
        switch (sectionType) {
            // Artist rows key by artist _ID and set no keyColumn, unlike album and song rows.
            case 1:
                MediaQueryBuilder builder1 = new MediaQueryBuilder();
                builder1.exeScreen = 2;
                builder1.type = 8;
                builder1.lKey = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                builder1.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                result = builder1.build();
                break;
            case 2:
                MediaQueryBuilder builder2 = new MediaQueryBuilder();
                builder2.exeScreen = 3;
                builder2.type = 9;
                builder2.keyColumn = MediaStore.Audio.Media.ALBUM_ID;
                builder2.lKey = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                builder2.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                result = builder2.build();
                break;
            case 3:
                MediaQueryBuilder builder3 = new MediaQueryBuilder();
                builder3.exeScreen = 4;
                builder3.type = 3;
                builder3.keyColumn = MediaStore.Audio.Media._ID;
                builder3.lKey = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                builder3.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                result = builder3.build();
                break;
            default:
                break;
        }
        // Puts the cursor back where the caller left it.
        cursor.moveToPosition(cursorPos);
        return result;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        SearchItemHolder holder = (SearchItemHolder) view.getTag("MusicSuggestionAdapter".hashCode());
        boolean hasHeader = false;
        int position = cursor.getPosition();
        int sectionType = sectionTypeAt(position);
        // A cached 1 or 2 skips the neighbor check; 0 means this position has not been worked out
        // yet.
        switch (sectionTypes[position]) {
            case 1:
                hasHeader = true;
                break;
            case 2:
                hasHeader = false;
                break;
            default:
                if (position == 0) {
                    hasHeader = true;
                } else {
                    // A row starts a section when its kind differs from the row before: for
                    // artist, artist, album, position 2 gets a header. The cursor is put back on
                    // this row before its columns are read below.
                    hasHeader = sectionTypeAt(position - 1) != sectionType;
                    cursor.moveToPosition(position);
                }
                sectionTypes[position] = hasHeader ? 1 : 2;
                break;
        }
        if (hasHeader) {
            StringBuilder strBuilder = new StringBuilder();
            int rId = R.string.artists;
            switch (sectionType) {
                case 1:
                    rId = R.string.artists;
                    break;
                case 2:
                    rId = R.string.albums;
                    break;
                case 3:
                    rId = R.string.songs;
                    break;
            }
            strBuilder.append(context.getString(rId))
                    .append(context.getString(R.string.search_result, counts[sectionType - 1]));
            holder.headerView.setText(strBuilder.toString());
            holder.headerView.setVisibility(View.VISIBLE);
        } else {
            holder.headerView.setVisibility(View.GONE);
        }
        String title1 = "";
        String title2 = "";
        long imageId = -9999;
        switch (sectionType) {
            case 1:
                // title1 and title2 hold column names, read below. Artist rows leave title2 empty,
                // which hides the subtitle, and leave imageId at -9999, which hides the art.
                title1 = MediaStore.Audio.Artists.ARTIST;
                title2 = "";
                break;
            case 2:
                title1 = MediaStore.Audio.Albums.ALBUM;
                imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                title2 = MediaStore.Audio.Albums.ARTIST;
                break;
            case 3:
                title1 = MediaStore.Audio.Media.TITLE;
                // Song art is looked up by the song's album id.
                imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                title2 = MediaStore.Audio.Media.ALBUM;
                break;
            default:
                break;
        }
        holder.titleView.setText(cursor.getString(cursor.getColumnIndex(title1)));
        if (title2.length() > 0) {
            holder.subtitleView.setText(cursor.getString(cursor.getColumnIndex(title2)));
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        if (imageId >= 0) {
            holder.artView.setVisibility(View.VISIBLE);
            ImageRequest imageRequest = new ImageRequest();
            imageRequest.uri = null;
            imageRequest.id = imageId;
            // The loader's mode is set to the section kind before each request, since one loader
            // serves all rows.
            imageLoader.mode = sectionType;
            imageLoader.loadImage(imageRequest, holder.artView);
        } else {
            holder.artView.setVisibility(View.GONE);
        }
    }
}
