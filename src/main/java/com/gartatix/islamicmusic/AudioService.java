package com.gartatix.islamicmusic;

/**
 * Told by the playlist services of each playlist they load or expand; it keeps the last one.
 */
public final class AudioService {

    /**
     * This is volatile so a playlist set on a service's worker thread is seen by the other
     * threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {

        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {

        playlist = expanded;
    }
}
