/*
 * Handles download requests one at a time on the IntentService worker thread. CANCEL requests are
 * caught on the main thread in onStartCommand and recorded as per-URL times in cancelTimes, the
 * state the two threads share. Each download is checked against that map before connecting, before
 * each chunk is written and after the copy ends. The body goes to AudioCacheMap.tempPath of the
 * target and is renamed into place only when it is complete and not cancelled. A download request
 * ends in one CANCELLED, DOWNLOADED or ERROR local broadcast, with DOWNLOADING and PROGRESS sent
 * along the way.
 */
package com.gartatix.islamicmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL over HTTP(S) to a temp file, then moves it to its path, one download at a time,
 * answering with local broadcasts. CANCEL stops a running download or skips a queued one.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the last CANCEL of each URL: a download of it started no later is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {

        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would only see it after
     * the running download finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && "com.gartatix.islamicmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {

            // The time is Long.MAX_VALUE when the CANCEL has no TIMESTAMP; then every download of
            // that URL is cancelled, whatever its timestamp, until a later CANCEL stores a smaller
            // time.
            cancelTimes.put(intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI"),
                    intent.getLongExtra("com.gartatix.islamicmusic.extra.TIMESTAMP", Long.MAX_VALUE));
        }

        // CANCEL still goes to super, so it is also queued and then ignored in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {

        final Long cancelTime = cancelTimes.get(url);

        // After a CANCEL stamped 1000, a queued request stamped 900 is cancelled and one stamped
        // 1100 runs. A request with no TIMESTAMP uses 0, so any CANCEL of its URL cancels it.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if ((intent == null) || "com.gartatix.islamicmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Handled in onStartCommand()
            return;
        }

        final String url = intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.gartatix.islamicmusic.extra.TO_PATH");
        final long timestamp = intent.getLongExtra("com.gartatix.islamicmusic.extra.TIMESTAMP", 0);
        // The temp file is computed before connecting, so the cancel and error paths can delete
        // it.
        final File temp = new File(AudioCacheMap.tempPath(toPath));
        HttpURLConnection connection = null;
        // A request cancelled while it was queued is answered CANCELLED without opening any
        // connection.
        boolean cancelled = isCancelled(url, timestamp);

        try {
            if (!cancelled) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // The timeouts are 15 s to connect and 30 s between reads; a timeout is an
                // IOException and ends in ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept",
                        intent.getStringExtra("com.gartatix.islamicmusic.extra.ACCEPT_HEADER"));

                final int code = connection.getResponseCode();
                final String type = connection.getContentType();
                final ArrayList<String> unacceptable =
                        intent.getStringArrayListExtra("com.gartatix.islamicmusic.extra.UNACCEPTABLE_MIME_TYPES");

                // Only 2xx codes are accepted. These early returns come before download, so no
                // temp file exists yet, and the finally block still disconnects.
                if ((code < 200) || (code >= 300)) {
                    broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                // A type of "audio/mpeg; charset=x" is compared as "audio/mpeg", so list entries
                // must be lower case and have no parameters.
                if ((type != null) && (unacceptable != null)
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    broadcastError(intent, "Unacceptable type " + type);
                    return;
                }

                cancelled = download(intent, connection, temp);
            }

            if (cancelled) {
                // The partial file is dropped so that no half-written body stays beside the
                // target.
                temp.delete();
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        answer("com.gartatix.islamicmusic.FileDownloader.broadcast.CANCELLED", intent));
            } else if (temp.renameTo(new File(toPath))) {
                // The temp folder sits inside the target's folder, so the move is a rename within
                // one folder tree, not a copy.
                final Intent answer = answer("com.gartatix.islamicmusic.FileDownloader.broadcast.DOWNLOADED", intent);
                // All request extras are copied, so receivers also get TO_PATH, TIMESTAMP and
                // whatever else the requester set.
                answer.putExtras(intent.getExtras());
                LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
            } else {
                // The exception is thrown so that the catch below deletes the temp file and
                // answers ERROR, as for any other I/O failure.
                throw new IOException("Unable to move " + temp + " to " + toPath);
            }
        } catch (IOException e) {
            // This also catches the MalformedURLException from new URL, a subclass of IOException.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the body to the temp file, telling DOWNLOADING when it starts and PROGRESS at each
     * hundredth (or each 256 KB when the length is unknown). Returns true if cancelled meanwhile.
     */
    private boolean download(Intent intent, HttpURLConnection connection, File temp) throws IOException {

        final String url = intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI");
        final long timestamp = intent.getLongExtra("com.gartatix.islamicmusic.extra.TIMESTAMP", 0);
        // The length is -1 when the server sends none.
        final long total = connection.getContentLength();
        // For 1,000,000 bytes, step is 10,000, giving about 100 PROGRESS broadcasts; for 50 bytes
        // it is 1, so each read sends one; for an unknown length it is 262,144 bytes.
        final long step = (total > 0) ? Math.max(total / 100, 1) : 262144;
        final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        final byte[] buffer = new byte[8192];
        long done = 0;
        int count;

        // This creates the .partial folder, since FileOutputStream fails when the folder is
        // missing.
        temp.getParentFile().mkdirs();

        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {

            // DOWNLOADING is sent once the response stream is open, and it carries the temp file's
            // path rather than the target's.
            broadcaster.sendBroadcast(answer("com.gartatix.islamicmusic.FileDownloader.broadcast.DOWNLOADING", intent)
                    .putExtra("com.gartatix.islamicmusic.extra.TO_PATH", temp.getPath()));

            while ((count = in.read(buffer)) != -1) {

                // The check comes before writing, so a CANCEL stops the copy at the next read; the
                // partial temp file is left for the caller to delete.
                if (isCancelled(url, timestamp)) {
                    return true;
                }

                out.write(buffer, 0, count);

                // With step 10,000, done 9,000 and count 8,192: 17,192 / 10,000 = 1 differs from
                // 9,000 / 10,000 = 0, so PROGRESS reports 17,192 bytes. A read sends at most one
                // broadcast, even when it crosses several multiples.
                if ((done + count) / step != done / step) {
                    broadcaster.sendBroadcast(answer("com.gartatix.islamicmusic.FileDownloader.broadcast.PROGRESS", intent)
                            .putExtra("com.gartatix.islamicmusic.extra.PROGRESS_BYTES", done + count)
                            .putExtra("com.gartatix.islamicmusic.extra.TOTAL_BYTES", total)
                            .putExtra("com.gartatix.islamicmusic.extra.TO_PATH", temp.getPath()));
                }

                done += count;
            }
        }

        // A CANCEL that arrives after the last read still counts, so a finished body is not moved
        // into place.
        return isCancelled(url, timestamp);
    }

    private void broadcastError(Intent intent, String message) {

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                answer("com.gartatix.islamicmusic.FileDownloader.broadcast.ERROR", intent)
                        .putExtra("com.gartatix.islamicmusic.extra.ERROR_MESSAGE", message));
    }

    /**
     * An answer with the category and the start intent's FROM_URI and AUDIO_CACHE_FILENAME.
     */
    private static Intent answer(String action, Intent intent) {

        final Intent answer = new Intent(action);
        answer.addCategory("android.intent.category.DEFAULT");
        answer.putExtra("com.gartatix.islamicmusic.extra.FROM_URI",
                intent.getStringExtra("com.gartatix.islamicmusic.extra.FROM_URI"));
        answer.putExtra("com.gartatix.islamicmusic.extra.AUDIO_CACHE_FILENAME",
                intent.getStringExtra("com.gartatix.islamicmusic.extra.AUDIO_CACHE_FILENAME"));
        return answer;
    }
}
