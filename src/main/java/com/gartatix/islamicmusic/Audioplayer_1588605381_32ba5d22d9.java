package com.gartatix.islamicmusic;

import android.app.Activity;

/**
 * Not written yet: see the screen issue.
 */
public class Audioplayer_1588605381_32ba5d22d9 extends Activity {

    String trackInfoError;

    String infoTitle;

    String infoArtist;

    String infoAlbum;

    String infoYear;

    String infoComment;

    String infoDescription;

    boolean showingTrackInfo;

    static void access$3300(Audioplayer_1588605381_32ba5d22d9 activity, AudioItem item, InfoResult result) {
        throw new UnsupportedOperationException("Not written yet: see the screen issue");
    }

    static void access$5100(Audioplayer_1588605381_32ba5d22d9 activity) {
        throw new UnsupportedOperationException("Not written yet: see the screen issue");
    }

    static void access$5300(Audioplayer_1588605381_32ba5d22d9 activity) {
        throw new UnsupportedOperationException("Not written yet: see the screen issue");
    }

    static void access$5500(Audioplayer_1588605381_32ba5d22d9 activity) {
        throw new UnsupportedOperationException("Not written yet: see the screen issue");
    }
}
