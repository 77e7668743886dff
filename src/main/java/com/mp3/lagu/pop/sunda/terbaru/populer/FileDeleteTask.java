/*
 * Wraps File.delete in an AsyncTask: execute takes the path, the worker deletes it, and
 * onPostExecute hands the result to the callback given at construction.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; delete returns false when the file is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onFileDeleted(success);
    }
}
