/*
 * Starts the player screen under Robolectric twice and checks how the playlist is reached. On the
 * first start, a load action runs, then an expand action, and a playlist file is left behind. A
 * later start, with the in-memory playlist cleared, runs a single action and shows the same
 * titles. The start helper is shared with other tests: it acts as host by running each started
 * service intent itself.
 */
package com.gartatix.islamicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's start command: starts the screen under Robolectric as its host, runs the playlist
 * service it starts, prints the tracks it shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartExpandsAndSavesThePlaylistLaterStartLoadsIt() throws Exception {
        final List<String> firstRun = new ArrayList<>();
        final Audioplayer_1588605381_32ba5d22d9 first = start(firstRun);
        final List<String> titles = titles(first);
        System.out.println("Tracks: " + titles);
        assertEquals(Arrays.asList(first.getResources().getStringArray(R.array.track_titles)), titles);
        // This checks the order of the first two handled actions, not only that they ran. Actions
        // are matched by suffix, so any prefix before ".LOAD" and ".EXPAND" passes.
        assertTrue(firstRun.get(0).endsWith(".LOAD") && firstRun.get(1).endsWith(".EXPAND"));
        assertTrue(first.getFileStreamPath(Audioplayer_1588605381_32ba5d22d9.PLAYLIST_FILENAME).exists());
        saveScreen(first.getWindow().getDecorView());

        // Clears the static current playlist so the second start cannot reuse the object from the
        // first and must go through the services again.
        Audioplayer_1588605381_32ba5d22d9_PlaylistManager.setCurrentPlaylist(null);
        final List<String> laterRun = new ArrayList<>();
        final Audioplayer_1588605381_32ba5d22d9 later = start(laterRun);
        assertEquals(1, laterRun.size());
        assertEquals(titles, titles(later));
    }

    /**
     * Starts the screen and, as its host, runs each service it starts.
     */
    static Audioplayer_1588605381_32ba5d22d9 start(List<String> actionsRun) {
        final Audioplayer_1588605381_32ba5d22d9 activity =
                Robolectric.buildActivity(Audioplayer_1588605381_32ba5d22d9.class).setup().get();
        // Robolectric records started services without running them, so each intent is taken from
        // the queue and handled here. The loop runs until the queue is empty, which also picks up
        // any intent that a handled one starts in turn.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            actionsRun.add(intent.getAction());
            Robolectric.buildIntentService(Audioplayer_1588605381_32ba5d22d9_PlaylistManager.class, intent)
                    .create().get().onHandleIntent(intent);
            // Runs whatever the handler posted to the main thread before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static List<String> titles(Audioplayer_1588605381_32ba5d22d9 activity) {
        final RecyclerView tracks = activity.findViewById(R.id.tracks);
        final List<String> titles = new ArrayList<>();
        // Only rows the RecyclerView has laid out are children. The equality check against the
        // whole title array therefore holds only while every track fits on the screen.
        for (int index = 0; index < tracks.getChildCount(); index++) {
            titles.add(((TextView) tracks.getChildAt(index).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    private static void saveScreen(View view) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and this throws if the target folder does
        // not exist. PNG is lossless, so the quality value 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
