/*
 * Binds library rows from a cursor whose columns depend on the mode passed to setCursor, which
 * also sizes a cache of section-header decisions, one slot per row. For the current mode, bindView
 * reads a title column, a subtitle, an art id and a row id. In modes 3 and 7 it marks the track
 * PlaybackService reports as current. In modes 1, 2, 3 and 8 it decides whether the row starts a
 * new section by comparing it with the previous row, by initial letter or, when a date text is
 * set, by added date. Art loads through a shared BitmapLoader, and each row ends with its id,
 * title and subtitle tagged under the "LibraryFragment" key.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.BitmapLoader;
import com.belnefen.utils.BitmapUtils;
import com.belnefen.utils.ImageRequest;
import com.belnefen.utils.TextHelper;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.util.Date;

public final class LibraryCursorAdapter extends CursorAdapter {
	
	 /**
	  * The context given to the constructor; bindView uses it for strings and for the sort-order
	  * preference.
	  */
	 private Context context;
    private boolean showHeaders;
    private BitmapLoader artLoader;
    /**
     * Taken from PlaybackService once, at construction; modes 3 and 7 call it on every bind.
     */
    private PlaybackService playbackService;
    // Per row: 0 = not yet computed, 1 = shows a section header, 2 = no header
    private int sectionFlags[];
    /**
     * Set by setCursor; picks the columns in bindView and is handed to the art loader before each
     * load.
     */
    private int mode;

    public LibraryCursorAdapter(Context context)
    {
    	// Starts with no cursor and no automatic requery; rows appear only after setCursor swaps a
    	// cursor in.
    	super(context, null, false);
        showHeaders = false;
        mode = 0;
        this.context = context;
        playbackService = PlaybackService.getInstance();
        sectionFlags = null;
        // circle_bg must be a BitmapDrawable. The second argument is half the bitmap width, for
        // example 60 for a 120-pixel image.
        Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.circle_bg)).getBitmap();
        artLoader = new BitmapLoader(context, BitmapUtils.getRoundedBitmap(bitmap, bitmap.getWidth() / 2));
    }
    
    @Override
    public final void bindView(View view, Context context, Cursor cursor)
    {
    	long artId;
        long rowId;
        int textColumn;
        // newView stores this holder under the same string-hash key.
        LibraryRowHolder libraryrowholder = (LibraryRowHolder)view.getTag("LibraryCursorAdapter".hashCode());
        // -9999 means "none".
        artId = -9999L;
        // The subtitle stays hidden unless the mode sets artist below.
        String artist = null;
        textColumn = -1;
        rowId = -9999L;
        String dateText = null;
        // A reused row may still show another mode's playing track; modes 3 and 7 mark theirs below.
        libraryrowholder.arrowView.setImageResource(R.drawable.icon_list_arr);
        libraryrowholder.titleView.setTextColor(BelnefenApplication.textSelector);
        libraryrowholder.subtitleView.setTextColor(BelnefenApplication.subTextSelector);
        switch (mode) {
        case 2:
        	textColumn = cursor.getColumnIndex("album");
        	rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        	artist = cursor.getString(cursor.getColumnIndex("artist"));
        	// Modes 2 and 1 use the row's own _id as the art id.
        	artId = rowId;
        break;
        case 1:
        	rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            textColumn = cursor.getColumnIndex("artist");
            artId = rowId;
        break;
        case 7:
        {
        	textColumn = cursor.getColumnIndex("title");
	        // Art comes from album_id, while the row id, which is also compared with the current
	        // track, is audio_id.
	        artId = cursor.getLong(cursor.getColumnIndex("album_id"));
	        artist = cursor.getString(cursor.getColumnIndex("artist"));
	        rowId = cursor.getLong(cursor.getColumnIndex("audio_id"));
	        long playingId = -9999L;
	        if(playbackService.hasCurrentTrack()) {
	        	playingId = playbackService.getCurrentSong().id;
	        }
	        // Highlights the current track's row. With no current track playingId stays -9999 and never
	        // matches.
	        if (playingId != -9999L && playingId == rowId)
	        {
	            libraryrowholder.arrowView.setImageResource(R.drawable.icon_speaker);
	            libraryrowholder.titleView.setTextColor(BelnefenApplication.accentColor);
	            libraryrowholder.subtitleView.setTextColor(BelnefenApplication.accentColor);
	        } else
	        {
	            libraryrowholder.arrowView.setImageResource(R.drawable.icon_list_arr);
	            libraryrowholder.titleView.setTextColor(BelnefenApplication.textSelector);
	            libraryrowholder.subtitleView.setTextColor(BelnefenApplication.subTextSelector);
	        }
	        libraryrowholder.headerView.setVisibility(View.GONE);
	        break;
        }
        case 10:
        	textColumn = cursor.getColumnIndex("name");
            rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            // Playlists show no art. artId stays -9999, so no load is started.
            libraryrowholder.albumArtView.setVisibility(View.GONE);
            libraryrowholder.headerView.setVisibility(View.GONE);
        break;
        case 3:
        {
        	textColumn = cursor.getColumnIndex("title");
            artId = cursor.getLong(cursor.getColumnIndex("album_id"));
            // The subtitle joins the two columns with " - ", for example "Artist - Album".
            artist = cursor.getString(cursor.getColumnIndex("artist")) + " - " + cursor.getString(cursor.getColumnIndex("album"));
            rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            long playingId = -9999L;
            if(playbackService.hasCurrentTrack()) {
            	playingId = playbackService.getCurrentSong().id;
            }

            if (playingId != -9999L && playingId == rowId)
            {
                libraryrowholder.arrowView.setImageResource(R.drawable.icon_speaker);
                libraryrowholder.titleView.setTextColor(BelnefenApplication.accentColor);
                libraryrowholder.subtitleView.setTextColor(BelnefenApplication.accentColor);
            } else
            {
                libraryrowholder.arrowView.setImageResource(R.drawable.icon_list_arr);
                libraryrowholder.titleView.setTextColor(BelnefenApplication.textSelector);
                libraryrowholder.subtitleView.setTextColor(BelnefenApplication.subTextSelector);
            }
            // Only when the sort-order preference is 1 does mode 3 get a date text, which switches
            // its section headers from initials to dates. date_added holds seconds, so it is
            // multiplied by 1000 to give the milliseconds Date expects.
            if (AppPrefs.getSortOrder(context) == 1) {
            	long dateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
            	dateText = DateFormat.format("MM/dd/yyyy", new Date(dateAdded * 1000L)).toString();
            }
            break;
        }
        default:
            break;
        }
        // Every mode bound here must have chosen a column above. textColumn stays -1 otherwise.
        String title = cursor.getString(textColumn);
        if (title == null || title.length() <= 0 || title.equals(""))
        {
        	title = context.getString(R.string.media_unknown);
        }
        if (mode == 2 || mode == 3 || mode == 1 || mode == 8)
        {
            boolean showHeader;
            int position = cursor.getPosition();
            // Indexed by cursor position. setCursor sizes the array to the cursor's row count, so
            // the two must stay in step.
            switch (sectionFlags[position])
            {
            case 1:
                showHeader = true;
                break;

            case 2:
                showHeader = false;
                break;

            default:
                // The first row always starts a section.
                if (position == 0)
                {
                    showHeader = true;
                } else
                if (dateText != null && dateText.length() > 0)
                {
                	// Compares against the previous row's date, then moves back to position because the
                	// rest of this bind reads the current row.
                	cursor.moveToPosition(position - 1);
                    long previousDateAdded = cursor.getLong(cursor.getColumnIndex("date_added"));
                    showHeader = !DateFormat.format("MM/dd/yyyy", new Date(previousDateAdded * 1000L)).toString().equals(dateText);
                    cursor.moveToPosition(position);
                	
                } else
                {
                	// With no date text, the row starts a section only when TextHelper.sameInitial
                	// reports that its title and the previous title differ. The previous title
                	// gets the same unknown placeholder, so two untitled rows are compared as
                	// equal text.
                	cursor.moveToPosition(position - 1);
                    String previousTitle = cursor.getString(textColumn);
                    if (previousTitle == null || previousTitle.equals(""))
                    {
                        previousTitle = context.getString(R.string.media_unknown);
                    }
                    showHeader = !TextHelper.sameInitial(previousTitle, title);
                    cursor.moveToPosition(position);
                }
                // Caching the decision means that scrolling back to this row does not move the
                // cursor again. The cache lasts until setCursor replaces the array.
                sectionFlags[position] = showHeader ? 1 : 2;
                break;
            }
            if (showHeader)
            {
                if (dateText != null && dateText.length() > 0)
                {
                	libraryrowholder.headerView.setText(dateText);
                	libraryrowholder.headerView.setVisibility(View.VISIBLE);
                } else
                {
                    char c = TextHelper.getInitialChar(title);
                    libraryrowholder.headerView.setText(String.valueOf(c));
                    libraryrowholder.headerView.setVisibility(View.VISIBLE);
                }
            } else
            {
            	libraryrowholder.headerView.setVisibility(View.GONE);
            }
        }
        // Only a non-negative art id starts a load, so the -9999 default skips it. The loader is
        // shared, so it receives the current mode before each request.
        if (artId >= 0L)
        {
            libraryrowholder.albumArtView.setVisibility(View.VISIBLE);
            ImageRequest imagerequest = new ImageRequest();
            imagerequest.uri = null;
            imagerequest.id = artId;
            artLoader.mode = mode;
            artLoader.loadImage(imagerequest, libraryrowholder.albumArtView);
        }
        if (title != null)
        {
            libraryrowholder.titleView.setVisibility(View.VISIBLE);
            libraryrowholder.titleView.setText(title);
        } else
        {
        	libraryrowholder.titleView.setVisibility(View.GONE);
        }
        if (artist != null)
        {
            libraryrowholder.subtitleView.setVisibility(View.VISIBLE);
            libraryrowholder.subtitleView.setText(artist);
        } else
        {
        	libraryrowholder.subtitleView.setVisibility(View.GONE);
        }
        // Row data: [0] is the row id (-9999 when the mode sets none), [1] the title and [2] the
        // subtitle, which may be null.
        String rowTag[] = new String[3];
        rowTag[0] = String.valueOf(rowId);
        rowTag[1] = title;
        rowTag[2] = artist;
        view.setTag("LibraryFragment".hashCode(), rowTag);
        
    }
    
    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.library_list_item, null);
        LibraryRowHolder libraryrowholder = new LibraryRowHolder();
        libraryrowholder.titleView = (TextView)view.findViewById(R.id.tv_main_text);
        libraryrowholder.subtitleView = (TextView)view.findViewById(R.id.tv_sub_text);
        libraryrowholder.albumArtView = (ImageView)view.findViewById(R.id.iv_album_art);
        libraryrowholder.headerView = (TextView)view.findViewById(R.id.header_view);
        libraryrowholder.arrowView = (ImageView)view.findViewById(R.id.arrow);
        // Stored under its own string-hash key so that it does not clash with the
        // "LibraryFragment" row data tag set in bindView.
        view.setTag("LibraryCursorAdapter".hashCode(), libraryrowholder);
        return view;
    }

    public final void cancelArtLoading()
    {
        if (artLoader != null)
        {
            artLoader.cancelAll();
        }
    }

    /**
     * The mode is set before swapCursor, so the rebinding the swap triggers already uses the new
     * columns. A fresh array is all zeros, so every header is worked out again; for example, a
     * 50-row cursor gets int[50]. A null cursor clears the cache.
     */
    public final void setCursor(Cursor cursor, int mode)
    {
        this.mode = mode;
        if (cursor == null)
        {
            sectionFlags = null;
        } else
        {
            sectionFlags = new int[cursor.getCount()];
        }
        swapCursor(cursor);
    }

    public final void setShowHeaders(boolean showHeaders)
    {
        this.showHeaders = showHeaders;
    }
}
