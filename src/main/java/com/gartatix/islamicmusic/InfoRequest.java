package com.gartatix.islamicmusic;

/**
 * Not written yet: see the screen issue.
 */
public final class InfoRequest {

    public interface ResultListener {

        void onResult(InfoResult result);

        void onError(String error, int errorCode);
    }

    public InfoRequest(String url, ResultListener listener) {
    }

    public void start() {

        throw new UnsupportedOperationException("Not written yet: see the screen issue");
    }
}
