/*
 * Starts background image loads for image views. If a view's pending task has the same id as the
 * request, that task is reused; otherwise it is cancelled. loadImage puts an AsyncBitmapDrawable
 * holding the placeholder and the new task into the view, then executes the task. Each task adds
 * itself to the shared tasks list in onPreExecute and removes itself when it finishes or is
 * cancelled, and cancelAll walks that list to cancel the running ones.
 */
package com.belnefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BitmapLoader {
    Context context;
    private Bitmap placeholder;
    /**
     * Filled and emptied only by BitmapWorkerTask callbacks and read by cancelAll.
     */
    List tasks;
    public boolean fadeEnabled = false;
    public int fadeDuration = 0;
    public int mode;

    public BitmapLoader(Context context, Bitmap placeholder)
    {
        super();
        this.context = context;
        tasks = new ArrayList();
        this.placeholder = placeholder;
    }

    public final void loadImage(ImageRequest request, ImageView imageView)
    {
        if(imageView != null)
        {
            long imgId = request.id;
            BitmapWorkerTask task = null;
            if(imageView != null)
            {
                Drawable drawable = imageView.getDrawable();
                if(drawable != null && (drawable instanceof AsyncBitmapDrawable))
                    task = ((AsyncBitmapDrawable)drawable).getTask();
            }
            boolean startNewTask;
            if(task != null)
            {
                long taskId = task.id;
                // Task id 0 never counts as a match. A task gets its id only when doInBackground
                // starts, so a task still queued reads 0 and is cancelled and replaced. Example: a
                // running task with id 42 and a request with id 42 keep the existing load.
                if(taskId != 0L && taskId == imgId)
                {
                    startNewTask = false;
                } else
                {
                    task.cancel(true);
                    startNewTask = true;
                }
            } else
            {
                startNewTask = true;
            }
            if(startNewTask)
            {
                BitmapWorkerTask newTask = new BitmapWorkerTask(this, imageView);
                imageView.setImageDrawable(new AsyncBitmapDrawable(context.getResources(), placeholder, newTask));
                newTask.execute(new ImageRequest[] {
                    request
                });
            }
        }
    }

    public final void cancelAll()
    {
        if(tasks != null && tasks.size() > 0)
            for(Iterator<BitmapWorkerTask> iterator = tasks.iterator(); iterator.hasNext();)
            {
                BitmapWorkerTask task = iterator.next();
                if(task.getStatus() == AsyncTask.Status.RUNNING)
                    task.cancel(true);
            }

    }
}
