/*
 * Wraps one tree node as a vertical pair. A header RelativeLayout holds the node's row, and below
 * it an items LinearLayout holds the child rows. The items layout is built with a
 * ContextThemeWrapper and default style from styleId, is indented 20dp, and starts GONE until
 * expanded. The ids node_header and node_items let other code find both parts.
 */
package com.belnefen.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.xtz.player.R;

public class TreeModelWrapperView extends LinearLayout {

	private ViewGroup header;
	private LinearLayout items;
	private final int style;

	public TreeModelWrapperView(Context context, int styleId) {
		super(context);
		style = styleId;
		setOrientation(LinearLayout.VERTICAL);

		header = new RelativeLayout(getContext());
		header.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		
		header.setId(R.id.node_header);
		Context ctw = new ContextThemeWrapper(getContext(), style);
		items = new LinearLayout(ctw, null, style);
		Resources r = getResources();
		DisplayMetrics displayMetrics = r.getDisplayMetrics();
		// 20dp indent for child items
		int px = (int) (20 * displayMetrics.density + 0.5f);

		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lParam.setMargins(px, 0, 0, 0);

		items.setLayoutParams(lParam);

		items.setId(R.id.node_items);
		items.setOrientation(LinearLayout.VERTICAL);
		items.setVisibility(View.GONE);
		addView(header);
		addView(items);

	}

	public final void addHeaderView(View v) {
		header.addView(v);
	}

}
