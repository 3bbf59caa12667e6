/*
 * An AsyncTask that deletes the first given path on a worker thread and passes File.delete's
 * result to the callback on the main thread.
 */
package com.velroria.lagucinta;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; false also covers a file that did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
