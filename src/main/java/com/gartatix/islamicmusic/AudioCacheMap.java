package com.gartatix.islamicmusic;

/**
 * Not written yet: see the cache issue. The members are those that AudioCacheService calls.
 */
public final class AudioCacheMap {

    public interface DeleteListener {

        void onDeleteResult(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;

    public CacheEventListener.StatusListener statusListener;

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {

        this.deleteListener = deleteListener;
    }

    private static UnsupportedOperationException notWritten() {

        return new UnsupportedOperationException("Not written yet: see the cache issue");
    }

    public void setStatus(String key, CacheItem.Status status) { throw notWritten(); }

    public void setProgress(String key, int progress) { throw notWritten(); }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) { throw notWritten(); }

    public void setSaved(String key, boolean saved) { throw notWritten(); }

    public void setFileName(String key, String fileName) { throw notWritten(); }

    public String getDirectory() { throw notWritten(); }

    public String getFilePath(String key) { throw notWritten(); }

    public String getTempPath(String key) { throw notWritten(); }

    public String makeFileName(String url) { throw notWritten(); }

    public boolean contains(String key) { throw notWritten(); }

    public boolean isCached(String key) { throw notWritten(); }

    public CacheItem getItem(String key) { throw notWritten(); }

    public CacheItem.Status getStatus(String key) { throw notWritten(); }

    public void merge(AudioCacheMap other) { throw notWritten(); }
}
