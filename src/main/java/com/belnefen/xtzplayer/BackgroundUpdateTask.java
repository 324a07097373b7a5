/*
 * Picks the current artwork and titles off the UI thread, blurs a small crop of the art, then
 * shows the artwork, title and subtitle on the main screen with the blur cross-faded in as the
 * background. Local songs take art from the song item and streaming mixes from the remote cache by
 * the cover's sq250 URL. Either falls back to entry 100 of the image cache. Fields filled in
 * doInBackground are read by onPostExecute, which AsyncTask runs afterwards on the UI thread.
 */
package com.belnefen.xtzplayer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.model.SongItem;
import com.belnefen.service.PlaybackService;
import com.belnefen.service.SourceType;
import com.belnefen.tree.NowPlayingInfo;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.MediaUtils;
import com.xtz.player.R;

final class BackgroundUpdateTask extends AsyncTask {
	final MainActivity activity;
	private String subtitle = "";
	private String title = "";
	/**
	 * Stays null when no artwork was found, and onPostExecute then returns early on the null
	 * result.
	 */
	private Bitmap blurredBitmap = null;

	@Override
	protected final Object doInBackground(Object ... arrayOfObject) {
		Bitmap bitmap = null;
		PlaybackService playbackService = PlaybackService.getInstance();
		Bitmap artwork;
		if (playbackService != null) {
			if (playbackService.getSourceType() == SourceType.LOCAL) {
				SongItem songItem;
				// The queue size is checked first, so getCurrentSong is only called on a non-empty
				// queue.
				if (playbackService.getPlaylistSize() > 0) {
					songItem = playbackService.getCurrentSong();
				} else {
					songItem = null;
				}
				if (songItem != null) {
					artwork = songItem.getArtwork(BelnefenApplication.getAppContext());
					this.subtitle = songItem.artist + " - " + songItem.album;
					this.title = songItem.title;
				} else {
					artwork = null;
				}
			} else {
				// Any source other than LOCAL or STREAMING cancels the task and returns null. A
				// cancelled AsyncTask skips onPostExecute, so the screen is left as it was.
				if (playbackService.getSourceType() != SourceType.STREAMING) {
					this.cancel(true);
					return bitmap;
				}
				NowPlayingInfo nowPlayingInfo = playbackService.getNowPlayingInfo();
				if (nowPlayingInfo != null) {
					ImageUrls imageUrls = playbackService.getCurrentMix().getCover(AppPrefs.isStreamingNsfw(BelnefenApplication.getAppContext()));
					if (imageUrls != null) {
						// Streaming artwork is looked up by its "sq250" URL in the remote cache.
						String coverUrl = (String)imageUrls.getAttribute("sq250");
						artwork = (Bitmap)MediaUtils.getRemoteArtCache().get(Uri.parse(coverUrl));
					} else {
						artwork = null;
					}
					this.subtitle = nowPlayingInfo.artist;
					this.title = nowPlayingInfo.title;
				} else {
					artwork = null;
				}
			}
			if (artwork == null) {
				artwork = (Bitmap)MediaUtils.getImageCache(BelnefenApplication.getAppContext()).get(Integer.valueOf(100));
			}
			if (artwork != null) {
				// Art bigger than 50x30 is cut to a 50x30 center crop, so the blur never runs on
				// more than 1,500 pixels. Smaller art is blurred as it is.
				if (artwork.getWidth() > 50 && artwork.getHeight() > 30) {
					bitmap = MediaUtils.cropCenter(artwork, 50, 30);
				}
				this.blurredBitmap = MediaUtils.blurBitmap(bitmap != null ? bitmap : artwork, 12);
				// Only the intermediate crop is recycled. artwork is returned to the UI and must
				// stay valid.
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		} else {
			artwork = null;
		}
		return artwork;
	}

	@Override
	protected final void onPostExecute(Object object) {
		Bitmap bitmap = (Bitmap)object;
		PlaybackService playbackService = PlaybackService.getInstance();
		if (playbackService != null && bitmap != null && this.activity.bgContainer.getVisibility() == View.VISIBLE) {
			this.activity.bgImage.setImageBitmap(bitmap);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(this.activity.getResources(), this.blurredBitmap);
			// When a background already exists, a 300 ms TransitionDrawable fades from it to the
			// new one. The first update sets the drawable with no fade.
			if (this.activity.currentBackground != null) {
				TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{this.activity.currentBackground, bitmapDrawable});
				this.activity.rootView.setBackground(transitionDrawable);
				transitionDrawable.startTransition(300);
				this.activity.currentBackground = bitmapDrawable;
			} else {
				this.activity.currentBackground = bitmapDrawable;
				this.activity.rootView.setBackground(bitmapDrawable);
			}
			this.activity.titleView.setText(this.title);
			this.activity.subtitleView.setText(this.subtitle);
			this.activity.titleView.setTextColor(this.activity.getResources().getColor(R.color.main_text_white));
			this.activity.subtitleView.setTextColor(this.activity.getResources().getColor(R.color.sub_text_white));
			if (playbackService.isPlaying()) {
				this.activity.playPauseButton.setBackgroundResource(R.drawable.widget_btn_stop);
			} else {
				this.activity.playPauseButton.setBackgroundResource(R.drawable.widget_btn_play);
			}
		}
	}

	BackgroundUpdateTask(MainActivity activity) {
		super();
		this.activity = activity;
	}

}
