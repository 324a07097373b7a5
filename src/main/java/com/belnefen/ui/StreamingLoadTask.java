/*
 * Fetches one page of mixes off the UI thread and delivers it to StreamingFragment. The request's
 * filter and paging go to the mix client, and the response's smart id goes to the playback
 * service. An ApiException or LoadException is kept in a field and shown in onPostExecute. A
 * missing or empty result cancels the task, so onCancelled runs instead. Both end paths hide the
 * footer and stop the refresh spinner.
 */
package com.belnefen.ui;

import android.os.AsyncTask;
import android.view.View;

import com.belnefen.api.ApiException;
import com.belnefen.api.model.Mix;
import com.belnefen.api.model.MixResponse;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.LoadException;
import com.belnefen.xtzplayer.BelnefenApplication;

import java.util.ArrayList;

final class StreamingLoadTask extends AsyncTask {
    final StreamingFragment owner;
    private Exception error;

    StreamingLoadTask(StreamingFragment fragment)
    {
        this.owner = fragment;
    }

    protected final void onPreExecute()
    {
        super.onPreExecute();
        // While the swipe spinner is already showing, the footer stays hidden, so only one loading
        // indicator appears.
        if (!this.owner.swipeRefresh.isRefreshing()) {
            this.owner.footerView.setVisibility(View.VISIBLE);
        }
    }

    protected final Object doInBackground(Object... requests) {
        return fetchTracks((StreamingRequest[])requests);
    }

    protected final void onPostExecute(Object result)
    {
        ArrayList<Mix> results = (ArrayList)result;
        if (this.error != null) {
            StreamingFragment.showError(this.owner, this.error);
        }
        if (results != null) {
            StreamingFragment.showResults(this.owner, results);
        }
        this.owner.footerView.setVisibility(View.GONE);
        this.owner.swipeRefresh.setRefreshing(false);
    }

    protected final void onCancelled()
    {
        super.onCancelled();
        this.owner.footerView.setVisibility(View.GONE);
        this.owner.swipeRefresh.setRefreshing(false);
    }

    private ArrayList<Mix> fetchTracks(StreamingRequest... requests){
        try{
            MixResponse response = BelnefenApplication.getMixClient().loadMixSets(requests[0].filter, requests[0].paging);
            if(response != null){
                ArrayList<Mix> mixes = new ArrayList<Mix>(response.mixes);
                PlaybackService service = PlaybackService.getInstance();
                // Mixes are returned only when a playback service instance exists and the page is
                // not empty; otherwise the task cancels itself and returns null.
                if (service != null){
                    service.setSmartId(response.smartId);
                    if (mixes.size() > 0)
                        return mixes;
                }
            }
            cancel(true);
        }
        catch (ApiException e)
        {
            error = e;
        }
        catch (LoadException e)
        {
            error = e;
        }
        return null;
    }
}
