/*
 * Binds a list of Mix items to streaming_list_item rows, each showing a name, a description and a
 * square cover image that one shared BitmapLoader fetches with a 200 ms fade. getView reuses
 * convertView and keeps two tags on it: the plain tag holds the Mix last bound, and a keyed tag
 * holds the StreamingViewHolder. If a recycled row already shows an equal Mix, it is returned
 * untouched. Otherwise the holder's views are refilled. release passes on to the loader's
 * cancelAll.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.api.model.Mix;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.BitmapLoader;
import com.belnefen.utils.ImageRequest;
import com.xtz.player.R;

import java.util.ArrayList;

public final class StreamingArrayAdapter extends ArrayAdapter {
	private Context context;
	/**
	 * One loader serves every row, so the fade settings made in the constructor apply to all cover
	 * loads.
	 */
	private BitmapLoader imageLoader;
	private ArrayList items = null;
	/**
	 * Its hashCode is the key for the holder tag, which keeps the holder apart from the plain tag
	 * that stores the bound Mix.
	 */
	private final String tagKey = "StreamingArrayAdapter";

	public StreamingArrayAdapter(Context context, ArrayList items) {
		super(context, R.layout.streaming_list_item, items);
		this.context = null;
		this.items = null;
		this.items = items;
		this.context = context;
		imageLoader = new BitmapLoader(this.context, null);
		imageLoader.fadeEnabled = true;
		imageLoader.fadeDuration = 200;
	}

	public final int getCount() {
		return items.size();
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		StreamingViewHolder holder = null;
		Mix mix = (Mix) items.get(position);
		View view = convertView;

		if (view == null) {
			LayoutInflater viewInflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = viewInflater.inflate(R.layout.streaming_list_item, parent,
					false);
			holder = new StreamingViewHolder();
			holder.mainTextView = ((TextView) view.findViewById(R.id.mainText));
			holder.subTextView = ((TextView) view.findViewById(R.id.subText));
			holder.backgroundView = (ImageView) view
					.findViewById(R.id.streaming_bg);
			view.setTag(tagKey.hashCode(), holder);
		} else {
			// The plain tag is the Mix stored at the end of the last bind, so an equal item skips
			// all text and image work.
			Mix data = (Mix) view.getTag();
			if (data.equals(mix)) {
				return view;
			} else {
				holder = (StreamingViewHolder) view.getTag(tagKey.hashCode());
			}
		}

		holder.itemId = mix.getId();
		String name = mix.getName();
		String desc = (String) mix.getAttribute("description");

		// A null or empty name or description shows as empty text.
		if (name != null && name.length() > 0) {
			holder.mainTextView.setText(name);
		} else {
			holder.mainTextView.setText("");
		}
		if (desc != null && desc.length() > 0) {
			holder.subTextView.setText(desc);
		} else {
			holder.subTextView.setText("");
		}

		// The NSFW preference chooses which cover set is used, and its "sq250" attribute supplies
		// the URL.
		ImageUrls cover = mix.getCover(AppPrefs.isStreamingNsfw(context));
		if (cover != null && cover.getAttribute("sq250") != null) {
			String coverUrl = (String) cover.getAttribute("sq250");
			if (coverUrl != null) {
				ImageRequest request = new ImageRequest();
				request.uri = Uri.parse(coverUrl);
				request.id = mix.getId();
				imageLoader.mode = 18;
				imageLoader.loadImage(request, holder.backgroundView);
			}
		} else {
			// With no cover, or no square cover URL, a request with a null uri is still sent, keyed
			// by the mix id.
			ImageRequest request = new ImageRequest();
			request.uri = null;
			request.id = mix.getId();
			imageLoader.mode = 18;
			imageLoader.loadImage(request, holder.backgroundView);
		}

		// Recording the Mix here is what lets the next getView for an equal item return early.
		view.setTag(mix);
		return view;
	}

	public final void release() {
		if (imageLoader != null)
			imageLoader.cancelAll();
	}
}
