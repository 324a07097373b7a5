/*
 * Wrapper adapter: getView puts each inner row into a reusable DragSortItemView holder, while
 * counts, ids, view types, enabled state and data-set observers go straight to the wrapped
 * adapter. Because observers register on the inner adapter, its notifyDataSetChanged reaches the
 * list directly.
 */
package com.belnefen.utils;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Adapter that DragSortListView sets on itself: it hands out the input adapter's rows, each one
 * wrapped in a DragSortItemView, and passes everything else through.
 */
final class DragSortAdapter implements WrapperListAdapter {
	private final ListAdapter adapter;

	DragSortAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final DragSortItemView item = convertView instanceof DragSortItemView
				? (DragSortItemView) convertView : new DragSortItemView(parent.getContext());
		// The holder's current child is offered as the inner convertView so the inner adapter can
		// recycle its own row; a fresh holder offers null.
		final View oldRow = item.getChildAt(0);
		final View row = adapter.getView(position, oldRow, item);
		// Only a different row view is swapped in; when the inner adapter reuses the same view,
		// the holder keeps it as it is.
		if (row != oldRow) {
			item.removeAllViewsInLayout();
			item.addView(row);
		}
		// A recycled holder may still carry the lift of a dragged row.
		item.setTranslationY(0);
		item.setTranslationZ(0);
		return item;
	}

	@Override
	public final ListAdapter getWrappedAdapter() {
		return adapter;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public final boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public final int getCount() {
		return adapter.getCount();
	}

	@Override
	public final Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public final long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public final boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public final int getItemViewType(int position) {
		// View types pass through, so the list recycles a holder only for a position of the same
		// inner type, which keeps the holder's child valid as convertView.
		return adapter.getItemViewType(position);
	}

	@Override
	public final int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public final boolean isEmpty() {
		return adapter.isEmpty();
	}
}
