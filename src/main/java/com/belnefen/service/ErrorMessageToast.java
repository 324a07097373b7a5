/*
 * Runnable that SongFetchTask posts to uiHandler to show an API error's message as a toast through
 * the task's service.
 */
package com.belnefen.service;

import com.belnefen.api.ApiException;

final class ErrorMessageToast implements Runnable {
    ErrorMessageToast(SongFetchTask songFetchTask, ApiException e) {
    	super();
        owner = songFetchTask;
        error = e;
    }

    public final void run() {
        owner.service.showToast(error.getMessage());
    }
    
    final SongFetchTask owner;
    private final ApiException error;
}
