/*
 * Shows a streaming mix on a single ViewPager page: the cover, loaded asynchronously from its
 * sq250 URL, under a hidden info layout. instantiateItem starts a MixInfoRunnable thread that
 * fills a fresh SpannableStringBuilder. The cover's MixInfoClickListener shows that builder and
 * animates the layout in, and clicks on the info text or the layout animate it out. The mix is
 * read from the playback service each time the page is built.
 */
package com.belnefen.xtzplayer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.api.model.Mix;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.BitmapLoader;
import com.belnefen.utils.ImageRequest;
import com.xtz.player.R;

final class StreamingCoverPagerAdapter extends PagerAdapter {
	
	final PlayerActivity		activity;
	private LayoutInflater		inflater;
	private BitmapLoader		coverLoader;
	
	public StreamingCoverPagerAdapter(PlayerActivity activity, Context appCtx) {
		this.activity	= activity;
		this.inflater	= LayoutInflater.from(appCtx);
		this.coverLoader= new BitmapLoader(this.activity.getApplicationContext(), null);
	}
	
	@Override
    public final int getCount() {
		return 1;
    }
	
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final View convertView							= this.inflater.inflate(R.layout.streaming_cover_view, null);
        final ImageView coverImage						= (ImageView) convertView.findViewById(R.id.cover_img);
        final TextView infoView						= (TextView) convertView.findViewById(R.id.mix_info_view);
        final View infoLayout							= convertView.findViewById(R.id.mix_info_layout);

        if (BelnefenApplication.currentTheme == R.style.DarkTheme) infoLayout.setBackgroundColor(Color.BLACK);
        else infoLayout.setBackgroundColor(Color.WHITE);
        
        // The service must have a current mix when the page is built.
        final Mix mixInfo								= this.activity	.playbackService
        																.getCurrentMix();
        final ImageUrls coverImg						= mixInfo.getCover(AppPrefs.isStreamingNsfw(BelnefenApplication.getAppContext()));
        // With no cover URL no load starts, and the image keeps its layout default.
        if (coverImg != null) {
    		final String coverImgUrl					= (String) coverImg.getAttribute("sq250"); 
        	final ImageRequest req						= new ImageRequest();
        	req.uri										= Uri.parse(coverImgUrl);
        	req.id										= mixInfo.getId();
        	req.rounded									= false;
     
        	coverLoader	.mode							= 18;
        	coverLoader	.loadImage						(req, coverImage);
        }
        
        infoView.setMovementMethod						(new ScrollingMovementMethod());
        infoView.setOnClickListener					(new StreamingInfoClickListener(this, infoLayout));
        
        if (BelnefenApplication.currentTheme == R.style.DarkTheme) infoView.setTextColor(activity.getResources().getColor(R.color.main_text_white));
        else infoView.setTextColor(activity.getResources().getColor(R.color.main_text));
        
        // Left gravity suits the multi-line info text.
        infoView.setGravity(Gravity.LEFT);
        infoLayout.setOnClickListener					(new StreamingLayoutClickListener(this));
        
        // Each page gets a new builder, so a rebuilt page never appends onto old text.
        final SpannableStringBuilder mixInfoBuilder		= new SpannableStringBuilder();
        // A plain Thread keeps the avatar download in MixInfoRunnable off the UI thread. The click
        // listener below gets the same builder instance.
        new Thread(new MixInfoRunnable(this, mixInfoBuilder ,mixInfo)).start();
        
        coverImage.setOnClickListener					(new MixInfoClickListener(this, infoView, mixInfoBuilder,  infoLayout));
        infoLayout.setTag								(new Integer(position));
        ((ViewPager) container).addView					(convertView);
        
        return convertView;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild the page on a data change, which re-reads the
        // current mix.
        return POSITION_NONE;
    }
    
    @Override
    public final void finishUpdate(ViewGroup container) {
    	super.finishUpdate(container);
    }
}
