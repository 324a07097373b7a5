/*
 * Handles pull-to-refresh by reloading the list from page 1 with the current filter and sort. It
 * empties the adapter, cancels any running load and starts a new StreamingLoadTask, the same steps
 * load takes when the request changes.
 */
package com.belnefen.ui;

import android.support.v4.widget.SwipeRefreshLayout;

import com.belnefen.adapter.StreamingArrayAdapter;

final class StreamingRefreshListener implements SwipeRefreshLayout.OnRefreshListener{
    final StreamingFragment owner;

    StreamingRefreshListener(StreamingFragment fragment)
    {
        owner = fragment;
    }


    @Override
    public final void onRefresh(){
        owner.request.paging.page = 1;
        StreamingArrayAdapter adapter = (StreamingArrayAdapter)owner.getListAdapter();
        if (adapter != null) {
            adapter.clear();
        }
        if (owner.loadTask != null) {
            owner.loadTask.cancel(true);
        }
        owner.loadTask = new StreamingLoadTask(owner);
        owner.loadTask.execute(new StreamingRequest[] { owner.request });
    }
}
