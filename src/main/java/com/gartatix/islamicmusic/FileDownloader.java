package com.gartatix.islamicmusic;

import android.app.IntentService;
import android.content.Intent;

public class FileDownloader extends IntentService {

    public FileDownloader() {

        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        throw new UnsupportedOperationException("Not written yet: see the cache and downloads issues");
    }
}
