/*
 * Lists the tracks of one MediaQuery in a CheckablePlaylistAdapter filled by a CursorLoader whose
 * id is the query type. The user can check rows, play them, save them as a new playlist, copy or
 * move them to another playlist, or delete them from the shown one. Deletion runs inside the menu
 * callback and saving inside handleMessage. Copy and move go through a picker dialog whose
 * PlaylistPickListener starts CopyTracksTask or MoveTracksTask; those tasks read model,
 * progressDialog and the adapter from this fragment and report back by sending message 13 to
 * handler. Delete and move reload the list through restartLoader with the model type as id.
 */
package com.belnefen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belnefen.adapter.CheckablePlaylistAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.adapter.PlaylistItemHolder;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.tree.ContentQuery;
import com.belnefen.utils.DragSortItemView;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.PlaylistUtils;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment for displaying a playlist of tracks, and perfoming operations on these.
 *
 */
public final class PlaylistFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, Handler.Callback {
	/**
	 * Holds this fragment so that restartLoader calls made from the menu and from handleMessage
	 * can pass the callbacks.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
	/**
	 * The activity, cast in onAttach; it receives the queries to open for a tapped row or for a
	 * play action.
	 */
	PlaylistOpener opener;
	View headerView;
	/**
	 * Read from the arguments in onCreate and replaced in onResume for type 12; MoveTracksTask
	 * also reads it to get the source playlist id.
	 */
	MediaQuery model;
	ImageView checkIcon;
	public int playlistType;
	/**
	 * Kept across onCreateView calls, so the layout is inflated once per instance and the same
	 * view is returned afterwards.
	 */
	View rootView = null;
	/**
	 * Bound to this fragment's handleMessage; the new-playlist dialog and the copy and move tasks
	 * post to it.
	 */
	final Handler handler = new Handler(this);
	/**
	 * Tracks the header toggle; playSelected(true) also sets it, so the next header click clears
	 * all checks.
	 */
	private boolean selectAll = false;
	/**
	 * Created and shown by PlaylistPickListener before a copy or move starts, and dismissed by the
	 * task that runs it.
	 */
	ProgressDialog progressDialog;

	/**
	 * The model travels in the arguments as a Serializable so onCreate can restore it after the
	 * fragment is recreated; onCreate needs that argument, so build the fragment through this
	 * method.
	 */
	public static PlaylistFragment newInstance(final MediaQuery model) {
		final PlaylistFragment fragment = new PlaylistFragment();
		final Bundle args = new Bundle();
		args.putSerializable("model", model);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
    public final void onAttach(final Activity activity) {
	    super.onAttach(activity);
	    this.opener = (PlaylistOpener) activity;
    }

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.loaderCallbacks = this;

		// Load the arguments
		final Bundle args = getArguments();

		if (args != null) {
			model = (MediaQuery) args.getSerializable("model");
		}
		// Throws NullPointerException when no model argument was supplied.
		playlistType = model.getType();

		setHasOptionsMenu(true);

	}

	/**
	 * True when the playback service is running and its current query has the same type and LKey
	 * as this fragment's model.
	 */
	private boolean isThisPlaylistPlaying() {

        if (PlaybackService.isRunning()) {
            final MediaQuery playingPlaylist = PlaybackService.getInstance().getCurrentQuery();

            if (playingPlaylist != null && playingPlaylist.getType() == model.getType()
                    && playingPlaylist.getLKey() == model.getLKey()) {
	            return true;
            }
        }

		return false;
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Refreshes highlighting and clears the adapter's stored positions every time the fragment
		// returns, because playback may have changed while it was hidden.
		final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) getListAdapter();
		adapter.setHighlightCurrent(isThisPlaylistPlaying());
		adapter.clearPositions();
		adapter.notifyDataSetInvalidated();

		getActivity().getActionBar().setTitle(model.getTitle());
		
