/*
 * Shows the list for one media query passed in its arguments. The query type is the loader id, and
 * bindCursor puts the loaded rows into a LibraryDetailAdapter below a clickable summary header.
 * For types 5, 6 and 13 the rows are grouped once by key into ids and details. Type 8 rows are
 * filtered through the playback service's album info into an in-memory cursor. Other types pass
 * the cursor through unchanged. Row clicks, header clicks and context-menu choices each build a
 * new query and pass it to the host activity, which must implement DetailNavigator.
 */
package com.belnefen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.LibraryDetailAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.service.PlaybackService;
import com.belnefen.tree.ContentQuery;
import com.belnefen.utils.MediaUtils;
import com.xtz.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LibraryDetailFragment extends ListFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    /**
     * Read from the "model" argument in onCreate and used by the view, loader and click callbacks;
     * it stays null if the fragment was created without arguments.
     */
    private MediaQuery query;
    /**
     * Kept as a field across view rebuilds, so onActivityCreated can reattach the same header
     * instead of inflating a new one.
     */
    private View headerView = null;
    private TextView headerText;
    /**
     * Distinct keys in cursor order for loader types 5, 6 and 13; the adapter shows rows in this
     * order.
     */
    private ArrayList ids;
    /**
     * Row values stored under the same keys as ids; when keys repeat, only the first cursor row
     * for each key is stored.
     */
    private HashMap details;
    /**
     * Host activity, cast in onAttach, so attaching to an activity that does not implement
     * DetailNavigator throws ClassCastException there.
     */
    DetailNavigator navigator;
    /**
     * Saved in onCreateView because the header is inflated later, in onActivityCreated.
     */
    private LayoutInflater inflater;

    /**
     * Stores the query under the "model" key that onCreate reads back; putSerializable requires
     * MediaQuery to be Serializable.
     */
    public static LibraryDetailFragment newInstance(MediaQuery query) {
        LibraryDetailFragment fragment = new LibraryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("model", query);
        fragment.setArguments(bundle);
        return fragment;
    }

    public final void onResume() {
        super.onResume();
        // Setting the title in onResume applies it again each time this fragment returns to the
        // foreground.
        getActivity().getActionBar().setTitle(query.getTitle());
    }

    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        navigator = (DetailNavigator) activity;
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            query = (MediaQuery) arguments.getSerializable("model");
        }
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        this.inflater = inflater;
        return super.onCreateView(inflater, parent, savedInstanceState);
    }

    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An existing loader with an adapter means the view is being rebuilt over a fragment whose
        // header and adapter already exist, so only the header is reattached. A fragment recreated
        // with the activity (rotation) finds the retained loader without an adapter; initLoader
        // then hands that loader's data to it.
        Loader loader = getLoaderManager().getLoader(query.getType());
        if (loader == null || getListAdapter() == null) {
            headerView = inflater.inflate(R.layout.library_list_info_header, null);
            headerView.setOnClickListener(this);
            headerText = (TextView) headerView.findViewById(R.id.tv_main_text);
            // The header is added before setListAdapter because older ListView versions reject
            // addHeaderView once an adapter is set.
            getListView().addHeaderView(headerView);
            setListAdapter(new LibraryDetailAdapter(getActivity()));
            // Each query type gets its own loader; onCreateLoader builds the content query, and
            // bindCursor switches on this same id.
            getLoaderManager().initLoader(query.getType(), null, this);
        } else {
            if (headerView != null) {
                ListAdapter listAdapter = getListAdapter();
                // The adapter is detached and set again around addHeaderView for the same ListView
                // rule, so the list wraps it together with the header.
                setListAdapter(null);
                getListView().addHeaderView(headerView);
                setListAdapter(listAdapter);
            }
        }
        getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
        getListView().setFastScrollEnabled(true);
        // Long-pressing a row leads to onCreateContextMenu below.
        registerForContextMenu(getListView());
    }

    public final void onCreateContextMenu(ContextMenu contextMenu, View contextMenuSource, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (adapterContextMenuInfo != null) {
            // Rows carry a String[] tag under this key: index 0 is parsed as a long id and index 1
            // is the menu title. Views without the tag, such as the header inflated here, get no
            // menu.
            String metadata[] = (String[]) adapterContextMenuInfo.targetView.getTag("LibraryDetailFragment".hashCode());
            if (metadata != null) {
                Intent intent = new Intent();
                // The id travels in each menu item's intent to onContextItemSelected; Long.valueOf
                // throws NumberFormatException if index 0 is not a decimal number.
                intent.putExtra("intent_key", Long.valueOf(metadata[0]));
                contextMenu.setHeaderTitle(metadata[1]);
                // Item ids 30, 31 and 32 are the cases matched in onContextItemSelected.
                contextMenu.add(0, 30, 0, R.string.play).setIntent(intent);
                contextMenu.add(0, 31, 0, R.string.add_to_playlist).setIntent(intent);
                contextMenu.add(0, 32, 0, R.string.add_to_queue).setIntent(intent);
            }
        }
    }

    public final boolean onContextItemSelected(MenuItem menuItem) {
        MediaQuery mediaQuery;
        Intent intent = menuItem.getIntent();
        // Each action builds a query from this screen's type and the row's id, with -9999 as the
        // fallback when the extra is missing. When createModel returns null, the action is
        // skipped.
        int type = query.getType();
        switch (menuItem.getItemId()) {
            case 30: // play
                mediaQuery = LibraryFragment.createModel(type, intent.getLongExtra("intent_key", -9999L));
                if (mediaQuery != null) {
                    navigator.openQuery(mediaQuery);
                }
                break;
            case 31: // add to playlist
                mediaQuery = LibraryFragment.createModel(type, intent.getLongExtra("intent_key", -9999L));
                if (mediaQuery != null) {
                    Dialog dialog = new Dialog(getActivity());
                    dialog.setContentView(R.layout.playlist_dialog);
                    dialog.setTitle(getActivity().getResources().getString(R.string.playlists));

                    // The type 10 query runs directly on the content resolver, not through a
                    // loader, and its cursor fills the dialog's list.
                    ContentQuery playlistQuery = MediaUtils.buildQuery(10, "invalid-x", -9999L, "invalid-x");
                    Cursor cursor = getActivity().getContentResolver().query(playlistQuery.uri, playlistQuery.projection, playlistQuery.selection.toString(), playlistQuery.selectionArgs, playlistQuery.sortOrder);

                    ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);

                    listView.setAdapter(new PlaylistDialogAdapter(getActivity(), cursor));
                    // The listener receives this fragment, the dialog and the query built above.
                    listView.setOnItemClickListener(new PlaylistPickListener(this, dialog, mediaQuery));

                    dialog.show();
                }
                break;
            case 32: // add to queue
                // Nothing happens while the service is not running. If the playing query is type
                // 16 or 17, a not-supported toast is shown instead of adding to the queue.
                if (PlaybackService.isRunning()) {
                    PlaybackService service = PlaybackService.getInstance();
                    if (service.getCurrentQuery().getType() == 16
                            || service.getCurrentQuery().getType() == 17) {
                        Toast.makeText(getActivity(), this.getString(R.string.not_support_demo), Toast.LENGTH_SHORT).show();
                    } else {
                        mediaQuery = LibraryFragment.createModel(type, intent.getLongExtra("intent_key", -9999L));
                        if (mediaQuery != null) {
                            service.addToQueue(mediaQuery);
                        }
                    }
                }
                break;
        }
        // Returns true for every item, including ids not handled above, so the selection counts as
        // consumed.
        return true;
    }

    public final void onClick(View v) {
        // A header click opens a broader query for the same item. Type 2 opens the type 3 songs
        // list. Type 6 opens type 7 with the same keys. Type 5 opens type 6 on screen 2 by long
        // key. Type 13 opens type 3 by composer string key. Type 8 opens type 3 by artist_id long
        // key. Other types do nothing.
        switch (query.getType()) {
            case 2:
                MediaQueryBuilder queryBuilder = new MediaQueryBuilder();
                queryBuilder.setExeScreen(1);
                queryBuilder.setType(3);
                queryBuilder.setTitle(getResources().getString(R.string.songs));
                navigator.openQuery(queryBuilder.build());
                break;
            case 6:
                queryBuilder = new MediaQueryBuilder();
                queryBuilder.setExeScreen(1);
                queryBuilder.setType(7);
                queryBuilder.setKeyColumn(query.getKeyColumn());
                queryBuilder.setLKey(query.getLKey());
                queryBuilder.setSKey(query.getSKey());
                queryBuilder.setTitle(query.getTitle());
                navigator.openQuery(queryBuilder.build());
                break;
            case 5:
                queryBuilder = new MediaQueryBuilder();
                queryBuilder.setExeScreen(2);
                queryBuilder.setType(6);
                queryBuilder.setLKey(query.getLKey());
                queryBuilder.setTitle(query.getTitle());
                navigator.openQuery(queryBuilder.build());
                break;
            case 13:
                queryBuilder = new MediaQueryBuilder();
                queryBuilder.setExeScreen(1);
                queryBuilder.setType(3);
                queryBuilder.setKeyColumn("composer");
                queryBuilder.setSKey(query.getSKey());
                queryBuilder.setTitle(query.getTitle());
                navigator.openQuery(queryBuilder.build());
                break;
            case 8:
                queryBuilder = new MediaQueryBuilder();
                queryBuilder.setExeScreen(1);
                queryBuilder.setType(3);
                queryBuilder.setKeyColumn("artist_id");
                queryBuilder.setLKey(query.getLKey());
                queryBuilder.setTitle(query.getTitle());
                navigator.openQuery(queryBuilder.build());
                break;
        }
    }

    public final void onListItemClick(ListView listView, View v, int position, long id) {
        // Uses the same tag as onCreateContextMenu, so untagged views such as the header are
        // ignored.
        String metadata[] = (String[]) v.getTag("LibraryDetailFragment".hashCode());
        if (metadata != null) {
            // For type 5, index 0 is kept as a string key with the artist_id column, and the
            // parent's long key is carried over. For other types, index 0 is parsed as an album_id
            // long key for type 9 on screen 3.
            if (query.getType() == 5) {
                MediaQueryBuilder queryBuilder = new MediaQueryBuilder();
                queryBuilder.setExeScreen(2);
                queryBuilder.setType(6);
                queryBuilder.setTitle(metadata[1]);
                queryBuilder.setKeyColumn("artist_id");
                queryBuilder.setSKey(metadata[0]);
                queryBuilder.setLKey(query.getLKey());
                navigator.openQuery(queryBuilder.build());
            } else {
                MediaQueryBuilder queryBuilder = new MediaQueryBuilder();
                queryBuilder.setExeScreen(3);
                queryBuilder.setType(9);
                queryBuilder.setKeyColumn("album_id");
                queryBuilder.setLKey(Long.valueOf(metadata[0]));
                queryBuilder.setTitle(getResources().getString(R.string.albums));
                navigator.openQuery(queryBuilder.build());
            }
        }
    }

    /**
     * The id argument is not read, because the loader is built from this fragment's query. Calling
     * toString on selection means buildQuery must return a non-null selection.
     */
    public final Loader onCreateLoader(int id, Bundle args) {
        ContentQuery contentQuery = MediaUtils.buildQuery(query.getType(), query.getKeyColumn(), query.getLKey(), query.getSKey());
        return new CursorLoader(getActivity(), contentQuery.uri, contentQuery.projection, contentQuery.selection.toString(), contentQuery.selectionArgs, contentQuery.sortOrder);
    }

    /**
     * Dispatches on the loader id, which equals query.getType(); the list adapter must be a
     * LibraryDetailAdapter for the casts below.
     */
    private synchronized void bindCursor(final Loader loader, final Cursor data) {
        try {
            ListAdapter listAdapter = getListAdapter();
            switch (loader.getId()) {
                case 5:
                case 6:
                case 13:
                    // Grouping runs only on the first load. Later loads reuse ids and details, so
                    // a changed cursor does not change the grouped list.
                    if (ids == null) {
                        details = new HashMap();
                        ids = new ArrayList();
                        // Example: type 6 rows with album_id 4, 4, 9 give ids [4, 9], each mapped
                        // to album_id, album and artist from its first row.
                        while (data.moveToNext()) {
                            // The query type equals the loader id here, so only the case matching
                            // the outer case runs.
                            switch (query.getType()) {
                                case 5:
                                    // Type 5 is keyed by artist_id, but stores album_id and artist
                                    // as its two values.
                                    long artistId = data.getLong(data.getColumnIndex("artist_id"));
                                    if (!details.containsKey(artistId)) {
                                        String values[] = new String[2];
                                        values[0] = data.getString(data.getColumnIndex("album_id"));
                                        values[1] = data.getString(data.getColumnIndex("artist"));
                                        addDetail(artistId, values);
                                    }
                                    continue;
                                case 6:
                                    long id = data.getLong(data.getColumnIndex("album_id"));
                                    if (!details.containsKey(id)) {
                                        String values[] = new String[3];
                                        values[0] = data.getString(data.getColumnIndex("album_id"));
                                        values[1] = data.getString(data.getColumnIndex("album"));
                                        values[2] = data.getString(data.getColumnIndex("artist"));
                                        addDetail(id, values);
                                    }
                                    continue;
                                case 13:
                                    long albumId = data.getLong(data.getColumnIndex("album_id"));
                                    if (!details.containsKey(albumId)) {
                                        String values[] = new String[3];
                                        values[0] = data.getString(data.getColumnIndex("album_id"));
                                        values[1] = data.getString(data.getColumnIndex("album"));
                                        values[2] = data.getString(data.getColumnIndex("artist"));
                                        addDetail(albumId, values);
                                    }
                                    continue;
                            }
                        }
                    }
                    // For these types the header counts distinct keys (ids.size()), not cursor
                    // rows.
                    updateHeaderText(loader.getId(), data);
                    ((LibraryDetailAdapter) listAdapter).setData(ids, details, loader.getId());
                    break;
                case 8:
                    PlaybackService playbackService = PlaybackService.getInstance();
                    // Binds the raw cursor when it is empty or when no service instance exists.
                    if (!data.moveToFirst() || playbackService == null) {
                        updateHeaderText(loader.getId(), data);
                        ((LibraryDetailAdapter) listAdapter).setCursor(data, loader.getId());
                    } else {
                        // The query is built again only to reuse its projection as the in-memory
                        // cursor's columns. Each row adds three strings, so MatrixCursor requires
                        // that projection to have exactly three columns.
                        ContentQuery contentQuery = MediaUtils.buildQuery(query.getType(), query.getKeyColumn(), query.getLKey(), query.getSKey());
                        MatrixCursor matrixCursor = new MatrixCursor(contentQuery.projection);
                        Map songMap = playbackService.getAlbumInfo();
                        // Walks from the first row and keeps only songs found in the service's
                        // album info map, as the id plus the first two entries of their info
                        // array. Example: ids 11 and 12 with only 11 in the map give one row.
                        while (true) {
                            long songId = data.getLong(data.getColumnIndex("_id"));
                            String[] songInfo = (String[]) songMap.get(Long.valueOf(songId));
                            if (songInfo != null) {
                                matrixCursor.addRow(new String[]{String.valueOf(songId), songInfo[0], songInfo[1]});
                            }
                            // After the last row, the filtered cursor, not the loaded one, goes to
                            // both the header count and the adapter.
                            if (!data.moveToNext()) {
                                updateHeaderText(loader.getId(), matrixCursor);
                                ((LibraryDetailAdapter) listAdapter).setCursor(matrixCursor, loader.getId());
                                break;
                            }
                        }
                    }
                    break;
                // All other types show the loaded cursor as it is.
                default:
                    updateHeaderText(loader.getId(), data);
                    ((LibraryDetailAdapter) listAdapter).setCursor(data, loader.getId());
            }
        } catch (Exception e) {
        }
    }

    public final void onLoadFinished(Loader loader, Object data) {
        // The loader callbacks are raw-typed, so the result arrives as Object and is cast to
        // Cursor here.
        bindCursor(loader, (Cursor) data);
    }

    public final void onLoaderReset(Loader loader) {
        ((LibraryDetailAdapter) getListAdapter()).closeCursor();
    }

    public final void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter when the view is torn down. The header and adapter fields stay set,
        // so onActivityCreated can reuse them on the next view.
        try {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter != null && (listAdapter instanceof LibraryDetailAdapter)) {
                ((LibraryDetailAdapter) listAdapter).releaseLoader();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateHeaderText(int loaderId, Cursor data) {
        // Other loader ids leave the text empty and the header unchanged. Types 2 and 8 count
        // cursor rows, while 5, 6 and 13 count ids, so ids must already be filled for those.
        String text = "";
        switch (loaderId) {
            case 2:
            case 8:
                // Example: a type 8 load with 12 rows sets the header to the all_song string, then
                // " - 12 ", then the albums string.
                text = getResources().getString(R.string.all_song) + " - " + data.getCount() + " " + getResources().getString(R.string.albums);
                break;
            case 5:
                text = getResources().getString(R.string.all_album) + " - " + ids.size() + " " + getResources().getString(R.string.artists);
                break;
            case 6:
            case 13:
                text = getResources().getString(R.string.all_song) + " - " + ids.size() + " " + getResources().getString(R.string.albums);
                break;
        }
        if (text.length() > 0) {
            headerText.setText(text);
            headerText.setTypeface(MediaUtils.getBoldTypeface(getActivity()));
        }
    }

    /**
     * Keeps ids and details in step: ids gives the order and details gives each row's values.
     * Callers check containsKey first, so ids hold no duplicates.
     */
    private void addDetail(long id, String[] values) {
        details.put(id, values);
        ids.add(id);
    }

}
