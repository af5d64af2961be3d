/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a saved playlist
 * file, checks its age and holds the result in a static field, an EXPAND intent builds a fuller
 * playlist from four string-array resources and can then save it, and a SAVE intent writes the
 * held playlist to a file. Each step records its progress through setStatus, which keeps a
 * volatile field and a private SharedPreferences entry in step, so the static getters can report
 * it. Results go out as local broadcasts. A CANCEL intent is acted on in onStartCommand, which
 * raises a flag and cancels the current loader or expander.
 */
package com.gartatix.islamicmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background and
 * reports results and errors through local broadcasts.
 */

public class Audioplayer_1588605381_32ba5d22d9_PlaylistManager extends IntentService {

    /**
     * Intent actions matched in onHandleIntent; buildLoadIntent uses the load action, and callers
     * must use these exact strings.
     */
    private static final String LOAD_ACTION =
            "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.action.LOAD";

    private static final String EXPAND_ACTION =
            "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.action.EXPAND";

    private static final String SAVE_ACTION =
            "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.action.SAVE";

    private static final String CANCEL_ACTION =
            "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager; the saved and error actions are
     * written inline in their helpers, so receivers must match those strings too.
     */
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The only extra key visible outside this class; load, save and error broadcasts put the
     * filename under it.
     */
    static final String EXTRA_FILENAME =
            "com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME";

