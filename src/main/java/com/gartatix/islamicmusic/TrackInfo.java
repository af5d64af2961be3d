package com.gartatix.islamicmusic;

import java.nio.charset.Charset;

/**
 * A track's artist, album and year, as its ID3v1 tag at the end of the file gives them.
 */
public final class TrackInfo {

    private static final int TAG_SIZE = 128;

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

    public String artist = "";

    public String album = "";

    public String year = "";

    /**
     * Reads the ID3v1 tag in the last 128 bytes of a file: "TAG", title 30, artist 30, album 30,
     * year 4, comment 30, genre 1.
     * @param tail the end of the file
     * @return the tag's artist, album and year, or null when the tail holds no tag
     */
    static TrackInfo fromTail(byte[] tail) {

        // Only the last 128 bytes count: a longer tail is read from its end, and a shorter one has
        // no tag.
        final int start = tail.length - TAG_SIZE;

        if (start < 0 || !"TAG".equals(field(tail, start, 3))) {

            return null;
        }

        final TrackInfo trackInfo = new TrackInfo();

        // Offsets follow the layout: artist after "TAG" and title is 3 + 30 = 33, album is 33 + 30
        // = 63, year is 63 + 30 = 93.
        trackInfo.artist = field(tail, start + 33, 30);
        trackInfo.album = field(tail, start + 63, 30);
        trackInfo.year = field(tail, start + 93, 4);

        return trackInfo;
    }

    /**
     * @return the ISO-8859-1 text of that part of the tag, with the NULs and spaces that pad it
     * trimmed
     */
    private static String field(byte[] tail, int offset, int length) {

        // ISO-8859-1 maps each byte to one char, so length bytes give length chars. trim drops NUL
        // too, since it removes every char up to a space.
        return new String(tail, offset, length, ISO_8859_1).trim();
    }
}
