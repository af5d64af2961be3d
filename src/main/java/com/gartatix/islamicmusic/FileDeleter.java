package com.gartatix.islamicmusic;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread.
 */
final class FileDeleter {

    interface DeleteResultCallback {

        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    FileDeleter(DeleteResultCallback callback) {

        this.callback = callback;
    }

    void execute(final String path) {

        // The handler is on the main looper, so the callback runs on the main thread whichever
        // thread calls execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            // delete gives false when the file is missing or cannot be removed, and that is passed
            // on as is.
            final boolean success = new File(path).delete();
            mainHandler.post(() -> callback.onResult(success));
        }, "FileDeleter").start();
    }
}
