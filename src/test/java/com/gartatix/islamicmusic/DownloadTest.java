/*
 * Drives AudioCacheService downloads end to end against an HttpServer on a free local port.
 * FileDownloader runs either synchronously through CacheHost.run or on a worker thread from work,
 * which lets a test hold a /slow download halfway, cancel it or watch its progress while the test
 * thread idles the main looper. The server serves the same 20000 random bytes, with the status and
 * content type picked by path, and counts requests. tearDown opens the latch, joins the worker,
 * closes the host and stops the server.
 */
package com.gartatix.islamicmusic;

import static com.gartatix.islamicmusic.CacheHost.CACHE;
import static com.gartatix.islamicmusic.CacheHost.X;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Filled from Random(1), so every run serves the same bytes, sent in two halves of 10000.
     */
    private final byte[] audio = new byte[20000];
    /**
     * Counted down once, by a test or by tearDown; /slow responses wait on it between their two
     * halves.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;
    private final CacheHost host = new CacheHost();
    private final AudioCacheService service = host.service;
    private final ShadowNotificationManager notifications = shadowOf(
            (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    private FileDownloader downloader;
    private Thread worker;

    public DownloadTest() throws Exception {
        new Random(1).nextBytes(audio);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One new thread for each exchange, so a response held on the latch does not block other
        // requests.
        server.setExecutor(runnable -> new Thread(runnable).start());
        // Sends half the bytes, then (for /slow) waits for release; /missing is a 404.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html"
                    : path.startsWith("/shout") ? "Text/HTML; charset=UTF-8" : "audio/mpeg");
            // Content-Length is the full 20000 even for a 404, and the body is sent either way.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, audio.length / 2);
                out.flush();
                // A wait of 0 seconds returns at once; for /slow it ends on release or after 10
                // seconds, and the second half is written in both cases.
                release.await(path.startsWith("/slow") ? 10 : 0, TimeUnit.SECONDS);
                out.write(audio, audio.length / 2, audio.length / 2);
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Opened first, so a handler or worker still held on /slow can finish before the join,
        // which waits up to 10 seconds.
        release.countDown();
        if (worker != null) {
            worker.join(10000);
        }
        host.close();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Plays FileDownloader's worker thread: runs these downloads one after another. */
    private void work(Intent... downloads) {
        // onHandleIntent is called on this thread instead of the service's own, so the test thread
        // stays free to idle the looper and hand over a CANCEL while a download runs.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        worker = new Thread(() -> {
            for (Intent download : downloads) {
                downloader.onHandleIntent(download);
            }
        });
        worker.start();
    }

    /** Hands the CANCEL that AudioCacheService just started to the running FileDownloader. */
    private void deliverCancel() {
        // Goes through onStartCommand of the same instance whose onHandleIntent is running on the
        // worker, so the cancel meets the download in progress.
        downloader.onStartCommand(host.next(FileDownloader.class), 0, 2);
    }

    private void assertEnded(String key, CacheItem.Status status) throws InterruptedException {
        // Waits for the final status, then requires that neither the cached nor the temp file is
        // left and that no notification is showing.
        host.until(() -> service.getCacheItem(key).status == status);
        assertFalse(new File(service.getCachedFilePath(key)).exists());
        assertFalse(new File(service.getTempPath(key)).exists());
        assertEquals(0, notifications.size());
    }

    @Test
    public void downloadStoresTheFileShowingItsProgressAndAutoplays() throws Exception {
        final String key = url("/slow/song.mp3");
        final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        host.command("DOWNLOAD", "FROM_URI", key, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);
        work(host.next(FileDownloader.class));

        // DOWNLOADING names the temp path, not the final cache path that is checked after
        // completion.
        assertEquals(service.getTempPath(key), host.await(CACHE + "DOWNLOADING").getStringExtra(X + "TO_PATH"));
        // While /slow is held after 10000 bytes, progress settles at 10000 out of a maximum of
        // 20000.
        host.until(() -> notifications.getNotification(R.id.audio_download_notification).extras
                .getInt(Notification.EXTRA_PROGRESS) == audio.length / 2);
        final Notification shown = notifications.getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(audio.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        release.countDown();

        final Intent done = host.await(CACHE + "DOWNLOADED");
        assertEquals(key, done.getStringExtra(X + "FROM_URI"));
        assertEquals(service.getCachedFilePath(key), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getCachedFilePath(key)).toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(key).status);
        assertEquals(0, notifications.size());
        // The shadow application records broadcasts sent through the context, which the local ones
        // are not, so the first one recorded is the fired autoplay PendingIntent.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfAFilePresentInTheCacheDownloadsNothing() throws Exception {
        final String key = url("/song.mp3");
        host.command("DOWNLOAD", "FROM_URI", key);
        host.run(FileDownloader.class);
        host.await(CACHE + "DOWNLOADED");

        host.command("DOWNLOAD", "FROM_URI", key);
        assertEquals(key, host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        // A file already in the cache is answered with ALREADY_IN_CACHE and starts no
        // FileDownloader.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(0, notifications.size());
    }

    @Test
    public void withoutNetworkNothingStarts() {
        shadowOf(host.network).setActiveNetworkInfo(null);
        // With no active network, startDownload returns false and starts no service.
        assertFalse(service.startDownload(url("/song.mp3"), false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(0, notifications.size());
    }

    @Test
    public void anErrorStatusOrAnHtmlPageIsAnError() throws Exception {
        // The type is matched whatever its case and parameters.
        for (String path : new String[] {"/missing.mp3", "/page.mp3", "/shout.mp3"}) {
            host.command("DOWNLOAD", "FROM_URI", url(path));
            host.run(FileDownloader.class);
            assertEnded(url(path), CacheItem.Status.ERROR);
        }
        assertEquals(3, host.heard(CACHE + "ERROR").size());
    }

    @Test
    public void stopDownloadCancelsARunningDownload() throws Exception {
        final String key = url("/slow/song.mp3");
        host.command("DOWNLOAD", "FROM_URI", key);
        work(host.next(FileDownloader.class));
        host.await(CACHE + "DOWNLOADING");

        // stopDownload starts a CANCEL for FileDownloader, which deliverCancel hands to the
        // running instance; release then lets the held response go.
        service.stopDownload(key);
        deliverCancel();
        release.countDown();
        assertEnded(key, CacheItem.Status.CANCELLED);
    }

    @Test
    public void switchingCachesMeanwhileRecordsTheDownloadInItsOwnFile() throws Exception {
        final String key = url("/song.mp3");
        // switchCache first starts a loader; after the download has been started, switching to
        // later starts a saver and then a loader, run here in that order.
        service.switchCache("early");
        host.run(AudioCacheLoader.class);
        service.startDownload(key, false, false, null);
        final Intent download = host.next(FileDownloader.class);
        service.switchCache("later");
        host.run(AudioCacheSaver.class);
        host.run(AudioCacheLoader.class);

        // The download finishes after the switch, yet the updater it starts names the early cache
        // file it was started under.
        host.run(download);
        assertEquals("early", host.run(AudioCacheUpdater.class).getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertEquals(key, host.await(CACHE + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals(0, notifications.size());

        AudioCacheService.registerCache("early", null);
        // Switching back to early and reloading must show the download recorded in that cache.
        service.switchCache("early");
        host.run(AudioCacheSaver.class);
        host.run(AudioCacheLoader.class);
        host.idle();
        assertTrue(service.isCached(key));
    }

    @Test
    public void cancelDownloadSkipsAQueuedDownloadAndStopsARunningOne() throws Exception {
        final String first = url("/slow/a.mp3");
        final String second = url("/b.mp3");
        host.command("DOWNLOAD", "FROM_URI", first);
        host.command("DOWNLOAD", "FROM_URI", second);
        work(host.next(FileDownloader.class), host.next(FileDownloader.class));
        host.await(CACHE + "DOWNLOADING");

        // The queued second download is cancelled first and then the running first one; each
        // cancel starts a CANCEL that deliverCancel passes on.
        assertTrue(service.cancelDownload(second));
        deliverCancel();
        assertTrue(service.cancelDownload(first));
        deliverCancel();
        release.countDown();
        assertEnded(second, CacheItem.Status.CANCELLED);
        assertEnded(first, CacheItem.Status.CANCELLED);
        // Only the first download made a request, so the cancelled queued one never connected.
        assertEquals(1, requests.get());
        // A download that has already ended cannot be cancelled again.
        assertFalse(service.cancelDownload(first));
    }
}
