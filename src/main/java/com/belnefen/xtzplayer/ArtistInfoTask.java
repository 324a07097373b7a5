/*
 * Asks the artist-info web service about the track's performer and takes the last extralarge image
 * URL and the bio summary. It loads that image through the remote art cache, stores the results
 * with the playback service and shows them in an ArtistDialogRunnable. Each progress message
 * carries a percentage in arg1, and arg2 is 1, or -1 for the single failure message.
 */
package com.belnefen.xtzplayer;

import android.graphics.Bitmap;
import android.net.Uri;

import com.belnefen.api.ApiException;
import com.belnefen.utils.LoadException;
import com.belnefen.utils.MediaUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an artist's bio and image on a worker thread and posts progress to the activity handler
 * as message 23. The artist-info service's address can be set by the system property
 * "xtz.artist.base".
 */
final class ArtistInfoTask implements Runnable {
	final PlayerActivity activity;
	private final com.belnefen.api.model.Track artist;

	ArtistInfoTask(PlayerActivity activity, com.belnefen.api.model.Track artist) {
		this.activity = activity;
		this.artist = artist;
	}

	@Override
	public final void run() {
		Bitmap bitmap = null;
		try {
			// URLEncoder writes spaces as '+', which are swapped for %20, so "Some Artist" becomes
			// "Some%20Artist". A literal plus is already encoded as %2B, so the replace never
			// touches it.
			JSONObject json = BelnefenApplication.getMixClient().fetchJson("GET", System.getProperty("xtz.artist.base", "http://ws.audioscrobbler.com/2.0/") + "?method=artist.getinfo" + "&api_key=" + "YOUR_LASTFM_API_KEY" + "&format=json" + "&artist=" + URLEncoder.encode(this.artist.getPerformer(), "UTF-8").replace("+", "%20"));
			this.activity.handler.sendMessage(this.activity.handler.obtainMessage(23, 30, 1));
			if (json != null) {
				json = json.getJSONObject("artist");
				JSONArray images = json.getJSONArray("image");
				String imageUrl = null;
				// the last "extralarge" image wins
				for (int i = 0; i < images.length(); ++i) {
					JSONObject image = images.getJSONObject(i);
					imageUrl = ((String)image.get("size")).equals("extralarge") ? (String)image.get("#text") : imageUrl;
				}
				// Each interrupt check returns with no further message, so after a cancel the
				// handler gets neither the 100 update nor the failure update.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(23, 40, 1));
				if (imageUrl != null && imageUrl.length() > 0) {
					bitmap = (Bitmap)MediaUtils.getRemoteArtCache().get(Uri.parse(imageUrl));
				}
				this.activity.handler.sendMessage(this.activity.handler.obtainMessage(23, 80, 1));
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				String summary = (String)json.getJSONObject("bio").get("summary");
				// && binds tighter than ||, so a loaded bitmap alone is enough to cache and show
				// the dialog even when the summary is empty.
				if (summary != null && summary.length() > 0 || bitmap != null) {
					this.activity.playbackService.cacheArtistInfo(this.artist.getId(), summary, bitmap, imageUrl);
					this.activity.handler.sendMessage(this.activity.handler.obtainMessage(23, 100, 1));
					this.activity.runOnUiThread(new ArtistDialogRunnable(this, this.artist, summary, bitmap));
					return;
				}
			}
		}
		catch (ApiException ex) {
			ex.printStackTrace();
		} catch (LoadException e) {
			e.printStackTrace();
		}
		catch (JSONException ex2) {
			ex2.printStackTrace();
		}
		catch (Exception ex3) {
			ex3.printStackTrace();
		}
		// Reached after any caught exception, a null response, or when neither summary nor image
		// was found. An arg1 of 100 with arg2 -1 reports the end as a failure.
		this.activity.handler.sendMessage(this.activity.handler.obtainMessage(23, 100, -1));
	}
}
