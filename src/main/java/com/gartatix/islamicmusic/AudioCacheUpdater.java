/*
 * Handles SET_DOWNLOADED requests one at a time. For each, it takes the map registered under the
 * request's cache file name, or reads that file, or starts an empty map; it then marks the key's
 * item as saved and DOWNLOADED under the path's file name and writes the whole map back. A
 * foreground notification with the saver's id covers the work and is removed before the answer
 * goes out. The answer always carries the key, while the path and autoplay extras are added only
 * on success.
 */
package com.gartatix.islamicmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished while another cache file was current in that cache file, in
 * the foreground, and answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (!"com.gartatix.islamicmusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions are ignored, with no notification and no answer.
            return;
        }

        startForeground(AudioCacheSaver.NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());

        final String fileName = intent.getStringExtra("com.gartatix.islamicmusic.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.gartatix.islamicmusic.extra.KEY");
        final String path = intent.getStringExtra("com.gartatix.islamicmusic.extra.PATH");
        // A registered map is changed in place, so holders of that object see the item too, and
        // its other items are written along with it.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        boolean saved = false;

        try {
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    // With no cache file yet, a new map of the default size with the default
                    // directory is used.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // Only the name is kept; pathOf later joins it to the map's directory, not to the
            // folder of the given path.
            map.setFileName(key, new File(path).getName());
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.write(out);
                saved = true;
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Besides I/O and JSON failures, an unknown status name read from the file lands here
            // as IllegalArgumentException.
            saved = false;
        }

        stopForeground(true);

        final Intent answer = new Intent(saved
                ? "com.gartatix.islamicmusic.AudioCacheUpdater.broadcast.SAVED"
                : "com.gartatix.islamicmusic.AudioCacheUpdater.broadcast.ERROR");
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtra("com.gartatix.islamicmusic.extra.KEY", key);

        if (saved) {
            answer.putExtra("com.gartatix.islamicmusic.extra.PATH", path);
            answer.putExtra("com.gartatix.islamicmusic.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.gartatix.islamicmusic.extra.AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra, since the return type of
            // getParcelableExtra is generic.
            answer.putExtra("com.gartatix.islamicmusic.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.gartatix.islamicmusic.extra.AUTOPLAY_INTENT"));
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
