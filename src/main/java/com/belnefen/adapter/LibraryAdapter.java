/*
 * Binds library rows in one of three modes chosen by setData. Modes 4 and 10 move the cursor to
 * each position, show its name column and tag the row with its _id and name; mode 10 uses the
 * layout with a more icon, whose taps go through LibraryMoreListener. Mode 13 does not touch the
 * cursor while binding: setData first groups the cursor rows by name into names and idsByName, and
 * getView draws from those. setData must run before the list is shown, because getCount reads the
 * cursor or names for the current mode.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xtz.player.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class LibraryAdapter extends BaseAdapter {
	
	 /**
	  * The row source for modes 4 and 10; close() closes it and drops the reference.
	  */
	 private Cursor cursor;
    private final Context context;
    /**
     * One false entry per row, keyed by position; it is rebuilt only when setData gets mode 10.
     */
    HashMap checkedStates;
    /**
     * Receives more-icon taps from mode 10 rows through LibraryMoreListener.
     */
    LibraryItemClickListener listener;
    private final LayoutInflater inflater;
    /**
     * Distinct non-empty names in the order they first appear in the cursor; used in mode 13 only.
     */
    private ArrayList names = null;
	 /**
	  * Maps each name to a list of its distinct ids (Long); used in mode 13 only.
	  */
	 private HashMap idsByName = null;
    private int mode;

    public LibraryAdapter(Context context1)
    {
        context = context1;
        inflater = (LayoutInflater)context1.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Adds one false entry per cursor row, keyed from 0; for example, three rows give {0=false,
     * 1=false, 2=false}. A null or empty cursor gives an empty map. The cursor is left on its
     * first row.
     */
    private void initCheckStates(Cursor cursor1)
    {
        checkedStates = new HashMap();
        if (cursor1 != null && cursor1.moveToFirst())
        {
            int i = 0;
            do
            {
                checkedStates.put(i, false);
                i++;
            } while (cursor1.moveToNext());
            cursor1.moveToFirst();
        }
    }

    public final void close()
    {
        // Requires a cursor set by setData.
        cursor.close();
        cursor = null;
    }

    @Override
    public final int getCount()
    {
    	int count = 0;
    	
        // Any mode other than 4, 10 and 13 shows no rows.
        switch (mode) {
        case 10:
        case 4:
        	count = cursor.getCount();
        	break;
        case 13:
        	count = names.size();
        	break;
        }
        
        return count;
    }

    @Override
    public final Object getItem(int i)
    {
        return null;
    }

    @Override
    public final long getItemId(int i)
    {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        LibraryItemHolder libraryitemholder;
        // A row made for the other layout (with or without the more icon) is not reused.
    	if (view == null || (mode == 10) != (view.findViewById(R.id.iv_more) != null))
        {
            view = inflater.inflate(mode != 10 ? R.layout.library_list_simple_item : R.layout.library_list_playlist_item, null);
            libraryitemholder = new LibraryItemHolder();
            libraryitemholder.titleView = (TextView)view.findViewById(R.id.tv_main_text);
            if (mode == 10)
            {
                libraryitemholder.moreView = (ImageView)view.findViewById(R.id.iv_more);
            }
            // The holder is stored under a key derived from a string hash, so it does not
            // overwrite the row data tag set under the "LibraryFragment" key below.
            view.setTag("LibraryBaseAdapter".hashCode(), libraryitemholder);
        } else
        {
        	libraryitemholder = (LibraryItemHolder)view.getTag("LibraryBaseAdapter".hashCode());
        }
        switch(mode) {
        case 4:
        {
        	cursor.moveToPosition(i);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // A null or empty name shows the unknown-media string instead.
            if (name == null || name.length() <= 0 || name.equals(""))
            {
                name = context.getString(R.string.media_unknown);
            }
            libraryitemholder.titleView.setText(name);
            // Row data: [0] is the _id and [1] is the name; [2] is left null.
            String rowTag[] = new String[3];
            rowTag[0] = String.valueOf(id);
            rowTag[1] = name;
            view.setTag("LibraryFragment".hashCode(), rowTag);
            break;
        }
        case 10:
        {
        	cursor.moveToPosition(i);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            libraryitemholder.titleView.setText(name);
            libraryitemholder.moreView.setOnClickListener(new LibraryMoreListener(this));
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String rowTag[] = new String[3];
            rowTag[0] = String.valueOf(id);
            rowTag[1] = name;
            view.setTag("LibraryFragment".hashCode(), rowTag);
            break;
        }
        case 13:
        {
        	String name = (String)names.get(i);
            libraryitemholder.titleView.setText(name);
            ArrayList ids = (ArrayList)idsByName.get(name);
            String id;
            // A name with one id passes that id, and a name shared by several ids passes null; for
            // example, ids [7] give "7" and ids [7, 9] give null. In this mode [0] holds the name
            // and [1] the id, the reverse of modes 4 and 10.
            if (ids.size() == 1) {
            	id = String.valueOf(ids.get(0));
            } else {
            	id = null;
            }
            String rowTag[] = new String[3];
            rowTag[0] = name;
            rowTag[1] = id;
            view.setTag("LibraryFragment".hashCode(), rowTag);
	    	  	break;
        }
	      default:
	    	  	// Rows in other modes get an empty string as their data tag instead of an array.
	    	  	view.setTag("LibraryFragment".hashCode(), "");
	    	  	break;
	    	  
        }
       
        return view;
    }

    public final void setClickListener(LibraryItemClickListener libraryitemclicklistener)
    {
        listener = libraryitemclicklistener;
    }

    public final void setData(Cursor cursor1, int i)
    {
        cursor = cursor1;
        mode = i;
		// Grouping is rebuilt from every cursor set in mode 13, so the list follows library
		// changes. Column 1 is the name and column 2 the id. Reading starts before the first row,
		// also for a cursor delivered again.
		if (i == 13) {
				names = new ArrayList();
				idsByName = new HashMap();
				cursor1.moveToPosition(-1);
				// Worked example: rows (A,1), (B,2), (A,3), (A,1) give names [A, B] and idsByName
				// {A=[1, 3], B=[2]}. Rows with a null or empty name are skipped, and a repeated id
				// for a name is not added twice.
				while (cursor1.moveToNext()) {
					String name = cursor1.getString(1);
					if (name == null || name.equals(""))
						continue;
					if (!names.contains(name))
						names.add(name);
					if (idsByName.containsKey(name)) {
						ArrayList ids = (ArrayList) idsByName.get(name);
						if (!ids.contains(Long.valueOf(cursor1.getLong(2))))
							ids.add(Long.valueOf(cursor1.getLong(2)));
						continue;
					}
					ArrayList newIds = new ArrayList();
					newIds.add(Long.valueOf(cursor1.getLong(2)));
					idsByName.put(name, newIds);
				}
		} else if (i == 10) {
			initCheckStates(cursor1);
		}
        // Runs in every mode, so the list redraws from the new cursor and mode.
        notifyDataSetChanged();
    }
}
