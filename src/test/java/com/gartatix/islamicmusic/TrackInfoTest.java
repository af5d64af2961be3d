/*
 * Builds MP3 byte arrays that end in a 128-byte ID3v1 tag. It checks that TrackInfo.fromTail reads
 * artist, album and year from the tag, trimming spaces and NUL padding, and returns null when the
 * tail is not a tag.
 */
package com.gartatix.islamicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reading the ID3v1 tag at the end of a track.
 */
public class TrackInfoTest {

    /**
     * @return an MP3: 20000 bytes of audio, then an ID3v1 tag padded with NULs
     */
    static byte[] mp3(String artist, String album, String year) {
        // 20128 is 20000 audio bytes plus the 128-byte tag. Fields start at tag offsets 3, 33, 63
        // and 93, so the artist begins at 20033, and unwritten bytes stay zero as padding.
        final byte[] mp3 = new byte[20128];
        Arrays.fill(mp3, 0, 20000, (byte) 0x55);
        put(mp3, 20000, "TAG");
        put(mp3, 20003, "A title");
        put(mp3, 20033, artist);
        put(mp3, 20063, album);
        put(mp3, 20093, year);
        return mp3;
    }

    private static void put(byte[] bytes, int offset, String text) {
        // ISO-8859-1 gives one byte per character, so "é" takes a single byte. Text longer than
        // its field runs into the next field.
        final byte[] field = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(field, 0, bytes, offset, field.length);
    }

    @Test
    public void tagGivesArtistAlbumYearInLatin1WithPaddingTrimmed() {
        final TrackInfo info = TrackInfo.fromTail(mp3("  Example Singer ", "Caf\u00e9 Songs", "2009"));
        assertEquals("Example Singer", info.artist);
        assertEquals("Caf\u00e9 Songs", info.album);
        assertEquals("2009", info.year);
    }

    @Test
    public void noTagGivesNull() {
        final byte[] mp3 = mp3("Artist", "Album", "2001");
        // Dropping the last byte makes the final 128 bytes begin at 19999, an audio byte, so "TAG"
        // no longer opens the tail.
        assertNull(TrackInfo.fromTail(Arrays.copyOfRange(mp3, 0, 20127)));
        mp3[20000] = 'X';
        assertNull(TrackInfo.fromTail(mp3));
    }
}
