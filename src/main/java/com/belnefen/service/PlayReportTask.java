/*
 * Reports the service's current track and mix to the mix API: with a play token, it posts track_id
 * and mix_id to the sets/%s/report path with the token as argument. Failures are only printed,
 * with no retry or result.
 */
package com.belnefen.service;

import com.belnefen.api.ApiException;
import com.belnefen.api.MixClient;
import com.belnefen.utils.LoadException;
import com.belnefen.xtzplayer.BelnefenApplication;

import java.util.Map;

final class PlayReportTask implements Runnable {
	
    PlayReportTask(PlaybackService playbackService) {
    	super();
    	service = playbackService;
    }

    public void run() {
	    try {
            MixClient mixClient = BelnefenApplication.getMixClient();
            String token = mixClient.fetchPlayToken();
	        
	        // A null token skips the report without any message.
	        if (token != null) {
		        long trackId = service.currentTrack.getId();
		        long mixId = service.currentMix.getId();
		        
		        try {
		            Map params = mixClient.getRequestParams();
		            params.put("track_id", trackId);
		            params.put("mix_id", mixId);
		            mixClient.transport.post("sets/%s/report", new Object[]{token}, params);
		        } catch (Exception e) {
		        	// Any transport failure is rewrapped as ApiException, so the outer catch
		        	// prints it.
		        	throw new ApiException(e.getMessage(), e.getCause());
		        }
	        }
	    } catch (ApiException e) {
	    	e.printStackTrace();
	    }
	    catch (LoadException e) {
	    	e.printStackTrace();
	    }
	}
    
    final PlaybackService service;

}
