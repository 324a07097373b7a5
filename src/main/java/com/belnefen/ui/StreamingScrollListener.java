package com.belnefen.ui;

import android.widget.AbsListView;

final class StreamingScrollListener implements AbsListView.OnScrollListener{
    final StreamingFragment owner;
    private int prefetchThreshold;
    private int pageCount;
    /**
     * This holds the total item count last seen after a page arrived. loading stays true while a
     * page request is outstanding.
     */
    private int previousTotal;
    private boolean loading;
    private int savedPageCount;

    StreamingScrollListener(StreamingFragment fragment)
    {
        this.owner = fragment;
        this.prefetchThreshold = 10;
        this.pageCount = 0;
        this.previousTotal = 0;
        this.loading = true;
        this.savedPageCount = 0;
    }

    public final void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // A shrinking total means the list was cleared, so paging restarts from savedPageCount.
        // The cleared list (the footer alone) waits for the new first page, which is counted.
        if (totalItemCount < this.previousTotal) {
            this.pageCount = this.savedPageCount;
            this.previousTotal = totalItemCount;
            if (totalItemCount <= 1) {
                this.loading = true;
            }
        }
        // The footer alone (a total of 1) is not a page: counted as one, the next scroll asked for
        // two pages at once and the second cancelled the first.
        if ((this.loading) && (totalItemCount > this.previousTotal) && (totalItemCount != 1))
        {
            this.loading = false;
            this.previousTotal = totalItemCount;
            this.pageCount += 1;
        }
        // A load fires within 10 items of the end, e.g. total 20 with 8 visible fires at
        // firstVisibleItem 2. A total of exactly 1 never fires.
        if ((!this.loading) && (totalItemCount != 1) && (totalItemCount - visibleItemCount <= firstVisibleItem + this.prefetchThreshold))
        {
            this.owner.loadPage(this.pageCount + 1);
            this.loading = true;
        }
    }

    public final void onScrollStateChanged(AbsListView listView, int scrollState) {}
}
