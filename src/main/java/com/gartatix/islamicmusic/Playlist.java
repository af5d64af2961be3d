/*
 * Holds a playlist in plain public fields and offers two ways to fill one. PlaylistLoader writes a
 * playlist to an app-private file as a millisecond time line followed by JSON. It reads the file
 * back in two steps, readHeader then readPlaylist, which share the text kept between them. Its
 * state may be set to CANCELLED from another thread, and setState never overwrites that.
 * PlaylistExpander builds a playlist from parallel arrays: expand fills its track list, then build
 * copies that list and the descriptive fields into a new Playlist unless cancel was called.
 */
package com.gartatix.islamicmusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and descriptive fields, and its tracks.
 */
public final class Playlist {

    /**
     * Every string field starts as "" rather than null, and readPlaylist's optString also gives ""
     * for a key the JSON lacks, so a loaded playlist keeps that.
     */
    public String id = "";

    public String name = "";

    public String author = "";

    public String genre = "";

    public String album = "";

    public String cover = "";

    public String description = "";

    public String language = "";

    public String category = "";

    public String pauseAfterAudioType = "";

    /**
     * Each playlist starts with its own empty, mutable list, which readPlaylist and build add to.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or writes one to, a private file of the app. The file holds the time
     * it was saved on its first line and the playlist as JSON after it.
     */
    public static final class PlaylistLoader {

        /**
         * A successful readHeader leaves the state at READING, and only readPlaylist then ends it
         * in DONE or FAILED.
         */
        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED by the services to stop a load; no later step overwrites that.
         */
        public volatile LoadState state = LoadState.IDLE;

        /**
         * Parsed from the file's first line by readHeader; it is left unchanged when that parse
         * fails.
         */
        public long savedTimeMillis;

        /**
         * Only write uses it, so it is null for a loader made with the no-argument constructor.
         */
        private final Playlist playlist;

        /**
         * The text after the first newline; readHeader sets it and readPlaylist parses it, and it
         * stays null until a readHeader succeeds.
         */
        private String body;

        public PlaylistLoader() {

            this(null);
        }

        public PlaylistLoader(Playlist playlist) {

            this.playlist = playlist;
        }

        /**
         * Synchronized so that the check and the write happen together for callers of this method;
         * once CANCELLED, READING, WRITING, DONE and FAILED are all ignored.
         */
        private synchronized void setState(LoadState newState) {

            if (state != LoadState.CANCELLED) {

                state = newState;
            }
        }

        /**
         * Reads the file and the time it was saved. A missing file throws FileNotFoundException.
         */
        public void readHeader(Context context, String fileName) throws IOException {

            setState(LoadState.READING);

            // openFileInput throws FileNotFoundException, which is an IOException, so the catch
            // below also marks a missing file FAILED.
            try (InputStream in = context.openFileInput(fileName)) {

                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];

                // The whole file is collected before decoding, so a multi-byte UTF-8 character
                // split across two reads is still decoded whole.
                for (int count; (count = in.read(buffer)) > 0; ) {

                    bytes.write(buffer, 0, count);
                }

                final String text = bytes.toString("UTF-8");
                // -1 when the text has no newline.
                final int lineEnd = text.indexOf('\n');

                try {

                    // Without a newline, max(-1, 0) gives the empty string, which parseLong
                    // rejects, so the file is reported as not a playlist rather than failing in
                    // substring(0, -1). For "42\n{...}", lineEnd is 2, the time is 42 and the body
                    // is "{...}".
                    savedTimeMillis = Long.parseLong(text.substring(0, Math.max(lineEnd, 0)));

                } catch (NumberFormatException e) {

                    // Thrown inside the try, so the catch below marks this case FAILED as well.
                    throw new IOException("Not a playlist file: " + fileName, e);
                }

                // Reached only when a newline was found, so lineEnd + 1 is at most the text's
                // length; the body may be empty, and readPlaylist then fails on it.
                body = text.substring(lineEnd + 1);

            } catch (IOException e) {

                // Marks the load FAILED unless it was cancelled, then rethrows the same exception.
                setState(LoadState.FAILED);

                throw e;
            }
        }

