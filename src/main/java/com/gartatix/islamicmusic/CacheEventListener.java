package com.gartatix.islamicmusic;

/**
 * Implemented by what keeps an audio cache; its listener is told of each item's status change.
 */
public interface CacheEventListener {

    interface StatusListener {

        /**
         * AudioCacheMap passes the item's key here, not its file name.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
