package com.dalravik.djpengennangistapiisin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks.
 * <p/>
 * Its file, kept in the app's files, is a JSON object with every metadata field under its own
 * name and the tracks in the array "tracks".
 */
public class Playlist {
    public String id;
    public String title;
    public String name;
    public String source;
    public String shortDescription;
    public String longDescription;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String genre;
    public String publisher;
    public String language;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist() {
    }

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The metadata fields: the public String fields above.
     */
    private static List<Field> metadataFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Returns a new playlist with this one's metadata and tracks.
     */
    Playlist copy() {
        Playlist playlist = new Playlist();
        try {
            for (Field field : metadataFields()) {
                field.set(playlist, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        playlist.tracks.addAll(tracks);
        return playlist;
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : metadataFields()) {
                json.put(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        JSONArray array = new JSONArray();
        for (AudioItem track : tracks) {
            array.put(new JSONObject()
                    .put("title", track.title)
                    .put("path", track.path)
                    .put("description", track.description)
                    .put("trackType", track.trackType));
        }
        json.put("tracks", array);
        return json.toString();
    }

    /**
     * @throws JSONException if the text is not a playlist
     */
    static Playlist fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        JSONArray array = json.getJSONArray("tracks");
        Playlist playlist = new Playlist();
        try {
            for (Field field : metadataFields()) {
                field.set(playlist, json.optString(field.getName(), null));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject track = array.getJSONObject(i);
            playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("path", null),
                    track.optString("description", null), track.optString("trackType", null)));
        }
        return playlist;
    }

    /**
     * Reads a playlist file from the app's files, or writes one. Created empty to read, or with a
     * playlist to write. Setting cancelMode, from any thread, stops a read or write that has not
     * finished; a cancelled write leaves the file as it was.
     */
    public static class PlaylistLoader {
        public enum CancelMode {
            CANCEL,
            IMMEDIATE
        }

        private enum State {
            PENDING,
            READING,
            WRITING,
            DONE
        }

        private static final int CHUNK_SIZE = 4096;

        public volatile CancelMode cancelMode;
        /** The file's last-modified time, once read; lastModified holds the same. */
        public long timestamp;
        public long lastModified;
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private boolean failed;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Marks the loader cancelled once cancelMode is set.
         */
        private boolean stopRequested() {
            if (cancelMode != null) {
                cancelled = true;
            }
            return cancelled;
        }

        /**
         * Reads the playlist file. Contents that are not a playlist make hasFailed() true.
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void read(Context context, String filename) throws IOException {
            state = State.READING;
            try (InputStream in = context.openFileInput(filename)) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                lastModified = timestamp;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[CHUNK_SIZE];
                int count;
                while (!stopRequested() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                if (!cancelled) {
                    playlist = fromJson(out.toString(StandardCharsets.UTF_8.name()));
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                state = State.DONE;
            }
        }

        public void load(Context context, String filename) throws IOException {
            read(context, filename);
        }

        public void open(Context context, String filename) throws IOException {
            read(context, filename);
        }

        /**
         * Returns the playlist read, or the one given to write.
         */
        public Playlist read(Context context) {
            return playlist;
        }

        public Playlist getPlaylist(Context context) {
            return read(context);
        }

        public Playlist readPlaylist(Context context) {
            return read(context);
        }

        public Playlist createPlaylist(Context context) {
            return read(context);
        }

        public Playlist toPlaylist(Context context) {
            return read(context);
        }

        /**
         * Writes the playlist to the file of that name in the app's files.
         * @throws IOException if it cannot be written, or was cancelled before it began
         */
        public void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            try {
                byte[] data = playlist.toJson().getBytes(StandardCharsets.UTF_8);
                if (stopRequested()) {
                    throw new InterruptedIOException("cancelled");
                }
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = State.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            write(context, filename);
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isFailed() {
            return hasFailed();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isRunning() {
            return isReading() || isWriting();
        }

        public boolean isLoading() {
            return isReading();
        }

        public boolean isSaving() {
            return isWriting();
        }
    }

    /**
     * Builds a new playlist from string arrays of track files, titles, descriptions and types.
     * The metadata fields it inherits are those of the new playlist.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Adds one track per file, until cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return expand(files, titles, descriptions, trackTypes);
        }

        public Playlist toPlaylist() {
            return copy();
        }

        public Playlist getPlaylist() {
            return toPlaylist();
        }

        public Playlist build() {
            return toPlaylist();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isStarted() {
            return !isPending();
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * The expander under the name some managers use. Its second argument is both the name and
     * the title, so callers that pass either keep it.
     */
    public static class Expander extends PlaylistExpander {
        public Expander(String id, String name) {
            super(id, name);
            this.name = name;
        }
    }
}
