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

/**
 * Library list adapter. The mode picks the columns, the art and the section headers, which are
 * grouped by initial letter or by added date.
 */
public final class LibraryCursorAdapter extends CursorAdapter {
	
	 private Context context;
    private boolean showHeaders;
    private BitmapLoader artLoader;
    private PlaybackService playbackService;
    // Per row: 0 = not yet computed, 1 = shows a section header, 2 = no header
    private int sectionFlags[];
    private int mode;

    public LibraryCursorAdapter(Context context1)
    {
    	// Starts without a cursor, with auto-requery off.
    	super(context1, null, false);
        showHeaders = false;
        mode = 0;
        context = context1;
        playbackService = PlaybackService.getInstance();
        sectionFlags = null;
        Bitmap bitmap = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.circle_bg)).getBitmap();
        // Placeholder art is circle_bg rounded with a radius of half its width.
        artLoader = new BitmapLoader(context, BitmapUtils.getRoundedBitmap(bitmap, bitmap.getWidth() / 2));
    }
    
    @Override
    public final void bindView(View aview, Context context1, Cursor cursor1)
    {
    	long l;
        long l2;
        int i1;
        LibraryRowHolder libraryrowholder = (LibraryRowHolder)aview.getTag("LibraryCursorAdapter".hashCode());
        // -9999 means "none". l is the art id and l2 is the row id.
        l = -9999L;
        String artist = null;
        i1 = -1;
        l2 = -9999L;
        String dateText = null;
        // A reused row may still show another mode's playing track; modes 3 and 7 mark theirs below.
        libraryrowholder.arrowView.setImageResource(R.drawable.icon_list_arr);
        libraryrowholder.titleView.setTextColor(BelnefenApplication.textSelector);
        libraryrowholder.subtitleView.setTextColor(BelnefenApplication.subTextSelector);
        switch (mode) {
        case 2:
        	i1 = cursor1.getColumnIndex("album");
        	l2 = cursor1.getLong(cursor1.getColumnIndex("_id"));
        	artist = cursor1.getString(cursor1.getColumnIndex("artist"));
        	l = l2;
        break;
        case 1:
        	l2 = cursor1.getLong(cursor1.getColumnIndex("_id"));
            i1 = cursor1.getColumnIndex("artist");
            l = l2;
        break;
        case 7:
        {
        	i1 = cursor1.getColumnIndex("title");
	        l = cursor1.getLong(cursor1.getColumnIndex("album_id"));
	        artist = cursor1.getString(cursor1.getColumnIndex("artist"));
	        l2 = cursor1.getLong(cursor1.getColumnIndex("audio_id"));
	        long l1 = -9999L;
	        if(playbackService.hasCurrentTrack()) {
	        	l1 = playbackService.getCurrentSong().id;
	        }
	        // Highlights the current track's row. With no current track l1 stays -9999 and never
	        // matches.
	        if (l1 != -9999L && l1 == l2)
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
        	i1 = cursor1.getColumnIndex("name");
            l2 = cursor1.getLong(cursor1.getColumnIndex("_id"));
            // Playlists show no art. l stays -9999, so no load is started.
            libraryrowholder.albumArtView.setVisibility(View.GONE);
            libraryrowholder.headerView.setVisibility(View.GONE);
        break;
        case 3:
        {
        	i1 = cursor1.getColumnIndex("title");
            l = cursor1.getLong(cursor1.getColumnIndex("album_id"));
            artist = cursor1.getString(cursor1.getColumnIndex("artist")) + " - " + cursor1.getString(cursor1.getColumnIndex("album"));
            l2 = cursor1.getLong(cursor1.getColumnIndex("_id"));
            long l1 = -9999L;
            if(playbackService.hasCurrentTrack()) {
            	l1 = playbackService.getCurrentSong().id;
            }

            if (l1 != -9999L && l1 == l2)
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
            // date_added is in seconds and is scaled to milliseconds for Date, so 1000 becomes
            // 1000000.
            if (AppPrefs.getSortOrder(context1) == 1) {
            	long l4 = cursor1.getLong(cursor1.getColumnIndex("date_added"));
            	dateText = DateFormat.format("MM/dd/yyyy", new Date(l4 * 1000L)).toString();
            }
            break;
        }
        default:
            break;
        }
        // Every mode bound here must have chosen a column above. i1 stays -1 otherwise.
        String s1 = cursor1.getString(i1);
        if (s1 == null || s1.length() <= 0 || s1.equals(""))
        {
        	s1 = context1.getString(R.string.media_unknown);
        }
        // The header decision is cached per row in sectionFlags, which setCursor sizes to the
        // cursor count, so neighbours are compared only once.
        if (mode == 2 || mode == 3 || mode == 1 || mode == 8)
        {
            boolean flag;
            int i = cursor1.getPosition();
            switch (sectionFlags[i])
            {
            case 1:
                flag = true;
                break;

            case 2:
                flag = false;
                break;

            default:
                // The first row always starts a section.
                if (i == 0)
                {
                    flag = true;
                } else
                if (dateText != null && dateText.length() > 0)
                {
                	// Compares against the previous row's date, then moves back to i because the
                	// rest of this bind reads the current row.
                	cursor1.moveToPosition(i - 1);
                    long l3 = cursor1.getLong(cursor1.getColumnIndex("date_added"));
                    flag = !DateFormat.format("MM/dd/yyyy", new Date(l3 * 1000L)).toString().equals(dateText);
                    cursor1.moveToPosition(i);
                	
                } else
                {
                	cursor1.moveToPosition(i - 1);
                    String s2 = cursor1.getString(i1);
                    if (s2 == null || s2.equals(""))
                    {
                        s2 = context1.getString(R.string.media_unknown);
                    }
                    // A new initial starts a section, so "Abba" after "Zed" gets a header.
                    flag = !TextHelper.sameInitial(s2, s1);
                    cursor1.moveToPosition(i);
                }
                sectionFlags[i] = flag ? 1 : 2;
                break;
            }
            if (flag)
            {
                if (dateText != null && dateText.length() > 0)
                {
                	libraryrowholder.headerView.setText(dateText);
                	libraryrowholder.headerView.setVisibility(View.VISIBLE);
                } else
                {
                    char c = TextHelper.getInitialChar(s1);
                    libraryrowholder.headerView.setText(String.valueOf(c));
                    libraryrowholder.headerView.setVisibility(View.VISIBLE);
                }
            } else
            {
            	libraryrowholder.headerView.setVisibility(View.GONE);
            }
        }
        // Art loads only for a non-negative id.
        if (l >= 0L)
        {
            libraryrowholder.albumArtView.setVisibility(View.VISIBLE);
            ImageRequest imagerequest = new ImageRequest();
            imagerequest.uri = null;
            imagerequest.id = l;
            // The loader's mode is set on every bind, so it follows the current mode.
            artLoader.mode = mode;
            artLoader.loadImage(imagerequest, libraryrowholder.albumArtView);
        }
        if (s1 != null)
        {
            libraryrowholder.titleView.setVisibility(View.VISIBLE);
            libraryrowholder.titleView.setText(s1);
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
        // Tag read by row handlers: [0] is the row id, [1] the title, and [2] the subtitle, which
        // may be null.
        String as[] = new String[3];
        as[0] = String.valueOf(l2);
        as[1] = s1;
        as[2] = artist;
        aview.setTag("LibraryFragment".hashCode(), as);
        
    }
    
    @Override
    public final View newView(Context context1, Cursor cursor1, ViewGroup viewgroup)
    {
        View view = LayoutInflater.from(context1).inflate(R.layout.library_list_item, null);
        LibraryRowHolder libraryrowholder = new LibraryRowHolder();
        libraryrowholder.titleView = (TextView)view.findViewById(R.id.tv_main_text);
        libraryrowholder.subtitleView = (TextView)view.findViewById(R.id.tv_sub_text);
        libraryrowholder.albumArtView = (ImageView)view.findViewById(R.id.iv_album_art);
        libraryrowholder.headerView = (TextView)view.findViewById(R.id.header_view);
        libraryrowholder.arrowView = (ImageView)view.findViewById(R.id.arrow);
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
     * Resets the header cache to the new cursor's size before swapping. swapCursor leaves closing
     * the old cursor to the caller.
     */
    public final void setCursor(Cursor cursor, int i)
    {
        mode = i;
        int ai[];
        if (cursor == null)
        {
            ai = null;
        } else
        {
            ai = new int[cursor.getCount()];
        }
        sectionFlags = ai;
        swapCursor(cursor);
    }

    public final void setShowHeaders(boolean flag)
    {
        showHeaders = flag;
    }
}
