/*
 * Builds the styled info text for a streaming mix into a SpannableStringBuilder that
 * StreamingCoverPagerAdapter also hands to MixInfoClickListener. run appends, in order: the name
 * in bold and enlarged, the tags in red and upper case, the description, an optional user avatar,
 * the user slug, and a publish date. Icon-prefixed counts of tracks, likes and plays follow, then
 * an optional duration in minutes. The adapter runs it on a new thread, so the avatar fetch
 * through the remote cache stays off the UI thread. Each icon is drawn by an ImageSpan laid over a
 * four-character "icon" placeholder.
 */
package com.belnefen.xtzplayer;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.api.model.Mix;
import com.belnefen.utils.MediaUtils;
import com.xtz.player.R;

final class MixInfoRunnable implements Runnable {
	final StreamingCoverPagerAdapter owner;
	private final SpannableStringBuilder builder;
	private final Mix 					mixInfo;
	
	MixInfoRunnable(StreamingCoverPagerAdapter owner, SpannableStringBuilder builder, Mix mixInfo) {
		this.owner 		= owner;
		this.builder	= builder;
		this.mixInfo	= mixInfo;
	}

	@Override
	public final void run() {
		final StringBuilder nameString	= new StringBuilder();
		
		nameString.append(mixInfo.getName()).append("\n");
		builder.append(nameString.toString());
		// The adapter passes a new builder, so 0 to length covers only the name line.
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the later appends out of both spans.
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new RelativeSizeSpan(1.5f), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		// Marks where the tag block starts, so the red span covers only the tags.
		final Integer spanStart			= builder.length();
		final StringBuilder tagBuilder	= new StringBuilder();
		
		tagBuilder.append("\n");
		// Commas become spaces and the text is upper-cased, so "deep house,chill" becomes "DEEP
		// HOUSE CHILL".
		tagBuilder.append(((String) mixInfo.getAttribute("tag_list_cache")).replaceAll(",", " ").toUpperCase());
		tagBuilder.append("\n");
		builder.append(tagBuilder.toString());
		builder.setSpan(new ForegroundColorSpan(owner.activity.getResources().getColor(R.color.red)), spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		final StringBuilder descBuilder	= new StringBuilder();
		descBuilder.append("\n").append((String) mixInfo.getAttribute("description")).append("\n\n");
		builder.append(descBuilder.toString());
		
        // The avatar is optional. When the user has none, or the cache returns no bitmap, only the
        // slug follows.
        ImageUrls userAvatar			= mixInfo.user.avatar;
        if (userAvatar != null) {
        	String	userAvatarUrl	= (String) userAvatar.getAttribute("max200");
	        // The avatar comes through the remote cache, which downloads it on a miss.
	        Bitmap iconbmp			= (Bitmap) MediaUtils.getRemoteArtCache().get(Uri.parse(userAvatarUrl));
	        
	        if (iconbmp != null) {
	        	Integer coverSpanStart			= builder.length();
	        	// The four "icon" characters are drawn as the image. The span covers exactly those
	        	// characters.
	        	builder.append("icon");
	        	builder.setSpan(new ImageSpan(owner.activity.getApplicationContext(), iconbmp, ImageSpan.ALIGN_BOTTOM), coverSpanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	// This space separates the avatar image from the slug.
	        	builder.append(" ");
	        }
        }
        
        builder.append(mixInfo.user.getSlug().toUpperCase());
        
        final String firstPublishedAt	= (String) mixInfo.getAttribute("first_published_at");
        if (firstPublishedAt != null) {
            // The value must contain a "T". Only the text before it is shown, after five spaces.
            final int indexOfT				= firstPublishedAt.indexOf("T");
            final StringBuilder publishBuilder= new StringBuilder();
            
            publishBuilder.append("     ").append(firstPublishedAt.substring(0, indexOfT));
            builder.append(publishBuilder.toString());
        }
        
        builder.append("\n\n");
        
        // Stats row: each entry is an icon span followed by a count and two spaces.
        Integer coverSpanStart			= builder.length();
        builder.append("icon");
        builder.setSpan(new ImageSpan(owner.activity.getApplicationContext(), R.drawable.icon_mix_total, ImageSpan.ALIGN_BOTTOM), coverSpanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final StringBuilder miscBuilder	= new StringBuilder();
        // The count attributes must hold Integer values, because they are cast and unboxed here.
        miscBuilder.append(Integer.toString((Integer) mixInfo.getAttribute("tracks_count"))).append("  ");
        builder.append(miscBuilder.toString());
        

        coverSpanStart					= builder.length();
        builder.append("icon");
        builder.setSpan(new ImageSpan(owner.activity.getApplicationContext(), R.drawable.icon_mix_like, ImageSpan.ALIGN_BOTTOM), coverSpanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // miscBuilder is reused, so it is cleared before each count is appended.
        miscBuilder.setLength			(0);
        miscBuilder.append(Integer.toString((Integer) mixInfo.getAttribute("likes_count"))).append("  ");
        builder.append(miscBuilder.toString());
        
        coverSpanStart					= builder.length();
        builder.append("icon");
        builder.setSpan(new ImageSpan(owner.activity.getApplicationContext(), R.drawable.icon_mix_playcount, ImageSpan.ALIGN_BOTTOM), coverSpanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        miscBuilder.setLength			(0);
        miscBuilder.append(Integer.toString((Integer) mixInfo.getAttribute("plays_count"))).append("  ");
        builder.append(miscBuilder.toString());
        
        // The duration entry is added only for a positive duration.
        if (mixInfo.getDuration() > 0) {
	        coverSpanStart				= builder.length();
	        builder.append("icon");
	        builder.setSpan(new ImageSpan(owner.activity.getApplicationContext(), R.drawable.icon_mix_playtime, ImageSpan.ALIGN_BOTTOM), coverSpanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        // Seconds are shown as whole minutes with integer division, labelled with the minute
	        // string. So 150 shows 2 and 59 shows 0.
	        builder.append(Integer.toString(mixInfo.getDuration() / 60));
	        builder.append(" " + owner.activity.getString(R.string.minute));
        }

        builder.append("\n");
	}

}
