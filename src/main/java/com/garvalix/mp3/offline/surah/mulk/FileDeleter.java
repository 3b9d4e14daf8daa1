/*
 * Runs the deletions in doInBackground and passes a single yes or no to the callback in
 * onPostExecute.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on the main thread whether they are gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean isDeleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /** True when every given path was deleted or did not exist. */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Null or empty paths are skipped and a missing file counts as deleted, so an empty path
        // list gives true.
        boolean deleted = true;
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                continue;
            }
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        if (callback != null) {
            // With a null callback the result goes nowhere; a null Boolean counts as false.
            callback.onResult(isDeleted != null && isDeleted);
        }
    }
}
