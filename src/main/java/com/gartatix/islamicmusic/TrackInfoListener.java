package com.gartatix.islamicmusic;

/**
 * Told of a track's info once it is read; the info is null when the track has none.
 */
public interface TrackInfoListener {

    void onInfoLoaded(TrackInfo trackInfo);
}
