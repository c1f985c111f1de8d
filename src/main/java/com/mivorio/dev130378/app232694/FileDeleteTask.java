/*
 * Deletes the first given path on a background thread and hands File.delete's result to the
 * callback on the main thread. False covers both a missing file and a delete that failed.
 */
package com.mivorio.dev130378.app232694;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted)
    {
        callback.onDeleted(deleted);
    }
}
