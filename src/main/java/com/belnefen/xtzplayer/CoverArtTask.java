/*
 * Loads the current streaming mix's cover off the UI thread, blurs it, and sets it as the
 * background of a view that is held only weakly. doInBackground calls loadCover. loadCover reads
 * the mix from the PlaybackService singleton and looks up the sq250 cover URL in the remote art
 * cache, falling back to image cache key 500. It then crops the centre to 100 by 100 and blurs it
 * with 20. onPostExecute runs on the UI thread and applies the result only if both the bitmap and
 * the view still exist.
 */
package com.belnefen.xtzplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.api.model.Mix;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.MediaUtils;

import java.lang.ref.WeakReference;

final class CoverArtTask extends AsyncTask {

	final PlayerActivity							activity;
	/**
	 * Weak so that a discarded view can be collected while the task is still running;
	 * onPostExecute then gets null back and does nothing.
	 */
	private final WeakReference<View>				viewRef;
	
    public CoverArtTask(PlayerActivity activity, View view) {
        this.activity	= activity;
    	viewRef		= new WeakReference<View>(view);
    }

    @Override
    protected final Object doInBackground(Object... params) {
    	return loadCover();
    }
    
    @Override
    protected final void onPostExecute(Object object) {
        final Bitmap bitmap	= (Bitmap) object;
        
        if (viewRef != null && bitmap != null) {
        	final View view	= viewRef.get();
        	if (view != null) {
        		view.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
        	}
        }
    }

    /**
     * With no service or no current mix the task cancels itself and returns null, so AsyncTask
     * calls onCancelled instead of onPostExecute.
     */
    private Bitmap loadCover() {
    	Bitmap bitmap		= null;
    	
    	final PlaybackService service	= PlaybackService.getInstance();
    	if (service != null) {
    		final Mix mix				= service.getCurrentMix();
    		if (mix != null) {
	        	final ImageUrls imageUrls	= mix.getCover(AppPrefs.isStreamingNsfw(BelnefenApplication.getAppContext()));
	        	if (imageUrls != null) {
	        		final String path	= (String) imageUrls.getAttribute("sq250");
	            	bitmap				= (Bitmap) MediaUtils.getRemoteArtCache().get(Uri.parse(path));
	        	}
	        	// If the mix has no cover, or the cover URI is not in the remote cache, fall back
	        	// to the image cache entry for key 500.
	        	if (bitmap == null) {
	    			Context context			= BelnefenApplication.getAppContext();
			        bitmap					= (Bitmap) MediaUtils.getImageCache(context).get(500);
	        	}
		        if (bitmap != null) {
		            try {
		            	// Cropping first means the blur works on a small bitmap. The intermediate
		            	// is recycled after blurBitmap returns, so the blurred result has to be a
		            	// separate bitmap. If blurring throws, the uncropped cached bitmap is
		            	// returned unblurred.
		            	Bitmap tmpBmp	= MediaUtils.cropCenter(bitmap, 100, 100);
		            	bitmap			= MediaUtils.blurBitmap(tmpBmp, 20);
		            	tmpBmp.recycle();
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }
		        }
		        return bitmap;
    		}
    	}
    	this.cancel(true);
        return bitmap;
    }
}
