package com.gartatix.islamicmusic;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the launcher activity under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityStarts() {
        assertNotNull(Robolectric.buildActivity(Audioplayer_1588605381_32ba5d22d9.class).setup().get());
    }
}