		// A list of selected songs is rebuilt from the service's list when their counts differ
		if (model.getType() == 12) {
		    ArrayList<SongItem> selectList = null;
		    if (PlaybackService.isRunning()) {
		        selectList = PlaybackService.getInstance().getSongList();
		    }
		    
		    if (selectList != null && selectList.size() > 0 && adapter.getCount() != selectList.size()) {
	            // With song ids 7, 9 and 12 this builds "_id IN (7,9,12)", with commas between ids
	            // only.
	            final StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
	            for (int i = 0; i < selectList.size(); i++) {
	                selection.append(selectList.get(i).id);
	                if (i != selectList.size() - 1) {
	                    selection.append(",");
	                }
	            }
	            
	            selection.append(")");
	            MediaQueryBuilder mBuilder = new MediaQueryBuilder();
	            // The new query keeps the screen and type but takes the id list as its sKey, and
	            // reloading under the same loader id replaces the shown rows.
	            mBuilder.exeScreen = model.getExeScreen();
	            mBuilder.type = model.getType();
	            mBuilder.sKey = selection.toString();
	            
	            model = mBuilder.build();
	            getLoaderManager().restartLoader(model.getType(), null, this);
		    }
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	        final Bundle savedInstanceState) {
	    
		// Called only for its base-class work; its view is discarded in favour of the playlist
		// layout.
		super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
		    rootView = inflater.inflate(R.layout.media_playlist, container, false);
		    headerView = rootView.findViewById(R.id.header_layout);
		    // Tapping the header toggles all checks through onClick.
		    headerView.setOnClickListener(this);
		    checkIcon = (ImageView) rootView.findViewById(R.id.img_check);
        }
        
		return rootView;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loader ids equal the model type. If a loader already exists and this instance has its
		// adapter, the adapter is kept; a fragment recreated with the activity (rotation) finds the
		// retained loader without an adapter, and initLoader hands that loader's data to it.
		Loader<Cursor> loader = getLoaderManager().getLoader(model.getType());
		if (loader == null || getListAdapter() == null) {
			setListAdapter(new CheckablePlaylistAdapter(getActivity()));
			getLoaderManager().initLoader(model.getType(), null,this);
		}

        getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
        getListView().setFastScrollEnabled(true);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

