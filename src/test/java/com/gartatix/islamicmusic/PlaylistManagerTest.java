/*
 * Exercises two playlist manager IntentServices, MAIN and
 * Audioplayer_1588601599_d28a14eccd_PlaylistManager, through EXPAND, SAVE, LOAD and CANCEL. Each
 * uses its own action and broadcast prefix while both share one extra prefix. listen registers one
 * local receiver for both services' broadcasts and resets both current playlists before each test;
 * run feeds intents to one service instance on the test thread, idles the main looper and returns
 * what was broadcast. Tests check broadcast order and STATUS extras, the stored status, the
 * current playlist and files in the app's files directory.
 */
package com.gartatix.islamicmusic;

import static com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX plus action. and broadcasts PREFIX plus broadcast.; PREFIX without its
     * final dot also names the shared preferences that hold the stored status.
     */
    private static final String PREFIX = "com.gartatix.islamicmusic.Audioplayer_1588605381_32ba5d22d9.PlaylistManager.";
    private static final String OTHER_PREFIX = "com.gartatix.islamicmusic.Audioplayer_1588601599_d28a14eccd.PlaylistManager.";
    /**
     * Both managers read and write their extras under this one prefix.
     */
    private static final String EXTRA = "com.gartatix.islamicmusic.PlaylistManager.extra.";

    private static final Class<Audioplayer_1588605381_32ba5d22d9_PlaylistManager> MAIN =
            Audioplayer_1588605381_32ba5d22d9_PlaylistManager.class;

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Five names under each of the two prefixes make ten actions for one receiver.
        for (String prefix : new String[] {PREFIX, OTHER_PREFIX}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Both managers' current playlists are set through static calls, so each test first puts
        // them back to null.
        setCurrentPlaylist(null);
        Audioplayer_1588601599_d28a14eccd_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Sets only metadata, which is compared after a reload; the tracks checked later come from
     * EXPAND.
     */
    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = "Name of " + id;
        playlist.author = "An author";
        playlist.album = "An album";
        playlist.description = "A description";
        playlist.pauseAfterAudioType = "recitation";
        return playlist;
    }

    private Intent load(String fileName) {
        return buildLoadIntent(context, fileName);
    }

    private static Intent intent(String prefix, String action) {
        return new Intent(prefix + "action." + action);
    }

    /**
     * Points EXPAND at four string arrays and asks for a save afterwards, which the tests see as
     * PLAYLIST_SAVED right after PLAYLIST_EXPANDED.
     */
    private static Intent expandIntent(String prefix, String fileName) {
        return intent(prefix, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs each intent as the host would, in one service instance, and returns the broadcasts. */
    private List<Intent> run(Class<? extends IntentService> service, Intent... intents) {
        // Cleared first, so the result holds only what this run's intents produced.
        broadcasts.clear();
        IntentService instance = Robolectric.buildIntentService(service).create().get();
        for (Intent intent : intents) {
            // CANCEL goes through onStartCommand, where the tests expect it to take effect before
            // the intents after it; the others reach the protected onHandleIntent by reflection.
            if (intent.getAction().endsWith("CANCEL")) {
                instance.onStartCommand(intent, 0, 1);
            } else {
                ReflectionHelpers.callInstanceMethod(instance, "onHandleIntent", ClassParameter.from(Intent.class, intent));
            }
        }
        // Local broadcasts posted to the main looper are delivered only at this point.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so a later run's clear does not empty a list a test still holds.
        return new ArrayList<>(broadcasts);
    }

    private static void assertBroadcast(Intent broadcast, String action, String status) {
        // Only the part after the last dot is compared, so the same check serves either prefix.
        assertEquals(action, broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAndAnotherInstanceLoadsTheSameTracks() {
        setCurrentPlaylist(playlist("main"));

        List<Intent> expanded = run(MAIN, expandIntent(PREFIX, "main.playlist"));

        // Exactly EXPANDED then SAVED, with no STATUS extra on either.
        assertEquals(2, expanded.size());
        assertBroadcast(expanded.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals("main", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(expanded.get(1), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, getStatus(context));
        Playlist playlist = getCurrentPlaylist();
        String[] files = context.getResources().getStringArray(R.array.track_files);
        // One track for each entry of track_files, with its file and description taken from the
        // same index of their arrays.
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[2], playlist.tracks.get(2).file);
        assertEquals(context.getResources().getStringArray(R.array.track_descriptions)[1], playlist.tracks.get(1).description);
        assertEquals("An author", playlist.author);
        // The expanded playlist is also given to AudioService as the very same object.
        assertSame(playlist, AudioService.playlist);

        // Cleared so that the reload has to come from main.playlist on disk.
        setCurrentPlaylist(null);
        List<Intent> loaded = run(MAIN,
                load("main.playlist"));

        assertBroadcast(loaded.get(0), "PLAYLIST_LOADED", null);
        assertEquals("main.playlist", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("main", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A fresh load leaves FRESH where the save had left SAVED.
        assertEquals(PlaylistStatus.FRESH, getStatus(context));
        Playlist reloaded = getCurrentPlaylist();
        assertSame(reloaded, AudioService.playlist);
        assertEquals("Name of main", reloaded.name);
        assertEquals("An album", reloaded.album);
        assertEquals(playlist.tracks.size(), reloaded.tracks.size());
        assertEquals(playlist.tracks.get(1).title, reloaded.tracks.get(1).title);
        assertEquals(playlist.tracks.get(2).type, reloaded.tracks.get(2).type);
    }

    @Test
    public void otherServiceRoundTripsUnderItsOwnActions() {
        Audioplayer_1588601599_d28a14eccd_PlaylistManager.setCurrentPlaylist(playlist("other"));

        List<Intent> expanded = run(Audioplayer_1588601599_d28a14eccd_PlaylistManager.class, expandIntent(OTHER_PREFIX, "other.playlist"));
        // Its broadcasts carry OTHER_PREFIX, which the receiver also listens for.
        assertEquals(OTHER_PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.get(0).getAction());
        assertEquals(OTHER_PREFIX + "broadcast.PLAYLIST_SAVED", expanded.get(1).getAction());
        assertSame(Audioplayer_1588601599_d28a14eccd_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        Audioplayer_1588601599_d28a14eccd_PlaylistManager.setCurrentPlaylist(null);
        // The other manager builds its load intent with createLoadIntent and keeps its own current
        // playlist and status.
        List<Intent> loaded = run(Audioplayer_1588601599_d28a14eccd_PlaylistManager.class,
                Audioplayer_1588601599_d28a14eccd_PlaylistManager.createLoadIntent(context, "other.playlist"));
        assertEquals(OTHER_PREFIX + "broadcast.PLAYLIST_LOADED", loaded.get(0).getAction());
        Playlist reloaded = Audioplayer_1588601599_d28a14eccd_PlaylistManager.getCurrentPlaylist();
        assertEquals("A description", reloaded.description);
        assertEquals("recitation", reloaded.pauseAfterAudioType);
        assertEquals(context.getResources().getStringArray(R.array.track_titles)[0], reloaded.tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1588601599_d28a14eccd_PlaylistManager.getStatus(context));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutPlaylistOrName() {
        // Saving fails with ERROR_SAVING while there is no current playlist, and expanding fails
        // with ERROR_EXPANDING.
        assertBroadcast(run(MAIN,
                intent(PREFIX, "SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist")).get(0), "ERROR", "ERROR_SAVING");
        assertBroadcast(run(MAIN, expandIntent(PREFIX, "x")).get(0),
                "ERROR", "ERROR_EXPANDING");

        setCurrentPlaylist(playlist("saved"));
        // With a playlist but no FILENAME extra, saving still fails.
        assertBroadcast(run(MAIN, intent(PREFIX, "SAVE")).get(0),
                "ERROR", "ERROR_SAVING");
        List<Intent> saved = run(MAIN,
                intent(PREFIX, "SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
        assertBroadcast(saved.get(0), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, getStatus(context));
        // The saved file lands in the app's files directory and is not empty.
        assertTrue(context.getFileStreamPath("saved.playlist").length() > 0);
    }

    @Test
    public void loadReportsMissingStaleFutureAndUnnamedFiles() throws Exception {
        Intent load = load("missing.playlist");
        // A file that does not exist reports NOT_FOUND.
        assertBroadcast(run(MAIN, load).get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");

        setCurrentPlaylist(playlist("aged"));
        run(MAIN, intent(PREFIX, "SAVE").putExtra(EXTRA + "FILENAME", "aged.playlist"));
        // A MAX_AGE_MILLISECS of 3600000 allows one hour, so a file saved just now passes.
        Intent withinAnHour = load("aged.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L);
        assertBroadcast(run(MAIN, withinAnHour).get(0), "PLAYLIST_LOADED", null);

        // Saved two hours ago or two hours ahead: 7200000 ms lies outside the hour either way, so
        // both count as STALE.
        for (long savedAgo : new long[] {7200000L, -7200000L}) {
            setSavedTime("aged.playlist", System.currentTimeMillis() - savedAgo);
            assertBroadcast(run(MAIN, withinAnHour).get(0), "PLAYLIST_NOT_LOADED", "STALE");
        }
        // The load intent turns the age check off.
        assertBroadcast(run(MAIN,
                load("aged.playlist")).get(0), "PLAYLIST_LOADED", null);

        // An empty file name is an error rather than a missing file.
        assertBroadcast(run(MAIN,
                load("")).get(0), "ERROR", "ERROR_LOADING");
    }

    /**
     * The test relies on a saved file starting with its saved time on the first line: the given
     * time replaces everything before the first newline and the rest is kept, so 123, a newline
     * and the body become 456, a newline and the same body. A file with no newline makes substring
     * throw.
     */
    private void setSavedTime(String fileName, long time) throws Exception {
        File file = context.getFileStreamPath(fileName);
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write((time + text.substring(text.indexOf('\n'))).getBytes("UTF-8"));
        }
    }

    @Test
    public void cancelStopsTheRestOfThatInstancesWork() {
        setCurrentPlaylist(playlist("cancelled"));

        // One instance gets CANCEL, then a load, then an expand.
        List<Intent> cancelled = run(MAIN, intent(PREFIX, "CANCEL"),
                load("missing.playlist"),
                expandIntent(PREFIX, "cancelled.playlist"));

        assertBroadcast(cancelled.get(0), "ERROR", "CANCELLED_LOADING");
        assertBroadcast(cancelled.get(1), "ERROR", "CANCELLED_EXPANDING");
        // Each later intent reports its cancellation instead of running and the expand's save
        // never happens, so there are two broadcasts and no file.
        assertEquals(2, cancelled.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(context));
        assertFalse(context.getFileStreamPath("cancelled.playlist").exists());

        Audioplayer_1588601599_d28a14eccd_PlaylistManager.setCurrentPlaylist(playlist("other"));
        // The other manager's cancel stops the expand of its own instance in the same way.
        cancelled = run(Audioplayer_1588601599_d28a14eccd_PlaylistManager.class, intent(OTHER_PREFIX, "CANCEL"),
                expandIntent(OTHER_PREFIX, "cancelled.playlist"));
        assertEquals(1, cancelled.size());
        assertBroadcast(cancelled.get(0), "ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1588601599_d28a14eccd_PlaylistManager.getStatus(context));
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // commit writes at once, so the queries below read the status just stored under STATUS.
        context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        // While the status is EXPANDING, the loading and saving queries also answer true.
        assertTrue(isExpanding(context));
        assertTrue(isLoading(context));
        assertTrue(isSaving(context));

        context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // LOADING counts only as loading.
        assertTrue(isLoading(context));
        assertFalse(isSaving(context));
        assertFalse(isExpanding(context));
    }
}
