package com.belnefen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xtz.player.R;

final class MediaChangeReceiver extends BroadcastReceiver{
    final FolderFragment activity;

    MediaChangeReceiver(FolderFragment fragment){
        super();
        this.activity = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent){
        String action = intent.getAction();
        // Only the MEDIA_CHANGED action is handled. A resumed fragment refreshes at once in its
        // current mode and shows a toast. Otherwise a rescan is requested for later.
        if("com.belnefen.xtzplayer.MEDIA_CHANGED".equals(action)){
            if(this.activity.resumed){
                if(this.activity.songFolderMode){
                    FolderFragment.showRootFolder(this.activity);
                }else{
                    FolderFragment.loadRootFolder(this.activity);
                }
                FolderFragment.toast(this.activity, this.activity.getResources().getString(R.string.song_folder_rescan_msg));
            }else{
                FolderFragment.markNeedsRescan(this.activity);
            }
        }
    }
}
