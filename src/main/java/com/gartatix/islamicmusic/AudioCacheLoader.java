/*
 * Parses the cache file each request names into a new AudioCacheMap and registers that map with
 * AudioCacheService. It then sends one local broadcast whose action reports the outcome, echoing
 * back the file name and the request's merge flag.
 */
package com.gartatix.islamicmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file, the app's private file of that name, into a new map, registers it with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String fileName = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
        String action;

        // The map is registered before the LOADED answer is built, so it is already registered
        // when any receiver hears of it.
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(in));
            action = "com.gartatix.islamicmusic.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.gartatix.islamicmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.gartatix.islamicmusic.AudioCacheLoader.broadcast.ERROR";
        }

        final Intent answer = new Intent(action);
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtra("com.gartatix.islamicmusic.extra.FILENAME", fileName);
        // The flag is only passed back, and is false when the request did not set it.
        answer.putExtra("com.gartatix.islamicmusic.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.gartatix.islamicmusic.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
