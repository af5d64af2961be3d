/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action in onHandleIntent. A load reads a file header, checks its
 * saved time against a maximum age and then reads the playlist. An expand builds a new playlist
 * from four string-array resources plus the current playlist's metadata, and a save writes the
 * current playlist to a file. Each outcome is sent as a local broadcast, and each status change is
 * kept both in a field and in private SharedPreferences, so the static helpers can read it through
 * any ContextWrapper. The static currentPlaylist links the steps: a successful load or expand
 * replaces it, and expand and save read it, while a CANCEL intent is caught in onStartCommand and
 * sets flags that the worker checks between steps.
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
 * Service that loads, expands and saves playlists in the background. The last loaded or expanded
 * playlist is kept as the current playlist.
 */
public class Audioplayer_1588601599_d28a14eccd_PlaylistManager extends IntentService
{
    /**
     * The current playlist to expand etc
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loader of the most recent load or save; volatile because the worker thread assigns it while
     * onStartCommand and onDestroy read it on the main thread to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the most recent expand, shared across threads like loader so a cancel can reach
     * it while expand() runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The status of any loading, expanding, or saving operation
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag to indicate whether all operations are being cancelled
     */
    private volatile boolean cancelled;

    /**
     * Sends the broadcasts of this service
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1588601599_d28a14eccd_PlaylistManager()
    {
        super("Audioplayer_1588601599_d28a14eccd_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service with MAX_AGE_MILLISECS set to 0, which turns
     * off the age check; a LOAD intent without that extra gets a one-day limit in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(
                "com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.action.LOAD",
                null
                , context
                , Audioplayer_1588601599_d28a14eccd_PlaylistManager.class);
        i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME"
                , filename);
        i.putExtra(
                "com.gartatix.islamicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return i;
    }

    /**
     * Load the contents of the playlist file given by fname with a maximum age of maxAgeMilliSecs.
     * If maxAgeMilliSecs is zero then the check on age is disabled.
     * <p>
     * Handles any exceptions thrown during loading.
     */
    private Playlist loadPlaylist(String fname, long
            maxAgeMilliSecs)
    {
        // First create a PlaylistLoader object
        loader = new Playlist.PlaylistLoader();

        // Stays null on every path except a fresh read, and onHandleIntent treats null as not
        // loaded.
        Playlist playlist = null;

        if (loader != null)
        {
            long nowMilliSecs = 0;

            try
            {
                // The time is taken before the header is read, so the age is measured from the
                // start of the load.
                nowMilliSecs = System.currentTimeMillis();

                // Cancellation and failure during the header read are reported through loader
                // flags rather than exceptions, so both are checked next.
                loader.readHeader(this, fname);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // For example, savedTimeMillis 1,000,000 and now 4,600,000 give an age of
                    // 3,600,000 ms, below a one-day limit of 86,400,000, so the playlist is read;
                    // a negative age, a saved time after now, also counts as stale.
                    long age = nowMilliSecs - loader.savedTimeMillis;

                    if ((maxAgeMilliSecs > 0) &&
                            ((age < 0) || age > maxAgeMilliSecs))
                    {

                        // A stale file is not read, so null is returned and onHandleIntent sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before the status and broadcast
                        // are handled by onHandleIntent, unless the load has been cancelled.
                        if (!cancelled && !loader.isCancelled())
                        {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
                else if (loader.isFailed())
                {
                    // Reached only on failure without cancellation; a cancelled header read sets
                    // no status here and leaves LOADING for onHandleIntent to replace with
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that saveStatus persists, so the answer comes from the last recorded step
     * even when no service instance is running; UNKNOWN is returned when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences("com.gartatix.islamicmusic" +
                ".Audioplayer_1588601599_d28a14eccd.PlaylistManager"
                , Context.MODE_PRIVATE);

        if ((sp != null) && sp.contains("STATUS"))
        {
            // The stored string is an enum constant name, as saveStatus writes it with name(), so
            // valueOf maps it back.
            result = PlaylistStatus.valueOf(
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * @return the unique prefix used with the Intent actions
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast string used by this service begins with this prefix, followed
        // by a part such as action.LOAD or broadcast.ERROR.
        return "com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.";
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests act on; the field is static, so it is
     * shared by every instance of the service in the process.
     */
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * Save the Playlist p to the file given by fname.
     * <p>
     * Handles any exceptions thrown during saving.
     */
    private void savePlaylist(Playlist p, String fname)
    {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING and an error broadcast.
        if ((p != null) && (fname != null) && !"".equals(fname))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader is stored in the field while status is SAVING, so onStartCommand and
            // onDestroy leave it uncancelled during the write.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.write(this, fname);

                setStatus(PlaylistStatus.SAVED);

                // Returning after the success broadcast keeps the error status and broadcast below
                // from running.
                broadcastPlaylistSaved(fname);

                return;
            }
            catch (IOException e)
            {
                // A failed write falls through to the error path after the stack trace is printed.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        // fname may be null here, in which case broadcastError leaves out the FILENAME extra.
        broadcastError(fname, null);
    }

    /**
     * The field feeds the STATUS extras of this instance's broadcasts, and the persisted copy
     * serves the static queries from other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus("STATUS", status);
    }

    /**
     * @param fname the filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String fname)
    {
        // Sent only after a successful write, with the filename so receivers know which file was
        // saved.
        Intent i = new Intent();

        i.setAction("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME", fname);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * @param key   the name of the what to save
     * @param value the status to save
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        // The preferences name must match the one getStatus reads, or the static helpers would
        // always see UNKNOWN.
        SharedPreferences sp = getSharedPreferences
                ("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd" +
                                ".PlaylistManager",
                        Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null)
            {
                spe.putString(key, value.name());

                // commit writes synchronously, so the new status is stored before setStatus
                // returns and a getStatus call straight after sees it.
                spe.commit();
            }
        }
    }

    /**
     * @param fname      name of the file containing the playlist being operated on
     * @param playlistId id of the playlist being operated on
     */
    private void broadcastError(String fname, String playlistId)
    {
        // The STATUS extra comes from the field, so callers set the status first, as each caller
        // in this class does.
        Intent i = new Intent();

        i.setAction("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.STATUS", status.name());

        if (fname != null)
        {
            i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME", fname);
        }

        if (playlistId != null)
        {
            i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the last playlist loaded, expanded or set; it is null until one of those happens.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reflects the last persisted status, not whether an expansion is actually running.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True from the moment LOADING or EXPANDING is stored until the next status replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Used like the other helpers to check persisted status; a save that runs after expanding
     * moves the status from EXPANDED to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts can only be sent once this is set; IntentService calls onCreate before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When the service is torn down during a read or write that is not a save, the loader is
        // marked CANCELLED directly so the load stops and reports cancellation.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader
                .isWriting()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // A pending or running expansion is cancelled too, which onHandleIntent then reports as
        // CANCELLED_EXPANDING.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before any checks, so isLoadingOrExpanding is true for the
                // whole load, including the invalid-filename case.
                setStatus(PlaylistStatus.LOADING);

                String fname = intent
                        .getStringExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME");

                // Falls back to one day when the extra is absent; createLoadIntent passes 0 to
                // turn the check off.
                long maxAgeMilliSecs = intent
                        .getLongExtra(
                                "com.gartatix.islamicmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                if ((fname == null) || "".equals(fname))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fname, null);
                }
                else
                {
                    // Sets status to STALE, FRESH, NOT_FOUND or ERROR_LOADING as it goes, and
                    // returns a playlist only when the file was fresh.
                    Playlist playlist = loadPlaylist(fname, maxAgeMilliSecs);

                    // If a CANCEL intent has been received then report the
                    // cancellation instead of the result. In addition an attempt
                    // to cancel any loading/expanding operations should have been
                    // made (see onStartCommand).
                    //
                    if (cancelled || ((loader != null) && loader
                            .isCancelled()) ||
                            ((this.expander != null) && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fname, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                Intent i = new Intent();

                                i.setAction("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME", fname);
                                i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }
                        }
                        else
                        {
                            // Covers stale, missing and failed files; the STATUS extra tells
                            // receivers which case it was.
                            Intent i = new Intent();

                            i.setAction("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME", fname);

                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            }
            else
            {
                if ("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.action.EXPAND".equals(action))
                {
                    // EXPANDING is stored before the current playlist is checked, so isExpanding
                    // is true even for a request that fails at once.
                    setStatus(PlaylistStatus.EXPANDING);

                    // A local copy keeps this expansion on the same playlist even if
                    // currentPlaylist is reassigned meanwhile.
                    Playlist playlist = currentPlaylist;

                    if (playlist != null)
                    {
                        Playlist playlistExpanded = null;
                        // The id is kept for the error broadcasts after expansion.
                        String playlistId = playlist.id;

                        // Each resource id defaults to 0 when its extra is missing.
                        int filesResId = intent
                                .getIntExtra(
                                        "com.gartatix.islamicmusic.PlaylistManager.extra.FILES_RES_ID",
                                        0);
                        int titlesResId = intent
                                .getIntExtra(
                                        "com.gartatix.islamicmusic.PlaylistManager.extra.TITLES_RES_ID",
                                        0);
                        int descriptionsResId = intent
                                .getIntExtra(
                                        "com.gartatix.islamicmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                        0);
                        int trackTypesResId = intent
                                .getIntExtra(
                                        "com.gartatix.islamicmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                        0);
                        String fname = intent
                                .getStringExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME");
                        // With an empty filename this is false; with a null filename
                        // "".equals(null) is false, so the flag alone decides and savePlaylist
                        // later rejects the null name with ERROR_SAVING.
                        boolean saveAfterExpanding = (!""
                                .equals(fname) &&
                                intent.getBooleanExtra(
                                        "com.gartatix.islamicmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false));

                        // A cancel received before expansion starts skips the resource reads, and
                        // the return ends this request.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlist.id);

                            return;
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                // Note that zero is not a valid resource id
                                Resources resources = getResources();

                                if (resources != null)
                                {
                                    String[] files = null;
                                    String[] titles = null;
                                    String[] descriptions = null;
                                    String[] types = null;

                                    // Stored in the field so a CANCEL handled on the main thread
                                    // can reach this expander while expand() runs.
                                    this.expander =
                                            new Playlist.PlaylistExpander(
                                                    playlist.id,
                                                    playlist.name);

                                    if (this.expander != null)
                                    {
                                        files = resources.getStringArray(filesResId);
                                        titles = resources.getStringArray(titlesResId);
                                        descriptions = resources.getStringArray(descriptionsResId);
                                        types = resources.getStringArray(trackTypesResId);

                                        // The expander is built with only id and name, so the
                                        // remaining metadata is copied from the source playlist
                                        // here.
                                        this.expander.description =
                                                playlist.description;
                                        this.expander.language =
                                                playlist.language;
                                        this.expander.category =
                                                playlist.category;

                                        // Transfer the pause after audio type field from the old
                                        // playlist
                                        //
                                        this.expander.pauseAfterAudioType =
                                                playlist.pauseAfterAudioType;

                                        // expand() takes the four parallel arrays, and build()
                                        // returns the new playlist.
                                        playlistExpanded = expander.expand(files,
                                                titles,
                                                descriptions,
                                                types)
                                                .build();
                                    }
                                }
                            }
                        }

                        // A cancel during expand() is seen here, after the expander has returned,
                        // and overrides any playlist it built.
                        if ((this.expander != null) && this.expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            if (playlistExpanded != null)
                            {
                                // EXPANDED is set before AudioService is told and before the
                                // broadcast, so both see the finished state.
                                setStatus(PlaylistStatus.EXPANDED);

                                AudioService.onPlaylistExpanded(playlistExpanded);

                                if (playlistExpanded != null)
                                {
                                    Intent i = new Intent();

                                    i.setAction("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    i.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Replaced before sending, so receivers and a following SAVE
                                    // act on the expanded playlist.
                                    currentPlaylist = playlistExpanded;

                                    i.putExtra("com.gartatix.islamicmusic.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);

                                    broadcastManager.sendBroadcast(i);
                                }

                                // Save the expanded playlist if save after expanding flag is set
                                if (saveAfterExpanding)
                                {
                                    // The save sets its own statuses, so after it the stored
                                    // status is SAVED or ERROR_SAVING rather than EXPANDED.
                                    savePlaylist(playlistExpanded, fname);
                                }
                            }
                            else
                            {
                                // Reached when no playlist was built, for example when
                                // getResources returned null.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);

                                broadcastError(null, playlistId);
                            }
                        }
                    }
                    else
                    {
                        // With no current playlist there is nothing to expand, so the error
                        // carries neither filename nor id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, null);
                    }
                }
                else
                {
                    if ("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.action.SAVE".equals(action))
                    {
                        // SAVING is stored even if savePlaylist then rejects a null playlist or
                        // filename and sets ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);

                        // Saves whatever playlist is current, whether it came from a load, an
                        // expand or setCurrentPlaylist.
                        Playlist playlist = currentPlaylist;

                        String fname = intent.getStringExtra("com.gartatix.islamicmusic.PlaylistManager.extra.FILENAME");

                        savePlaylist(playlist, fname);
                    }
                    else if ("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.action.CANCEL".equals(action))
                    {
                        // Not needed since the flag is checked in onStartCommand
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before super queues it, so a cancel
        // takes effect while the worker is still busy with an earlier request.
        if ((intent != null) && ("com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            // Never reset in this class, so it stays set for the rest of this instance's queued
            // requests; a new instance starts with it false.
            this.cancelled = true;

            // A save that is in progress is not cancelled, as in onDestroy, so the file write can
            // finish.
            if ((status != PlaylistStatus.SAVING) && (loader != null))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stops the service; onDestroy then runs its own cancellation checks.
            stopSelf();
        }

        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


}
