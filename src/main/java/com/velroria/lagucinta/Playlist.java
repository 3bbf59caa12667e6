/*
 * Holds a playlist as a list of AudioItem with a current index, which previous, advance and
 * shuffle move according to the repeat mode. PlaylistExpander builds a playlist from resource
 * arrays, either adding the entries as given or reading .m3u playlist files, and build points the
 * current index at the first track. PlaylistFile saves a playlist as JSON in private storage and
 * loads it back; load must succeed before readPlaylist can turn the JSON into a new Playlist. Both
 * helpers keep volatile started, finished and cancel flags, so another thread can poll their
 * progress or stop them.
 */
package com.velroria.lagucinta;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position and the play modes that move it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's skip; AUTOMATIC the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC }

    /**
     * isSamePlaylist compares playlists by this value alone.
     */
    public String id;
    public String name;
    /** The activity that shows this playlist. */
    public String ownerClassName;
    /** Asset folder of the asset tracks; empty when their uris are full asset paths. */
    public String audioFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Descriptive attributes that the playlist managers carry over when they expand a playlist. */
    public String location, category, format, notes, description, author, artwork, version, updated,
            creator, info, annotation, image, files, titles, descriptions, types, type, source, flags,
            basePath, link, baseUrl, sourceFolder, cacheFolder, trackTypeDefaults;

    /**
     * Package-visible so the nested builders and PlaylistFile can fill it directly; its order is
     * the play order.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track, and getCurrentItem then returns null.
     */
    int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check; an invalid index makes getCurrentItem return null and previous or
        // advance start from it.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Compares by uri and returns the first match, so duplicate uris resolve to the lower index; a
     * null uri always gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves back one track; at the first track only ALL_TRACKS wraps to the last. */
    public boolean previous() {
        // From -1 (no current track) this falls through to the wrap branch, so ALL_TRACKS jumps to
        // the last track and the other modes return false.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves on one track. At the end of a track ONE_TRACK stays on it; after the last track only
     * ALL_TRACKS wraps to the first. Returns false when there is nowhere to go.
     */
    public boolean advance(AdvanceMode mode) {
        // Repeating one track keeps the index and reports success so the same track plays again; a
        // manual skip still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to 0 when the list is not empty. E.g. with 3 tracks at index 2 and
        // repeat OFF it returns false; with ALL_TRACKS it goes to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // After the reorder the index follows the current track through indexOf, which uses equals
        // and takes the first equal item.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same list: the same playlist id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // List.equals compares the items pairwise with AudioItem.equals.
        return other != null && items.equals(other.items);
    }

    /** Called before a playlist is handed to the service. Playlists share no cached state, so there is nothing to refresh. */
    public static void cacheCurrentIndex() {
    }

    /** True when the resource arrays hold a playlist file, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only indexes below the shorter array's length are checked; valueOf throws
        // IllegalArgumentException on a type name the enum lacks.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist. The activity side makes one from its resource arrays as they are; the
     * playlist manager side expands each playlist-file entry into the tracks it lists.
     */
    public static class PlaylistExpander extends Playlist {
        /** The app's assets, where playlist files without a web address are read from. */
        private static AssetManager assets;
        /**
         * Set by cancel from any thread; expand polls it between entries and readPlaylistFile
         * between lines.
         */
        private volatile boolean cancelled;
        /**
         * Only expand sets started and finished, so an expander filled by addTracks alone stays
         * pending.
         */
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistExpander(Context context) {
            // The AssetManager goes into a static field, so every expander reads playlist files
            // through the one set by the latest call to this constructor.
            assets = context.getApplicationContext().getAssets();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays as they are. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The loop runs over files, so the other three arrays must be at least as long or an
            // ArrayIndexOutOfBoundsException is thrown; a PLAYLIST entry is added as a single
            // track, not expanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** Adds the tracks, reading each playlist file into the entries it lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the loop so isRunning is true while entries are read; finally sets
            // finished even if valueOf throws.
            started = true;
            try {
                // Cancelling stops before the next entry, and the tracks added so far stay in the
                // list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        readPlaylistFile(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                finished = true;
            }
            return this;
        }

        /** An .m3u: "#EXTINF:seconds,title" lines name the entry that follows them. */
        private void readPlaylistFile(String uri) {
            // Uris that start with "http" are fetched from the web; anything else is opened as an
            // asset path.
            try (InputStream in = uri.startsWith("http") ? new URL(uri).openStream() : assets.open(uri)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                String title = null;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma; e.g. "#EXTINF:215,Artist -
                        // Song" gives "Artist - Song". With no comma, indexOf is -1 and the whole
                        // line becomes the title, tag included.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A pending title applies only to the next uri line and is cleared after
                        // it; without one, the uri serves as the title.
                        items.add(new AudioItem(line, title != null ? title : line, "",
                                line.startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET));
                        title = null;
                    }
                }
            } catch (IOException e) {
                // A read failure only prints the trace; entries already read stay, and expand goes
                // on with the next file.
                e.printStackTrace();
            }
        }

        public Playlist build() {
            // Points at the first track, or at -1 when nothing was added.
            currentIndex = items.isEmpty() ? -1 : 0;
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only until expand starts.
         */
        public boolean isPending() {
            return !started;
        }

        /**
         * True from the start of expand until it returns or throws.
         */
        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * A playlist kept as JSON in the app's private storage, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum CancelState { NONE, CANCELLED }

        /**
         * Another thread sets this to make load stop between buffer reads and skip parsing.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;
        /**
         * Only load's JSON errors set this; I/O errors propagate from load and save instead.
         */
        private volatile boolean failed;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its saved time; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            // Set before opening, so isRunning is true even while a missing file is being
            // detected.
            started = true;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops reading once cancelled; the check below then drops the partial bytes.
                for (int n; (n = in.read(buffer)) > 0 && cancelState != CancelState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (cancelState != CancelState.CANCELLED) {
                    // A body that is not valid JSON, or one without a timestamp, throws
                    // JSONException and marks the load failed.
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                // finished is set whether the load succeeded, failed, was cancelled or threw.
                finished = true;
            }
        }

        /**
         * Requires a successful load, since json is only set there; a missing repeatMode,
         * shuffleMode, items array, trackType or currentIndex throws JSONException, rethrown as
         * IOException.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // optString with a null fallback keeps absent text null instead of turning it into
                // an empty string.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                p.audioFolder = json.optString("audioFolder", null);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("trackType")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // The saved index is restored unchanged, without being checked against the track
                // count.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            started = true;
            // MODE_PRIVATE replaces any earlier file of the same name with this one.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put removes a key whose value is null, so null fields are left
                    // out and come back as null through optString.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The same timestamp is kept here and written into the file, so a later load reads
                // this value back.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("ownerClassName", playlist.ownerClassName).put("audioFolder", playlist.audioFolder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp).put("items", tracks);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers only have to handle IOException; finished is still set.
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        /**
         * Set only when load hits a JSON error.
         */
        public boolean hasFailed() {
            return failed;
        }

        /**
         * True until load or save starts.
         */
        public boolean isPending() {
            return !started;
        }

        /**
         * True while load or save is running; it goes false once either returns or throws.
         */
        public boolean isRunning() {
            return started && !finished;
        }
    }
}
