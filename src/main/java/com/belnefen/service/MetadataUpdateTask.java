/*
 * Builds lock-screen metadata for the current track on a background thread and applies it on the
 * UI thread. doInBackground passes its SongItem arguments to buildMetadata. That method takes
 * title, artist, album and art from the service's now-playing info when streaming, or from the
 * first SongItem and the media store otherwise, and fills a RemoteControlClient editor.
 * onPostExecute then commits that editor. The task reads playbackService's sourceType, currentMix
 * and remoteControlClient, so these must be set before execute is called.
 */
package com.belnefen.service;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;

import com.belnefen.api.model.ImageUrls;
import com.belnefen.model.SongItem;
import com.belnefen.tree.NowPlayingInfo;
import com.belnefen.utils.AppPrefs;
import com.belnefen.utils.MediaUtils;
import com.belnefen.xtzplayer.BelnefenApplication;

import java.io.InputStream;

final class MetadataUpdateTask extends AsyncTask<SongItem, Void, RemoteControlClient.MetadataEditor> {
    final PlaybackService playbackService;

    MetadataUpdateTask( PlaybackService service ) {
        playbackService = service;
    }

    /**
     * At least one SongItem must be passed for non-streaming sources, because songItem[0] is read;
     * when streaming, the arguments are ignored.
     */
    private RemoteControlClient.MetadataEditor buildMetadata(SongItem... songItem) {
        // Build metadata for lockscreen...
        Context context = BelnefenApplication.getAppContext();
        String title = null;
        String artist = null;
        String album = null;
        Bitmap albumArt = null;

        if( playbackService.sourceType == SourceType.STREAMING ) {
            NowPlayingInfo nowPlayingInfo = playbackService.getNowPlayingInfo();
            if( nowPlayingInfo != null ) {
                title = nowPlayingInfo.title;
                artist = nowPlayingInfo.artist;
                album = nowPlayingInfo.album;


                // Streaming art comes through the remote cache, which downloads it on a miss; a
                // failed download falls through to the placeholder.
                final ImageUrls imageUrls = playbackService.currentMix
                        .getCover(AppPrefs.isStreamingNsfw(BelnefenApplication.getAppContext()));
                if (imageUrls != null) {
                    String coverUrl = (String) imageUrls.getAttribute("sq250");
                    albumArt = MediaUtils.getRemoteArtCache().get(Uri.parse(coverUrl));
                }
            }
        }
        else if (songItem[0] != null) {
            title = songItem[0].title;
            artist = songItem[0].artist;
            album = songItem[0].album;

            // A song whose id is -99999 skips the media-store lookup and ends up with the
            // placeholder art.
            if (songItem[0].id != -99999) {
                Uri albumArtUri = Uri.parse("content://media/external/audio/albumart/" + songItem[0].albumId);
                ContentResolver res = context.getContentResolver();
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ALPHA_8;
                    // The first pass only reads the image bounds into options, so the full picture
                    // is not decoded just to measure it.
                    options.inJustDecodeBounds = true;
                    InputStream in = res.openInputStream(albumArtUri);
                    BitmapFactory.decodeStream(in, null, options);
                    in.close();

                    // The sample size brings the area near 500x500. A 2000x2000 cover has area
                    // 4,000,000, ratio 16 and square root 4, so it decodes at 500x500; images of
                    // at most 250,000 pixels keep scale 1.
                    int scale = 1;
                    long imageArea = options.outHeight * options.outWidth;
                    final long targetArea = 500 * 500;
                    if(imageArea > targetArea) {
                        final float ratio = imageArea / (float) targetArea;
                        scale = Math.round((int) Math.sqrt(ratio));
                    }

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    in = res.openInputStream(albumArtUri);
                    albumArt = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                }
                catch (Exception e) {
                    // Any failure to open or decode leaves no art, so the placeholder is used
                    // below.
                    albumArt = null;
                }
            }
        }
        // apply things to lockscreen buildmetadata method
        RemoteControlClient.MetadataEditor editor = playbackService.remoteControlClient.editMetadata(true);
        if (album != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,album);
        }
        if (artist != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        }
        if (title != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
        if(albumArt == null) {
            albumArt = MediaUtils.getImageCache( context ).get( 500 );
        }
        if (albumArt != null) {
            // The editor gets a new mutable ARGB_8888 copy, so the bitmap held by a cache is not
            // itself handed to the remote control client.
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt.copy(Bitmap.Config.ARGB_8888, true));
        }
        return editor;

    }

    @Override
    protected final RemoteControlClient.MetadataEditor doInBackground( SongItem... params ) {
        return buildMetadata( params );
    }

    @Override
    protected final void onPostExecute(RemoteControlClient.MetadataEditor metadataEditor) {
        // The commit runs here on the UI thread; a null editor leaves the lock screen as it was.
        if( metadataEditor != null ) {
            metadataEditor.apply();
        }
    }
}
