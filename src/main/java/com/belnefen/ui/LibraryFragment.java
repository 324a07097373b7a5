/*
 * Shows one media list described by a MediaQuery taken from the fragment arguments. The list is
 * loaded through LoaderManager cursor loaders whose id equals the query type, plus a second loader
 * with id 15 whose cursor only feeds the MusicIndexer side index. Every loaded cursor passes
 * through bindCursor, which for types 1 and 2 first rebuilds the rows from name maps cached in
 * PlaybackService and then hands them to the adapter and the header text. Row clicks, context-menu
 * items and the shuffle button turn the tapped row's tag metadata into a new MediaQuery for the
 * hosting MainNavigator. Playlist edits are sent as messages to a Handler on a background
 * HandlerThread, which lives from onCreate to onDestroy.
 */
package com.belnefen.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.LibraryAdapter;
import com.belnefen.adapter.LibraryCursorAdapter;
import com.belnefen.adapter.LibraryRowHolder;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.service.PlaybackService;
import com.belnefen.tree.ContentQuery;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.PlaylistUtils;
import com.belnefen.view.IndexerListener;
import com.belnefen.view.MusicIndexer;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.util.Map;

/**
 * The fragment is its own listener for loaders, handler messages, the shuffle button, list
 * scrolling and index touches, so most callbacks branch on model.getType() or on the loader or
 * message id.
 */
public final class LibraryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback, View.OnClickListener, AbsListView.OnScrollListener, IndexerListener {

    /**
     * Set once in onCreate from the model's type; onActivityCreated declares a local with the same
     * name and value, and the other methods read model.getType() directly.
     */
    public int listType;
    
    /**
     * Hosting activity, cast in onAttach; every query opened from this list is passed to its
     * openQuery.
     */
    MainNavigator navigator;
    
    /**
     * Query this list shows, read back in onCreate from the "model" argument written by
     * newInstance. Its type picks the loader id, the header and footer layout, the adapter class
     * and the click behaviour.
     */
    private MediaQuery model;

    /**
     * Header label filled by updateHeaderText; it is assigned only for types 1, 2, 3 and 7, and
     * updateHeaderText returns before touching it for any other id.
     */
    private TextView headerText;
    /**
     * Footer label with the song count, created only for types 3 and 7.
     */
    private TextView footerText;
    /**
     * Found as an ImageButton but held as ImageView; updateHeaderText hides it when the list has
     * at most one song.
     */
    private ImageView shuffleButton;
    /**
     * Kept in a field so that a re-created view can attach the same header again instead of
     * inflating a new one.
     */
    private View headerView = null;
    /**
     * Created only for types 3 and 7, and re-attached like headerView when the view is rebuilt.
     */
    private View footerView = null;
    /**
     * Clickable label in the header of the type 10 list, bound to PlayingQueueClickListener.
     */
    private TextView playlistHeaderText;
    /**
     * Bound to the looper of the thread started in onCreate, so handleMessage runs off the UI
     * thread.
     */
    private Handler handler;
    
    /* Fast scroll variables */
    private MusicIndexer indexer = null;
    /**
     * Set when a touch scroll starts while the indexer is invisible; an idle or fling state later
     * clears it and shows the indexer again.
     */
    private boolean indexerWasHidden;
    /**
     * Floating letter shown while the index is touched; it stays null until loader 15 delivers and
     * the index has been built.
     */
    TextView indexCharView = null;

    /**
     * All loaders, including loader 15, share this callback; bindCursor tells them apart by loader
     * id.
     */
    @Override
    public final void onLoadFinished( Loader<Cursor> loader, Cursor data ) {
        bindCursor( loader, data );
    }
    
    /**
     * The model travels as a Serializable under the key "model", which is the key onCreate reads.
     * The fragment must be made this way because onCreate uses the model without a null check.
     */
    public static LibraryFragment newInstance( MediaQuery model ) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putSerializable( "model", model );
        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Throws ClassCastException at attach time if the activity does not implement MainNavigator.
     */
    @Override
    public final void onAttach( Activity activity ) {
        super.onAttach( activity );
        navigator = (( MainNavigator ) activity);
    }

    /**
     * Reads the model, then starts the worker thread whose looper handles playlist messages until
     * onDestroy quits it.
     */
    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        Bundle args = getArguments();
        if ( args != null ) {
            model = ( MediaQuery ) args.getSerializable( "model" );
        }
        // Without arguments the model stays null and this call throws, so newInstance is a
        // precondition.
        listType = model.getType();
        
