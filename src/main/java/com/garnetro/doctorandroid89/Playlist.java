/*
 * An immutable playlist value made by one of two mutable helpers: PlaylistBuilder collects tracks
 * from parallel arrays, and PlaylistFile writes a finished Playlist as a JSON object or reads one
 * back into an internal builder that the public constructor copies. Both helpers carry a volatile
 * state that another thread may set to CANCELLED, checked before each track. Built tracks are
 * copied into a read-only list, so later helper changes never reach a Playlist.
 */
package com.garnetro.doctorandroid89;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistBuilder makes one from string arrays; PlaylistFile writes one
 * to the app's private files as JSON and reads it back. A cancel, set from another thread, stops
 * either at the next track.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String imageName;
    public final String category;
    public final List<Track> tracks;

    /**
     * The playlist that playlistFile has read.
     */
    public Playlist(final PlaylistFile playlistFile, final Context context) {
        // Needs a read that finished without FAILED: builder stays null until then, and the
        // delegated constructor dereferences it.
        this(playlistFile.builder);
    }

    private Playlist(final PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        imageName = builder.imageName;
        category = builder.category;
        // A copy wrapped read-only, so tracks added to the builder later do not show here and
        // callers cannot change the list.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Any field may be null, since read takes each one through optString with a null fallback.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public static class PlaylistBuilder {
        public enum BuilderState { STARTED, RUNNING, CANCELLED }

        public volatile BuilderState state = BuilderState.STARTED;
        public String description;
        public String author;
        public String imageName;
        public String category;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /**
         * Adds one track for each entry of files, taking the same entry of the other arrays.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            if (state == BuilderState.STARTED)
                state = BuilderState.RUNNING;
            // Only files sets the count, so titles, descriptions and trackTypes must be at least
            // as long: 5 files with 4 titles throws ArrayIndexOutOfBoundsException at i = 4. A
            // cancel stops before the next track and leaves a partial list that build still
            // accepts.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    public static class PlaylistFile {
        public enum FileState { STARTED, RUNNING, CANCELLED, FAILED }

        public volatile FileState state = FileState.STARTED;
        /**
         * When the file was written, in wall-clock milliseconds.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set only at the end of a read that parsed without a JSONException; null before that.
         */
        private PlaylistBuilder builder;

        /**
         * For reading a playlist.
         */
        public PlaylistFile() {
            this(null);
        }

        /**
         * For writing the playlist.
         */
        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; bad content ends the read FAILED.
         */
        public void read(final Context context, final String filename) throws IOException {
            if (state == FileState.STARTED)
                state = FileState.RUNNING;
            // A missing file throws here, before any parsing, with state left RUNNING.
            final String text = AudioCacheMap.readText(context.getFileStreamPath(filename));
            try {
                final JSONObject json = new JSONObject(text);
                // id and tracks are required, and a missing one ends in FAILED; the other fields
                // fall back to null.
                final PlaylistBuilder loaded = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageName = json.optString("imageName", null);
                loaded.category = json.optString("category", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                // A cancel only stops collecting tracks; timestamp and builder are still set
                // afterwards, so callers check isCancelled after reading.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // timestamp is required too but is read after the tracks, so a file lacking it
                // fails only once every track was parsed.
                timestamp = json.getLong("timestamp");
                builder = loaded;
            } catch (final JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * A cancelled write throws IOException and leaves the file as it was.
         */
        public void write(final Context context, final String filename) throws IOException {
            if (state == FileState.STARTED)
                state = FileState.RUNNING;
            final JSONObject json;
            try {
                final JSONArray tracks = new JSONArray();
                for (final Track track : playlist.tracks) {
                    // Checked before each track, so an empty track list never sees a cancel.
                    if (isCancelled())
                        throw new IOException("Writing " + filename + " was cancelled");
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // loadPlaylist later subtracts this from its own clock to get the file's age.
                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value adds no key, so null fields are left out and
                // read gives them back as null; a null id, though, gives a file whose read ends
                // FAILED.
                json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageName", playlist.imageName).put("category", playlist.category).put("tracks", tracks);
            } catch (final JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            // Written only after every track is serialised, so a cancel or JSON failure leaves the
            // old file as it was; writeText itself truncates before writing.
            AudioCacheMap.writeText(context.getFileStreamPath(filename), json.toString());
        }
    }
}
