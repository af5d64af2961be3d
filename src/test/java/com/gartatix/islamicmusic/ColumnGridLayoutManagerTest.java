/*
 * Starts the Audioplayer_1588605381_32ba5d22d9 activity under two screen configurations and reads
 * the span count of the GridLayoutManager on its tracks list.
 */
package com.gartatix.islamicmusic;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The screen's grid columns: set once the grid, attached with no width yet, is laid out.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenInLandscapeGetsMoreColumns() {
        assertEquals(3, spanCountOnScreen());
    }

    @Test
    public void normalScreenInPortraitKeepsTwo() {
        assertEquals(2, spanCountOnScreen());
    }

    private static int spanCountOnScreen() {
        // setup() takes the activity through create, start, resume and being made visible; the
        // cast below needs the tracks list's layout manager to be a GridLayoutManager.
        final RecyclerView tracks = Robolectric.buildActivity(Audioplayer_1588605381_32ba5d22d9.class).setup().get()
                .findViewById(R.id.tracks);
        return ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount();
    }
}
