/*
 * Keeps a playlist's metadata and track list, and moves it to and from a JSON file in app-private
 * storage or builds it from parallel arrays of track data. PlaylistFile.load reads the whole file
 * and rebuilds a Playlist with AudioItem tracks and the stored timestamp. PlaylistFile.save writes
 * the same fields back with the current time. Both check a volatile stop flag before each track,
 * so another thread can cancel them. PlaylistExpander collects tracks through addTracks, then
 * build copies its metadata fields onto the playlist; cancel stops further additions and makes
 * build return null. Each helper records its progress in a volatile state that its is-methods
 * report.
 */
package com.lorridor.muzuc;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistFile keeps it in an app-private JSON file and
 * PlaylistExpander builds it from arrays of track data.
 */
final class Playlist {

    /**
     * Only id and title are fixed at construction; the other metadata fields are filled in later
     * by load or by PlaylistExpander.build.
     */
    final String id;
    final String title;
    String description;
    String imageUrl;
    String author;
    String date;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist with its save time. Setting stopMode to CANCEL from another
     * thread stops a load or save between two tracks.
     */
    static final class PlaylistFile {

        /**
         * The only stop mode; while stopMode is null, a load or save runs to the end.
         */
        enum StopMode { CANCEL }

        private enum State { IDLE, LOADING, SAVING, DONE, CANCELLED, FAILED }

        /**
         * Read before each track by load and save and not reset by either, so once it is CANCEL,
         * every later load or save of a non-empty track list on this object stops too.
         */
        volatile StopMode stopMode;
        /** The save time of the file last loaded or saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Written by load and save and read by the is-methods, which may run on another thread.
         */
        private volatile State state = State.IDLE;
        private Playlist playlist;

        /**
         * Leaves playlist null, so a load must finish before save or getPlaylist has a playlist to
         * work with.
         */
        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException.
         */
        void load(Context context, String name) throws IOException {
            state = State.LOADING;
            StringBuilder text = new StringBuilder();
            // Lines are joined without their line breaks, which the JSON parser does not need;
            // try-with-resources closes the reader before either catch block runs.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                // id, tracks and timestamp are required, since getString, getJSONArray and getLong
                // throw JSONException when they are missing; every other field falls back to null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.date = json.optString("date", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so an empty tracks array cannot be cancelled. A
                    // cancel leaves the previous playlist and timestamp in place.
                    if (stopMode == StopMode.CANCEL) {
                        state = State.CANCELLED;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // The timestamp is read only after all tracks and playlist is replaced last, so a
                // parse failure or a cancel leaves both as they were.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors surface as IOException with the parse error as cause, so callers
                // catch a single exception type.
                throw new IOException("Unreadable playlist file " + name, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        void save(Context context, String name) throws IOException {
            state = State.SAVING;
            try {
                // Taken once, so the value written to the file and the timestamp field set after
                // the write are the same.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                // Needs a playlist, from the one-argument constructor or from a finished load.
                // JSONObject.put drops a null field, and load's optString fallback reads it back
                // as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("date", playlist.date);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // A cancel returns before the file is opened, so an earlier file under this
                    // name is left untouched.
                    if (stopMode == StopMode.CANCEL) {
                        state = State.CANCELLED;
                        return;
                    }
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("trackType", item.trackType);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of this name rather than appending to
                // it.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Set only after the write succeeds, so a failed or cancelled save keeps the
                // earlier timestamp.
                timestamp = now;
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist file " + name, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }
    }

    /**
     * Builds a playlist with the given metadata from parallel arrays of track data.
     */
    static final class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        String description;
        String imageUrl;
        String author;
        String date;
        private final Playlist playlist;
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track for each entry of files, with the title, description and track type at
         * the same index.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING. After build or cancel the state is
            // neither, so the loop below adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // titles, descriptions and trackTypes must be at least as long as files. The state is
            // read on every step, so a cancel from another thread stops the loop between tracks.
            // Example: files has 3 entries and cancel lands after the second add, leaving 2
            // tracks.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns the playlist, or null once cancelled.
         */
        Playlist build() {
            // Metadata is copied here rather than in addTracks, so fields set on the expander at
            // any time before build still reach the playlist.
            if (state == State.CANCELLED) {
                return null;
            }
            // Once DONE, later addTracks calls add nothing, while a later cancel still makes a
            // second build return null.
            state = State.DONE;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.date = date;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
