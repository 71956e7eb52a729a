/*
 * Deletes on AsyncTask's background thread and hands one combined result to the callback on the
 * main thread.
 */
package com.garnetro.doctorandroid89;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether every one was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // &= does not short-circuit, so a failure does not stop later deletes: if b fails
            // among a, b and c, c is still deleted and the result is false.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(final Boolean succeeded) {
        callback.onResult(succeeded);
    }
}
