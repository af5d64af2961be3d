package com.gartatix.islamicmusic;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        throw new UnsupportedOperationException("Not written yet: see the cache and downloads issues");
    }
}