        // The thread is named after the class and runs at the lowest priority, because it only
        // serves the playlist create, rename, delete and duplicate messages.
        HandlerThread thread = new HandlerThread( getClass().getName(), Process.THREAD_PRIORITY_LOWEST );
        thread.start();
        // Messages posted to this handler reach handleMessage on the worker thread.
        handler = new Handler( thread.getLooper(), this );
        
    }
    
    /**
     * On Resume
     */
    @Override
    public final void onResume() {
        // Only lists backed by LibraryCursorAdapter (types 1, 2, 3 and 7) refresh here. Their
        // headers follow the current playback state, and their loaders restart so that data
        // changed while paused shows up.
        super.onResume();
        
        ListAdapter adapter = getListAdapter();
        if ( adapter != null && adapter instanceof CursorAdapter ) {
            LibraryCursorAdapter cursorAdapter = ( LibraryCursorAdapter ) adapter;
            // isPlayingThisList compares only the type, so this flag reflects whether any query of
            // the same type is playing.
            cursorAdapter.setShowHeaders( isPlayingThisList() );
            // Invalidating forces rows to be rebound with the new header flag before the restarted
            // loaders deliver fresh cursors.
            cursorAdapter.notifyDataSetInvalidated();
            
            /* Restarting catalog cursor only for artist, album and song lists */
            if ( model.getType() == 1 || model.getType() == 2
                    || model.getType() == 3 ) {
                
                // restartLoader creates loader 15 if it does not exist yet, so for type 3 it also
                // runs here when onActivityCreated skipped it.
                getLoaderManager().restartLoader( 15, null, this );
            }
            // The main loader's id is the list type, matching the initLoader calls in
            // onActivityCreated.
            getLoaderManager().restartLoader( model.getType(), null, this );
        }
        
        ActionBar actionBar = getActivity().getActionBar();
        // The action bar is shown again in case another screen hid it, then titled with the
        // query's title.
        if ( !actionBar.isShowing() ) actionBar.show();
        actionBar.setTitle( model.getTitle() );
        
    }
    
    /* Create view */
    @Override
    public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Inflated without a parent and not attached; the ListFragment places the returned view
        // itself.
        return inflater.inflate( R.layout.fragment_library, null, false );
    }
    
    @Override
    public final void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        int listType = model.getType();
        
        LoaderManager loader = getLoaderManager();
        // A loader with this id already exists when the view is re-created while the fragment
        // instance and its loaders survive. In that case the header, footer and adapter kept in
        // fields from the first creation are reused and only attached again to the new ListView.
        // A fragment recreated with the activity (rotation) finds the retained loader without an
        // adapter, so it is built as new and initLoader hands it the loader's data.
        if ( loader.getLoader( listType ) != null && getListAdapter() != null ) {
            // Before Android 4.4 a ListView refuses addHeaderView once an adapter is set, so the
            // adapter is removed, the header added and the same adapter put back.
            if ( headerView != null ) {
                ListAdapter adapter = getListAdapter();
                setListAdapter( null );
                getListView().addHeaderView( headerView );
                setListAdapter( adapter );
            }
            // Re-attached as non-selectable with no data object, which differs from the plain
            // addFooterView used on first creation.
            if ( footerView != null ) getListView().addFooterView( footerView, null, false );
            
            // Type 10 needs the options menu again for the new-playlist item. Types 1, 2, 3 and 7
            // need only the context menu, and types 4 and 13 get neither.
            if ( listType == 10 ) {
                registerForContextMenu( getListView() );
                setHasOptionsMenu( true );
            } else if ( listType == 1 || listType == 2 ||
                    listType == 7 || listType == 3 ) {
                registerForContextMenu( getListView() );
            }
        } else {
            // Each branch adds any header or footer before calling setListAdapter, for the same
            // pre-4.4 ListView rule, and then starts the loaders.
            switch ( listType ) {
                case 1: {
                    /* Initialize catalog counter header */
                    addInfoHeader();
                    // Type 1 gets an info header that opens a query through AlbumsClickListener,
                    // and a second loader, 15, for the side index.
                    headerView.setOnClickListener( new AlbumsClickListener( this ) );
                    setListAdapter( new LibraryCursorAdapter( getActivity() ) );
                    registerForContextMenu( getListView() );
                    loader.initLoader( listType, null, this );
                    /* Loading catalog cursor for further details */
                    loader.initLoader( 15, null, this );
                } break;
                
                case 2: {
                    addInfoHeader();
                    // Same layout as type 1, but the header click goes to SongsClickListener.
                    headerView.setOnClickListener( new SongsClickListener( this ) );
                    setListAdapter( new LibraryCursorAdapter( getActivity() ) );
                    registerForContextMenu( getListView() );
                    loader.initLoader( listType, null, this );
                    loader.initLoader( 15, null, this );
                } break;
                
                case 3:
                case 7: {
                    /* Inflating list header layout */
                    headerView = LayoutInflater.from( getActivity() ).inflate( R.layout.library_list_header, null );
                    headerText = ( TextView ) headerView.findViewById( R.id.tv_sub_text );
                    shuffleButton = ( ImageButton ) headerView.findViewById( R.id.ib_shuffle );
                    // The shuffle icon is chosen to match the dark or light theme stored in
                    // BelnefenApplication.currentTheme.
                    if ( BelnefenApplication.currentTheme == R.style.DarkTheme ) {
                        shuffleButton.setImageResource( R.drawable.icon_shuffle_dark );
                    } else {
                        shuffleButton.setImageResource( R.drawable.icon_shuffle );
                    }
                    // onClick only handles types 3 and 7, which are the only lists that register
                    // this listener.
                    shuffleButton.setOnClickListener( this );
                    /* Inflating list footer layout */
                    footerView = LayoutInflater.from( getActivity() ).inflate( R.layout.library_list_footer, null );
                    footerText = ( TextView ) footerView.findViewById( R.id.tv_main_text );
                    getListView().addHeaderView( headerView );
                    getListView().addFooterView( footerView );
                    
                    setListAdapter( new LibraryCursorAdapter( getActivity() ) );
                    registerForContextMenu( getListView() );
                    loader.initLoader( listType, null, this );
                    
                    // Load catalog cursor only for sort order 0
                    if ( listType == 3 && AppPrefs.getSortOrder( getActivity() ) == 0 ) {
                        // Type 7 never starts loader 15, so its indexer stays null, and
                        // onScrollStateChanged keeps the built-in fast scroll on for it.
                        loader.initLoader( 15, null, this );
                    }
                } break;
                
                case 4:
                case 13: {
                    // Types 4 and 13 use the non-cursor LibraryAdapter with no header, footer or
                    // context menu.
                    setListAdapter( new LibraryAdapter( getActivity() ) );
                    loader.initLoader( listType, null, this );
                } break;
                
                case 10: {
                    /* Inflate playlist header layout */
                    headerView = LayoutInflater.from( getActivity() ).inflate( R.layout.library_list_playlist_header, null );
                    // The playlist header label is made bold and opens the playing queue through
                    // PlayingQueueClickListener.
                    playlistHeaderText = ( TextView ) headerView.findViewById( R.id.current_playlist );
                    playlistHeaderText.setTypeface( MediaUtils.getBoldTypeface( getActivity() ) );
                    playlistHeaderText.setOnClickListener( new PlayingQueueClickListener( this ) );
                    getListView().addHeaderView( headerView );
                    /* Create adapter */
                    LibraryAdapter adapter = new LibraryAdapter( getActivity() );
                    // Rows of the type 10 adapter get ContextMenuClickListener, and the list is
                    // also registered for long-press context menus.
                    adapter.setClickListener( new ContextMenuClickListener( this ) );
                    setListAdapter( adapter );
                    loader.initLoader( listType, null, this );
                    registerForContextMenu( getListView() );
                    setHasOptionsMenu( true );
                } break;
            }
        }
        
        // The scroll listener is set on every creation path, because onScrollStateChanged switches
        // between the built-in fast scroll and the MusicIndexer.
        getListView().setOnScrollListener( this );
        // Lists that get a MusicIndexer from loader 15 (types 1, 2, and 3 with sort order 0) turn
        // the built-in fast scroll off so the two do not overlap; all other lists keep it on.
        if ( listType == 1 || listType == 2 ||
                ( listType == 3 && AppPrefs.getSortOrder(getActivity()) == 0 ) ) {
            getListView().setFastScrollEnabled( false );
        } else {
            getListView().setFastScrollEnabled( true );
        }

    }
    
    /**
     * Must run before setListAdapter, since it adds the inflated info header to the ListView;
     * headerText points to its main label.
     */
    private void addInfoHeader() {
        headerView = LayoutInflater.from( getActivity() ).inflate( R.layout.library_list_info_header, null );
        headerText = ( TextView ) headerView.findViewById( R.id.tv_main_text );
        getListView().addHeaderView( headerView );
    }
    
    /**
     * Returns true when PlaybackService is running and its current query has the same type as this
     * list. Keys are not compared, so two different type 3 lists both count as playing.
     */
    private boolean isPlayingThisList() {
        if ( PlaybackService.isRunning() ) {
            MediaQuery playingModel = PlaybackService.getInstance().getCurrentQuery();
            return ( playingModel != null && playingModel.getType() == model.getType() );
        } else {
            return false;
        }
    }
    
    /**
     * Only the new-playlist item is handled here. Its dialog starts with no name and id 0, and on
     * dismiss it delivers message 11 carrying itself to the worker handler.
     */
    @Override
    public final boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.playlist_create_new: {
                NewPlaylistDialog dialog = new NewPlaylistDialog( 
                        getActivity(), getString( R.string.playlist_create_new ), null, 0 );
                dialog.setDismissMessage( handler.obtainMessage( 11, dialog ) );
                dialog.show();
            } break;
        }
        // The super call's result is returned, so the click is not reported as consumed here.
        return super.onOptionsItemSelected( item );
    }
    
    /**
     * Called only for type 10, the one list that calls setHasOptionsMenu(true).
     */
    @Override
    public final void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        /* Add playlists menu item */
        inflater.inflate( R.menu.playlist_main_menu, menu );
        super.onCreateOptionsMenu( menu, inflater );
    }
    
    /**
     * Rows carry a String[] under the tag key "LibraryFragment".hashCode(). Header and footer
     * views have no such tag and are ignored. metadata[0] is usually a numeric id and metadata[1]
     * a display name.
     */
    @Override
    public final void onListItemClick( ListView l, View v, int position, long id ) {
        String metadata[] = ( String[] ) v.getTag( "LibraryFragment".hashCode() );
        if ( metadata != null ) {
            MediaQuery nextModel = null;
            switch ( model.getType() ) {
                // Opens a type 8 query on screen 2, keyed by the row id and titled with the row's
                // name.
                case 1: {
                    MediaQueryBuilder builder = new MediaQueryBuilder();
                    builder.exeScreen = 2;
                    builder.type = 8;
                    builder.lKey = Long.valueOf( metadata[ 0 ] );
                    builder.title = metadata[ 1 ];
                    nextModel = builder.build();
                } break;
                
                // Opens a type 9 query filtered on album_id, titled with the generic albums
                // string.
                case 2: {
                    MediaQueryBuilder builder = new MediaQueryBuilder();
                    builder.exeScreen = 3;
                    builder.type = 9;
                    builder.keyColumn = "album_id";
                    builder.lKey = Long.valueOf( metadata[ 0 ] );
                    builder.title = getResources().getString( R.string.albums );
                    nextModel = builder.build();
                } break;
                
                case 3:
                case 7: {
                    // Reuses this list's query with the tapped row's id as the extra argument;
                    // mark and skipNextCompare are applied to the copy before it is opened.
                    nextModel = model.withLExtraArg( Long.valueOf( metadata[ 0 ] ).longValue() );
                    nextModel.mark();
                    nextModel.skipNextCompare();
                } break;
                
                case 4: {
                    // A blank name such as "   " trims to length 0, so a toast is shown and
                    // nothing opens; a null name skips this check.
                    if ( metadata[ 1 ] != null && metadata[ 1 ].trim().length() <= 0 ) {
                        showToast( getString( R.string.genre_wrong_name ) );
                        return;
                    }
                    MediaQueryBuilder builder = new MediaQueryBuilder();
                    builder.exeScreen = 2;
                    builder.type = 5;
                    builder.lKey = Long.valueOf( metadata[ 0 ] );
                    builder.title = metadata[ 1 ];
                    nextModel = builder.build();
                } break;
                
                // A playlist row opens a type 11 query on screen 5 keyed by the playlist id.
                case 10: {
                    MediaQueryBuilder builder = new MediaQueryBuilder();
                    builder.exeScreen = 5;
                    builder.type = 11;
                    builder.lKey = Long.valueOf( metadata[ 0 ] );
                    builder.title = metadata[ 1 ];
                    nextModel = builder.build();
                } break;
                
                case 13: {
                    try {
                        // For type 13 a non-null metadata[1] is parsed as an album id. When
                        // metadata[1] is null, the composer string in metadata[0] becomes the key
                        // of a type 13 query instead.
                        if ( metadata[ 1 ] != null ) {
                            if(metadata[1].trim().length() > 0) {
                                MediaQueryBuilder builder = new MediaQueryBuilder();
                                builder.exeScreen = 3;
                                builder.type = 9;
                                builder.keyColumn = "album_id";
                                builder.lKey = Long.valueOf( metadata[ 1 ] );
                                builder.title = getResources().getString( R.string.albums );
                                nextModel = builder.build();
                            } else {
                                showToast( getString( R.string.composer_wrong_name ) );
                                return;
                            }
                            
                        } else if(metadata[0] != null && metadata[0].trim().length() > 0) {
                            MediaQueryBuilder builder = new MediaQueryBuilder();
                            builder.exeScreen = 2;
                            builder.type = 13;
                            builder.keyColumn = "composer";
                            builder.sKey = metadata[ 0 ];
                            builder.title = metadata[ 0 ];
                            nextModel = builder.build();
                        } else {
                            showToast( getString( R.string.composer_wrong_name ) );
                            return;
                        }
                    } catch ( Exception e ) {
                        // A metadata[1] that is not a number makes Long.valueOf throw
                        // NumberFormatException; it ends here as a toast, and nextModel stays
                        // null.
                        nextModel = null;
                        showToast( getString( R.string.composer_wrong_name ) );
                    }
                }break;
            }
            navigator.openQuery( nextModel );
        }
    }

    /**
     * loaderId and args are ignored, so the main loader and loader 15 run the same query. Loader
     * 15 therefore returns the same rows and is only read differently in bindCursor.
     */
    @Override
    public final Loader<Cursor> onCreateLoader( int loaderId, Bundle args ) {
        ContentQuery query = MediaUtils.buildQuery( model.getType(), model.getKeyColumn(), model.getLKey(), model.getSKey() );
        // selection is turned into a String with toString() before it is handed to the
        // CursorLoader.
        return new CursorLoader( getActivity(), query.uri, query.projection, query.selection.toString(), query.selectionArgs, query.sortOrder );
    }
    
    /**
     * Synchronized because the main loader and loader 15 can finish one after the other and both
     * touch the indexer and adapter fields.
     */
    private synchronized void bindCursor( Loader<Cursor> loader, Cursor cursor ) {
        try {
            int loaderId = loader.getId();
            PlaybackService service =  PlaybackService.getInstance();
            
            // Loader 15 never touches the adapter; it only builds the side index and picks up the
            // floating letter view.
            if ( loaderId == 15 ) {
                /* 
                 * This cursor has been loaded only to extract values for artist.
                 * Album name and song name to use in MusicIndexer as index sides
                 * or fast scroll  
                 */
                indexer = ( MusicIndexer ) getView().findViewById( R.id.section_indexer );
                indexer.setOnIndexerListener( this );
                
                // If the cursor is empty or PlaybackService has no instance, types 1 and 2 skip
                // the rebuilt rows and fall through to the indexing by column name below.
                if ( cursor.moveToFirst() && service != null ) {
                    if ( model.getType() == 1 ) {
                        ContentQuery query = MediaUtils.buildQuery( model.getType(), model.getKeyColumn(), model.getLKey(), model.getSKey() );
                        // Only ids found in the service's artist map become rows. Example: ids 4,
                        // 7 and 9 with a map holding 4 and 9 give two rows, (4, name) and (9,
                        // name), and id 7 is dropped.
                        MatrixCursor fakeCursor = new MatrixCursor( query.projection );
                        long id;
                        String artist;
                        Map<Long, String> artists = service.getArtistNames();
                        do {
                            id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                            artist = artists.get( id );
                            if ( artist != null ) fakeCursor.addRow( new String[] { String.valueOf( id ), artist } );
                        } while ( cursor.moveToNext() );
                        /* Building index */
                        indexer.buildIndex( 1, fakeCursor );
                        // The index was built on column 1 of the rebuilt cursor, the artist name
                        // column added in the loop above.
                        indexCharView = ( TextView ) getView().findViewById( R.id.index_char );
                        return;
                    } else if ( model.getType() == 2 ) {
                        ContentQuery query = MediaUtils.buildQuery( model.getType(), model.getKeyColumn(), model.getLKey (), model.getSKey() );
                        MatrixCursor fakeCursor = new MatrixCursor( query.projection );
                        long id;
                        String[] album;
                        // Each album entry supplies two strings, and the index is then built on
                        // column 2, which holds album[1].
                        Map<Long, String[]> albums = service.getAlbumInfo();
                        do {
                            id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                            album = albums.get( id );
                            if ( album != null ) fakeCursor.addRow( new String[] { String.valueOf( id ), album[0], album[1] } );
                        } while ( cursor.moveToNext() );
                        
                        /* Building index */
                        indexer.buildIndex( 2, fakeCursor );
                        indexCharView = ( TextView ) getView().findViewById( R.id.index_char );
                        return;
                    }
                }
                
                // Other lists index the raw cursor by a MediaStore column chosen from the list
                // type and looked up by name.
                String key;
                switch ( model.getType() ) {
                    case 1: case 8: {
                        key = MediaStore.Audio.Media.ARTIST;
                    } break;
                    
                    case 2: {
                        key = MediaStore.Audio.Media.ALBUM;
                    } break;
                    
                    case 3: {
                        key = MediaStore.Audio.Media.TITLE;
                    } break;
                    
                    default: key = "";
                }
                
                /* Building index */
                indexer.buildIndex( cursor.getColumnIndex( key ), cursor );
                // The floating letter view is looked up only after an index exists, so
                // onIndexSelected and onIndexReleased do nothing before that.
                indexCharView = ( TextView ) getView().findViewById( R.id.index_char );
            } else {
                ListAdapter adapter = getListAdapter();
                // The header is first set from the raw cursor. Types 1 and 2 set it again from the
                // rebuilt cursor, so the count they show is the number of rows kept, for example
                // 10 when 12 ids load but only 10 are in the service map.
                updateHeaderText( loaderId, cursor );
                
                // Only the cursor adapter gets rebuilt rows; LibraryAdapter always receives the
                // raw cursor.
                if ( adapter instanceof CursorAdapter ) {
                    
                    if ( cursor.moveToFirst() && service != null ) {
                        // Same artist-map filter as in the loader 15 branch, but here the result
                        // becomes the adapter's cursor.
                        if ( loaderId == 1 ) {
                            ContentQuery query = MediaUtils.buildQuery( model.getType(), model.getKeyColumn(), model.getLKey(), model.getSKey() );
                            MatrixCursor fakeCursor = new MatrixCursor( query.projection );
                            long id;
                            String artist;
                            Map<Long, String> artists = service.getArtistNames();
                            do {
                                id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                                artist = artists.get( id );
                                if ( artist != null ) fakeCursor.addRow( new String[] { String.valueOf( id ), artist } );
                            } while ( cursor.moveToNext() );
                            ((LibraryCursorAdapter) adapter).setShowHeaders( isPlayingThisList() );
                            ((LibraryCursorAdapter) adapter).setCursor( fakeCursor, loaderId );
                            // Repeated with the filtered cursor so that the header count matches
                            // the rows the adapter shows.
                            updateHeaderText( loaderId, fakeCursor );
                            /* List cursor swapped, return */
                            return;
                        } else if ( loaderId == 2 ) {
                            // Album rows are rebuilt from service.getAlbumInfo() as (id, album[0],
                            // album[1]); ids missing from the map are left out.
                            ContentQuery query = MediaUtils.buildQuery( model.getType(), model.getKeyColumn(), model.getLKey(), model.getSKey() );
                            MatrixCursor fakeCursor = new MatrixCursor( query.projection );
                            long id;
                            String album[];
                            Map<Long, String[]> albums = service.getAlbumInfo();
                            do {
                                id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
                                album = albums.get( id );
                                if ( album != null ) fakeCursor.addRow( new String[] { String.valueOf( id ), album[0], album[1] } );
                            } while ( cursor.moveToNext() );
                            /* Swapping cursor */
                            ((LibraryCursorAdapter) adapter).setShowHeaders( isPlayingThisList() );
                            ((LibraryCursorAdapter) adapter).setCursor( fakeCursor, loaderId );
                            updateHeaderText( loaderId, fakeCursor );
                            /* List cursor swapped, return */
                            return;
                        }
                    }
                    ((LibraryCursorAdapter) adapter).setShowHeaders( isPlayingThisList() );
                    ((LibraryCursorAdapter) adapter).setCursor( cursor, loader.getId() );
                } else if ( adapter instanceof BaseAdapter ) {
                    ((LibraryAdapter) adapter).setData( cursor, loader.getId() );
                }
            }
        } catch ( Exception ex ) {
        }
    }
    
    /**
     * The adapter outlives the view, because onActivityCreated reuses it, so only its pending art
     * loading is cancelled here.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        
        try {
            ListAdapter adapter = getListAdapter();
            if ( adapter != null && adapter instanceof CursorAdapter ) {
                ((LibraryCursorAdapter) adapter).cancelArtLoading();
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs after the view is gone; quitting the looper ends the worker thread started in onCreate.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The playlist-edit handler's thread ends with the fragment.
        handler.getLooper().quit();
    }
        
    /**
     * Fabric a model for given type and keyword
     * @param listType, type for musicQuery
     * @param key, keyword for query
     */
    public static MediaQuery createModel( int listType, long key ) {
        MediaQuery model = null;
        // Turns a row of the given list type into a type 3 query on screen 4 filtered by the
        // matching column. Example: createModel(2, 42) gives a type 3 query with album_id 42. Type
        // 10 gives a type 11 query keyed by the playlist id, and any other type returns null.
        switch ( listType ) {
            case 1: case 5: {
                MediaQueryBuilder builder = new MediaQueryBuilder();
                builder.exeScreen = 4;
                builder.type = 3;
                builder.keyColumn = "artist_id";
                builder.lKey = key;
                model = builder.build();
            } break;
        
            case 2: case 6: case 8: {
                MediaQueryBuilder builder = new MediaQueryBuilder();
                
                builder.exeScreen = 4;
                builder.type = 3;
                builder.keyColumn = "album_id";
                builder.lKey = key;
                model = builder.build();
            } break;
            
            case 3: case 7: {
                MediaQueryBuilder builder = new MediaQueryBuilder();
                builder.exeScreen = 4;
                builder.type = 3;
                builder.keyColumn = MediaStore.Audio.Media._ID;
                builder.lKey = key;
                model = builder.build();
            } break;
            
            case 10: {
            	MediaQueryBuilder builder = new MediaQueryBuilder();
            	builder.exeScreen = 4;
            	builder.type = 11;
            	builder.lKey = key;
            	model = builder.build();
            } break;   
            
        }
        return model;
    }
    
    /**
     * Restarts only the main list loader, not loader 15. Playlist edits call it from the background
     * handler thread, so the restart is run on the UI thread, where the loader manager is used.
     */
    public final void reloadLoader() {
        // The lambda passes this fragment as the callbacks, so the restarted loader again reports
        // to onLoadFinished.
        getActivity().runOnUiThread( () -> getLoaderManager().restartLoader( model.getType(), null, this ) );
    }
    
    /** 
     * Update header text
     * @param listType, id of current list
     * @param cursor, loaded cursor
     */
    private void updateHeaderText( int listType, Cursor cursor ) {
        // The first parameter is the loader id, which equals the list type for every loader except
        // 15, and 15 never reaches this method.
        String text = "";
        switch ( listType ) {
            case 1: { 
                // Example: a loader 1 cursor with 10 rows gives "<all_album> - 10 <artists>".
                text = getResources().getString( R.string.all_album ) + " - " + cursor.getCount() + " " + getResources().getString( R.string.artists );
            } break;
        
            case 2: { 
                text = getResources().getString( R.string.all_song ) + " - " + cursor.getCount() + " " + getResources().getString( R.string.albums );
            } break;
            
            case 3: case 7: { 
                // The song count goes to the footer and also to the header below.
                text = cursor.getCount() + " " + getActivity().getResources().getString( R.string.songs );
                footerText.setText( text );
                // With 0 or 1 songs the shuffle button becomes INVISIBLE, so it keeps its space in
                // the header.
                if ( cursor.getCount() <= 1 ) {
                    shuffleButton.setVisibility( View.INVISIBLE );
                } else {
                    shuffleButton.setVisibility( View.VISIBLE );
                }
            } break;
        }
        // Ids other than 1, 2, 3 and 7 leave the text empty and return here, before headerText,
        // which they never create, would be used.
        if ( text.length() <= 0 ) return;
        headerText.setText( text );
        headerText.setTypeface( MediaUtils.getBoldTypeface( getActivity() ) );
    }
    
    
    @Override
    public final void onLoaderReset( Loader<Cursor> loader ) {
        // The loader id is not checked, so a reset of loader 15 also empties the list adapter.
        ListAdapter adapter = getListAdapter();
        if ( adapter instanceof CursorAdapter ) {
            ((LibraryCursorAdapter) adapter).swapCursor( null );
        } else  if ( adapter instanceof BaseAdapter ) {
            ((LibraryAdapter) adapter).close();
        }
    }


    /* List shuffle button click */
    @Override
    public final void onClick( View v ) {
        // Only the shuffle button of types 3 and 7 reaches here. Nothing happens unless
        // PlaybackService is running.
        switch ( model.getType() ) {
            case 3: case 7: {
                if ( PlaybackService.isRunning() ) {
                    PlaybackService.getInstance().enableShuffle();
                    MediaQuery shuffleModel = model.clone();
                    // The shuffled copy gets -9999 as its extra argument and skips its next
                    // compare before it is opened, while the original model stays unchanged.
                    shuffleModel.setLExtraArg( -9999 );
                    shuffleModel.skipNextCompare();
                    navigator.openQuery( shuffleModel );
                }
            } break;
        }
    }
    
    /**
     * Runs on the worker thread. Every message id returns true, including unknown ones.
     */
    @Override
    public final boolean handleMessage( Message msg ) {
        switch ( msg.what ) {
            case 11: { 
                NewPlaylistDialog dialog = ( NewPlaylistDialog ) msg.obj;
                // Nothing is written if the dialog was dismissed without creating; otherwise the
                // playlist is fetched or created by name and the list reloads.
                if ( dialog.isCreated() ) {
                    String playlistName = dialog.getPlaylistName();
                    PlaylistUtils.getOrCreatePlaylist( getActivity().getContentResolver(), playlistName );
                    reloadLoader();
                }
            } break;
            
            case 12: { 
                // Message 12 only asks for confirmation. The deletion itself is left to
                // DeleteConfirmListener, which receives the playlist id.
                long id = ( ( Long ) msg.obj ).longValue();
                String message = getString( R.string.playlist_del_confirm );
                AlertDialog alertDialog = new AlertDialog.Builder( getActivity() ).create();
                alertDialog.setTitle( getString( R.string.confirmation ) );
                alertDialog.setMessage( message );
                // The dialog cannot be cancelled, so it closes only through its Yes or No button.
                alertDialog.setCancelable( false );
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, getString( R.string.yes ), new DeleteConfirmListener( this, id ) );
                alertDialog.setButton( DialogInterface.BUTTON_NEGATIVE, getString( R.string.no ), new CancelDeleteListener( this ) );
                alertDialog.show();
            } break;
            
            case 13: { 
                NewPlaylistDialog dialog = ( NewPlaylistDialog ) msg.obj;
                if ( dialog.isCreated() ) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    long id = dialog.getPlaylistId();
                    String name = dialog.getPlaylistName();
                    // If the new name already belongs to another playlist, that playlist is
                    // deleted before the rename. Example: renaming id 5 to a name held by id 8
                    // deletes 8 and renames 5. A conflicting id of -1 skips the delete, and an
                    // unchanged name writes nothing.
                    long conflictingId = PlaylistUtils.getPlaylistIdByName( resolver, name );
                    if ( conflictingId != id ) {
                        if ( conflictingId != -1 ) {
                            /* Delete the other playlist that already has this name */
                            PlaylistUtils.deletePlaylist( resolver, conflictingId );
                        }
                        
                        // Only the NAME column is updated, on the row whose _id is the renamed
                        // playlist's id.
                        ContentValues values = new ContentValues( 1 );
                        values.put( MediaStore.Audio.Playlists.NAME, name );
                        resolver.update( MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, "_id=" + id, null );
                        
                    }
                    reloadLoader();
                }
            } break;
            
            case 14: { 
                long id = ( ( Long ) msg.obj ).longValue();
                ContentResolver resolver = getActivity().getContentResolver();
                // The duplicate is made through the content resolver on this thread, and the list
                // reloads afterwards.
                PlaylistUtils.duplicatePlaylist( resolver, id );
                reloadLoader();
            } break;
        }
        return true;
    }

    /**
     *  On Context Menu Creation
     */
    @Override
    public final void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        // Only lists registered in onActivityCreated reach here. The row id is stored in the
        // intent under "intent_key", and each item's id matches a case in onContextItemSelected.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if ( info != null ) {
            String metadata[] = ( String[] ) info.targetView.getTag( "LibraryFragment".hashCode() );
            
            if ( metadata != null ) {
                Intent intent = new Intent();
                switch ( model.getType() ) {
                    case 10: {
                        intent.putExtra( "intent_key", Long.valueOf( metadata[ 0 ] ) );
                        menu.setHeaderTitle( metadata[ 1 ] );
                        // Playlist rows use ids 21 to 24 plus 32; other rows use 30 to 32, and
                        // only type 3 adds 33 for sharing.
                        menu.add( 0, 21, 0, R.string.play_all ).setIntent( intent );
                        menu.add( 0, 23, 0, R.string.playlist_rename ).setIntent( intent );
                        menu.add( 0, 22, 0, R.string.playlist_delete ).setIntent( intent );
                        menu.add( 0, 24, 0, R.string.playlist_duplicate ).setIntent( intent );
                        menu.add( 0, 32, 0, R.string.add_to_queue ).setIntent( intent );
                    } break;
                    default: {
                        intent.putExtra( "intent_key", Long.valueOf( metadata[ 0 ] ) );
                        menu.setHeaderTitle( metadata[ 1 ] );
                        menu.add( 0, 30, 0, R.string.play ).setIntent( intent );
                        menu.add( 0, 31, 0, R.string.add_to_playlist ).setIntent( intent );
                        menu.add( 0, 32, 0, R.string.add_to_queue ).setIntent( intent );
                        if ( model.getType() == 3 ) {
                            menu.add( 0, 33, 0, R.string.share_files ).setIntent( intent );
                        }
                    }
                }
            }
        }
    }
    
    /* Context Menu Click */
    @Override
    public final boolean onContextItemSelected(android.view.MenuItem item) {
        // Missing extras fall back to -9999 as the id. Every item returns true, whether or not a
        // case handles it.
        long id = item.getIntent().getLongExtra( "intent_key", -9999L );
        
        switch ( item.getItemId() ) {
            case 30: {
                // createModel returns null for list types it has no case for, and then nothing
                // opens.
                MediaQuery nextModel = createModel( model.getType(), id );
                if ( nextModel != null ) navigator.openQuery( nextModel );
            } break;
        
            case 31: {
                MediaQuery songsModel = createModel( model.getType(), id );
                if ( songsModel != null ) {
                    Dialog dialog = new Dialog( getActivity() );
                    dialog.setContentView( R.layout.playlist_dialog );
                    dialog.setTitle( getActivity().getResources().getString( R.string.playlists ) );
                    // The playlist picker queries type 10 with "invalid-x" and -9999 as its key
                    // arguments; the chosen playlist and songsModel then go to
                    // LibraryPlaylistPickListener.
                    ContentQuery playlistQuery = MediaUtils.buildQuery( 10, "invalid-x", -9999L, "invalid-x" );
                    Cursor playlistCursor = getActivity().getContentResolver().query( playlistQuery.uri, playlistQuery.projection, playlistQuery.selection.toString(), playlistQuery.selectionArgs, playlistQuery.sortOrder );
                    ListView playlistList = ( ListView ) dialog.findViewById( R.id.playlist_dialog );
                    playlistList.setAdapter( new PlaylistDialogAdapter( getActivity(), playlistCursor ) );
                    playlistList.setOnItemClickListener( new LibraryPlaylistPickListener( this, dialog, songsModel ) );
                    dialog.show();
                }
            } break;
            
            case 32: {
            	if ( PlaybackService.isRunning() ) {
                	PlaybackService service = PlaybackService.getInstance(); 
                	// Adding to the queue needs a running service whose current query type is
                	// neither 16 nor 17; those two types get a toast instead.
                	if ( service.getCurrentQuery().getType() != 16 && 
                			service.getCurrentQuery().getType() != 17 ) {
                		MediaQuery queueModel = createModel( model.getType(), id );
                        if ( queueModel != null ) {
                        	service.addToQueue( queueModel );
                        }
                	} else {
                		showToast( getString( R.string.not_support_demo ) );
                	}
                }
            } break;
            
            case 21: {
                // createModel(10, id) builds the type 11 query for the playlist.
                navigator.openQuery( createModel( 10, id ) );
            } break;
            
            case 23: {
                String name = PlaylistUtils.getPlaylistName( getActivity().getContentResolver(), id );
                NewPlaylistDialog dialog = new NewPlaylistDialog( getActivity(), getString( R.string.playlist_rename ), name, id );
                // The rename dialog starts with the current name and id, and on dismiss sends
                // message 13 with itself to the worker handler.
                dialog.setDismissMessage( handler.obtainMessage( 13, dialog ) );
                dialog.show();
            } break;
            
            case 22: {
                // Deletion and duplication both go to the worker thread as messages 12 and 14,
                // carrying the playlist id as a Long.
                handler.sendMessage(  handler.obtainMessage( 12, Long.valueOf( id ) ) );
            } break;
            
            case 24: {
                handler.sendMessage(  handler.obtainMessage( 14, Long.valueOf( id ) ) );
            } break;
            
            case 33: {
            	// Reads the file path from the DATA column of the media row with this _id.
            	Cursor trackCursor = getActivity().getContentResolver().query( 
            			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.DATA }, "_id" + "=" + id, null, null );
            	String filePath = null;
            	if ( trackCursor != null ) {
            		if ( trackCursor.moveToNext() ) {
            			filePath = trackCursor.getString( 0 );
            			trackCursor.close();
            		}
            	}
            	
            	if ( filePath != null ) {
            		try {
            			Intent intent = new Intent();
                		intent.setAction( Intent.ACTION_SEND );
                		intent.putExtra( Intent.EXTRA_STREAM, Uri.parse( "file:///" + filePath ) );
                		intent.setType( "audio/*" );
                		startActivity( Intent.createChooser( intent, getResources().getText( R.string.share_files_msg ) ) );
            		} catch ( Exception e ) { e.printStackTrace(); }
            	}
            } break;
        }
        return true;
    }
    
    
    /**
     * sectionIndex is used as an adapter position, so the header count is added. Example: with one
     * header, section 5 moves list position 6 to the top.
     */
    @Override
    public final void onIndexSelected( int sectionIndex, char code ) {
        ListView list = getListView();
        
        int numHeaders = list.getHeaderViewsCount();
        list.setSelectionFromTop( numHeaders + sectionIndex, 0 );
        
        if ( indexCharView != null ) {
            indexCharView.setText( String.valueOf( code ) );
            // Clearing the animation stops a fade-out left over from an earlier release, so the
            // letter shows fully again.
            indexCharView.clearAnimation();
            indexCharView.setAlpha( 1.0f );
            indexCharView.setVisibility( View.VISIBLE );
        }
    }
    
    @Override
    public final void onIndexReleased() {
        /* Hide float index char with fade out effect */
        if ( indexCharView != null ) {
            // The letter fades from full to zero alpha over 1000 ms; AnimationEndListener gets the
            // animation's end event.
            Animation fadeOut = new AlphaAnimation( 1, 0 );
            fadeOut.setDuration( 1000 );
            fadeOut.setAnimationListener( new AnimationEndListener( this ) );
            indexCharView.startAnimation( fadeOut );
        }
    }
    
    /**
     * Package-private and shown with LENGTH_SHORT; it is also used by the invalid-name and
     * unsupported-queue branches here.
     */
    void showToast( String message ) {
        Toast.makeText( getActivity(), message, Toast.LENGTH_SHORT ).show();
    }
    
    /**
     * The indexer exists only after loader 15 has delivered. Type 3 with sort order 1 then uses
     * the built-in fast scroll. Other indexed lists switch it off and show the MusicIndexer again
     * when scrolling settles.
     */
    @Override
    public final void onScrollStateChanged( AbsListView view, int scrollState ) {
        if ( indexer != null ) {
            if ( model.getType() == 3 && AppPrefs.getSortOrder( getActivity() ) == 1 ) {
                getListView().setFastScrollEnabled( true );
            } else {
                getListView().setFastScrollEnabled( false );
                
                int indexerVisibilty = indexer.getVisibility();
                switch ( scrollState ) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                        ListAdapter adapter = getListAdapter();
                        // The indexer returns only if it was invisible when the touch scroll began
                        // and the adapter has more than 20 items; with exactly 20 it stays hidden.
                        if ( indexerWasHidden && adapter != null && adapter.getCount() > 20 ) {
                            indexerWasHidden = false;
                            /* Showing indexer */
                            indexer.setShown( true );
                        }
                    } break;
                    
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        if ( indexerVisibilty == View.INVISIBLE ) indexerWasHidden = true;
                    } break;
                }
            }
        } else {
            // Lists with no MusicIndexer keep the built-in fast scroll on.
            getListView().setFastScrollEnabled( true );
        }
    }
    
    /**
     * Left empty; only scroll state changes are used.
     */
    @Override
    public final void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
        
    }
    
    /**
     * Update list colors
     */
    public final void updateNowPlayingColors() {
        // Applies only to cursor adapters of types 3 and 7. Each visible row is compared with the
        // id of the song PlaybackService is playing, and rows bound to other songs get their
        // default colours back.
        ListAdapter adapter = getListAdapter();
        try {
            if ( adapter != null && adapter instanceof CursorAdapter 
                    && model != null && ( model.getType() == 3 || model.getType() == 7 ) ) {
           
                ListView listView = getListView();
                PlaybackService service = PlaybackService.getInstance();
                if ( listView == null || service == null || !service.hasCurrentTrack() ) return;
                long currentSongId = service.getCurrentSong().id;
                for ( int x = listView.getFirstVisiblePosition(); x <= listView.getLastVisiblePosition(); x++ ) {
                    // List positions include headers, so the adapter position subtracts them,
                    // while the child index counts from the first visible position. Example: with
                    // first visible 0 and one header, x = 0 gives position -1 and is skipped.
                    int position = x - listView.getHeaderViewsCount();
                    View listItem = listView.getChildAt( x - listView.getFirstVisiblePosition() );
                    
                    /*
                     * Check list position. If list view contains header 
                     * view, following check string will skip header view, 
                     * because it does not contain position (playlist header)
                     */
                    if ( position < 0 || position >= adapter.getCount() || listItem == null ) continue;
                    String metadata[] = ( String[] ) listItem.getTag( "LibraryFragment".hashCode() );
                    if ( metadata != null ) {
                        LibraryRowHolder rowHolder = ( LibraryRowHolder ) listItem.getTag( "LibraryCursorAdapter".hashCode() );
                        // A row matches when its metadata[0], parsed as a long, equals the current
                        // song id; it then gets the accent colour and the speaker icon.
                        if ( rowHolder != null && currentSongId == Long.valueOf( metadata[ 0 ] ).longValue() ) {
                            rowHolder.titleView.setTextColor( BelnefenApplication.accentColor );
                            rowHolder.subtitleView.setTextColor( BelnefenApplication.accentColor );
                            rowHolder.arrowView.setImageResource( R.drawable.icon_speaker );
                        } else {
                            rowHolder.titleView.setTextColor( BelnefenApplication.textSelector );
                            rowHolder.subtitleView.setTextColor( BelnefenApplication.subTextSelector );
                            rowHolder.arrowView.setImageResource( R.drawable.icon_list_arr );
                        }
                    }
                }
            }
        } catch ( Exception e ) { /* Do nothing */ }
    }

}
