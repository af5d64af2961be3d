/*
 * Holds one cache's items in an access-ordered LinkedHashMap, so each lookup through getItem or a
 * setter marks an item as most recently used, and iteration runs from least to most recent. All
 * setters go through itemToSet, which creates missing items; once the count passes maxItems it
 * drops the eldest and deletes their files on a background thread. The map's own lock guards
 * items, and the status listener is called outside that lock. write and read turn the directory
 * and the items into JSON and back, and merge copies in another map's missing items.
 */
package com.gartatix.islamicmusic;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache by URL, least recently used first, kept up to a maximum, with the
 * folder their files are in. It reads and writes the cache file (JSON text) for the services.
 */
public final class AudioCacheMap {

    public interface DeleteListener {

        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * With maxItems 0, each item that itemToSet adds is dropped again at once, so this map stays
     * empty and its setters change detached items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;

    /**
     * setStatus calls it only for a real change; read leaves it null, so loading a file sends no
     * status events.
     */
    public CacheEventListener.StatusListener statusListener;

    private final int maxItems;

    /**
     * The third argument true selects access order: get and put move an entry to the end, so the
     * first entry is always the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * This is the default folder; read replaces it with the folder stored in the file.
     */
    private String directory = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC), "IslamicMusic").getAbsolutePath();

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {

        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of that key, added when new; past maxItems the least recently used one is dropped
     * and its file, if any, deleted.
     */
    private CacheItem itemToSet(String key) {

        CacheItem item = items.get(key);

        if (item == null) {

            item = new CacheItem();
            item.key = key;
            items.put(key, item);

            // The iterator is taken after the put, so removing through it raises no
            // ConcurrentModificationException; the new item is last and is dropped only when
            // maxItems is 0.
            final Iterator<CacheItem> eldest = items.values().iterator();

            while (items.size() > maxItems) {

                final CacheItem dropped = eldest.next();
                eldest.remove();

                final String path = pathOf(dropped);

                // An item with no file name, or whose file is already gone, is dropped without a
                // delete.
                if ((path.length() > 0) && new File(path).exists()) {

                    new FileDeleter(success -> {
                        // deleteListener is read when the delete finishes, on the main thread, not
                        // when the item is dropped.
                        if (deleteListener != null) {
                            deleteListener.onDeleteResult(dropped.key, path, success);
                        }
                    }).execute(path);
                }
            }
        }

        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {

        final boolean changed;

        synchronized (this) {
            final CacheItem item = itemToSet(key);
            // The comparison and the assignment share the lock, so two threads setting the same
            // status produce one event.
            changed = (item.status != status);
            item.status = status;
        }

        // The listener is read once, so one cleared between the check and the call is never called
        // as null.
        final CacheEventListener.StatusListener listener = statusListener;

        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {

        itemToSet(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {

        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setSaved(String key, boolean saved) {

        itemToSet(key).saved = saved;
    }

    public synchronized void setFileName(String key, String fileName) {

        itemToSet(key).fileName = fileName;
    }

    public String getDirectory() {

        return directory;
    }

    private String pathOf(CacheItem item) {

        // An empty string means no file; callers test its length rather than null.
        return (item.fileName.length() > 0) ? new File(directory, item.fileName).getPath() : "";
    }

    public synchronized String getFilePath(String key) {

        // getItem also marks the key as most recently used; an unknown key gives an empty item and
        // so an empty path.
        return pathOf(getItem(key));
    }

    public String getTempPath(String key) {

        final String path = getFilePath(key);

        // With directory /sdcard/Music/IslamicMusic and file a.mp3, this gives
        // /sdcard/Music/IslamicMusic/.partial/a.mp3.
        return (path.length() > 0) ? tempPath(path) : "";
    }

    /**
     * Where FileDownloader writes a file before it is complete: under the same name, in a folder
     * beside it, so the download's notification can show the file's name.
     */
    static String tempPath(String filePath) {

        final File file = new File(filePath);

        return new File(new File(file.getParentFile(), ".partial"), file.getName()).getPath();
    }

    public String makeFileName(String url) {

        final String segment = Uri.parse(url).getLastPathSegment();

        return ((segment != null) && (segment.length() > 0))
                ? segment.replaceAll("[^A-Za-z0-9._-]", "_")
                : Integer.toHexString(url.hashCode());
    }

    public synchronized boolean contains(String key) {

        // containsKey leaves the access order unchanged, unlike getItem.
        return items.containsKey(key);
    }

    public boolean isCached(String key) {

        return getItem(key).saved;
    }

    public synchronized CacheItem getItem(String key) {

        final CacheItem item = items.get(key);

        // The fresh item is not stored, so asking about an unknown key neither adds it nor evicts
        // anything.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {

        return getItem(key).status;
    }

    /**
     * Adds copies of the other map's items that this map lacks; its own items stay as they are.
     */
    public void merge(AudioCacheMap other) {

        final List<CacheItem> others;

        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two locks are never held together.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }

        synchronized (this) {
            for (final CacheItem theirs : others) {
                if (!items.containsKey(theirs.key)) {
                    // New items enter in the other map's order, the last one as most recently
                    // used. They can push this map past maxItems, so its own eldest items may be
                    // dropped and their files deleted.
                    final CacheItem item = itemToSet(theirs.key);
                    item.fileName = theirs.fileName;
                    item.saved = theirs.saved;
                    item.status = theirs.status;
                    item.progress = theirs.progress;
                }
            }
        }
    }

    /**
     * Writes the folder and the items, least recently used first, as one JSON object.
     */
    public synchronized void write(OutputStream out) throws IOException, JSONException {

        final JSONArray array = new JSONArray();

        // Progress is not written, so items read back start at 0.
        for (final CacheItem item : items.values()) {
            array.put(new JSONObject()
                    .put("key", item.key)
                    .put("fileName", item.fileName)
                    .put("saved", item.saved)
                    .put("status", item.status.name()));
        }

        out.write(new JSONObject().put("directory", directory).put("items", array).toString()
                .getBytes("UTF-8"));
    }

    /**
     * Reads what write wrote into a new map of the default size.
     */
    public static AudioCacheMap read(InputStream in) throws IOException, JSONException {

        // The whole file is read into memory before parsing.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;

        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }

        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        final JSONArray array = json.getJSONArray("items");
        // The size is not stored in the file. When the file holds more items than this size, the
        // eldest are dropped while reading, and their files are deleted as in itemToSet.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        // The directory is set before the items are added, so paths of items dropped during
        // reading use the file's folder.
        map.directory = json.getString("directory");

        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.getJSONObject(i);
            final String key = item.getString("key");
            // Items are added in the file's order, which write made least recently used first, so
            // the access order is restored.
            map.setFileName(key, item.getString("fileName"));
            map.setSaved(key, item.getBoolean("saved"));
            // valueOf throws IllegalArgumentException for an unknown name, which the loader
            // answers as ERROR.
            map.setStatus(key, CacheItem.Status.valueOf(item.getString("status")));
        }

        return map;
    }
}
