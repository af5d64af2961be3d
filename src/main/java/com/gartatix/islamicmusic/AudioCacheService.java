/*
 * Runs an Android service that keeps an in-memory map of audio items for one named cache file at a
 * time and drives the background workers that download, save, load and update those maps. Callers
 * use the bound methods or start commands, and each piece of work goes out as an intent to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Their answers come back
 * as local broadcasts to four inner receivers, which update currentCache and rebroadcast
 * AudioCache events to the rest of the app. A static registry keyed by file name holds the maps:
 * saveCache registers a map before starting the saver, and a finished load is read back from that
 * registry. The foreground notification is held while downloads are outstanding, tracked by
 * foregroundCount and pendingDownloads. Releasing the last one saves the map when lastChangeTime
 * is newer than lastSaveTime.
 */
package com.gartatix.islamicmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * Capacity given to each AudioCacheMap this service creates, both in the field initializer and
     * in setCurrentFile and onCreate; its meaning belongs to AudioCacheMap.
     */
    static int getDefaultCacheSize() { return 1024; }

    /**
     * Registry of maps keyed by cache file name, shared by all instances of the service. It stays
     * null until the first non-empty registration, and getCache treats null as no entry. It is a
     * ConcurrentHashMap, which accepts access from several threads.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Name of the file whose save is in flight, or empty. saveCache drops a second save of the
     * same name, and loadCacheFile defers loads of this name until AudioCacheSaverReceiver clears
     * it. onCreate sets it to empty once the saver receiver is registered.
     */
    private String savingFileName;
    /**
     * Name whose load is in flight. loadCacheFile will not start it twice, and the loader receiver
     * clears it when the answer for that name arrives.
     */
    private String loadingFileName;
    /**
     * Holds the one load deferred behind a save of the same name; a later deferral replaces the
     * earlier one.
     */
    private String pendingLoadFileName = "";
    /**
     * URLs whose download this service queued or saw start. The set is null when empty, and each
     * handler that empties it sets it back to null.
     */
    private Set<String> pendingDownloads;
    /**
     * Set in onCreate. Every AudioCache broadcast and every receiver registration goes through it,
     * so these broadcasts stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. It is attached to each
     * map made current and detached in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after deleteListener, so the field initializer passes a listener that is already
     * non-null. onCreate replaces this map only when it is null or EMPTY. onDestroy sets it to
     * null, after which the public accessors return their defaults.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Cache file that currentCache belongs to. Empty means no file was chosen yet; switchCache
     * then adopts the in-memory map under the first name it gets.
     */
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each status change of an item in a map carrying this listener stamps lastChangeTime, so the
     * change counts as unsaved. The listener then broadcasts STATUS_CHANGE with the status name
     * and forwards the change to the optional listener.
     */
    private CacheEventListener.StatusListener cacheStatusListener = new CacheEventListener.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.gartatix.islamicmusic.extra.STATUS", status.name());
            intent.putExtra("com.gartatix.islamicmusic.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) { listener.onStatusChanged(fileName, status); }
        }
    };

    private CacheEventListener.StatusListener listener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of foreground requests not yet released. Each queued download adds one. The finish
     * handlers subtract one, clamp the count at zero, and call stopForeground once it reaches
     * zero.
     */
    private int foregroundCount;
    /**
     * Millisecond times of the last cache change and of the last confirmed save. A change newer
     * than the save means the map still needs writing.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Every call posts under the same notification id, so one notification is shown however many
     * downloads run. The count records how many must finish before stopForeground.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored, and a null map removes the entry. Example:
     * registerCache("a", m) followed by registerCache("a", null) leaves no entry for "a".
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (cacheMap != null) {
                    audioCaches.put(fileName, cacheMap);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when the name has
     * no entry. setCurrentFile treats null as meaning the map must be loaded from its file.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (audioCaches != null) {
                return audioCaches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that mergeAndDeleteCache should skip
     * this name. Example: "lib.cache" is stored as the key "notfound_lib.cache" with the value
     * true. apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map before starting the saver, so the registry holds the map under that name
     * when the save runs, and marks the name as saving. Only one name is tracked. A repeated save
     * of the same name is dropped while it runs, but a save of another name replaces
     * savingFileName, and AudioCacheSaverReceiver then accepts only the newer name's answer.
     */
    private void saveCache(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, cacheMap);
                    intent.putExtra("com.gartatix.islamicmusic.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes fileName the current cache. When no map is registered, an empty map (with mergeFlag,
     * the current one) is registered and an asynchronous load starts; the loaded data arrives
     * later through AudioCacheLoaderReceiver, which merges the registered map's items into it.
     * When a registered map exists, the listeners are rebound to this service and, if mergeFlag is
     * set, the current map's entries are merged into it.
     */
    private void setCurrentFile(String fileName, boolean mergeFlag) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            //Stateful state has been lost. We need to load from the file.
            if (!mergeFlag || (currentCache == null)) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            // The load goes through loadCacheFile, so if this name is being saved, the load waits
            // for the saver's answer.
            loadCacheFile(fileName);
        } else {
            //We have found the cache, so use that.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            //If requested, merge in the current cache
            if (mergeFlag) {
                if (currentCache != null) {
                    if (cache != currentCache) {
                        cache.merge(currentCache);
                    }
                }
            }
            currentCache = cache;
        }
        // currentFileName is set after both branches, so the LOADED answer for the load started
        // above matches it in AudioCacheLoaderReceiver and completes the switch.
        currentFileName = fileName;
    }

    /**
     * Starts AudioCacheLoader unless this name is already loading. A load of the file being saved
     * is recorded in pendingLoadFileName instead, and started on the save's answer. Null or empty
     * names do nothing. Starting the load also clears a matching pending load request.
     */
    final void loadCacheFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            // Example: while "a" is saving, a load of "a" stores "a" as pending and starts
            // nothing. AudioCacheSaverReceiver calls this again after clearing savingFileName, and
            // the load starts then.
            if (fileName.equals(savingFileName)) {
                pendingLoadFileName = fileName;
            } else if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.gartatix.islamicmusic.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * These four setters forward to the current map and do nothing once onDestroy has set it to
     * null.
     */
    public final void setProgress(String keyUrl, int progress) {
        if (currentCache != null) { currentCache.setProgress(keyUrl, progress); }
    }

    public final void setProgressAndStatus(String keyUrl, int roundedPercent, CacheItem.Status status) {
        if (currentCache != null) { currentCache.setProgressAndStatus(keyUrl, roundedPercent, status); }
    }

    public final void setItemStatus(String keyUrl, CacheItem.Status status) {
        if (currentCache != null) { currentCache.setStatus(keyUrl, status); }
    }

    public final void setItemSaved(String keyUrl, boolean isSaved) {
        if (currentCache != null) { currentCache.setSaved(keyUrl, isSaved); }
    }

    /**
     * Empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) { return currentCache.getDirectory(); }
        return "";
    }

    /**
     * Example: a status change at 5000 after a save confirmed at 4000 gives true. A save confirmed
     * at 6000 makes it false until the next change. lastSaveTime moves only when a SAVED answer
     * arrives, not when the save starts.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCurrentCache(String fileName) {
        saveCache(fileName, currentCache);
    }

    /**
     * Uses currentFileName, so nothing is written while no file name is chosen, because saveCache
     * ignores empty names.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * Asks the loader to read another cache file with the merge-and-delete flag.
     * AudioCacheLoaderReceiver handles the LOADED answer: it merges the current map into the
     * loaded one and deletes that file. Names recorded by markNotFound are skipped, as is the
     * current file. Expects a non-null name.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            //First check if it's already known to not be found.
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_"+fileName, false);
                }
            }
            if (!notFound) {
                //Only proceed if an unknown, or known to be a valid file.
                if (!fileName.equals(currentFileName)) {
                    //Only proceed if different to the current file.
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.gartatix.islamicmusic.extra.FILENAME", fileName);
                    intent.putExtra("com.gartatix.islamicmusic.extra.MERGE_AND_DELETE", true);
                    // loadingFileName is not set here, so this request neither blocks nor replaces
                    // a normal load. The loader receiver tells these answers apart by the
                    // MERGE_AND_DELETE flag.
                    startService(intent);
                }
            }
        }
    }

    /**
     * Handles three cases. The same name returns at once. With no current name, the in-memory map
     * is adopted under the new name with merging, so items added before any file was chosen are
     * kept. Otherwise the old map stays registered and is saved under its old name, and the new
     * name is taken fresh. Expects a non-null name.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    //No need, we're already loaded in to the current file.
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    setCurrentFile(fileName, true);
                    return;
                } else {
                    //We need to replace the current cache, so keep the old one registered
                    registerCache(currentFileName, currentCache);
                    //Then save the current cache under the active name
                    saveCurrentCache(currentFileName);
                }
            }
            //Load the new cache
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Every AudioCache broadcast adds the DEFAULT category, so only receivers whose filters also
     * list that category match them.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gartatix.islamicmusic.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gartatix.islamicmusic.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. It is used for failures not tied to one
     * item, and for load and save failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gartatix.islamicmusic.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries the URL or file name the error belongs to, and ERROR_MESSAGE carries the text.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gartatix.islamicmusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.gartatix.islamicmusic.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileURL, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gartatix.islamicmusic.extra.FROM_URI", fileURL);
        intent.putExtra("com.gartatix.islamicmusic.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileURL, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gartatix.islamicmusic.extra.FROM_URI", fileURL);
        intent.putExtra("com.gartatix.islamicmusic.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * startDownload sends this instead of starting a download when the cached file already exists
     * on storage.
     */
    private void broadcastAlreadyInCache(String fileURL, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.gartatix.islamicmusic.extra.FROM_URI", fileURL);
        intent.putExtra("com.gartatix.islamicmusic.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so progress updates change only the text and the bar. The
     * "audio_cache" id matches the channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading));
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URL that is already present leaves the set unchanged,
     * so each URL counts once.
     */
    private void addPendingDownload(String keyUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(keyUrl);
    }

    /**
     * False for a null URL or when the set is null, which is its empty state.
     */
    final boolean isDownloadPending(String keyUrl) {
        if (pendingDownloads != null) {
            if (keyUrl != null) {
                if (pendingDownloads.contains(keyUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean containsItem(String keyUrl) {
        if (currentCache != null) {
            return currentCache.contains(keyUrl);
        }
        return false;
    }

    public final boolean isCached(String keyUrl) {
        if (currentCache != null) {
            return currentCache.isCached(keyUrl);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getCacheItem(String keyUrl) {
        if (currentCache != null) {
            return currentCache.getItem(keyUrl);
        }
        return CacheItem.empty();
    }

    /**
     * Both path getters return an empty string when there is no current map.
     */
    public final String getCachedFilePath(String keyUrl) {
        if (currentCache != null) {
            return currentCache.getFilePath(keyUrl);
        }
        return "";
    }

    public final String getTempPath(String keyUrl) {
        if (currentCache != null) {
            return currentCache.getTempPath(keyUrl);
        }
        return "";
    }

    /**
     * Returns true when a download is already pending, the file is already present, or a download
     * was queued. Returns false for a null or empty URL, a missing cache, or no network. The
     * foreground notification is shown, and foregroundCount raised, only when a download is
     * queued, so the early returns leave the count as it is.
     */
    public final boolean startDownload(String keyUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(keyUrl)) { return true; }
        if ((currentCache != null) && (keyUrl != null) && (keyUrl.length() > 0)) {
            // Example: without overwrite, a cached item whose file exists is set READY and
            // reported with ALREADY_IN_CACHE. If the file has been removed from storage, the
            // method falls through and downloads it again.
            if (!overwrite && currentCache.isCached(keyUrl)) {
                String filePath = currentCache.getFilePath(keyUrl);
                File f = new File(filePath);
                if (f.exists()) {
                    currentCache.setStatus(keyUrl, CacheItem.Status.READY);
                    broadcastAlreadyInCache(keyUrl, filePath);
                    return true;
                }
            }
            // Without a connection nothing is queued and the item's status is left as it was.
            if (NetworkChecker.isConnected()) {
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(keyUrl, CacheItem.Status.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                // The target name is stored in the map before TO_PATH is read back from it on the
                // lines below.
                String file = currentCache.makeFileName(keyUrl);
                currentCache.setFileName(keyUrl, file);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.gartatix.islamicmusic.extra.FROM_URI", keyUrl);
                intent.putExtra("com.gartatix.islamicmusic.extra.TO_PATH", currentCache.getFilePath(keyUrl));
                intent.putExtra("com.gartatix.islamicmusic.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.gartatix.islamicmusic.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares the cache file name found in the downloader's
                // broadcasts with currentFileName to decide which map an answer belongs to.
                intent.putExtra("com.gartatix.islamicmusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.gartatix.islamicmusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null) {
                    intent.putExtra("com.gartatix.islamicmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.gartatix.islamicmusic.extra.OVERWRITE", false);
                //Reject html pages when we're after a downloadable file.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.gartatix.islamicmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Marked pending after the worker is started. The DOWNLOADING broadcast adds the
                // URL again, which leaves the set unchanged.
                addPendingDownload(keyUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING get a CANCEL request. The status and foreground count
     * change later, when the CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void stopDownload(String keyUrl) {
        if ((currentCache != null) && (keyUrl != null) && (keyUrl.length() > 0)) {
            CacheItem.Status s = currentCache.getStatus(keyUrl);
            if ((s == CacheItem.Status.QUEUED) || (s == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent(
                        "com.gartatix.islamicmusic.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.gartatix.islamicmusic.extra.FROM_URI", keyUrl);
                intent.putExtra("com.gartatix.islamicmusic.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.gartatix.islamicmusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Cancels the download of keyUrl through stopDownload. Returns whether a download of that URL
     * was pending.
     */
    public final boolean cancelDownload(String keyUrl) {
        boolean wasPending = isDownloadPending(keyUrl);
        stopDownload(keyUrl);
        return wasPending;
    }

    /**
     * Returns true once the item is cached in the current map and a connection exists, even when
     * the stored path is empty and nothing is done. The delete result arrives later through the
     * callback. A file already gone from storage is marked unsaved and READY right away, without a
     * broadcast.
     */
    public final boolean deleteCache(String keyUrl) {
        if ((currentCache != null) && (keyUrl != null) && (keyUrl.length() > 0)) {
            if (NetworkChecker.isConnected()) {
                if (currentCache.isCached(keyUrl)) {
                    String filePath = currentCache.getFilePath(keyUrl);
                    if ((filePath != null) && (filePath.length() > 0)) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            // The callback holds keyUrl and filePath. On success it marks the item
                            // unsaved and READY and sends DELETED; on failure it sends ERROR with
                            // the path in the message.
                            new FileDeleter(new FileDeleter.DeleteResultCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    if (success) {
                                        currentCache.setSaved(keyUrl, false);
                                        currentCache.setStatus(keyUrl, CacheItem.Status.READY);
                                        broadcastDeleted(keyUrl, filePath);
                                    } else {
                                        broadcastErrorMessage(keyUrl, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            currentCache.setSaved(keyUrl, false);
                            currentCache.setStatus(keyUrl, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles the downloader's five broadcasts. An answer is applied to currentCache when it names
     * the current cache file or when its URL is in the current map. DOWNLOADED answers for another
     * cache file also go to AudioCacheUpdater, so that file records the item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All the intents name the audio cache file that the download is connected to,
            // which is checked against the current file.
            String action = intent.getAction();
            boolean currentFileIsActive = false;
            String audioCacheFilename = intent.getStringExtra("com.gartatix.islamicmusic.extra.AUDIO_CACHE_FILENAME");
            if ((audioCacheFilename != null) && (audioCacheFilename.equals(currentFileName))) {
                currentFileIsActive = true;
            }
            if ("com.gartatix.islamicmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String keyUrl = intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI");
                if ((keyUrl != null) && (keyUrl.length() > 0)) {
                    // Example: a download started under file "a" and answered after switching to
                    // "b" is still applied when "b"'s map contains that URL.
                    if ((currentFileIsActive) || (currentCache.contains(keyUrl))) {
                        String tempFilePath = intent.getStringExtra("com.gartatix.islamicmusic.extra.TO_PATH");
                        currentCache.setStatus(keyUrl, CacheItem.Status.DOWNLOADING);
                        // Adding the URL here also covers downloads that startDownload in this
                        // instance did not queue.
                        addPendingDownload(keyUrl);
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.DOWNLOADING");
                        intentBroadcast.addCategory("android.intent.category.DEFAULT");
                        intentBroadcast.putExtra("com.gartatix.islamicmusic.extra.FROM_URI", keyUrl);
                        intentBroadcast.putExtra("com.gartatix.islamicmusic.extra.TO_PATH", tempFilePath);
                        localBroadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            }
            if ("com.gartatix.islamicmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String keyUrl = intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI");
                if ((keyUrl != null) && (keyUrl.length() > 0)) {
                    boolean wasPendingActivity = false;
                    if ((currentFileIsActive) || (currentCache.contains(keyUrl))) {
                        String filePath = intent.getStringExtra("com.gartatix.islamicmusic.extra.TO_PATH");
                        currentCache.setSaved(keyUrl, true);
                        currentCache.setStatus(keyUrl, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only when the request asked for it and carried a
                        // PendingIntent; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.gartatix.islamicmusic.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.gartatix.islamicmusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // The answer counts against foregroundCount when it names the current file
                        // or its URL is pending. Example: current file, not pending, counts; other
                        // file, pending, counts; other file, not pending, does not count.
                        if ((!currentFileIsActive) && (!isDownloadPending(keyUrl))) {
                            wasPendingActivity = false;
                        } else {
                            wasPendingActivity = true;
                        }
                        // Emptying the set resets it to null, the state that isDownloadPending
                        // treats as nothing pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(keyUrl, filePath);
                        // When the last outstanding request finishes, changes are saved first, and
                        // then stopForeground(true) leaves foreground and removes the
                        // notification.
                        if (wasPendingActivity) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    //Also record the item in the audio cache file that the download belongs to.
                    if (!currentFileIsActive) {
                        String filePath = intent.getStringExtra("com.gartatix.islamicmusic.extra.TO_PATH");
                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
                            if ((keyUrl != null) && (keyUrl.length() > 0)) {
                                if ((filePath != null) && (filePath.length() > 0)) {
                                    Intent shared = new Intent("com.gartatix.islamicmusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copying the original extras passes AUTOPLAY and
                                        // AUTOPLAY_INTENT along, which is what lets
                                        // AudioCacheUpdaterReceiver fire autoplay. The key fields
                                        // are then set explicitly.
                                        shared.putExtras(intent.getExtras());
                                    }
                                    shared.putExtra("com.gartatix.islamicmusic.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    shared.putExtra("com.gartatix.islamicmusic.extra.KEY", keyUrl);
                                    shared.putExtra("com.gartatix.islamicmusic.extra.PATH", filePath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, shared);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.gartatix.islamicmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String keyUrl = intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI");
                if ((keyUrl != null) && (keyUrl.length() > 0)) {
                    if ((currentFileIsActive) || (currentCache.contains(keyUrl))) {
                        long progressBytes = intent.getLongExtra("com.gartatix.islamicmusic.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.gartatix.islamicmusic.extra.TOTAL_BYTES", 0);
                        String tempFilePath = intent.getStringExtra("com.gartatix.islamicmusic.extra.TO_PATH");
                        String tempFileName = "";
                        if (tempFilePath != null) {
                            // Keep only the file name part of the path
                            int found = tempFilePath.lastIndexOf('/');
                            if (found < 0) {
                                found = tempFilePath.lastIndexOf('\\');
                            }
                            // Example: "/data/cache/x.mp3" gives "x.mp3". A path with no '/' falls
                            // back to '\', so "C:\t\y.mp3" gives "y.mp3". A name with neither
                            // separator stays whole.
                            if (found >= 0) {
                                tempFilePath = tempFilePath.substring(found + 1);
                            }
                            tempFileName = tempFilePath;
                        }
                        // Progress updates only the notification; the map and the status listeners
                        // get nothing from these broadcasts.
                        Notification n = getNotificationBuilder()
                                .setContentText(tempFileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting with the id used by startForeground replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            // Marks the item CANCELLED and releases one foreground request under the same rule as
            // DOWNLOADED: the answer names the current file or its URL is pending.
            if ("com.gartatix.islamicmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String keyUrl = intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI");
                if ((keyUrl != null) && (keyUrl.length() > 0)) {
                    if ((currentFileIsActive) || (currentCache.contains(keyUrl))) {
                        currentCache.setStatus(keyUrl, CacheItem.Status.CANCELLED);
                        boolean wasPendingActivity = false;
                        if ((currentFileIsActive) || (isDownloadPending(keyUrl))) {
                            wasPendingActivity = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(keyUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (wasPendingActivity) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.gartatix.islamicmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                final String keyUrl = intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI");
                if ((keyUrl != null) && (keyUrl.length() > 0)) {
                    if ((currentFileIsActive) || (currentCache.contains(keyUrl))) {
                        currentCache.setStatus(keyUrl, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.gartatix.islamicmusic.extra.ERROR_MESSAGE");
                        // The downloader's message, when present, is sent in the FILE extra;
                        // otherwise broadcastError sends an empty one.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.ERROR");
                            intentBroadcast.addCategory("android.intent.category.DEFAULT");
                            intentBroadcast.putExtra("com.gartatix.islamicmusic.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(intentBroadcast);
                        } else {
                            broadcastError();
                        }
                        boolean wasPendingActivity = false;
                        // Releases one foreground request under the same rule as DOWNLOADED and
                        // CANCELLED.
                        if ((currentFileIsActive) || (isDownloadPending(keyUrl))) {
                            wasPendingActivity = true;
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(keyUrl);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }
                        if (wasPendingActivity) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts answers only for the name in savingFileName, so answers for a save that another save
     * replaced are ignored. Each accepted answer clears savingFileName and starts the load that
     * was waiting on it. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartatix.islamicmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    // The save time is taken when the answer arrives.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.gartatix.islamicmusic.AudioCache.broadcast.SAVED");
                    intentBroadcast.addCategory("android.intent.category.DEFAULT");
                    intentBroadcast.putExtra("com.gartatix.islamicmusic.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intentBroadcast);
                    // savingFileName is cleared before the pending load, so loadCacheFile does not
                    // defer that load again.
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length()>0)) {
                        loadCacheFile(pendingLoadFileName);
                        // loadCacheFile clears the pending name when it starts the load. This line
                        // also clears it when that name was already loading and nothing was
                        // started.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.gartatix.islamicmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length()>0)) {
                        loadCacheFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.gartatix.islamicmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length()>0)) {
                        loadCacheFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader answers in two modes chosen by MERGE_AND_DELETE. A normal load completes a
     * switch to the current file. A merge-and-delete load folds the current map into the loaded
     * one and removes its source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartatix.islamicmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.gartatix.islamicmusic.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            // A merge-and-delete answer for the current file itself is ignored.
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap cache = getCache(filename);
                                if (cache != null) {
                                    //Merge the current cache into the loaded one and make it current.
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = cacheStatusListener;
                                    if ((cache != currentCache) && (currentCache != null)) {
                                        cache.merge(currentCache);
                                    }
                                    // The loaded map becomes current and is registered under
                                    // currentFileName, which stays unchanged, so the current file
                                    // gains the other file's items.
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, so the copy deleted is the one in that
                                    // directory.
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    final String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                                            @Override
                                            public final void onResult(boolean success) {
                                                //Nothing to do here really
                                            }
                                        });
                                        deleter.execute(filePath);
                                    }
                                    // Marked not found, so later mergeAndDeleteCache calls skip
                                    // this file.
                                    markNotFound(AudioCacheService.this, filename);
                                    //Now remove the cache itself
                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (audioCaches != null) {
                                            // Removing the entry drops the loaded map from the
                                            // registry under its old name; it stays reachable as
                                            // currentCache.
                                            audioCaches.remove(filename);
                                        }
                                    }
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its name is still the current file.
                        if (filename.equals(currentFileName)) {
                            // With true, setCurrentFile takes the map now registered under the
                            // name and, when it differs from currentCache, merges currentCache
                            // into it, so items changed while the load ran are carried over.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // The fresh load counts as a change, so the next saveIfChanged writes
                            // it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.gartatix.islamicmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
                // Cancel answers count only for the name being loaded, which is then free to load
                // again.
                if ((filename != null) && (filename.equals(loadingFileName))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.gartatix.islamicmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.gartatix.islamicmusic.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is recorded so later requests skip it, and
                // no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.gartatix.islamicmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.gartatix.islamicmusic.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are not broadcast; only errors for the name being loaded
                // are, after which that name can load again.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * belongs to another cache file. Each answer for a pending URL releases one foreground
     * request. SAVED also fires autoplay when requested and broadcasts DOWNLOADED whether or not
     * the URL was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gartatix.islamicmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String keyUrl = intent.getStringExtra("com.gartatix.islamicmusic.extra.KEY");
                if ((keyUrl != null) && (keyUrl.length() > 0)) {
                    String filePath = intent.getStringExtra("com.gartatix.islamicmusic.extra.PATH");
                    boolean wasPendingActivity = false;
                    if (intent.getBooleanExtra("com.gartatix.islamicmusic.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.gartatix.islamicmusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    wasPendingActivity = false;
                    if (isDownloadPending(keyUrl)) {
                        wasPendingActivity = true;
                        // isDownloadPending returned true, so the set is non-null here.
                        pendingDownloads.remove(keyUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(keyUrl, filePath);
                        if (wasPendingActivity) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else {
                        //Even if the download completed by adding an already existing entry
                        //we should still broadcast to activities
                        broadcastDownloaded(keyUrl, filePath);
                    }
                }
            } else if ("com.gartatix.islamicmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String keyUrl = intent.getStringExtra("com.gartatix.islamicmusic.extra.KEY");
                if ((keyUrl != null) && (keyUrl.length() > 0)) {
                    if (isDownloadPending(keyUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Unlike the downloader handlers, these answers change no item status;
                        // only the pending set and the count are updated.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.gartatix.islamicmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String keyUrl = intent.getStringExtra("com.gartatix.islamicmusic.extra.KEY");
                if ((keyUrl != null) && (keyUrl.length() > 0)) {
                    if (isDownloadPending(keyUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up broadcasting, network checking and the notification manager before any receiver is
     * registered, so the handlers find those fields already set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O. This low-importance channel shows no badge,
        // lights or vibration and is hidden on the lock screen. Its id must match the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map, so this replaces it only when it is null or
        // AudioCacheMap.EMPTY, then attaches the status listener.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is created and registered only while its field is null, and onDestroy sets
        // the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gartatix.islamicmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.gartatix.islamicmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.gartatix.islamicmusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.gartatix.islamicmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.gartatix.islamicmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gartatix.islamicmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.gartatix.islamicmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.gartatix.islamicmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                //We have no forced in-progress saving of a file at this point.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gartatix.islamicmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.gartatix.islamicmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.gartatix.islamicmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.gartatix.islamicmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                //We have no forced in-progress loading of a file at this point.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gartatix.islamicmusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.gartatix.islamicmusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.gartatix.islamicmusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's answer to that save is
        // not received here and lastSaveTime is not updated.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName was cleared above, so a save of the same name that is still running does
        // not block this one.
        saveIfChanged();
        if (currentCache != null) {
            // Listeners are detached because the map may stay in the static registry after this
            // service is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start requests by action; START and SET_ITEM only keep the service started.
     * Expects a non-null intent and action. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.gartatix.islamicmusic.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.gartatix.islamicmusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given.
            if (((filename == null) || (filename.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            if ((filename != null) && (filename.length() > 0)) {
                // When ONLY_IF_CHANGED is false or absent the map is saved every time; when it is
                // true the map is saved only if hasUnsavedChanges.
                if (intent.getBooleanExtra("com.gartatix.islamicmusic.extra.ONLY_IF_CHANGED", false) == false) {
                    // The current map is saved under the given name, which need not be
                    // currentFileName.
                    saveCurrentCache(filename);
                } else {
                    if (hasUnsavedChanges()) {
                        saveCurrentCache(filename);
                    }
                }
            }
        } else if (action.equals("com.gartatix.islamicmusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.gartatix.islamicmusic.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                filename = currentFileName;
            }
            // A name that is still empty or null reaches loadCacheFile, which ignores it.
            loadCacheFile(filename);
        } else if (action.equals("com.gartatix.islamicmusic.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.gartatix.islamicmusic.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD result is not used here; clients learn the outcome through the
            // broadcasts.
            startDownload(
                    intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI"),
                    intent.getBooleanExtra("com.gartatix.islamicmusic.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.gartatix.islamicmusic.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.gartatix.islamicmusic.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.gartatix.islamicmusic.AudioCache.action.DELETE")) {
            // The return value is not used; a successful delete is reported by the DELETED
            // broadcast.
            deleteCache(
                    intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds call onRebind().
        return true;
    }
}