        /**
         * @return the playlist of the file read by readHeader, or null once cancelled
         */
        public Playlist readPlaylist(Context context) throws IOException {

            try {

                // Text that is not a JSON object throws JSONException; the catch below turns it,
                // or a NullPointerException, into one IOException.
                final JSONObject json = new JSONObject(body);
                final Playlist result = new Playlist();

                result.id = json.optString("id");
                result.name = json.optString("name");
                result.author = json.optString("author");
                result.genre = json.optString("genre");
                result.album = json.optString("album");
                result.cover = json.optString("cover");
                result.description = json.optString("description");
                result.language = json.optString("language");
                result.category = json.optString("category");
                result.pauseAfterAudioType = json.optString("pauseAfterAudioType");

                // Unlike the optString fields, tracks is required: getJSONArray throws
                // JSONException when it is absent or not an array, and the whole read fails.
                final JSONArray tracks = json.getJSONArray("tracks");

                // Cancellation is checked before each track, so a cancel stops the read between
                // tracks and the partial result is dropped at the return.
                for (int index = 0; index < tracks.length() && !isCancelled(); index++) {

                    final JSONObject track = tracks.getJSONObject(index);
                    final AudioItem item = new AudioItem();

                    item.file = track.optString("file");
                    item.title = track.optString("title");
                    item.description = track.optString("description");
                    item.type = track.optString("type");
                    result.tracks.add(item);
                }

                // This does not replace CANCELLED, so the check below still sees a cancel that
                // came during or after the loop.
                setState(LoadState.DONE);

                return isCancelled() ? null : result;

            } catch (JSONException | NullPointerException e) {

                setState(LoadState.FAILED);

                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Saves the playlist given to the constructor, with the current time.
         */
        public void write(Context context, String fileName) throws IOException {

            setState(LoadState.WRITING);

            // MODE_PRIVATE replaces whatever the file held before.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {

                // These keys match the ones readPlaylist reads, so a written playlist loads back
                // with the same fields; org.json's put drops a key whose value is null, and that
                // key then reads back as "".
                final JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("author", playlist.author)
                        .put("genre", playlist.genre)
                        .put("album", playlist.album)
                        .put("cover", playlist.cover)
                        .put("description", playlist.description)
                        .put("language", playlist.language)
                        .put("category", playlist.category)
                        .put("pauseAfterAudioType", playlist.pauseAfterAudioType);

                final JSONArray tracks = new JSONArray();

                for (AudioItem item : playlist.tracks) {

                    tracks.put(new JSONObject()
                            .put("file", item.file)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type));
                }

                json.put("tracks", tracks);

                // The time, a newline, then the JSON, whose compact form holds no raw line break,
                // which is the layout readHeader splits at the first newline.
                out.write((System.currentTimeMillis() + "\n" + json).getBytes("UTF-8"));

                setState(LoadState.DONE);

            } catch (JSONException | IOException e) {

                setState(LoadState.FAILED);

                // A JSON error and a file error both become one IOException naming the file, with
                // the cause kept.
                throw new IOException("Unable to save the playlist to " + fileName, e);
            }
        }

        public boolean isCancelled() {

            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {

            return state == LoadState.FAILED;
        }

        /**
         * True from the start of readHeader until readPlaylist ends, since a successful readHeader
         * leaves the state at READING.
         */
        public boolean isReading() {

            return state == LoadState.READING;
        }

        public boolean isWriting() {

            return state == LoadState.WRITING;
        }
    }

    /**
     * Makes a playlist from arrays of track files, titles, descriptions and types.
     */
    public static final class PlaylistExpander {

        /**
         * These are copied into the playlist only when build runs, so they may be set at any time
         * before build.
         */
        public String author = "";

        public String genre = "";

        public String album = "";

        public String cover = "";

        public String description = "";

        public String language = "";

        public String category = "";

        public String pauseAfterAudioType = "";

        private final String id;

        private final String name;

        /**
         * Kept across calls, so a second expand appends to the tracks of the first.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Volatile so that another thread polling isRunning or isPending, or calling cancel, sees
         * these flags as they are set.
         */
        private volatile boolean started;

        private volatile boolean finished;

        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {

            this.id = id;
            this.name = name;
        }

        /**
         * Gives "" when the array is null or shorter than files; a null element inside the array
         * stays null.
         */
        private static String entry(String[] values, int index) {

            return (values != null && index < values.length) ? values[index] : "";
        }

        /**
         * Makes one track for each entry of files; a shorter array gives "" for the rest.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {

            started = true;

            // files must not be null, since its length sets the track count; a cancel stops the
            // loop before the next track.
            for (int index = 0; index < files.length && !cancelled; index++) {

                final AudioItem item = new AudioItem();

                item.file = files[index];
                item.title = entry(titles, index);
                item.description = entry(descriptions, index);
                item.type = entry(types, index);
                tracks.add(item);
            }

            // Set even when the loop stopped on a cancel, so isRunning turns false either way.
            finished = true;

            return this;
        }

        /**
         * @return the expanded playlist, or null if cancelled
         */
        public Playlist build() {

            // Once cancelled, nothing is built, even if expand had finished.
            if (cancelled) {

                return null;
            }

            final Playlist playlist = new Playlist();

            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.genre = genre;
            playlist.album = album;
            playlist.cover = cover;
            playlist.description = description;
            playlist.language = language;
            playlist.category = category;
            playlist.pauseAfterAudioType = pauseAfterAudioType;
            // The playlist gets its own list, which holds the same AudioItem objects as this
            // expander.
            playlist.tracks.addAll(tracks);

            return playlist;
        }

        public void cancel() {

            cancelled = true;
        }

        public boolean isCancelled() {

            return cancelled;
        }

        public boolean isRunning() {

            return started && !finished && !cancelled;
        }

        public boolean isPending() {

            // True only before expand is first called; a cancel before expand makes this false,
            // and expand then adds no tracks.
            return !started && !cancelled;
        }
    }
}