    /**
     * Read as a long; a value of 0 or less turns off the age check in loadPlaylist, and when the
     * extra is absent it defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.gartatix.islamicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_RESOURCE_DESCRIPTION_RES_ID =
            "com.gartatix.islamicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_RESOURCE_TRACK_TYPE_RES_ID =
            "com.gartatix.islamicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_RESOURCE_TITLE_RES_ID =
            "com.gartatix.islamicmusic.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_RESOURCE_FILENAME_RES_ID =
            "com.gartatix.islamicmusic.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Ignored when the filename extra is the empty string, which forces no save.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.gartatix.islamicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name(), so a receiver can turn it back into a PlaylistStatus with valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.gartatix.islamicmusic.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.gartatix.islamicmusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so a playlist loaded by one intent is still there for later EXPAND and SAVE intents
     * and for getCurrentPlaylist; each successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later load or expand
     * on the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save, so a cancel can mark it; savePlaylist puts its
     * writer here as well.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * Holds the expander of the latest EXPAND, so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588605381_32ba5d22d9_PlaylistManager() {

        // IntentService gives this name to the worker thread it creates.
        super("Audioplayer_1588605381_32ba5d22d9_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {

                // Marked before the filename is checked, so the stored status passes through
                // LOADING even when the request is rejected at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename is rejected without touching the disk; the error
                // broadcast then carries ERROR_LOADING, and no filename extra when it is null.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                } else {

                    // Returns null for a stale, missing, failed or cancelled file; the status it
                    // sets tells these cases apart.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Treat the load as cancelled if cancellation was requested
                    // or one of the tasks reports that it was cancelled.
                    if (cancelled || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {

                        // Cancellation wins even over a playlist that was read in full, so such a
                        // result is dropped rather than held.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (playlist == null) {

                        // Playlist not loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell why nothing came back.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else {

                        // Hold the playlist in memory in case it needs to be saved later.
                        currentPlaylist = playlist;

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                }

            } else if (EXPAND_ACTION.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field, so the later write has to name the class to
                // reach the static.
                final Playlist currentPlaylist = Audioplayer_1588605381_32ba5d22d9_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                } else {

                    // Kept aside so every error broadcast in this branch names the playlist, even
                    // when expansion produced nothing.
                    final String playlistId = currentPlaylist.id;

                    final int resourceFilenamesResource = intent.getIntExtra(EXTRA_RESOURCE_FILENAME_RES_ID, 0);

                    final int resourceTitlesResId = intent.getIntExtra(EXTRA_RESOURCE_TITLE_RES_ID, 0);

                    final int resourceDescriptionsResId = intent.getIntExtra(EXTRA_RESOURCE_DESCRIPTION_RES_ID, 0);

                    final int resourceTrackTypesResId = intent.getIntExtra(EXTRA_RESOURCE_TRACK_TYPE_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    final boolean saveAfterExpanding;

                    // Only an empty filename forces no save; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING for it.
                    if ("".equals(filename)) {

                        saveAfterExpanding = false;

                    } else {

                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;

                    // Checked before any resource is read, so a cancel that came earlier skips the
                    // work and leaves the held playlist unchanged.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;

                    } else {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // The expander starts from the held playlist's id and name and copies
                            // its author, genre, album and cover below, so the expanded playlist
                            // keeps those fields.
                            expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expandTask != null) {

                                final String[] filenames = resources.getStringArray(resourceFilenamesResource);

                                final String[] titles = resources.getStringArray(resourceTitlesResId);

                                final String[] descriptions = resources.getStringArray(resourceDescriptionsResId);

                                final String[] trackTypes = resources.getStringArray(resourceTrackTypesResId);

                                expandTask.author = currentPlaylist.author;

                                expandTask.genre = currentPlaylist.genre;

                                expandTask.album = currentPlaylist.album;

                                expandTask.cover = currentPlaylist.cover;

                                // playlist stays null if getResources returned null, which leads
                                // to ERROR_EXPANDING below.
                                playlist = expandTask.expand(filenames, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // A cancel that reached the expander while it ran outranks any result it
                    // built.
                    if (expandTask != null && expandTask.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the expanded playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replace the held playlist with the expanded one
                            Audioplayer_1588605381_32ba5d22d9_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion first and of the save or its error in a later broadcast.
                        if (saveAfterExpanding) {

                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }

            } else if (SAVE_ACTION.equals(action)) {

                // If savePlaylist rejects its inputs, the status goes straight from this SAVING to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the last load or expand left in the static field; with nothing
                // held this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (CANCEL_ACTION.equals(action)) {

                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Every status change goes through here; commit writes the preference synchronously on the
     * calling thread.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatus("STATUS", status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {

            cancelled = true;

            // A loader that is writing during SAVING is left alone, as in onDestroy, so the file
            // is not cut off part way.
            if (status != PlaylistStatus.SAVING && loadTask != null) {

                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expandTask != null) {

                expandTask.cancel();
            }

            stopSelf();

        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created here because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Same SAVING exclusion as in onStartCommand, but the loader is marked only while it is
        // reading or writing, and the expander is cancelled only while running or pending.
        if (status != PlaylistStatus.SAVING && loadTask != null) {

            if (loadTask.isReading() || loadTask.isWriting()) {

                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expandTask != null) {

            if (expandTask.isRunning() || expandTask.isPending()) {

                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Intents built here load a playlist of any age, because loadPlaylist only checks age when the
     * limit is above 0.
     */
    static Intent buildLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(LOAD_ACTION, null, context,
                Audioplayer_1588605381_32ba5d22d9_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No time limit

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        loadTask = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (loadTask != null) {

            try {

                // Taken before the header is read, so the age is measured from the start of the
                // load.
                final long millisCurrentTime = System.currentTimeMillis();

                loadTask.readHeader(this, filename);

                if (!loadTask.isCancelled() && !loadTask.isFailed()) {

                    final long datePlaylistSaved = loadTask.savedTimeMillis;

                    final long playlistAgeMillis =
                            millisCurrentTime - datePlaylistSaved;

                    // With the one-day default of 86,400,000 ms, a file saved two days ago has an
                    // age of 172,800,000 and is STALE; a saved time in the future gives a negative
                    // age and is STALE too; a limit of 0 skips both tests.
                    if (maxAgeInMillis > 0
                            && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeInMillis)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = loadTask.readPlaylist(this);

                        // FRESH is set even if the body read leaves the loader cancelled;
                        // onHandleIntent then replaces it with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.FRESH);

                        // A cancelled load is reported as such, so AudioService is not told of it.
                        if (!cancelled && !loadTask.isCancelled()) {

                            AudioService.onPlaylistLoaded(playlist);
                        }

                    }

                } else if (loadTask.isFailed()) {

                    // Only the failed case is marked here; a cancelled header read leaves LOADING,
                    // which onHandleIntent turns into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // Must come before the IOException catch, since FileNotFoundException extends
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        boolean saveSuccessful = false;

        // A null playlist, a null filename or an empty filename skips writing and falls through to
        // the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so the SAVING checks in onStartCommand and onDestroy leave
            // this writer running.
            loadTask = new Playlist.PlaylistLoader(playlist);

            if (loadTask == null) {
                return;
            }

            try {

                loadTask.write(this, filename);

                // SAVED is set only after write returns without an exception.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                saveSuccessful = true;

            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // Reached for rejected input and for a write that threw; the broadcast carries
        // ERROR_SAVING.
        if (!saveSuccessful) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is read from the field at send time, so each caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum name in the same private preferences file that getStatus reads.
     */
    private void saveStatus(String propertyName, PlaylistStatus status) {

        final SharedPreferences sharedPreferences = getSharedPreferences(

                "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {

            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {

                editor.putString(propertyName, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Reads the last stored status from any ContextWrapper without touching an instance; returns
     * UNKNOWN when none has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper service) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = service.getSharedPreferences(

                "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper service) {

        return getStatus(service) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper service) {

        final PlaylistStatus status = getStatus(service);

        // EXPANDING counts here too, as an expand can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper service) {

        final PlaylistStatus status = getStatus(service);

        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same string as the preferences file name, with a trailing dot.
     */
    public static String getKeyPrefix() {

        return "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Replaces the held playlist that later EXPAND and SAVE intents use; it is kept only in
     * memory, and the next successful load or expand overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }
}
