/*
 * Supplies the navigation drawer's nine rows from a fixed array of string resource ids. Each row
 * gets its icon and background by position. Rows 1 to 3 use the bottom selector and the wider
 * header_margin indent, and every other row uses the top selector. The row order must match the
 * positions DrawerItemClickListener switches on.
 */
package com.belnefen.xtzplayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xtz.player.R;

final class DrawerAdapter extends BaseAdapter {
	final MainActivity activity;
	/**
	 * The index is the row position. getItem returns the boxed resource id rather than the text,
	 * and getItemId returns the position itself.
	 */
	private final int[] titleIds;

	DrawerAdapter(MainActivity activity) {
		this.titleIds = new int[]{R.string.category, R.string.artists, R.string.albums, R.string.songs, R.string.streaming, R.string.folders, R.string.playlists, R.string.information, R.string.settings};
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return this.titleIds.length;
	}

	@Override
	public final Object getItem(int n) {
		return this.titleIds[n];
	}

	@Override
	public final long getItemId(int n) {
		return n;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup vg) {
		View itemView = convertView;
		if (itemView == null) {
			itemView = LayoutInflater.from(this.activity).inflate(R.layout.drawer_list_item, null, false);
		}
		TextView textView = (TextView)itemView.findViewById(R.id.left_menu_item_title);
		ImageView imageView = (ImageView)itemView.findViewById(R.id.left_menu_img);
		// A recycled row keeps the indent of positions 1-3, so each row starts from the layout's 8dp.
		itemView.setPadding((int) (8 * this.activity.getResources().getDisplayMetrics().density + 0.5f), 0, 0, 0);
		// Cases 4 to 8 all use the top selector and differ only in their icon. Case 7 is last, so
		// it needs no break.
		switch (position) {
			case 0: {
				itemView.setBackgroundResource(R.drawable.menu_list_top_selector);
				imageView.setImageResource(R.drawable.icon_inmenu_category);
				break;
			}
			case 1: {
				itemView.setBackgroundResource(R.drawable.menu_list_bottom_selector);
				// Only these rows widen the padding. Rows using the top selector keep the
				// drawer_list_item layout's, set above.
				itemView.setPadding((int)this.activity.getResources().getDimension(R.dimen.header_margin), 0, 0, 0);
				imageView.setImageResource(R.drawable.icon_inmenu_artist);
				break;
			}
			case 2: {
				itemView.setBackgroundResource(R.drawable.menu_list_bottom_selector);
				itemView.setPadding((int)this.activity.getResources().getDimension(R.dimen.header_margin), 0, 0, 0);
				imageView.setImageResource(R.drawable.icon_inmenu_album);
				break;
			}
			case 3: {
				itemView.setBackgroundResource(R.drawable.menu_list_bottom_selector);
				itemView.setPadding((int)this.activity.getResources().getDimension(R.dimen.header_margin), 0, 0, 0);
				imageView.setImageResource(R.drawable.icon_inmenu_songs);
				break;
			}
			case 6: {
				itemView.setBackgroundResource(R.drawable.menu_list_top_selector);
				imageView.setImageResource(R.drawable.icon_inmenu_playlist);
				break;
			}
			case 4: {
				itemView.setBackgroundResource(R.drawable.menu_list_top_selector);
				imageView.setImageResource(R.drawable.icon_inmenu_streaming);
				break;
			}
			case 5: {
				itemView.setBackgroundResource(R.drawable.menu_list_top_selector);
				imageView.setImageResource(R.drawable.icon_inmenu_folder);
				break;
			}
			case 8: {
				itemView.setBackgroundResource(R.drawable.menu_list_top_selector);
				imageView.setImageResource(R.drawable.icon_inmenu_setting);
				break;
			}
			case 7: {
				itemView.setBackgroundResource(R.drawable.menu_list_top_selector);
				imageView.setImageResource(R.drawable.icon_inmenu_info);
			}
		}
		textView.setText(this.titleIds[position]);
		return itemView;
	}
}
