/*
 * Waits on its own thread for the playback service to stop, checking every 300 ms, then posts
 * MSG_LOAD_FOLDER_BY_RESCAN_FINISHED to the owner's handler 200 ms later. arg1 is 1 if the service
 * stopped, or -1 after 101 sleeps, about 30.3 s. An interrupt is printed and does not end the
 * wait.
 */
package com.belnefen.ui;

final class PollingThread extends Thread{
    final FolderFragment owner;
    int attempts = 0;
    // 1 when the service stopped in time, -1 after giving up
    int status = 1;
    
    PollingThread(FolderFragment fragment) {
        super();
        owner = fragment;
    }
    
    @Override
    public final void run() {
        while(!owner.playbackService.isStopped()) {
            try{
                Thread.sleep(300L);
            } catch (InterruptedException e){
                e.printStackTrace();
            }
            if(attempts >= 100){
                status = -1;
                break;
            } else {
                attempts += 1;
            }
        }
        owner.uiHandler.sendMessageDelayed(
            owner.uiHandler.obtainMessage(FolderFragment.MSG_LOAD_FOLDER_BY_RESCAN_FINISHED, status,0, null), 200L
        );
    }
}
