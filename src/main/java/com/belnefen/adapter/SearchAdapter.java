/*
 * Shows search suggestions from a MatrixCursor that has a "text" column, one title line per row.
 * newView inflates the search row layout, hides its subtitle and art views, and stores a
 * SearchViewHolder under its own tag key; bindView hides the header and sets the title.
 * getSuggestion reads the text at any position outside of binding.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.xtz.player.R;

public final class SearchAdapter extends CursorAdapter
{

    private Context context;

    public SearchAdapter(Context context1, MatrixCursor matrixcursor)
    {
        // The cursor is set at construction, with no automatic requery.
        super(context1, matrixcursor, false);
        context = context1;
    }

    @Override
    public final void bindView(View view, Context context1, Cursor cursor)
    {
        // Uses the same string-hash key under which newView stored the holder.
        SearchViewHolder holder = (SearchViewHolder)view.getTag("StreamingSuggestionAdapter".hashCode());
        holder.headerView.setVisibility(View.GONE);
        holder.titleView.setText(cursor.getString(cursor.getColumnIndex("text")));
    }

    /**
     * Reads the suggestion at the given position, then puts the cursor back where it was so binding is not
     * disturbed.
     */
    public final String getSuggestion(int position)
    {
        Cursor cursor = getCursor();
        int savedPosition = cursor.getPosition();
        // position must fall within the cursor's rows, or reading the column fails.
        cursor.moveToPosition(position);
        String suggestion = cursor.getString(cursor.getColumnIndex("text"));
        cursor.moveToPosition(savedPosition);
        return suggestion;
    }

    @Override
    public final View newView(Context context1, Cursor cursor, ViewGroup viewgroup)
    {
        View view = LayoutInflater.from(context1).inflate(R.layout.search_list_item, null, false);
        SearchViewHolder holder = new SearchViewHolder();
        holder.headerView = (TextView)view.findViewById(R.id.header_view);
        holder.titleView = (TextView)view.findViewById(R.id.tv_main_text);
        view.findViewById(R.id.tv_sub_text).setVisibility(View.GONE);
        view.findViewById(R.id.iv_album_art).setVisibility(View.GONE);
        view.setTag("StreamingSuggestionAdapter".hashCode(), holder);
        return view;
    }
}
