package com.gartatix.islamicmusic;

/**
 * One track of a playlist: the address of its audio file, its title, description and type.
 */
public final class AudioItem {

    /**
     * Every field starts as an empty string, not null.
     */
    public String file = "";

    public String title = "";

    public String description = "";

    public String type = "";
}
