package com.belnefen.ui;

import android.view.View;

import com.belnefen.model.MediaQueryBuilder;
import com.belnefen.service.PlaybackService;

final class ShuffleClickListener implements View.OnClickListener{
    final AlbumDetailFragment owner;

    ShuffleClickListener(AlbumDetailFragment fragment)
    {
        this.owner = fragment;
    }

    public final void onClick(View view)
    {
        // Nothing happens unless the playback service is running. Shuffle is turned on first, and
        // unlike a row click the request carries no row tag or marked flag.
        if (PlaybackService.isRunning())
        {
            PlaybackService.getInstance().enableShuffle();
            MediaQueryBuilder builder = new MediaQueryBuilder();
            builder.exeScreen = 4;
            builder.type = this.owner.model.getType();
            builder.keyColumn = this.owner.model.getKeyColumn();
            builder.lKey = this.owner.model.getLKey();
            this.owner.listener.onPlayRequested(builder.build());
        }
    }
}
