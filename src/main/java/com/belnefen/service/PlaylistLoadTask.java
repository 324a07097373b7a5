/*
 * Loads the tracks played for one playlist id on a worker thread. On the main thread it rebuilds
 * the service's streamingTracks with the current track at index 0, copies artwork from old tracks
 * onto new ones with the same id, and tells the playback listener state 7, whether or not loading
 * succeeded.
 */
package com.belnefen.service;

import android.os.AsyncTask;

import com.belnefen.api.ApiException;
import com.belnefen.api.MixClient;
import com.belnefen.api.model.Track;
import com.belnefen.utils.LoadException;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class PlaylistLoadTask extends AsyncTask {
	
    public PlaylistLoadTask(PlaybackService playbackService, long playlistId) {
        super();
        service = playbackService;
        this.playlistId = playlistId;
    }

    /**
     * Returns null for no token, an empty list or an error; an error is kept in the field for
     * onPostExecute instead of being thrown.
     */
    private ArrayList fetchPlaylist() {
        ArrayList playlist = null;
        try {
            MixClient mixClient = BelnefenApplication.getMixClient();
            String playToken = mixClient.fetchPlayToken();
            if (playToken != null) {
                List tracks = mixClient.loadTracksPlayed(playToken, playlistId);
                if (tracks != null && tracks.size() > 0) {
                    playlist = new ArrayList(tracks);
                }
            }
        }
        catch (ApiException e) {
            error = e;
        }
        catch (LoadException e) {
        	error = e;
        }
        return playlist;
    }

    protected final Object doInBackground(Object... params) {
        return fetchPlaylist();
    }

    protected final void onPostExecute(Object o) {
    	ArrayList loadedTracks = (ArrayList) o;

        ArrayList oldTracks = null;
        // A LoadException shows the no_network toast and an ApiException is only printed; either
        // way the list is rebuilt, then holding only the current track.
        if (error != null) {
            if (error instanceof LoadException) {
            	service.showToast(service.getResources().getString(R.string.no_network));
            }
            else {
            	error.printStackTrace();
            }
        }
        // The old list is copied before clearing, so its artwork can be reused below.
        if (service.streamingTracks != null) {
            oldTracks = new ArrayList(service.streamingTracks);
            service.streamingTracks.clear();
            service.streamingTracks = null;
        }
        service.streamingTracks = loadedTracks;
        if (service.streamingTracks == null) {
        	service.streamingTracks = new ArrayList();
        }
        if (service.currentTrack != null) {
        	service.streamingTracks.add(0, service.currentTrack);
        }
        if (oldTracks != null && oldTracks.size() > 0) {
            // Each new track is checked against every old one, and a match needs equal ids and old
            // artwork. Example: new [A, B] and old [B with art] copy B's url, image and source
            // onto the new B.
            for (Track current : (ArrayList<Track>)service.streamingTracks) {
                Iterator iterator = oldTracks.iterator();
                while (iterator.hasNext()) {
                    Track track = (Track) iterator.next();
                    if (current.getId() == track.getId() && track.artwork != null) {
                        current.setArtwork(track.artwork.url, track.artwork.image, track.artwork.source);
                    }
                }
            }
            oldTracks.clear();
        }
        if (service.playbackListener != null) {
        	service.playbackListener.onStateChanged(7);
         }
    }

    private Exception error;
    private long playlistId;
    
    final PlaybackService service;
}
