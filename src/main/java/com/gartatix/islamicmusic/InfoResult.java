package com.gartatix.islamicmusic;

/**
 * What an {@link InfoRequest} read: the track's address and the last bytes of it, null on failure.
 */
public final class InfoResult {

    final String url;

    /**
     * Null after any error the request reported.
     */
    final byte[] tail;

    InfoResult(String url, byte[] tail) {

        this.url = url;
        this.tail = tail;
    }
}
