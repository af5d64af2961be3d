package com.gartatix.islamicmusic;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What the grid asks of the screen.
 */
final class ScreenUtils {

    /**
     * @return true for a screen of size large or more
     */
    static boolean isLargeScreen(Context context) {

        // The mask keeps only the size bits. Size constants rise from small to xlarge, so >= LARGE
        // includes xlarge.
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the screen's width in portrait, its shorter side, in pixels
     */
    static int getScreenWidth(Context context) {

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Takes the shorter side, so the value does not change with rotation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
