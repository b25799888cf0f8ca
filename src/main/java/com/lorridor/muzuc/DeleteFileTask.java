package com.lorridor.muzuc;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports on the main thread whether it
 * is gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