        if (headerView != null) {
            headerView.setVisibility(View.GONE);
            headerView = null;
        }
	}

	@Override
	public final void onListItemClick(final ListView l, final View v, final int position, final long id) {
	    // The row is a ViewGroup whose first child carries the id tag, under the same key that
	    // highlightNowPlaying reads.
	    final ViewGroup parent = (ViewGroup) v;
        final View itemView = parent.getChildAt(0);
        final Long lKey = (Long) itemView.getTag("MediaPlayListFragment".hashCode());
		
		// A missing or negative id means the row cannot be opened, and the tap is ignored.
		if (lKey != null && lKey >= 0) {
			// The opened query is this model with the row id as its extra argument, marked before
			// it is handed to the activity.
			MediaQuery modifiedModel = model.withLExtraArg(lKey);
			modifiedModel.mark();
            opener.openPlaylist(modifiedModel);
		}
	}

	@Override
	public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Always built from the current model, so after onResume replaces the model, a
		// restartLoader with the same id queries the new selection.
		final ContentQuery data = MediaUtils.buildQuery(model.getType(), model.getKeyColumn(), model.getLKey(), model.getSKey());
		return new CursorLoader(getActivity(), data.uri, data.projection, data.selection.toString(),
		        data.selectionArgs, data.sortOrder);
	}

	@Override
	public final void onLoadFinished(final Loader<Cursor> loader, final Cursor mediaCursor) {
        final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) getListAdapter();
        adapter.setHighlightCurrent(isThisPlaylistPlaying());
		// The loader id, equal to the model type, is passed along with the cursor.
		adapter.setCursor(loader.getId(), mediaCursor);
	}

	@Override
	public final void onLoaderReset(final Loader<Cursor> loader) {
		final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) getListAdapter();
		// Drops the adapter's reference to the old cursor before the loader closes it.
		adapter.swapCursor(null);
	}
	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Type 11 gets playlist_menu and every other type gets playlist_alter_menu.
		if (model.getType() == 11) {
			inflater.inflate(R.menu.playlist_menu, menu);
		} else {
			inflater.inflate(R.menu.playlist_alter_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final Activity ctx = getActivity();

		switch (item.getItemId()) {
			case R.id.playlist_play_all:
			    // Play all on an empty list only shows a toast.
			    if (getListAdapter().getCount() > 0) {
			        playSelected(true);
			    } else {
			        showToast(getString(R.string.empty_playlist));
			    }
				break;
			case R.id.playlist_selected:
				playSelected(false);
				break;
			case R.id.playlist_save_as:
				// Saving needs at least one checked row; the writing happens after the dialog is
				// dismissed, when handler runs message 12 with the dialog as obj.
				if (getCheckedIds().size() == 0) {
				    showToast(getString(R.string.check_empty_err));
				} else {
					final NewPlaylistDialog dialog = new NewPlaylistDialog(ctx, getString(R.string.save_as_new_playlist), null, 0L);
				    dialog.setDismissMessage(handler.obtainMessage(12, dialog));
				    dialog.show();
				}
				break;
			case R.id.playlist_copy_to:
			    showCopyMoveDialog(10);
				break;
			case R.id.playlist_move_to:
			    // Move and delete are refused while the service is playing this playlist as a
			    // type-11 query, since either would change the list being played.
			    if (isQueuePlaying()) {
			        showToast(getString(R.string.not_modify_playlist));
			    } else {
			        showCopyMoveDialog(11);
			    }
				break;
			case R.id.playlist_delete_from:
			    if (isQueuePlaying()) {
			        showToast(getString(R.string.not_modify_playlist));
			    } else {
			        final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) getListAdapter();
			        final ContentResolver resolver = getActivity().getContentResolver();
			        final long playlistId = model.getLKey();
			        final Cursor inCursor = adapter.getSourceCursor();
			        final HashMap<Long, Boolean> checked = adapter.getCheckedStates();
			        final String keyColumn = adapter.getKeyColumn();
			        final Uri outUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

			        // Delete removes AUDIO_ID values in batches of 50; 120 checked rows become
			        // deletes of 50, 50 and 20.
			        if (inCursor != null && inCursor.moveToFirst()) {
			            ArrayList<ContentValues> bulkValues = new ArrayList<ContentValues>();

			            do {
			                // checked is looked up with each row's key-column value, so the map
			                // must be keyed by that value.
			                boolean isChecked = checked.get(inCursor.getLong(inCursor.getColumnIndex(keyColumn)));
			                if (isChecked) {
			                    final ContentValues values = new ContentValues(1);
			                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, inCursor.getLong(inCursor.getColumnIndex(keyColumn)));
			                    bulkValues.add(values);
			                }
			                if (bulkValues.size() == 50) {
			                    PlaylistUtils.deleteFromPlaylist(resolver, bulkValues, outUri);
			                    bulkValues = new ArrayList<>();
			                }
			            } while (inCursor.moveToNext());

			            if (bulkValues.size() > 0) {
		                    PlaylistUtils.deleteFromPlaylist(resolver, bulkValues, outUri);
			            }
			        }
			        // Reloads under the same id so the removed tracks disappear from the list.
			        getLoaderManager().restartLoader(model.getType(), null, loaderCallbacks);
	                showToast(getActivity().getResources().getString(R.string.delete_complete));
			    }
				break;
		}

		// Returns the base-class result for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Unlike isThisPlaylistPlaying, this matches only a playing query of type 11 and ignores this
	 * model's own type.
	 */
	private boolean isQueuePlaying() {
        if (PlaybackService.isRunning()) {
            final MediaQuery playingPlaylist = PlaybackService.getInstance().getCurrentQuery();

            if (playingPlaylist != null && playingPlaylist.getType() == 11
                    && playingPlaylist.getLKey() == model.getLKey()) {
                return true;
            }
        }
        
        return false;
	}
	
	/**
	 * The ids come out in list order (the adapter keeps its rows in a LinkedHashMap).
	 */
	private ArrayList<Long> getCheckedIds() {
 		// Keeps the keys whose value is true, in the map's iteration order.
 		final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) getListAdapter();
		final HashMap<Long, Boolean> checked = adapter.getCheckedStates();
		final ArrayList<Long> checkedIds = new ArrayList<Long>();
		
		for (Map.Entry<Long, Boolean> entry : checked.entrySet()) {
			if (entry.getValue().booleanValue()) {
				checkedIds.add(entry.getKey());
			}
		}
		
		return checkedIds;
    }	
	
	private void playSelected(boolean playAll) {
	    // Checks every row first, so play all becomes play-selected over the whole list.
	    if (playAll){
            final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) getListAdapter();
            selectAll = true;
            adapter.setAllChecked(selectAll);
            adapter.notifyDataSetInvalidated();
	    }
	    final ArrayList<Long> checkedIds = getCheckedIds();
		
	    if (checkedIds.size() != 0) {
	    	final StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
	    	for (int i = 0; i < checkedIds.size(); i++) {
	    	    selection.append(checkedIds.get(i));
	    	    if (i != checkedIds.size() - 1) {
	    	        selection.append(",");
	    	    }
	    	}
	    	
	    	selection.append(")");
	    	final MediaQueryBuilder mBuilder = new MediaQueryBuilder();
	    	// The result is a type-12 query with screen 4 whose sKey is the id selection, the same
	    	// form that onResume rebuilds from the service's song list.
	    	mBuilder.exeScreen = 4;
	    	mBuilder.type = 12;
	    	mBuilder.sKey = selection.toString();
	    	opener.openPlaylist(mBuilder.build());
	    } else {
	    	showToast(getString(R.string.check_empty_err));
	    }
	}

	@Override
	public final void onClick(final View v) {
	    final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) getListAdapter();
	    // Flips the shared flag so header clicks alternate between check-all and clear-all, and
	    // the icon follows the new state.
	    selectAll = !selectAll;
	    adapter.setAllChecked(selectAll);
	    adapter.notifyDataSetInvalidated();
	    checkIcon.setBackgroundResource(selectAll ? R.drawable.icon_list_check_on: R.drawable.icon_list_check_off);
	}

	@Override
	public final boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 12:
				final NewPlaylistDialog dialog = (NewPlaylistDialog) msg.obj;
				// Nothing is written when the dialog closed without creating a playlist.
				if (dialog.isCreated()) {
					final String name = dialog.getPlaylistName();
					final CheckablePlaylistAdapter adapter = (CheckablePlaylistAdapter) getListAdapter();
					final ContentResolver resolver = getActivity().getContentResolver();
				    final Cursor inCursor = adapter.getSourceCursor();
				    final HashMap<Long, Boolean> checked = adapter.getCheckedStates();
				    final String keyColumn = adapter.getKeyColumn();
				    final long playlistId = PlaylistUtils.getOrCreatePlaylist(resolver, name);
		            
				    if (inCursor != null && inCursor.moveToFirst()) {
				        final int start = inCursor.getPosition();
				        ArrayList<ContentValues> bulkValues = new ArrayList<ContentValues>();
				        // idx numbers the saved tracks from 1 in cursor order, so three checked
				        // rows get play orders 1, 2 and 3.
				        int idx = 0;

					    do {
					        boolean isChecked = checked.get(inCursor.getLong(inCursor.getColumnIndex(keyColumn)));
					        if (isChecked) {
					            idx++;
	                            final ContentValues values = PlaylistUtils.valuesFromColumn(inCursor, keyColumn, idx);
	                            bulkValues.add(values);
	                        }
		                    // Inserts go in batches of 100, and the last partial batch is written
		                    // after the loop.
		                    if (bulkValues.size() == 100) {
		                        PlaylistUtils.bulkInsertToPlaylist(resolver, bulkValues, playlistId);
		                        bulkValues = new ArrayList<>();
		                    }  					        
					    } while (inCursor.moveToNext());
					    // Returns the adapter's shared cursor to its first row after the walk.
					    inCursor.moveToPosition(start);
					    
	                    if (bulkValues.size() > 0) {
	                        PlaylistUtils.bulkInsertToPlaylist(resolver, bulkValues, playlistId);
	                    }  					    
				    }
				    showToast(getActivity().getResources().getString(R.string.save_complete));
				}				
		    case 13:
		        // arg1 10 comes from CopyTracksTask and 11 from MoveTracksTask; only a move
		        // reloads, because only a move removes rows from the shown playlist.
		        if (msg.arg1 == 10) {        
		            showToast(getActivity().getResources().getString(R.string.copy_complete));
		        } else if (msg.arg1 == 11) {
		            getLoaderManager().restartLoader(model.getType(), null, loaderCallbacks);
		            showToast(getActivity().getResources().getString(R.string.move_complete));
		        }
		        break;
		}
		
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	
	private void showToast(String msg) {
	    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * operation is 10 for copy or 11 for move and is passed to PlaylistPickListener as its mode.
	 */
	private void showCopyMoveDialog(int operation) {
	    if (getCheckedIds().size() == 0) {
	        showToast(getString(R.string.check_empty_err));
	    } else {
        	final Dialog dialog = new Dialog(getActivity());
        	
    		dialog.setContentView(R.layout.playlist_dialog);
    		dialog.setTitle(getActivity().getResources().getString(R.string.playlists));

			// Fills the dialog list from the type-10 query; the cursor goes straight to
			// PlaylistDialogAdapter, and PlaylistPickListener later reads each tapped row's tag as
			// the target playlist id.
			final ContentQuery q = MediaUtils.buildQuery(10, "invalid-x", -9999L, "invalid-x");
    		final ContentResolver resolver = getActivity().getContentResolver();
    		
    		Cursor cursor = resolver.query(q.uri, q.projection, q.selection.toString(), q.selectionArgs, q.sortOrder);
    		ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);
    		listView.setAdapter(new PlaylistDialogAdapter(getActivity(), cursor));
    		// The listener keeps this fragment and the dialog, so it can dismiss the dialog and
    		// start the copy or move.
    		listView.setOnItemClickListener(new PlaylistPickListener(this, dialog, operation));
    		dialog.show();
	    }
	}

    /**
     * Acts only on type-11 lists shown by a CursorAdapter, and only on rows currently on screen;
     * an exception leaves the remaining rows unchanged.
     */
    public final void highlightNowPlaying() {
        final ListAdapter adapter = getListAdapter();

        try {
            if (adapter == null || !(adapter instanceof CursorAdapter)
                    || model == null || model.getType() != 11) {
                return;
            }

            final ListView listView = getListView();
            final PlaybackService playbackService = PlaybackService.getInstance();

            if (listView == null || playbackService == null || !playbackService.hasCurrentTrack()) {
                return;
            }

            final long currentSongId = playbackService.getCurrentSong().id;

            for (int i = listView.getFirstVisiblePosition(); i <= listView
                    .getLastVisiblePosition(); i++) {
                // Visible positions count header rows, so subtracting the header count gives the
                // adapter position; the child index is relative to the first visible position.
                final int position = i - listView.getHeaderViewsCount();
                View v = listView.getChildAt(i - listView.getFirstVisiblePosition());
                // Drag-sort wrappers are unwrapped so the tags are read from the row view itself.
                if (v instanceof DragSortItemView) {
                    v = ((DragSortItemView)v).getChildAt(0);
                }
                
                if (position >= 0 && position < adapter.getCount() && v != null) {
                    final Long songId = (Long) v.getTag("MediaPlayListFragment".hashCode());
                    if (songId != null && songId >= 0) {
                        final PlaylistItemHolder holder = (PlaylistItemHolder) v.getTag("MediaPlayListCursorAdapter".hashCode());
                        
                        // The playing track takes the accent color and shows the speaker icon.
                        // Other rows get the normal text colors back and hide the icon, because
                        // row views are reused.
                        if (holder != null && currentSongId == songId.longValue()) {
                            holder.titleView.setTextColor(BelnefenApplication.accentColor);
                            holder.artistView.setTextColor(BelnefenApplication.accentColor);
                            holder.albumView.setTextColor(BelnefenApplication.accentColor);
                            holder.speakerView.setVisibility(View.VISIBLE);
                        } else {
                            holder.titleView.setTextColor(BelnefenApplication.textSelector);
                            holder.artistView.setTextColor(BelnefenApplication.subTextSelector);
                            holder.albumView.setTextColor(BelnefenApplication.subTextSelector);
                            holder.speakerView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }
}
