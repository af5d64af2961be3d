/*
 * Robolectric tests of AudioCacheService, and of AudioCacheMap on its own. A CacheHost supplies
 * the app and the service for each test. The tests drive them through service calls and commands,
 * run the loader and saver services those start, and check the broadcasts heard and the items of
 * the current cache. Caches are found by name through static methods of AudioCacheService, so a
 * cache is fetched by name again after a load. The last three tests use AudioCacheMap directly,
 * with room for two or eight items, to check eviction and merging.
 */
package com.gartatix.islamicmusic;

import static com.gartatix.islamicmusic.CacheHost.CACHE;
import static com.gartatix.islamicmusic.CacheHost.LOADER;
import static com.gartatix.islamicmusic.CacheHost.X;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    /**
     * JUnit makes a new test instance for each test, so each test gets its own host and service,
     * and tearDown closes that host.
     */
    private final CacheHost host = new CacheHost();
    private final AudioCacheService service = host.service;

    @After
    public void tearDown() {
        host.close();
    }

    /** Makes name the current cache, its file not found yet, and gives it a saved item A. */
    private AudioCacheMap named(String name) throws Exception {
        service.switchCache(name);
        host.run(AudioCacheLoader.class);
        host.idle();
        // The map is fetched after the load because a load can put a new map under the name, as
        // assertNotSame in the round-trip test shows.
        final AudioCacheMap map = AudioCacheService.getCache(name);
        map.setFileName(A, "a.mp3");
        service.setItemSaved(A, true);
        return map;
    }

    private static void write(File file, String text) throws Exception {
        // Makes the parent folders first, since a cache file path can point into a folder that
        // does not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void saveThenLoadRoundTripsItemsAndALoadOfTheSavedFileWaitsForTheSave() throws Exception {
        final AudioCacheMap map = named("round");
        service.setItemStatus(B, CacheItem.Status.QUEUED);
        final String path = map.getFilePath(A);

        // The save is queued first, so the load of the same file waits behind it: next gives the
        // saver, and no other service has been started.
        host.command("SAVE_CACHE", "FILENAME", "round", "ONLY_IF_CHANGED", true);
        host.command("LOAD_CACHE", "FILENAME", "round");
        final Intent save = host.next(AudioCacheSaver.class);
        assertNull(shadowOf(host.app).getNextStartedService());
        host.run(save);
        host.idle();
        assertEquals("round", host.heard(CACHE + "SAVED").get(0).getStringExtra(X + "FILENAME"));
        // Nothing has changed since the save, so this ONLY_IF_CHANGED save starts no saver; the
        // waiting load starts instead, and again it is the only service started.
        host.command("SAVE_CACHE", "FILENAME", "round", "ONLY_IF_CHANGED", true);
        final Intent load = host.next(AudioCacheLoader.class);
        assertNull(shadowOf(host.app).getNextStartedService());

        // Changed after the save: the loaded file's own items win over these.
        map.setFileName(A, "changed.mp3");
        map.setSaved(B, true);
        host.run(load);
        host.idle();
        assertEquals("round", host.heard(CACHE + "LOADED").get(0).getStringExtra(X + "FILENAME"));
        // The load put a new map under the name, so the later changes to map are gone: A keeps its
        // earlier path, and B, queued when saved, is present but not cached.
        assertNotSame(map, AudioCacheService.getCache("round"));
        assertTrue(service.isCached(A));
        assertEquals(path, service.getCachedFilePath(A));
        assertTrue(service.containsItem(B) && !service.isCached(B));
    }

    @Test
    public void switchCacheKeepsEachFilesItems() throws Exception {
        // A is set before any switch, and it is still there once "one" has loaded from a file that
        // does not exist.
        service.setItemStatus(A, CacheItem.Status.QUEUED);
        service.switchCache("one");
        host.run(AudioCacheLoader.class);
        host.idle();
        assertTrue(service.containsItem(A));

        service.switchCache("two");
        // Leaving "one" saves it first and then loads "two", each run naming its file in the
        // FILENAME extra.
        assertEquals("one", host.run(AudioCacheSaver.class).getStringExtra(X + "FILENAME"));
        assertEquals("two", host.run(AudioCacheLoader.class).getStringExtra(X + "FILENAME"));
        host.idle();
        assertFalse(service.containsItem(A));
        service.setItemStatus(B, CacheItem.Status.QUEUED);

        // No loader runs here: switching back gives the items of "one" at once, and "two" still
        // has B.
        service.switchCache("one");
        assertTrue(service.containsItem(A));
        assertFalse(service.containsItem(B));
        service.switchCache("two");
        assertTrue(service.containsItem(B));
    }

    @Test
    public void mergeAndDeleteCacheTakesInTheOtherFileOnce() throws Exception {
        final AudioCacheMap other = new AudioCacheMap(8, null);
        other.setSaved(A, true);
        // Written as a cache file among the app's files so that the merge can load it.
        try (OutputStream out = host.app.openFileOutput("other", 0)) {
            other.write(out);
        }
        service.setItemStatus(B, CacheItem.Status.QUEUED);

        service.mergeAndDeleteCache("other");
        host.run(AudioCacheLoader.class);
        host.await(CACHE + "LOADED");
        assertTrue(service.isCached(A));
        assertTrue(service.containsItem(B));
        // Polls until the merged file is gone, since the assertions above do not wait for its
        // deletion.
        host.until(() -> !host.app.getFileStreamPath("other").exists());

        service.mergeAndDeleteCache("other");
        // A second merge of a file that no longer exists starts no loader.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deleteRemovesACachedFileOrJustResetsAnItemWhoseFileIsGone() throws Exception {
        // A and B both have saved items with file names, but only A's file is written below.
        named("del").setFileName(B, "b.mp3");
        service.setItemSaved(B, true);
        final File a = new File(service.getCachedFilePath(A));
        write(a, "audio");

        host.command("DELETE", "FROM_URI", A);
        assertEquals(a.getPath(), host.await(CACHE + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(a.exists());
        assertFalse(service.isCached(A));

        // B's file was never written, so the delete only resets its item to READY and sends no
        // second DELETED.
        host.command("DELETE", "FROM_URI", B);
        assertFalse(service.isCached(B));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(B).status);
        assertEquals(1, host.heard(CACHE + "DELETED").size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundQueriesAnswerFromTheCurrentCache() throws Exception {
        // onBind returns a ServiceBinder, and every query below goes through the service it hands
        // back.
        final AudioCacheService bound =
                ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        named("bound");
        bound.setItemStatus(A, CacheItem.Status.DOWNLOADED);
        host.idle();

        assertTrue(bound.containsItem(A) && bound.isCached(A) && !bound.containsItem(B));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getCacheItem(A).status);
        assertEquals(new File(bound.getCacheDirectory(), "a.mp3").getPath(), bound.getCachedFilePath(A));
        // The temp file has the cached file's name, inside a .partial folder of the cache
        // directory.
        assertEquals(new File(bound.getCacheDirectory(), ".partial/a.mp3").getPath(), bound.getTempPath(A));
        // Setting the status broadcasts STATUS_CHANGE with the status name and the item's address.
        final Intent change = host.heard(CACHE + "STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADED", change.getStringExtra(X + "STATUS"));
        assertEquals(A, change.getStringExtra(X + "FILE"));
    }

    @Test
    public void pastItsLimitTheCacheDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        // Room for two items: A is older than B, so adding c evicts A, and adding d then evicts B.
        final AudioCacheMap small = new AudioCacheMap(2, null);
        small.setFileName(A, "a.mp3");
        small.setFileName(B, "b.mp3");
        AudioCacheService.registerCache("small", small);
        service.switchCache("small");
        final File a = new File(service.getCachedFilePath(A));
        write(a, "audio");
        final File b = new File(service.getCachedFilePath(B));
        // B's path is made a folder that holds a file, so deleting it fails; the eviction below
        // reports ERROR with that path yet still drops B.
        write(new File(b, "in the way"), "a folder that cannot be deleted");

        service.setItemStatus("http://127.0.0.1/c.mp3", CacheItem.Status.QUEUED);
        assertEquals(A, host.await(CACHE + "DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(a.exists());
        assertFalse(service.containsItem(A));

        service.setItemStatus("http://127.0.0.1/d.mp3", CacheItem.Status.QUEUED);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, b.getPath()),
                host.await(CACHE + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(service.containsItem(B));
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedItem() {
        final AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus(A, CacheItem.Status.QUEUED);
        map.setStatus(B, CacheItem.Status.QUEUED);
        // Reading A makes it the most recently used, so adding c evicts B instead.
        map.getItem(A);
        map.setStatus("http://127.0.0.1/c.mp3", CacheItem.Status.QUEUED);
        assertTrue(map.contains(A));
        assertFalse(map.contains(B));
    }

    @Test
    public void mergeKeepsTheItemsTheMapAlreadyHas() {
        final AudioCacheMap mine = new AudioCacheMap(8, null);
        mine.setFileName(A, "mine.mp3");
        final AudioCacheMap theirs = new AudioCacheMap(8, null);
        theirs.setFileName(A, "theirs.mp3");
        theirs.setSaved(A, true);
        theirs.setSaved(B, true);
        // When both have A, mine's own item wins: its file name stays and theirs' saved flag is
        // not taken, while B, absent from mine, comes over saved.
        mine.merge(theirs);
        assertTrue(mine.getFilePath(A).endsWith("mine.mp3") && !mine.isCached(A));
        assertTrue(mine.isCached(B));
    }

    @Test
    public void aCorruptCacheFileGivesErrorAndAMissingOneFileNotFound() throws Exception {
        // Unterminated JSON, so the file exists but cannot be parsed.
        write(host.app.getFileStreamPath("corrupt"), "{\"items\": [");
        for (String name : new String[] {"corrupt", "missing"}) {
            // Both loads run before idle, and each reports under its own file name.
            host.run(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", name));
        }
        host.idle();

        assertEquals("corrupt", host.heard(LOADER + "ERROR").get(0).getStringExtra(X + "FILENAME"));
        assertEquals("missing", host.heard(LOADER + "FILE_NOT_FOUND").get(0).getStringExtra(X + "FILENAME"));
    }
}
