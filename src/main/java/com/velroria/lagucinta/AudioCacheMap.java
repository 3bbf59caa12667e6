/*
 * Keeps, per URL, a CacheItem with its file name, downloaded flag, progress and CacheState in a
 * ConcurrentHashMap. Setters create entries on demand; setStatus notifies statusListener only on a
 * change, and setFilename deletes a replaced file and reports it to deleteListener. load and save
 * store the map as one JSON object keyed by URL in an app-private file, and load also sets the
 * static directory that every path is resolved against.
 */
package com.velroria.lagucinta;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file: URL to CacheItem. The files themselves live in one folder
 * of the app's storage.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String url, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder of cached files, known once a map was loaded with a Context. */
    static volatile String directory;

    public DeleteListener deleteListener;
    public TrackInfoLoader.CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return directory;
    }

    /** The URL is in this map. */
    public boolean contains(String url) {
        // The null check is needed because ConcurrentHashMap rejects null keys with
        // NullPointerException.
        return url != null && items.containsKey(url);
    }

    /** The URL has a cache file assigned. */
    public boolean hasEntry(String url) {
        return contains(url) && items.get(url).fileName != null;
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Never returns null: an unknown or null URL gets CacheItem.empty() instead, which is not
        // stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The path of a URL's cache file, or of a cache file given by its name. */
    public String getPath(String urlOrFileName) {
        CacheItem item = urlOrFileName != null ? items.get(urlOrFileName) : null;
        // A known URL gives its stored file name, which may be null; anything else is taken as a
        // file name. Example: an unknown "song.mp3" becomes directory/song.mp3, while a known URL
        // with no file name gives "". Before any load, directory is null and File then yields the
        // bare name.
        String name = item != null ? item.fileName : urlOrFileName;
        return name != null ? new File(directory, name).getPath() : "";
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * Creates and stores an empty CacheItem on first use, so every setter below adds the URL to
     * the map.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = entry(url);
        // Setting the same state twice notifies only once; a fresh entry notifies only if the
        // state differs from CacheItem's initial one.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        entry(url).inCache = downloaded;
    }

    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /** A new file name replaces the old one, whose file is deleted. */
    public void setFilename(String url, String fileName) {
        CacheItem item = entry(url);
        // The old file is removed when the name changes, including when it is set to null; passing
        // the same name keeps it. The listener hears only about files that existed, with the
        // result of delete.
        if (item.fileName != null && !item.fileName.equals(fileName)) {
            File old = new File(directory, item.fileName);
            if (old.exists()) {
                boolean deleted = old.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(url, old.getPath(), deleted);
                }
            }
        }
        item.fileName = fileName;
    }

    /** The name a URL's download is saved under: its hash and the last part of its path. */
    public String nextFilename(String url) {
        String last = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The prefix is the unsigned hex of String.hashCode, so one URL always maps to the same
        // name.
        return Integer.toHexString(url.hashCode()) + "_" + last;
    }

    /** Takes the other map's entries that this one lacks, and those it holds downloaded. */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            // Entries are shared, not copied: both maps then hold the same CacheItem object.
            if (!items.containsKey(e.getKey()) || e.getValue().inCache) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    /** Reads the entries saved in the app's private file; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        // Set before the file is opened, so directory is known even when the read fails.
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops on end of stream or on cancellation; after a cancellation the method returns
            // with no entries added.
            for (int n; (n = in.read(buffer)) > 0 && !cancelSignal.isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
            if (cancelSignal.isCancelled()) {
                return;
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject e = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                // fileName defaults to null and progress to 0 when absent; a missing inCache or
                // state throws JSONException, reported as IOException, and entries parsed before
                // it stay in the map.
                item.fileName = e.optString("fileName", null);
                item.inCache = e.getBoolean("inCache");
                item.progress = e.optInt("progress");
                // A name that is not a CacheState constant throws IllegalArgumentException from
                // valueOf, which is not wrapped.
                item.state = CacheItem.CacheState.valueOf(e.getString("state"));
                // An existing entry with the same URL is replaced; entries not in the file are
                // kept.
                items.put(url, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Writes the entries to the app's private file. */
    public void save(Context context, String filename) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                // Android's JSONObject drops a key put with a null value, so a null fileName is
                // left out and load reads it back as null.
                json.put(e.getKey(), new JSONObject().put("fileName", e.getValue().fileName)
                        .put("inCache", e.getValue().inCache).put("state", e.getValue().state.name())
                        .put("progress", e.getValue().progress));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
