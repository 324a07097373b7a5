package com.belnefen.ui;

import android.widget.AbsListView;

final class StreamingScrollListener implements AbsListView.OnScrollListener{
    final StreamingFragment owner;
    private int prefetchThreshold;
    private int pageCount;
    /**
     * This holds the total item count last seen after a page arrived. atTop stays true while a
     * page request is outstanding.
     */
    private int previousFirstVisible;
    private boolean atTop;
    private int savedPageCount;

    StreamingScrollListener(StreamingFragment fragment)
    {
        this.owner = fragment;
        this.prefetchThreshold = 10;
        this.pageCount = 0;
        this.previousFirstVisible = 0;
        this.atTop = true;
        this.savedPageCount = 0;
    }

    public final void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // A shrinking total means the list was cleared, so paging restarts from savedPageCount.
        // The cleared list (the footer alone) waits for the new first page, which is counted.
        if (totalItemCount < this.previousFirstVisible) {
            this.pageCount = this.savedPageCount;
            this.previousFirstVisible = totalItemCount;
            if (totalItemCount <= 1) {
                this.atTop = true;
            }
        }
        // The footer alone (a total of 1) is not a page: counted as one, the next scroll asked for
        // two pages at once and the second cancelled the first.
        if ((this.atTop) && (totalItemCount > this.previousFirstVisible) && (totalItemCount != 1))
        {
            this.atTop = false;
            this.previousFirstVisible = totalItemCount;
            this.pageCount += 1;
        }
        // A load fires within 10 items of the end, e.g. total 20 with 8 visible fires at
        // firstVisibleItem 2. A total of exactly 1 never fires.
        if ((!this.atTop) && (totalItemCount != 1) && (totalItemCount - visibleItemCount <= firstVisibleItem + this.prefetchThreshold))
        {
            int pCount = this.pageCount + 1;
            this.owner.loadPage(pCount);
            this.atTop = true;
        }
    }

    public final void onScrollStateChanged(AbsListView listView, int scrollState) {}
}
