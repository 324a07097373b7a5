/*
 * Loads one bitmap off the main thread for a BitmapLoader and hands it to the image view it was
 * created for. doInBackground picks the source from the loader's mode and the request fields,
 * reading caches from MediaUtils and rounding some results. onPreExecute adds the task to the
 * loader's tasks list, and onPostExecute or onCancelled removes it. The view is held weakly, so a
 * view released in the meantime simply receives no image.
 */
package com.belnefen.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.belnefen.tree.ContentQuery;

import java.lang.ref.WeakReference;

final class BitmapWorkerTask extends AsyncTask {
    private final WeakReference imageViewRef;
    final BitmapLoader loader;
    /**
     * Copied from the request in doInBackground and compared by BitmapLoader.loadImage; it stays 0
     * until the background work begins.
     */
    long id;
    private int type;
    private Uri uri;

    @Override
    protected final Object doInBackground(Object... args)
    {
        // Only the first request is read; loadImage passes a one-element array.
        ImageRequest request = ((ImageRequest[])args)[0];
        id = request.id;
        uri = request.uri;
        type = request.type;
        Bitmap bitmap = null;
        Cursor cursor;
        // Mode 1 finds a media row by id and reads the cached bitmap for its audio id, and mode 18
        // reads the image cache or the remote art cache. Any other mode falls back to the request
        // type.
        switch(loader.mode) {
            case 1: {
                ContentQuery queryInfo = MediaUtils.buildQuery(8, "invalid-x",
                        id, "invalid-x");
                cursor = loader.context.getContentResolver().query(queryInfo.uri, queryInfo.projection,
                        queryInfo.selection.toString(), queryInfo.selectionArgs, queryInfo.sortOrder);
                // With no matching row the bitmap stays null and nothing is shown; the cursor is
                // closed either way.
                if(cursor.moveToNext())
                {
                    long audioId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    bitmap = MediaUtils.getMediaCache(loader.context).get(audioId);
                    // The radius is half the width, so a bitmap 200 pixels wide gets radius 100.
                    if(bitmap != null)
                        bitmap = BitmapUtils.getRoundedBitmap(bitmap, bitmap.getWidth() / 2);
                }
                cursor.close();
                break;
            }

            case 18:
                if(request.rounded)
                {
                    // With no uri, the image cache entry for key 500 is used; otherwise the remote
                    // cache entry for this uri. Only rounded requests go through getRoundedBitmap.
                    if(uri == null)
                    {
                        bitmap = MediaUtils.getImageCache(loader.context).get(500);
                    } else
                    {
                        bitmap = MediaUtils.getRemoteArtCache().get(uri);
                    }
                    if(bitmap != null)
                        bitmap = BitmapUtils.getRoundedBitmap(bitmap, bitmap.getWidth() / 2);
                } else
                if(uri == null)
                {
                    bitmap = MediaUtils.getImageCache(loader.context).get(500);
                } else
                {
                    bitmap = MediaUtils.getRemoteArtCache().get(uri);
                }
                break;

            default:
                // Type 500 with id -99999 loads the demo album bitmap and rounds it, while other
                // type-500 ids read the data cache without rounding. Any other type reads the
                // media cache and rounds the result.
                if(type == 500)
                    if(id == -99999L)
                    {
                        bitmap = MediaUtils.getDemoAlbumBitmap(loader.context);
                        if(bitmap != null)
                            bitmap = BitmapUtils.getRoundedBitmap(bitmap, bitmap.getWidth() / 2);
                    } else
                    {
                        bitmap = MediaUtils.getDataCache(loader.context).get(id);
                    }
                else
                {
                    bitmap = MediaUtils.getMediaCache(loader.context).get(id);
                    if(bitmap != null)
                        bitmap = BitmapUtils.getRoundedBitmap(bitmap, bitmap.getWidth() / 2);
                }
                break;
        }
        return bitmap;
    }

    @Override
    protected final void onCancelled(Object result)
    {
        Bitmap bitmap = (Bitmap)result;
        // A cancelled request that has a uri drops that uri from the remote cache.
        if(uri != null)
        {
            MediaUtils.getRemoteArtCache().remove(uri);
        }
        // The task leaves the loader's list here because onPostExecute is not called for a
        // cancelled task.
        super.onCancelled(bitmap);
        loader.tasks.remove(this);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        Bitmap bitmap = (Bitmap)result;
        if(isCancelled())
            bitmap = null;
        if(imageViewRef != null)
        {
            ImageView imageView = (ImageView)imageViewRef.get();
            // A null bitmap changes nothing, so the placeholder drawable stays in the view.
            if(imageView != null && bitmap != null)
                if(loader.fadeEnabled)
                {
                    // Fades from transparent to the bitmap over fadeDuration milliseconds.
                    Drawable drawable = new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT),
                        new BitmapDrawable(loader.context.getResources(), bitmap)
                    });
                    imageView.setImageDrawable(drawable);
                    ((TransitionDrawable)drawable).startTransition(loader.fadeDuration);
                } else
                {
                    imageView.setImageBitmap(bitmap);
                }
        }
        // Runs whether or not the view got an image, so a finished task never stays in the
        // loader's list.
        loader.tasks.remove(this);
    }

    public BitmapWorkerTask(BitmapLoader bitmapLoader, ImageView imageView)
    {
        super();
        loader = bitmapLoader;
        imageViewRef = new WeakReference(imageView);
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();
        // Registering here on the main thread, before the background work, lets cancelAll reach
        // the task while it runs.
        loader.tasks.add(this);
    }
}
