/*
 * Holds a playlist's header strings and its ordered tracks, and gives two ways to produce one.
 * PlaylistStore writes a playlist to a private app file as a timestamp, six nullable strings and a
 * counted list of four-string tracks, and load reads that layout back in the same order.
 * PlaylistExpander fills a playlist from parallel arrays, then build sets the header from its own
 * fields. Each has a volatile state that another thread can change to stop its track loop.
 */
package com.selterex.normar;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what it is (id, source, title, extra, subtitle, flags) and its tracks.
 */
public class Playlist {
    /**
     * Immutable once built, so the copy constructor shares Track objects between playlists rather
     * than copying them.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String source;
    public String title;
    public String extra;
    public String subtitle;
    public String flags;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String source) {
        this.id = id;
        this.source = source;
    }

    /**
     * Builds the playlist that a store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Needs a store that holds a playlist, either from its constructor or from a finished
        // load.
        this(store.playlist.id, store.playlist.source);
        title = store.playlist.title;
        extra = store.playlist.extra;
        subtitle = store.playlist.subtitle;
        flags = store.playlist.flags;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * Saves a playlist to the app's file of a name, with the time of saving, and loads it back.
     * A load stays active (isActive) until it has finished or failed, so a load cancelled on the
     * way is still active.
     */
    public static class PlaylistStore {
        public enum LoadState { Pending, Running, Loaded, Failed, Cancelled_by_user }

        /**
         * Volatile so that a state written from another thread is seen by the track loop in load.
         * load itself moves it only from Pending to Running, from Running to Loaded, or to Failed
         * on a read error.
         */
        volatile LoadState loadState = LoadState.Pending;
        long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isActive() {
            return loadState != LoadState.Loaded && loadState != LoadState.Failed;
        }

        /**
         * Needs a playlist, given to the constructor or set by an earlier load.
         */
        void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                // This order must match the reads in load: id, source, title, extra, subtitle,
                // flags.
                for (String value : new String[] {playlist.id, playlist.source, playlist.title, playlist.extra, playlist.subtitle, playlist.flags}) {
                    writeString(out, value);
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    for (String value : new String[] {track.file, track.title, track.description, track.type}) {
                        writeString(out, value);
                    }
                }
            }
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one it cannot read.
         */
        void load(Context context, String filename) throws IOException {
            // Only a Pending store becomes Running, and tracks below are read only while Running.
            // A store in any other state at this point gets the header and no tracks.
            if (loadState == LoadState.Pending) {
                loadState = LoadState.Running;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second is the source, as save wrote them.
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.title = readString(in);
                loaded.extra = readString(in);
                loaded.subtitle = readString(in);
                loaded.flags = readString(in);
                // The state is checked again before each track, so a cancel stops the read; the
                // tracks read so far are still kept as the playlist.
                for (int count = in.readInt(); count > 0 && loadState == LoadState.Running; count--) {
                    loaded.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = loaded;
            } catch (IOException e) {
                // Failed ends isActive even though the exception is rethrown.
                loadState = LoadState.Failed;
                throw e;
            }
            // A load cancelled along the way keeps its cancelled state here, so it stays active.
            if (loadState == LoadState.Running) {
                loadState = LoadState.Loaded;
            }
        }

        /**
         * A presence flag before each string lets null round-trip. writeUTF throws
         * UTFDataFormatException when a string's modified UTF-8 form exceeds 65535 bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist of an id and source from the player's parallel arrays of files, titles,
     * descriptions and track types. An expansion cancelled on the way stays active (isActive).
     */
    public static class PlaylistExpander {
        public enum ExpandState { Pending, Running, Expanded, Cancelled }

        volatile ExpandState expandState = ExpandState.Pending;
        String title;
        String description;
        String category;
        String trackTypes;
        private final Playlist playlist;

        public PlaylistExpander(String id, String source) {
            playlist = new Playlist(id, source);
        }

        /**
         * Takes the track count from files, so each other array must be at least as long. For
         * three files on a Pending expander, the state goes to Running, three tracks are added,
         * and it ends Expanded. After cancel it adds nothing and stays Cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (expandState == ExpandState.Pending) {
                expandState = ExpandState.Running;
            }
            for (int i = 0; i < files.length && expandState == ExpandState.Running; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (expandState == ExpandState.Running) {
                expandState = ExpandState.Expanded;
            }
            return this;
        }

        /**
         * Maps description to extra, category to subtitle and trackTypes to flags. It returns the
         * same Playlist each time and does not check the state.
         */
        Playlist build() {
            playlist.title = title;
            playlist.extra = description;
            playlist.subtitle = category;
            playlist.flags = trackTypes;
            return playlist;
        }

        /**
         * A finished expansion cannot be cancelled; any other state, Pending included, becomes
         * Cancelled.
         */
        void cancel() {
            if (expandState != ExpandState.Expanded) {
                expandState = ExpandState.Cancelled;
            }
        }

        boolean isActive() {
            return expandState != ExpandState.Expanded;
        }
    }
}
