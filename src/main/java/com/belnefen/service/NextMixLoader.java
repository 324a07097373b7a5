/*
 * Runs on a worker thread. It gets a play token from the shared client and asks for the mix after
 * the service's current one, using the service's mixTag. It passes a non-null result to applyMix,
 * which starts the new mix on this same thread.
 */
package com.belnefen.service;

import com.belnefen.api.ApiException;
import com.belnefen.api.MixClient;
import com.belnefen.api.model.Mix;
import com.belnefen.utils.LoadException;
import com.belnefen.xtzplayer.BelnefenApplication;

/**
 * Asks the shared mix client for the mix that follows the current one, then hands it to the
 * service.
 */
final class NextMixLoader implements Runnable {
	
    NextMixLoader(PlaybackService playbackService) {
    	super();
    	service = playbackService;
    }

    public void run() {
    	try {
            MixClient mixClient = BelnefenApplication.getMixClient();
            String token = mixClient.fetchPlayToken();
            // With no play token nothing is requested. A null next mix leaves the current mix in
            // place.
            if (token != null) {
                Mix nextMix = mixClient.nextMix(token, service.currentMix.getId(), service.mixTag);
                if (nextMix != null) {
                    service.applyMix(nextMix);
                }
            }
        } catch (ApiException apiException) {
            // Failures are printed and dropped, so a failed request leaves the current mix as it
            // was.
            apiException.printStackTrace();
        } catch (LoadException loadException) {
            loadException.printStackTrace();
        }
    }
    
    /**
     * Set once in the constructor; run reads currentMix and mixTag from it.
     */
    final PlaybackService service;

}
