/*
 * Serves a tagged MP3 from a loopback HTTP server, points the first playlist track at it, and taps
 * that row. On success, dialog 2 shows the track info; on a 404, the error toast shows and there
 * is no dialog 2. Both cases go through tapFirstTrack, which also checks that dialog 3 is up while
 * the request runs and waits for it to go.
 */
package com.gartatix.islamicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Tapping a track on the screen: its info from a loopback server, or the toast when that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {

    private HttpServer server;

    private Audioplayer_1588605381_32ba5d22d9 activity;

    @Before
    public void start() throws Exception {
        final byte[] mp3 = TrackInfoTest.mp3("Example Singer", "Example Album", "2009");
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // track address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean found = "/tagged.mp3".equals(exchange.getRequestURI().getPath());
            // Only /tagged.mp3 is served. Any other path gets a 404 with length -1, which sends no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? mp3.length : -1);
            if (found) {
                exchange.getResponseBody().write(mp3);
            }
            exchange.close();
        });
        server.start();
        activity = StartTest.start(new ArrayList<>());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void taggedTrackShowsTitleArtistAlbumYearAndDescription() throws Exception {
        tapFirstTrack("/tagged.mp3");
        final Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info instanceof AlertDialog && info.isShowing());
        // The title and description are not the tag's "A title", so they come from the track
        // entry. Artist, album and year match the tag served above.
        assertEquals("Title: Morning Nasheed\nArtist: Example Singer\nAlbum: Example Album\nYear: 2009\n"
                + "Description: A nasheed for voices alone", shadowOf((AlertDialog) info).getMessage());
    }

    @Test
    public void addressAnsweringAnErrorShowsTheToastAndNoInfo() throws Exception {
        tapFirstTrack("/missing.mp3");
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Points the first track at the server, taps it, checks dialog 3 shows while the request runs
     * and waits until it is removed. (Robolectric's removeDialog forgets a dialog without
     * dismissing it, unlike Android's.)
     */
    private void tapFirstTrack(String path) throws InterruptedException {
        Audioplayer_1588605381_32ba5d22d9_PlaylistManager.getCurrentPlaylist().tracks.get(0).file =
                "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The latest toast must still be null here, so the toast checked after the failing tap is
        // known to come from that tap.
        assertNull(ShadowToast.getTextOfLatestToast());
        ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(0).performClick();
        final Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        final long end = System.currentTimeMillis() + 10000;
        // The request runs off the main thread. The loop sleeps to give it time and idles the main
        // looper so the posted result can remove dialog 3. It gives up after 10 seconds, and the
        // assertion below then fails.
        while (shadowOf(activity).getDialogById(3) != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getDialogById(3));
    }
}
