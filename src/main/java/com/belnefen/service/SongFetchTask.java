/*
 * Fetches the next track of the current mix on a worker thread and applies it to the service. An
 * end-of-tracks API error sends handler message 16, any other API message is toasted, and a
 * LoadException shows the no_network toast.
 */
package com.belnefen.service;

import com.belnefen.api.ApiException;
import com.belnefen.api.MixClient;
import com.belnefen.api.model.Track;
import com.belnefen.utils.LoadException;
import com.belnefen.xtzplayer.BelnefenApplication;

final class SongFetchTask implements Runnable {
	
    SongFetchTask(PlaybackService playbackService) {
    	super();
    	service = playbackService;
    }

    public void run() {
	    try {
	        MixClient mixClient = BelnefenApplication.getMixClient();
	        String playToken = mixClient.fetchPlayToken();
	        if (playToken != null) {
		        Track nextTrack = mixClient.nextTrack(playToken, service.currentMix.getId());
		        // A track without a URL is dropped with no toast or message.
		        if (nextTrack != null && nextTrack.getUrl() != null) {
		            service.applyTrack(nextTrack);
		            return;
		        }
	        }
	    }
	    catch (ApiException apiException) {
	        apiException.printStackTrace();
	        // An ApiException with a null message is only printed.
	        if (apiException.getMessage() != null) {
	            if (apiException.isEndOfTracks()) {
	            	service.handler.sendEmptyMessage(16);
	                return;
	            }
	            service.uiHandler.post(new ErrorMessageToast(this, apiException));
	        }
	    }
	    catch (LoadException loadException) {
	    	service.uiHandler.post(new NoNetworkRetryToast(this));
	    }
    }
    
    final PlaybackService service;

}
