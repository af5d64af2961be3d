package com.gartatix.islamicmusic;

/**
 * One entry of an audio cache: the URL it is kept under, the name of its file, whether that file
 * is saved, and the status and progress of its download.
 */
public final class CacheItem {

    /**
     * A new item starts READY, with an empty key and file name, not saved, and progress 0.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";

    public String fileName = "";

    public boolean saved;

    public Status status = Status.READY;

    public int progress;

    /**
     * Each call returns a new item, so changing it never affects another.
     */
    public static CacheItem empty() {

        return new CacheItem();
    }
}
