/*
 * Shows one album's tracks under a header with artist, album, release year, cover art, track count
 * and total length. Row taps and shuffle taps become play requests, which go to the hosting
 * activity. The MediaQuery from newInstance drives everything: it is the loader id, the source of
 * the CursorLoader query and the key for the now-playing check. onCreateView keeps the inflater,
 * and onActivityCreated then builds the header and adapter and starts the loader. onLoadFinished
 * fills both the list and the header from the cursor.
 */
package com.belnefen.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.adapter.NowPlayingAdapter;
import com.belnefen.model.MediaQuery;
import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.service.PlaybackService;
import com.belnefen.tree.ContentQuery;
import com.belnefen.utils.BitmapUtils;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.TextHelper;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

/**
 * Fragment used capable of displaying a list of items
 * within a album. Data for this fragment gets loaded with
 * a Loader in a background thread. The Fragment gets created 
 * with the newInstance(MediaQuery) method.
 */
public final class AlbumDetailFragment extends ListFragment implements LoaderManager.LoaderCallbacks{

    /**
     * Saved by onCreateView so that onActivityCreated, which runs after it, can inflate the
     * header.
     */
    private LayoutInflater inflater;
    /**
     * Header views, looked up when the header is inflated and written by onLoadFinished; they
     * exist only on a fragment that has built its header.
     */
    TextView albumText, summaryText, artistText, yearText;
    ImageView albumArt;
    ImageButton shuffleButton;
    /**
     * The hosting activity, cast in onAttach; row and shuffle taps pass their play requests to it.
     */
    PlayRequestListener listener;
    /**
     * Read from the arguments in onCreate, and every later callback uses it without a null check,
     * so the fragment must come from newInstance.
     */
    MediaQuery model;
    
