/*
 * Reacts to the app's MEDIA_CHANGED broadcast for the folder screen and ignores every other
 * action. A resumed owner reloads its root at once, through showRootFolder in song folder mode or
 * loadRootFolder otherwise, and shows the rescan toast. An owner that is not resumed is only
 * marked for a later rescan.
 */
package com.belnefen.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xtz.player.R;

final class MediaChangeReceiver extends BroadcastReceiver{
    final FolderFragment owner;

    MediaChangeReceiver(FolderFragment fragment){
        super();
        this.owner = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent){
        String action = intent.getAction();
        if("com.belnefen.xtzplayer.MEDIA_CHANGED".equals(action)){
            if(this.owner.resumed){
                if(this.owner.songFolderMode){
                    FolderFragment.showRootFolder(this.owner);
                }else{
                    FolderFragment.loadRootFolder(this.owner);
                }
                FolderFragment.toast(this.owner, this.owner.getResources().getString(R.string.song_folder_rescan_msg));
            }else{
                FolderFragment.markNeedsRescan(this.owner);
            }
        }
    }
}
