package com.gartatix.islamicmusic;

/**
 * Not written yet: see the screen issue.
 */
public final class TrackInfo {

    public String artist = "";

    public String album = "";

    public String year = "";
}