    /**
     * Creates a new instance of AlbumDetailFragment
     * @param query The query used to load data
     * @return The newly instansiated AlbumDetailFragment
     */
    public static AlbumDetailFragment newInstance(MediaQuery query){
        AlbumDetailFragment frag = new AlbumDetailFragment();
        Bundle args = new Bundle();
        // Stored under the same "model" key that onCreate reads back, so the query comes back when
        // the fragment is recreated from its arguments.
        args.putSerializable("model", query);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The hosting activity must implement PlayRequestListener; any other activity makes this
        // cast throw ClassCastException.
        listener = (PlayRequestListener) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null)
            model = (MediaQuery) args.getSerializable("model");
    }
    
    
    @Override
    public void onResume(){
        super.onResume();
        
        //When we return to a screen, we need to see if the playing
        //state has changed
        if(getListAdapter() != null){
            // The adapter is the NowPlayingAdapter set in onActivityCreated; invalidating it makes
            // its rows redraw with the fresh playing flag.
            NowPlayingAdapter adapter = (NowPlayingAdapter) getListAdapter();
            adapter.setPlaying(isNowPlaying());
            adapter.notifyDataSetInvalidated();        
        }
        
        // The title is set again on every resume, so coming back from another screen restores it.
        getActivity().getActionBar().setTitle(model.getTitle());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        this.inflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        
        // The loader id is the query type. The header, adapter and loader are set up while no
        // loader with that id exists, or when a fragment recreated with the activity (rotation)
        // finds the retained loader without an adapter.
        if(getLoaderManager().getLoader(model.getType()) == null || getListAdapter() == null){
            View header = inflater.inflate(R.layout.playlist_header, null);
            artistText = (TextView) header.findViewById(R.id.tv_main_text);
            albumText = (TextView) header.findViewById(R.id.tv_medium_text);
            summaryText = (TextView) header.findViewById(R.id.tv_bottom_text);
            yearText = (TextView) header.findViewById(R.id.tv_released_text);
            albumArt = (ImageView) header.findViewById(R.id.iv_album_art);
            // The header is added before setListAdapter below, because older ListView versions
            // reject headers added after an adapter.
            getListView().addHeaderView(header);

            shuffleButton = (ImageButton) header.findViewById(R.id.ib_shuffle);

            // The icon follows the app-wide theme id; any theme other than DarkTheme gets the
            // default icon.
            if(BelnefenApplication.currentTheme == R.style.DarkTheme){
                shuffleButton.setImageResource(R.drawable.icon_shuffle_dark);
            }else{
                shuffleButton.setImageResource(R.drawable.icon_shuffle);
            }

            shuffleButton.setOnClickListener(new ShuffleClickListener(this));
            
            // The adapter starts without a cursor; onLoadFinished swaps one in.
            setListAdapter(new NowPlayingAdapter(getActivity()));
            // initLoader reuses an existing loader with this id and delivers its last result, or
            // else creates a new one through onCreateLoader.
            getLoaderManager().initLoader(model.getType(), null, this); 
        }
        
        // These run on every activity creation, including when the header block above was skipped.
        getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
        getListView().setFastScrollEnabled(true);
    }
        
    @Override
    public void onListItemClick(ListView list, View view, int pos, long id){
        try {
            // The request repeats the model's type and keys and adds the tapped row's tag as
            // lExtraArg, with marked set to true.
            MediaQueryBuilder builder = new MediaQueryBuilder();
            builder.exeScreen = 4;
            builder.type = model.getType();
            builder.keyColumn = model.getKeyColumn();
            builder.lKey = model.getLKey();
            // Rows are expected to carry a Long tag; if this cast or the build throws, the catch
            // below drops the click and no request is sent.
            builder.lExtraArg = (Long) view.getTag();
            builder.marked = true;
            listener.onPlayRequested(builder.build());
        }catch (Exception e){}
    }

    @Override
    public Loader onCreateLoader(int type, Bundle args){
        // The loader id and args are ignored; the query always comes from the model's type and
        // keys.
        ContentQuery query = MediaUtils.buildQuery(model.getType(), model.getKeyColumn(), model.getLKey(), model.getSKey());
        return new CursorLoader(
            this.getActivity(), 
            query.uri, 
            query.projection, 
            query.selection.toString(), 
            query.selectionArgs, 
            query.sortOrder
        );
    }

    @Override
    public void onLoadFinished(Loader loader, Object data){
        Cursor cursor = (Cursor)data;
        // The cursor is swapped in before the header is read, so the list updates even when the
        // cursor has no rows.
        NowPlayingAdapter adapter = (NowPlayingAdapter) getListAdapter();
        adapter.setPlaying(isNowPlaying());
        adapter.swapCursor(cursor);
        
        // moveToFirst is false on an empty cursor, and then the header texts keep whatever they
        // showed before.
        if(cursor != null && cursor.moveToFirst()){
            //We found some values ... lets set the header values
            
            artistText.setText(cursor.getString(cursor.getColumnIndex("artist")));
            albumText.setText(cursor.getString(cursor.getColumnIndex("album")));
            
            String year = cursor.getString(cursor.getColumnIndex("year"));
            // A null or empty year hides the line but keeps its space (INVISIBLE, not GONE).
            if(year != null && year.length() > 0){
                yearText.setVisibility(View.VISIBLE);
                yearText.setText(getString(R.string.released) + " " + year);
            }
            else{
                yearText.setVisibility(View.INVISIBLE);
            }
            
            // album_id is read as a string and parsed to a long, which keys the media cache
            // lookup.
            long albumId = Long.parseLong(cursor.getString(cursor.getColumnIndex("album_id")));
            Bitmap albumBitmap = MediaUtils.getMediaCache(getActivity()).get(albumId);
            
            // With no cached cover, the image cache entry stored under key 500 is used instead.
            if(albumBitmap == null){
                Bitmap originalBitmap = MediaUtils.getImageCache(getActivity()).get(500);
                // Both branches round the bitmap using half its width; for example, a bitmap 300
                // pixels wide is passed 150.
                albumBitmap = BitmapUtils.getRoundedBitmap(originalBitmap, originalBitmap.getWidth()/2);
                albumArt.setImageBitmap(albumBitmap);
            }else{
                albumBitmap = BitmapUtils.getRoundedBitmap(albumBitmap, albumBitmap.getWidth()/2);
                albumArt.setImageBitmap(albumBitmap);
            }
            
            // The loop starts at the row where moveToFirst left the cursor and stops after the
            // last row.
            long sumDuration = 0;
            do{
                long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                // A zero duration falls back to reading the file at _data, with getDurationUs's
                // result divided by 1000; if that throws, the track adds 0.
                if(duration == 0){
                    try {
                        duration = MediaUtils.getDurationUs(cursor.getString(cursor.getColumnIndex("_data"))) / 1000;
                    }
                    catch (Exception e) {/*DONT CARE*/} 
                }
                sumDuration += duration;
            }while(cursor.moveToNext());
            
            // getCount is not affected by the loop having moved the cursor. The sum is divided by
            // 1000 before formatting, so two tracks of 180000 and 240000 give 420000, and
            // formatDuration gets 420.
            summaryText.setText(cursor.getCount() + " " + getString(R.string.songs) + ", " + TextHelper.formatDuration(sumDuration/1000));
        }
        
        // The shuffle button shows for any count other than one, including zero, and is hidden
        // when there is no cursor.
        if(cursor != null && cursor.getCount() != 1)
            shuffleButton.setVisibility(View.VISIBLE);
        else
            shuffleButton.setVisibility(View.GONE);
    }

    /**
     * Drops the cursor the loader is about to close, so the adapter stops reading it.
     */
    @Override
    public void onLoaderReset(Loader loader){
        ((NowPlayingAdapter) getListAdapter()).swapCursor(null);
    }
    
    /**
     * Matches on query type only, so any playing query of the same type marks this list as
     * playing, whatever its keys.
     */
    private boolean isNowPlaying(){
        if(PlaybackService.isRunning()){
            MediaQuery playingQ = PlaybackService.getInstance().getCurrentQuery();
            return (playingQ != null && playingQ.getType() == model.getType());
        }
        return false;
    }
}
