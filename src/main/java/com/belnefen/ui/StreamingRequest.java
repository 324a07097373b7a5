/*
 * Holds the filter and paging that StreamingLoadTask sends to the mix client; a new request asks
 * for 20 mixes per page.
 */
package com.belnefen.ui;

import com.belnefen.api.request.MixQuery;
import com.belnefen.api.request.PageParams;

final class StreamingRequest{
    MixQuery filter;
    PageParams paging;

    public StreamingRequest(){
        if (this.filter == null) {
            this.filter = new MixQuery();
        }
        if (this.paging == null) {
            this.paging = new PageParams();
            this.paging.perPage = 20;
        }
    }
}
