package com.gartatix.islamicmusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from the ConnectivityManager of the Context
 * given to init.
 */
public final class NetworkChecker {

    private static ConnectivityManager connectivityManager;

    static void init(Context context) {

        // Uses the application context, so the static field holds no activity or service Context.
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {

        // Before init, this reports not connected rather than failing.
        final NetworkInfo networkInfo = (connectivityManager != null)
                ? connectivityManager.getActiveNetworkInfo() : null;

        return (networkInfo != null) && networkInfo.isConnected();
    }
}
