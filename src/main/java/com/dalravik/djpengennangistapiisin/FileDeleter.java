package com.dalravik.djpengennangistapiisin;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isDeleted = true;
        for (String path : paths) {
            isDeleted &= new File(path).delete();
        }
        return isDeleted;
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        callback.onComplete(isDeleted);
    }
}
