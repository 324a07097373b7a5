/*
 * Gives a ViewPager one page per playlist song, plus two extra pages when the activity reports
 * more than one page, so the list can wrap around. Each page shows the album cover, loaded
 * asynchronously, over a hidden lyric layout. Tapping the cover loads the lyrics and animates the
 * layout in; tapping the lyric text or the layout animates it out. The song count comes from the
 * playback service and is re-read only in notifyDataSetChanged.
 */
package com.belnefen.xtzplayer;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.model.SongItem;
import com.belnefen.utils.BitmapLoader;
import com.belnefen.utils.ImageRequest;
import com.xtz.player.R;

final class CoverPagerAdapter extends PagerAdapter {
	final PlayerActivity		activity;
	
	private int					count;
	private LayoutInflater		inflater;
	private BitmapLoader		coverLoader;
	
	
	@Override
    public final int getCount() {
		// Example: pageCount 3 and count 3 give 5 pages, where positions 0 and 4 repeat the last
		// and first songs.
		int addCount	= 0;
		if (activity.pageCount > 1) {
			addCount	= 2;
		}
        return count + addCount;
    }

	public CoverPagerAdapter(PlayerActivity activity, Context appCtx) {
		this.activity	= activity;
		this.inflater	= LayoutInflater.from(appCtx);
		this.coverLoader= new BitmapLoader(this.activity.getApplicationContext(), null);
		this.count		= activity.playbackService.getPlaylistSize();
	}
	
	@Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final View convertView				= this.inflater.inflate(R.layout.cover_view, null);
        final ImageView coverImage			= (ImageView) convertView.findViewById(R.id.cover_img);
        final TextView lyricView			= (TextView) convertView.findViewById(R.id.lyric_view);
        final View lyricLayout				= convertView.findViewById(R.id.lyric_layout);
        
        if (BelnefenApplication.currentTheme == R.style.DarkTheme) lyricLayout.setBackgroundColor(Color.BLACK);
        else lyricLayout.setBackgroundColor(Color.WHITE);
        
        // start from the end when at start.
        int songIndex						= position;
        // With wrapping and pageCount 3, position 0 maps to song 2, position 4 to song 0, and
        // positions 1 to 3 to songs 0 to 2. Without wrapping, the position is the song index.
        if (activity.pageCount > 1) {
            if (position == 0) {
            	songIndex					= activity.pageCount - 1;
            } else if (position == activity.pageCount + 1 ) {
            	songIndex					= 0;
            } else {
            	songIndex					= position - 1;
            }
        }
        
        final SongItem song					= activity.playbackService.getSongAt(songIndex);
        // Any exception or OutOfMemoryError while starting the cover load is swallowed, so the
        // page is still built, only without a cover.
        try {
        	final ImageRequest req		= new ImageRequest();
        	req.id						= song.albumId;
        	req.type					= 500;
        	req.rounded					= true;
        	
        	// The mode is set on the shared loader before every request, so each page's load uses
        	// it.
        	coverLoader	.mode			= 3;
        	coverLoader	.loadImage		(req, coverImage);
        } catch (Exception	e) {
        } catch (OutOfMemoryError e) {
        }

        
        lyricView.setMovementMethod(new ScrollingMovementMethod());
        lyricView.setOnClickListener(new LyricClickListener(this, lyricLayout));
        
        if (BelnefenApplication.currentTheme == R.style.DarkTheme) lyricView.setTextColor(activity.getResources().getColor(R.color.main_text_white));
        else lyricView.setTextColor(activity.getResources().getColor(R.color.main_text));
        
        lyricLayout.setOnClickListener					(new CoverLayoutClickListener(this));
        // The song is captured per page, so the toggle loads the lyrics of the song this page was
        // built for.
        coverImage.setOnClickListener					(new LyricToggleListener(this, lyricView, song, lyricLayout));
        // The tag is the pager position, not the song index.
        lyricLayout.setTag								(new Integer(position));
        ((ViewPager)container).addView					(convertView);
        
        return convertView;
    }

    @Override
    public final void notifyDataSetChanged() {
        // The size is re-read before the superclass notifies the pager, so getCount already
        // reflects the new playlist.
        count			= activity.playbackService.getPlaylistSize();
        super.notifyDataSetChanged();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on each data change, so songs and
        // covers are mapped again.
        return POSITION_NONE;
    }
    
    @Override
    public final void finishUpdate(ViewGroup container) {
    	super.finishUpdate(container);
    }
}
