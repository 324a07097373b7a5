/*
 * Builds the service's foreground media notification for one song in two phases. On a worker
 * thread loadBitmaps fills three slots: slot 0 is the cover for both layouts, slot 1 a blurred
 * background for the expanded layout, and slot 2 full-size art for the media session. On the main
 * thread onPostExecute fills the compact and expanded RemoteViews with that art, the title and
 * artist, and a service intent for each button. On Lollipop and later it then updates the
 * service's MediaSession, and it finally calls startForeground.
 */
package com.belnefen.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.model.SongItem;
import com.belnefen.tree.NowPlayingInfo;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.BitmapUtils;
import com.belnefen.utils.MediaUtils;
import com.belnefen.xtzplayer.BelnefenApplication;
import com.xtz.player.R;

import java.io.InputStream;

final class NotificationTask extends AsyncTask {
	
    public NotificationTask(PlaybackService playbackService, Context context) {
    	super();
    	service = playbackService;
        this.context = context;
    }

    /**
     * Only the first song is used. Slots 1 and 2 can stay null because decode and blur failures
     * are swallowed, and the layouts then keep their default images.
     */
    private Bitmap[] loadBitmaps(SongItem... songItems) {
        track = songItems[0];
        Bitmap[] bitmaps = new Bitmap[3];

        // Streaming covers come from the remote cache under the "sq250" URL, which downloads them
        // on a miss.
        if (service.sourceType == SourceType.STREAMING) {
            if (service.getNowPlayingInfo() != null) {
                // getCover receives the streaming NSFW preference; a null result leaves slot 0
                // empty for the fallback below.
                ImageUrls cover = service.currentMix.getCover(AppPrefs.isStreamingNsfw(BelnefenApplication.getAppContext()));
                if (cover != null) {
                	bitmaps[0] = MediaUtils.getRemoteArtCache().get(Uri.parse((String) cover.getAttribute("sq250")));
                }
            }
        } else if (track != null) {
            // Local items use their thumbnail as slot 0. Slot 2 is decoded from the album-art
            // content URI for albumId only on Lollipop and later, and never for id -99999.
            bitmaps[0] = track.getThumbnail(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && track.id != -99999) {
                Uri albumArtUri = Uri.parse("content://media/external/audio/albumart/" + track.albumId);
                ContentResolver resolver = context.getContentResolver();
                try {
                    // The art is read twice: this pass, with inJustDecodeBounds set, only fills
                    // outWidth and outHeight, and the second decodes with a sample size that keeps
                    // the result near 250,000 pixels.
                    BitmapFactory.Options bmpFactory = new BitmapFactory.Options();
                    bmpFactory.inPreferredConfig = Bitmap.Config.ALPHA_8;
                    bmpFactory.inJustDecodeBounds = true;
                    InputStream bmpInputStream = resolver.openInputStream(albumArtUri);
                    BitmapFactory.decodeStream(bmpInputStream, null, bmpFactory);
                    bmpInputStream.close();
                    
                    long pixels = bmpFactory.outWidth * bmpFactory.outHeight;
                    final long maxSize = 250 * 1000;
                    int scale = 1;
                    // Example: 1000x1000 gives 1,000,000 pixels, and 1,000,000 / 250,000 = 4 with
                    // a square root of 2, so inSampleSize 2 yields about 500x500. 600x600 gives
                    // sqrt(1.44), which the int cast truncates to 1, so it decodes at full size.
                    if (pixels > maxSize) {
                        scale = (int) Math.sqrt(pixels / (float) maxSize);
                        scale = Math.round(scale);
                    }
                    
                    // The bounds pass consumed and closed the first stream, so a new one is opened
                    // for the real decode.
                    bmpFactory.inJustDecodeBounds = false;
                    bmpFactory.inSampleSize = scale;
                    
                    // Decode it for real
                    bmpInputStream = resolver.openInputStream(albumArtUri);
                    bitmaps[2] = BitmapFactory.decodeStream(bmpInputStream, null, bmpFactory);
                    bmpInputStream.close();
                } catch (Exception e) { }
            }
        }

        // With no cover, slot 0 falls back to the image cache entry for 500, passed to
        // getRoundedBitmap with half its width. In this branch and the -99999 branch slot 1 is
        // never set, so the expanded layout keeps its default background.
        if (bitmaps[0] == null) {
            bitmaps[0] = MediaUtils.getImageCache(context).get(500);
            bitmaps[0] = BitmapUtils.getRoundedBitmap(bitmaps[0], bitmaps[0].getWidth() / 2);
        } else if (track != null && track.id == -99999) {
            // Items with id -99999 are scaled to 500x500 first, so the half width passed on is
            // 250.
            bitmaps[0] = Bitmap.createScaledBitmap(bitmaps[0], 500, 500, true);
            bitmaps[0] = BitmapUtils.getRoundedBitmap(bitmaps[0], bitmaps[0].getWidth() / 2);
        } else {
            // For streaming covers on Lollipop and later, the unrounded cover is copied into slot
            // 2 for the session before slot 0 is rounded. Local covers stay unrounded.
            if (service.sourceType == SourceType.STREAMING) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    bitmaps[2] = bitmaps[0];
                }
                bitmaps[0] = BitmapUtils.getRoundedBitmap(bitmaps[0], bitmaps[0].getWidth() / 2);
            }
            if (bitmaps[0] != null) {
                Bitmap bitmap = null;
                try {
                    // The background comes from a 50x30 center crop when the cover exceeds that
                    // size in both dimensions; otherwise the whole cover is used.
                    if (bitmaps[0].getWidth() > 50 && bitmaps[0].getHeight() > 30) {
                        bitmap = MediaUtils.cropCenter(bitmaps[0], 50, 30);
                    }
                    if (bitmap == null) {
                        bitmap = bitmaps[0];
                    }
                    // The alpha mask is applied before blurBitmap with 12. If applyAlphaMask
                    // returns null, the cover itself is blurred.
                    bitmap = MediaUtils.applyAlphaMask(bitmap);
                    bitmaps[1] = MediaUtils.blurBitmap(bitmap != null ? bitmap : bitmaps[0], 12);
                    
                    // Recycle temp bitmap
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                } catch (Exception e) {
                }
            }
        }
        return bitmaps;
    }

    /**
     * The params array is the SongItem[] that ArtworkTaskStarter passes to execute, so the cast
     * holds.
     */
    protected final Object doInBackground(Object... params) {
        return loadBitmaps((SongItem[])params);
    }

    /**
     * Runs on the main thread after loadBitmaps. A task cancelled by ArtworkTaskStarter returns at
     * the isCancelled check, so an older song cannot overwrite a newer one's notification.
     */
    @SuppressWarnings("deprecation")
	protected final void onPostExecute(Object result) {
        Bitmap[] bitmaps = (Bitmap[]) result;
        if (isCancelled()) {
            return;
        }
        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.notification);
        RemoteViews bigViews = new RemoteViews(service.getPackageName(), R.layout.notification_big);

        // The toggle icon is read once per build, so it shows stop or play only as of this run.
        int resId = service.isPlaying() ? R.drawable.notification_stop : R.drawable.notification_play;
        views.setImageViewResource(R.id.play_pause, resId);
        bigViews.setImageViewResource(R.id.play_pause, resId);

        // Every button intent is explicit to PlaybackService and wrapped with
        // PendingIntent.getService, so a tap reaches the service as a start command carrying the
        // action string.
        ComponentName componentName = new ComponentName(context, PlaybackService.class);
        
        Intent notificationIntent = new Intent("com.belnefen.xtzplayer.ACTION_LAUNCH_PLAYERACTIVITY");
        notificationIntent.setComponent(componentName);
        // All use request code 0 and flags 0. PendingIntent tells them apart by action, and the
        // equal intents built for the two layouts map to the same PendingIntent.
        PendingIntent pending = PendingIntent.getService(context, 0, notificationIntent, 0);
        
        views.setOnClickPendingIntent(R.id.cover, pending);
        views.setOnClickPendingIntent(R.id.textwrapper, pending);
        
        bigViews.setOnClickPendingIntent(R.id.cover, pending);
        bigViews.setOnClickPendingIntent(R.id.textwrapper, pending);
        
        Intent prevNotificationIntent = new Intent("com.belnefen.xtzplayer.PREVIOUS_NOTIFICATION");
        prevNotificationIntent.setComponent(componentName);
        views.setOnClickPendingIntent(R.id.play_prev, PendingIntent.getService(context, 0, prevNotificationIntent, 0));
        
        prevNotificationIntent = new Intent("com.belnefen.xtzplayer.PREVIOUS_NOTIFICATION");
        prevNotificationIntent.setComponent(componentName);
        bigViews.setOnClickPendingIntent(R.id.play_prev, PendingIntent.getService(context, 0, prevNotificationIntent, 0));
        
        // Previous not needed with streaming
        if (service.sourceType == SourceType.STREAMING) {
            views.setViewVisibility(R.id.play_prev, View.GONE);
            bigViews.setViewVisibility(R.id.play_prev, View.GONE);
        } else {
            views.setViewVisibility(R.id.play_prev, View.VISIBLE);
            bigViews.setViewVisibility(R.id.play_prev, View.VISIBLE);            
        }
        
        Intent playPauseNotificationIntent = new Intent("com.belnefen.xtzplayer.TOGGLE_PLAYBACK_NOTIFICATION");
        playPauseNotificationIntent.setComponent(componentName);
        views.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(context, 0, playPauseNotificationIntent, 0));
        
        playPauseNotificationIntent = new Intent("com.belnefen.xtzplayer.TOGGLE_PLAYBACK_NOTIFICATION");
        playPauseNotificationIntent.setComponent(componentName);
        bigViews.setOnClickPendingIntent(R.id.play_pause, PendingIntent.getService(context, 0, playPauseNotificationIntent, 0));
        
        Intent nextNotificationintent = new Intent("com.belnefen.xtzplayer.NEXT_NOTIFICATION");
        nextNotificationintent.setComponent(componentName);
        views.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, nextNotificationintent, 0));
        
        nextNotificationintent = new Intent("com.belnefen.xtzplayer.NEXT_NOTIFICATION");
        nextNotificationintent.setComponent(componentName);
        bigViews.setOnClickPendingIntent(R.id.next, PendingIntent.getService(context, 0, nextNotificationintent, 0));
        
        Intent closeNotificationIntent = new Intent("com.belnefen.xtzplayer.CLOSE_NOTIFICATION");
        closeNotificationIntent.setComponent(componentName);
        views.setOnClickPendingIntent(R.id.close, PendingIntent.getService(context, 0, closeNotificationIntent, 0));
        
        closeNotificationIntent = new Intent("com.belnefen.xtzplayer.CLOSE_NOTIFICATION");
        closeNotificationIntent.setComponent(componentName);
        bigViews.setOnClickPendingIntent(R.id.close, PendingIntent.getService(context, 0, closeNotificationIntent, 0));

        // Empty strings are kept when neither the item nor the now-playing info supplies text. While
        // streaming, the item is the local queue's song, so the stream's info is shown instead.
        String title = "";
        String artist = "";
        if (track != null && service.sourceType != SourceType.STREAMING) {
        	title = track.title;
        	artist = track.artist;
        } else if (service.sourceType == SourceType.STREAMING) {
            NowPlayingInfo info = service.getNowPlayingInfo();
            if (info != null) {
            	title = info.title;
            	artist = info.artist;
            }
        }
        // A null slot leaves the layout's own image, and slot 1 goes only to the expanded layout's
        // noti_bg.
        if (bitmaps[0] != null) {
            views.setImageViewBitmap(R.id.cover, bitmaps[0]);
            bigViews.setImageViewBitmap(R.id.cover, bitmaps[0]);
        }
        if (bitmaps[1] != null) {
            bigViews.setImageViewBitmap(R.id.noti_bg, bitmaps[1]);
        }
        views.setTextViewText(R.id.title, title);
        views.setTextViewText(R.id.artist, artist);
        bigViews.setTextViewText(R.id.title, title);
        bigViews.setTextViewText(R.id.artist, artist);
        

        Notification noti = null;
        
        // The session is created once and stored on the service, with media buttons routed through
        // MediaButtonCallback; later runs only update its state and metadata.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (service.mediaSession == null) {
            	service.mediaSession = new MediaSession(context, "PlaybackService");
            	service.mediaSession.setCallback(new MediaButtonCallback(this));
            	service.mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
            }
            
            // Position and speed are fixed at 0, so controllers learn play or pause but no
            // progress.
            PlaybackState playbackState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
                    .setState(service.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0L, 0.0F, SystemClock.elapsedRealtime())
                    .build();
            service.mediaSession.setPlaybackState(playbackState);
            
            // Slot 2 art is published only while playing, and paused builds set a null album art.
            // No title or artist is put into the metadata.
            if (service.isPlaying()) {
                MediaMetadata metadata = new MediaMetadata.Builder()
                        .putBitmap("android.media.metadata.ALBUM_ART", bitmaps[2])
                        .build();
                service.mediaSession.setMetadata(metadata);
            } else {
                MediaMetadata metadata = new MediaMetadata.Builder()
                        .putBitmap("android.media.metadata.ALBUM_ART", null)
                        .build();
                service.mediaSession.setMetadata(metadata);
            }

            // The MediaStyle notification is tied to this session's token, and its content is then
            // replaced by the custom layouts below.
            service.mediaSession.setActive(true);
            noti = new Notification.Builder(context)
                    .setStyle(new Notification.MediaStyle().setMediaSession(service.mediaSession.getSessionToken()))
                    .setSmallIcon(R.drawable.noti_icon)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();
        } else {
            // Before Lollipop, a compat notification with empty title and text serves as the shell
            // for the same custom layouts.
            noti = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
        }
        noti.contentView = views;
        noti.bigContentView = bigViews;
        // The ongoing and no-clear flags stop the user from dismissing the notification.
        noti.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Id 1000 is reused, so each run replaces the same foreground notification instead of
        // adding one.
        service.startForeground(1000, noti);
    }
    
    private Context context;
    /**
     * Written by loadBitmaps on the worker thread and read in onPostExecute; AsyncTask runs the
     * two in that order.
     */
    private SongItem track;
    
    final PlaybackService service;
}
