/*
 * Shows the top-level category choices from a string array resource and passes each tap to the
 * hosting activity through CategoryListener. The activity becomes the listener in onAttach, the
 * adapter is built once in onActivityCreated, and onListItemClick turns a row position into a call
 * on that listener. The switch positions must therefore follow the order of the items in
 * main_list_items.
 */
package com.belnefen.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.xtz.player.R;

/**
 * Main category selection list.
 *
 */
public final class CategoryListFragment extends ListFragment {
	/**
	 * Set in onAttach and stays null until the fragment is attached.
	 */
	CategoryListener listener;

	public static CategoryListFragment newInstance() {
		return new CategoryListFragment();
	}

	@Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the hosting activity does not implement
        // CategoryListener.
        this.listener = (CategoryListener) activity;
    }

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	        final Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An adapter kept from an earlier onActivityCreated on the same instance is reused, so the
		// list is not rebuilt each time the view is recreated.
		if (getListAdapter() == null) {
			final String items[] = getResources().getStringArray(R.array.main_list_items);
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
			        R.layout.view_main_list_item, R.id.title, items);

			setListAdapter(adapter);
		}

        getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));		
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Set on every resume so the title goes back to the category label when this fragment
		// returns to view.
		getActivity().getActionBar().setTitle(R.string.category);
	}

	@Override
	public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final Resources resources = getActivity().getResources();
		
		// Position 3 passes 13 and position 4 passes 4, both with a null group column; position 5
		// opens playlists instead, and any position past 5 does nothing.
		switch(position) {
			case 0:
				listener.onCategorySelected(1, "artist", resources.getString(R.string.artists));
				break;
			case 1:
				listener.onCategorySelected(2, "album",resources.getString(R.string.albums));
				break;
			case 2:
				listener.onCategorySelected(3, "song",resources.getString(R.string.songs));
				break;
			case 3:
				listener.onCategorySelected(13, null,resources.getString(R.string.composers));
				break;
			case 4:
				listener.onCategorySelected(4, null,resources.getString(R.string.genres));
				break;
			case 5:
				listener.showPlaylists();
				break;

		}
	}
}
