/*
 * Starts a mix: with a play token it asks the API to start playing, records the mix as currentMix
 * and applies the returned track if it has a URL. API errors are printed, a LoadException posts
 * the no_network toast, and the finally block broadcasts UPDATE_SONG in every case.
 */
package com.belnefen.service;

import com.belnefen.api.ApiException;
import com.belnefen.api.MixClient;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.Track;
import com.belnefen.utils.LoadException;
import com.belnefen.xtzplayer.BelnefenApplication;

final class SongUpdateTask implements Runnable {
	
    SongUpdateTask(PlaybackService playbackService, Mix mix) {
        super();
    	service = playbackService;
        this.mix = mix;
    }

    public void run() {
        try {
            MixClient mixClient = BelnefenApplication.getMixClient();
            String token = mixClient.fetchPlayToken();
            Track nowPlaying = null;
            
            if (token != null) {
                nowPlaying = mixClient.startPlaying(token, mix.getId());
                // Set even when the returned track is null or has no URL; if startPlaying throws,
                // currentMix keeps its old value.
                service.currentMix = mix;
                if (nowPlaying != null && nowPlaying.getUrl() != null) {
                    service.applyTrack(nowPlaying);
                }
            }
        }
        catch (ApiException e) {
        	e.printStackTrace();
        }
        catch (LoadException e) {
        	service.uiHandler.post(new NoNetworkToast(this));
        }
        finally {
        	service.sendBroadcastAction("com.belnefen.xtzplayer.UPDATE_SONG");
        }
    }
    
    final PlaybackService service;
    private final Mix mix;

}
