/*
 * Fills library detail rows from one of two sources, chosen by the mode given to setCursor or
 * setData. Modes 2 and 8 read albums from a cursor, and modes 5, 6 and 13 read a key list plus a
 * detail map. getCount and getView switch on that same mode, so the matching source must be set
 * first. Each row shows a title and an optional subtitle, and asks a BitmapLoader for art, with a
 * rounded circle_bg bitmap as the loader's default. Each row also carries a tag of key, title and
 * subtitle.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.utils.BitmapLoader;
import com.belnefen.utils.BitmapUtils;
import com.belnefen.utils.ImageRequest;
import com.xtz.player.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for library detail listview
 *
 */
public final class LibraryDetailAdapter extends BaseAdapter {
    private HashMap details;
	private ArrayList items;
	private Cursor cursor;
	private final Context context;
	private final LayoutInflater inflater;
	private BitmapLoader imageLoader;
	private int mode;
	
	public LibraryDetailAdapter(Context context) {
		this.context = context;
		inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Bitmap defaultArt = ((BitmapDrawable)this.context.getResources().getDrawable(R.drawable.circle_bg)).getBitmap();
		// Rounds the default art with a radius of half its width.
		defaultArt = BitmapUtils.getRoundedBitmap(defaultArt, defaultArt.getWidth() / 2);
		imageLoader = new BitmapLoader(this.context, defaultArt);
	}
	
	/**
	 * The previous cursor is just replaced; closeCursor is what closes the current one.
	 */
	public final void setCursor(Cursor cursor, int mode) {
        this.cursor = cursor;
		this.mode = mode;
        this.notifyDataSetChanged();
    }
	
	/**
	 * items holds the row keys in display order, and details maps each key to a String array: [0]
	 * image id, [1] title, and in modes 6 and 13 also [2] subtitle.
	 */
	public final void setData(Object items, Object details, int mode) {
        this.items = (ArrayList) items;
		this.details = (HashMap) details;
		this.mode = mode;
        this.notifyDataSetChanged();
    }
	
	public final void closeCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
	
    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * No item object is offered; a row's data goes out through the view tag set in getView.
     */
    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final int getCount() {
		// Any mode not listed gives 0 rows, so the list stays empty until a known mode is set.
		int count = 0;
		switch (mode) {
			case 5:
				count = items.size();
				break;
			case 6:
				count = items.size();
				break;
			case 2:
			case 8:
				count = cursor.getCount();
				break;
			case 13:
				count = items.size();
				break;
			default:
				break;
		}
        return count;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        LibraryDetailItemHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.library_list_item, null);
            holder = new LibraryDetailItemHolder();
            holder.titleView = (TextView) view.findViewById(R.id.tv_main_text);
            holder.subtitleView = (TextView) view.findViewById(R.id.tv_sub_text);
            holder.artView = (ImageView) view.findViewById(R.id.iv_album_art);
            view.setTag("LibraryDetailBaseAdapter".hashCode(), holder);
			TextView headerView = (TextView) view.findViewById(R.id.header_view);
			// The header is hidden only when a view is first inflated; recycled views keep it
			// hidden.
			headerView.setVisibility(View.GONE);
        } else {
            view = convertView;
            holder = (LibraryDetailItemHolder) view.getTag("LibraryDetailBaseAdapter".hashCode());
        }
        String title = "";
        String subtitle = "";
        // -1 means no art request is made; key keeps -9999 for unknown modes.
        long imageId = -1;
		long key = -9999;
		switch (mode) {
			case 5:
				// In mode 5 the key is the list item itself, and a null subtitle hides the
				// subtitle view below.
				key = (Long) items.get(position);
				String[] result = (String[]) details.get(items.get(position));
				imageId = Long.valueOf(result[0]);
				title = result[1];
				subtitle = null;
				break;
			case 6:
				String[] result1 = (String[]) details.get(items.get(position));
				imageId = Long.valueOf(result1[0]);
				title = result1[1];
				subtitle = result1[2];
				// Modes 6 and 13 use the image id string in [0] as the row key too.
				key = Long.valueOf(result1[0]);
				break;
			case 2:
			case 8:
				// The shared cursor is moved to this row before its columns are read.
				cursor.moveToPosition(position);
				key = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
				title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
				subtitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
				// The album _ID also serves as the art id.
				imageId = key;
				break;
			case 13:
				String[] result2 = (String[]) details.get(items.get(position));
				imageId = Long.valueOf(result2[0]);
				title = result2[1];
				subtitle = result2[2];
				key = Long.valueOf(result2[0]);
				break;
			default:
				break;
		}
        // The loader is shared across rows, so its mode is set again before every request.
        if (imageId >= 0) {
            ImageRequest imageRequest = new ImageRequest();
            imageRequest.uri = null;
            imageRequest.id = imageId;
            imageLoader.mode = mode;
            imageLoader.loadImage(imageRequest, holder.artView);
        }
        holder.titleView.setText(title);
        if (subtitle == null) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(subtitle);
        }
		// The tag holds the key as a string, the title and the subtitle, which is null in mode 5.
		view.setTag("LibraryDetailFragment".hashCode(), new String[]{String.valueOf(key), title, subtitle});
        return view;
    }
	
	/**
	 * Cancels the loader's pending requests; it is only called here, never from getView.
	 */
	public final void releaseLoader() {
        if (imageLoader != null) {
            imageLoader.cancelAll();
        }
    }
}
