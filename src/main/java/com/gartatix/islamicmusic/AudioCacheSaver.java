package com.gartatix.islamicmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService has registered under a cache file's name to the app's private
 * file of that name, in the foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The id of the notification the saver and the updater show while they work.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The service goes to the foreground before any work. AudioCacheUpdater shows a
        // notification with the same id.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());

        final String fileName = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCache(fileName);
        boolean saved = false;

        // With no registered map, the file is left untouched and the answer is ERROR.
        if (map != null) {
            // MODE_PRIVATE replaces the file's whole content.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.write(out);
                saved = true;
            } catch (IOException | JSONException e) {
                saved = false;
            }
        }

        // The notification is removed before answering, whatever the outcome.
        stopForeground(true);

        final Intent answer = new Intent(saved
                ? "com.gartatix.islamicmusic.AudioCacheSaver.broadcast.SAVED"
                : "com.gartatix.islamicmusic.AudioCacheSaver.broadcast.ERROR");
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtra("com.gartatix.islamicmusic.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
