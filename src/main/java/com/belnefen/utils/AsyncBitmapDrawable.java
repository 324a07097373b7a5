/*
 * Shows a placeholder bitmap while holding, through a weak reference, the worker task that is
 * loading the real image, so a later load request for the same view can find that task and compare
 * against it.
 */
package com.belnefen.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

final class AsyncBitmapDrawable extends BitmapDrawable {
    /**
     * Weak, so the drawable does not keep a finished or abandoned task alive; getTask then returns
     * null.
     */
    private final WeakReference taskReference;

    final BitmapWorkerTask getTask()
    {
        BitmapWorkerTask task = null;
        if(taskReference != null)
            task = (BitmapWorkerTask)taskReference.get();
        return task;
    }

    public AsyncBitmapDrawable(Resources resources, Bitmap bitmap, BitmapWorkerTask task)
    {
        super(resources, bitmap);
        taskReference = new WeakReference(task);
    }
}
