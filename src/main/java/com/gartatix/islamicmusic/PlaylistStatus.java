package com.gartatix.islamicmusic;

/**
 * The state of a playlist service's last load, expand or save, as stored in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Load values come first, then expand, then save. Save has no cancelled value.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
