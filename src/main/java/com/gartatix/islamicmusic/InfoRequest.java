package com.gartatix.islamicmusic;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Reads, on a background thread, the last 128 bytes of a track's address, where an ID3v1 tag
 * would be, and hands them to its listener.
 */
public final class InfoRequest {

    public interface ResultListener {

        void onResult(InfoResult result);

        void onError(String error, int errorCode);
    }

    private static final int TAIL_SIZE = 128;

    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;

    private final ResultListener listener;

    public InfoRequest(String url, ResultListener listener) {

        this.url = url;
        this.listener = listener;
    }

    /**
     * Starts the read. The listener always gets one onResult, its tail null on failure; before
     * that, a failure calls onError with -1 (could not connect or read), -2 (empty or unsupported
     * address) or -3 (the server answered an error status).
     */
    public void start() {

        // The listener is called on this new thread, never on the caller's.
        new Thread(this::run, "InfoRequest").start();
    }

    private void run() {

        byte[] tail = null;

        try {

            final URL address = new URL(url);

            final String protocol = address.getProtocol();

            // Any other scheme is reported as -2, the same as an address that does not parse.
            if (!"http".equals(protocol) && !"https".equals(protocol) && !"file".equals(protocol)) {

                throw new MalformedURLException();
            }

            tail = readTail(address);

        } catch (MalformedURLException e) {

            listener.onError("Unsupported address: " + url, -2);

        } catch (IOException e) {

            listener.onError(e.toString(), -1);
        }

        // Reached after success and after either catch, so the listener always ends with exactly
        // one onResult.
        listener.onResult(new InfoResult(url, tail));
    }

    /**
     * Asks an HTTP(S) server for the last bytes only; of whatever comes, the last 128 bytes are
     * kept.
     * @return those bytes, or null after reporting an error status
     */
    private byte[] readTail(URL address) throws IOException {

        final URLConnection connection = address.openConnection();

        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        if (connection instanceof HttpURLConnection) {

            final HttpURLConnection httpConnection = (HttpURLConnection) connection;

            // A suffix range asks for the last 128 bytes. A server that ignores it sends the whole
            // file, and the loop below still keeps only its end.
            httpConnection.setRequestProperty("Range", "bytes=-" + TAIL_SIZE);

            final int status = httpConnection.getResponseCode();

            // No tail is read here. run still passes null to onResult after this -3.
            if (status >= 400) {

                httpConnection.disconnect();

                listener.onError("The server answered " + status + " for " + url, -3);

                return null;
            }
        }

        try (InputStream in = connection.getInputStream()) {

            // The kept tail at the start, then room for one more read.
            final byte[] window = new byte[TAIL_SIZE + 8192];

            int length = 0;

            // Each read fills the space after the kept bytes. At least 8192 bytes are free, so
            // read is never asked for zero bytes, and it ends on -1.
            for (int count; (count = in.read(window, length, window.length - length)) > 0; ) {

                length += count;

                if (length > TAIL_SIZE) {

                    // Keeps the last 128 bytes: at length 300, bytes 172 to 299 move to 0 to 127.
                    System.arraycopy(window, length - TAIL_SIZE, window, 0, TAIL_SIZE);

                    length = TAIL_SIZE;
                }
            }

            // Shorter than 128 when the source is.
            return Arrays.copyOf(window, length);
        }
    }
}
