/*
 * Stands in for the app around AudioCacheService in Robolectric tests: it creates the service on a
 * connected Wi-Fi network, sends it commands directly and records each cache and loader broadcast
 * in heard. Services the cache starts never run on their own; a test takes each from the shadow
 * application's queue with next and runs it on the calling thread. Broadcasts posted to the main
 * looper arrive only when idle runs, which command, until and await do.
 */
package com.gartatix.islamicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Plays the host: makes AudioCacheService on a connected network, runs the services it starts
 * and hears its broadcasts and the loader's.
 */
class CacheHost extends BroadcastReceiver {

    /**
     * Broadcast action prefixes for the cache and the loader, and the prefix that command puts
     * before every extra name.
     */
    static final String CACHE = "com.gartatix.islamicmusic.AudioCache.broadcast.";
    static final String LOADER = "com.gartatix.islamicmusic.AudioCacheLoader.broadcast.";
    static final String X = "com.gartatix.islamicmusic.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matched broadcast in arrival order, never cleared, so heard and await also see those
     * from earlier commands in the same test.
     */
    final List<Intent> heard = new ArrayList<>();
    final ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;

    CacheHost() {
        final IntentFilter filter = new IntentFilter();
        for (String a : "LOADED SAVED ERROR DELETED DOWNLOADING DOWNLOADED ALREADY_IN_CACHE STATUS_CHANGE".split(" ")) {
            filter.addAction(CACHE + a);
        }
        for (String a : "LOADED FILE_NOT_FOUND ERROR".split(" ")) {
            filter.addAction(LOADER + a);
        }
        // An intent that carries the default category matches only a filter that lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
        // Set before the service is created, so the service sees a connection from the start; a
        // test can clear it later.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        heard.add(intent);
    }

    /** LocalBroadcastManager outlives a test, so its receivers must go. */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
        controller.destroy();
    }

    void command(String action, Object... extras) {
        final Intent intent = new Intent("com.gartatix.islamicmusic.AudioCache.action." + action);
        // Extras come as name, value pairs: an odd count throws, and any value that is neither
        // Boolean nor Parcelable is cast to String, so other types throw ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(X + extras[i], (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Parcelable) {
                intent.putExtra(X + extras[i], (Parcelable) extras[i + 1]);
            } else {
                intent.putExtra(X + extras[i], (String) extras[i + 1]);
            }
        }
        // Calls onStartCommand directly with no flags and start id 1, then idles so the broadcasts
        // the command posts are delivered before this returns.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** The next service started, which must be of that class. */
    Intent next(Class<?> type) {
        // Removes the oldest queued start; with none queued it returns null and getComponent
        // throws.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    Intent run(Class<?> type) throws ClassNotFoundException {
        return run(next(type));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Intent run(Intent intent) throws ClassNotFoundException {
        // Builds a fresh instance of the class named in the intent and handles the intent
        // synchronously on this thread.
        Robolectric.buildIntentService((Class) Class.forName(intent.getComponent().getClassName()), intent)
                .create().handleIntent();
        return intent;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Intent> heard(String action) {
        return heard.stream().filter(intent -> intent.getAction().equals(action)).collect(Collectors.toList());
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each wait, so one already true returns at once; 1000
        // rounds of a 10 ms sleep set the bound, and the final assert fails the test on timeout.
        for (int i = 0; (i < 1000) && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    Intent await(String action) throws InterruptedException {
        // Returns the earliest heard intent with that action, which may come from a command sent
        // before the latest one.
        until(() -> !heard(action).isEmpty());
        return heard(action).get(0);
    }
}
