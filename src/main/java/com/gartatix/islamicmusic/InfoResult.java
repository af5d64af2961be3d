package com.gartatix.islamicmusic;

/**
 * Not written yet: see the screen issue.
 */
public final class InfoResult {
}
