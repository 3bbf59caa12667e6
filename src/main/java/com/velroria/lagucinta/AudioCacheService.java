/*
 * Keeps one in-memory audio cache map of URL-keyed entries with download state and file paths, and
 * hands loading, saving, downloading and cross-cache updates to separate services, started by
 * intent. Their outcomes come back as local broadcasts to four inner receivers, which update the
 * map, re-broadcast results to the app and clear the busy markers. loadingFilename and
 * savingFilename block a second load or save of the same name while one runs. A change is saved
 * when lastChangeTime is newer than lastSaveTime. A map crosses between components only through
 * the static registry keyed by cache filename. startDownload raises pendingDownloads and puts the
 * service in the foreground; each finished, cancelled, failed or skipped download lowers the
 * count, and at zero the map is saved if changed and the foreground state ends.
 */
package com.velroria.lagucinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that persists audio cache maps to files and co-ordinates the downloading of files
 * into the current cache.
 */

public class AudioCacheService extends Service implements TrackInfoLoader {
    // action names
    public static final String ACTION_START = "com.velroria.lagucinta.AudioCache.action.START";
    /**
     * onStartCommand takes no action for this action, as it also does for ACTION_START; either one
     * only starts the service.
     */
    public static final String ACTION_SET_ITEM = "com.velroria.lagucinta.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.velroria.lagucinta.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.velroria.lagucinta.AudioCache.action.LOAD_CACHE";
    /**
     * onStartCommand reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT from this action and passes them to startDownload.
     */
    public static final String ACTION_DOWNLOAD = "com.velroria.lagucinta.AudioCache.action.DOWNLOAD";
    /**
     * Despite the name of the variable that receives it, the extra read for this action is
     * EXTRA_FROM_URI, the URL key of the entry to delete.
     */
    public static final String ACTION_DELETE = "com.velroria.lagucinta.AudioCache.action.DELETE";

    // broadcast actions
    public static final String BROADCAST_STATUS_CHANGED = "com.velroria.lagucinta.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent when a load of the current file finishes, or when a merge changes the current map; it
     * carries EXTRA_FILENAME.
     */
    public static final String BROADCAST_LOADED = "com.velroria.lagucinta.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.velroria.lagucinta.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED = "com.velroria.lagucinta.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.velroria.lagucinta.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent by startDownload instead of queuing when overwrite is off and the entry's file already
     * exists on disk.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.velroria.lagucinta.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.velroria.lagucinta.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.velroria.lagucinta.AudioCache.broadcast.DELETED";
    /**
     * Carries EXTRA_FILE, which holds a URL or is empty, and carries EXTRA_ERROR_MESSAGE only when
     * sent through broadcastErrorFor(url, message).
     */
    public static final String BROADCAST_ERROR = "com.velroria.lagucinta.AudioCache.broadcast.ERROR";

    // intent extra field names
    public static final String EXTRA_FILE = "com.velroria.lagucinta.extra.FILE";
    /**
     * Holds CacheState.name(), so receivers must parse it back with CacheState.valueOf.
     */
    public static final String EXTRA_STATUS = "com.velroria.lagucinta.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.velroria.lagucinta.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.velroria.lagucinta.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.velroria.lagucinta.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.velroria.lagucinta.extra.ERROR_MESSAGE";

    /**
     * A PendingIntent that is sent once the downloaded file has been recorded, provided
     * EXTRA_AUTOPLAY is true.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.velroria.lagucinta.extra.AUTOPLAY_INTENT";

    /**
     * Tags a download request with the cache it belongs to, so FileDownloaderReceiver can tell
     * downloads for the current cache from those for another cache.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velroria.lagucinta.extra.AUDIO_CACHE_FILENAME";

    // Intent fields for downloads
    public static final String EXTRA_ACCEPT_HEADER = "com.velroria.lagucinta.extra.ACCEPT_HEADER";
    /**
     * A string list of MIME types that the downloader is given to reject; startDownload puts only
     * text/html in it.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velroria.lagucinta.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * For saves, the start time of the save; the saver's SAVED broadcast returns it, and it
     * becomes lastSaveTime.
     */
    public static final String EXTRA_TIMESTAMP = "com.velroria.lagucinta.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.velroria.lagucinta.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.velroria.lagucinta.extra.AUTOPLAY";

    // in-process listener for status changes
    private TrackInfoLoader.CacheStatusListener statusListener;

    // current filenames for important operations
    private String currentFilename = "";
    /**
     * Name of the file whose load is in flight, or empty; loadCache ignores a request for the same
     * name until a loader result clears it.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is in flight, or empty; saveCache drops a request for the same
     * name while it is set.
     */
    private String savingFilename;

    // cache file to load once the current save has finished
    private String pendingFilename = "";

    // checked to see whether there are outstanding changes
    // or if it's a waste of time to save the file
    private long lastSaveTime;
    /**
     * Raised by status changes, merges and finished loads; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;

    // used for the notification while downloading
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Fetched in onCreate and used both to create the notification channel and to post progress
     * updates.
     */
    private NotificationManager notificationManager;

    /**
     * URLs that startDownload has queued and whose results have not yet arrived; it is null rather
     * than empty when nothing is queued, so every reader checks for null first.
     */
    private Set<String> activeDownloads;
    /**
     * The number of startDownload calls not yet balanced by finishDownload; the service stays in
     * the foreground while it is above zero.
     */
    private int pendingDownloads;

    // reports the results of deleting cached files
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean deleted) {
            // A failed delete reports a localized message naming the path through the URL-specific
            // error broadcast, so listeners can tie the error to its entry.
            if (deleted) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // For sending broadcasts
    LocalBroadcastManager localBroadcastManager;
    /**
     * The four receivers are created and registered once in onCreate and unregistered in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The current map. openCache and mergeCache replace it, and onDestroy sets it to null, which
     * is why the public accessors all check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Static, so it outlives any one service instance and lets the saver and the loader exchange
     * maps with the service by filename; ConcurrentHashMap makes concurrent puts and gets safe
     * without an extra lock.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null name is ignored. A null map removes the name from the registry, and a
     * non-null map replaces any earlier one under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    // remove static cacheMap
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry that has not been created yet, and for an
     * unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /* Downloader service handling */

    private static String baseName(String filename) {
        // Takes the text after the last '/', or after the last '\\' only when there is no '/'. For
        // example, "music/a.mp3" gives "a.mp3", "x\\b.mp3" gives "b.mp3", a name with no separator
        // is returned as it is, and null gives "".
        String baseName = "";
        if (filename != null) {
            int separator = filename.lastIndexOf('/');
            if (separator < 0) {
                separator = filename.lastIndexOf('\\');
            }
            if (separator >= 0) {
                baseName = filename.substring(separator + 1);
            }
            else {
                baseName = filename;
            }
        }
        return baseName;
    }

    /* Notification handling */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every progress update edits the same notification. The
        // "audio_cache" channel it names is created in onCreate on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use and is paired with removeActiveDownload, which drops it
     * again once it becomes empty.
     */
    private void addActiveDownload(String url) {
        if (activeDownloads == null) {
            activeDownloads = new ArraySet<>();
        }
        activeDownloads.add(url);
    }

    private void removeActiveDownload(String url) {
        if (activeDownloads != null) {
            activeDownloads.remove(url);
            if (activeDownloads.isEmpty()) {
                // free some memory
                activeDownloads = null;
            }
        }
    }

    /**
     * Each completion lowers the count. With two downloads queued, the first completion takes it
     * from 2 to 1 and does nothing more; the second takes it to 0, saves the map if it changed,
     * and removes the notification. The clamp to 0 stops the count going negative when
     * finishDownload runs more times than startDownload counted.
     */
    private void finishDownload() {
        pendingDownloads--;
        if (pendingDownloads <= 0) {
            pendingDownloads = 0;
            // save any changes made by the downloads
            persistIfChanged();
            // done downloading, so no longer foregrounded
            stopForeground(true);
        }
    }

    /* Cache management */

    private void persistIfChanged() {
        // Both times are wall-clock milliseconds. lastChangeTime is set on status changes, merges
        // and loads; lastSaveTime is set only when a save reports SAVED, to the time that save
        // started.
        if (hasUnsavedChanges()) {
            // resave the current cache map, because of a change in the map
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * For example, a change at time 1500 after a save that started at 1000 gives true; a save that
     * started at 2000 gives false, because that save already holds the change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Names that are empty or null and maps that are null are ignored. A request for the name
     * already being saved is dropped, not queued, so a change made during that save stays unsaved
     * until the next save; the timestamp then makes hasUnsavedChanges report it.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                    // the map can't be passed through the intent, so the saver fetches it from the static registry
                    registerCacheMap(filename, cacheMap);
                    // include filename
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    // changes made from now on are not in this save
                    saveIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    // ensure the same saved file won't start again while saving
                    savingFilename = filename;
                    // Started as a foreground service, which Android O and later require for a
                    // service started while the app may be in the background.
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Always saves the current map, whatever name it is saved under.
     */
    private void saveCacheFor(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Package-visible so the loader path can be reused. A second request for the file already
     * loading is ignored until the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for
     * it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                // include filename
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                // ensure the same file won't be loaded concurrently by subsequent requests
                loadingFilename = filename;
                // The loader runs as an ordinary service. Its result arrives as an
                // AudioCacheLoader broadcast that AudioCacheLoaderReceiver handles.
                startService(loadIntent);
                // The load is now running, so any wait on this name is over.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    // Load the given cache file so that its entries can be merged into the current cache
    public final void loadAndMerge(String filename) {
        // The filename must not be null, since its length is read before any null check. An empty
        // name does nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            // skip files that were already found missing or merged
            if (filename.length() > 0) {
                // The same preferences file is written by markNotFound.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // The flag set by markNotFound; once it is true, this file is never loaded for
                    // merging again.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                // Merging the current file into itself is skipped. The MERGE_AND_DELETE extra is
                // checked again by the loader receiver to pick the merge path.
                if (!filename.equals(currentFilename)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    // include filename
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra("com.velroria.lagucinta.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Static so it can run with any Context. apply() writes the flag in the background, so a read
     * right afterwards in this process already sees the change.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    String key = "notfound_" + filename;
                    ed.putBoolean(key, true);
                    ed.apply();
                }
            }
        }
    }

    // Merge the loaded cache map of the given filename into the current cache,
    // then delete its file and remove it from the registry
    private boolean mergeCache(String filename) {
        // Works only on a map the loader has already registered under filename. The current map's
        // entries are merged into the loaded map, and the loaded map then becomes current under
        // currentFilename. Returns false for an empty name, for the current name, or when nothing
        // is registered under that name.
        boolean merged = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap mergeCacheMap = getCacheMap(filename);
                if (mergeCacheMap != null) {
                    if (mergeCacheMap != null) {
                        // listen to the data
                        mergeCacheMap.deleteListener = mapListener;
                        mergeCacheMap.statusListener = broadcastingListener;
                        // pass in current cache values
                        if (mergeCacheMap != cacheMap && cacheMap != null) {
                            mergeCacheMap.merge(cacheMap);
                        }
                        cacheMap = mergeCacheMap;

                        // register the merged map under the current name
                        registerCacheMap(currentFilename, cacheMap);
                    }
                    // delete the merged file now
                    File f = getFileStreamPath(filename);
                    String path = f.getAbsolutePath();
                    if (f.exists()) {
                        // The delete runs on a background task, and its result is ignored because
                        // the entries already live in the current map.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                // nothing further to do once the merged file is deleted
                            }
                        }).execute(path);
                    }
                    // The name is flagged so that loadAndMerge will not try this file again,
                    // whether or not the delete succeeds.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            // Dropping the old name from the registry leaves the map reachable
                            // only under currentFilename.
                            cacheMaps.remove(filename);
                        }
                    }
                    merged = true;
                }
            }
        }
        return merged;
    }

    /**
     * When nothing is registered under the name, a fresh map is created, registered and filled by
     * an asynchronous load. When a map is registered, it is adopted, and with reuseMap the current
     * entries are merged into it first; without reuseMap the current entries are left behind in
     * memory.
     */
    private void openCache(String filename, boolean reuseMap) {
        AudioCacheMap existingMap = getCacheMap(filename);
        if (existingMap == null) {
            // create new map
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = broadcastingListener;
            registerCacheMap(filename, cacheMap);
            // load its entries, if the file exists
            loadCache(filename);
        }
        else {
            // listen to the data
            existingMap.deleteListener = mapListener;
            existingMap.statusListener = broadcastingListener;
            // merge into an existing cache map
            if (reuseMap && (cacheMap != null)) {
                if (existingMap != cacheMap) {
                    // pass in current cache values
                    existingMap.merge(cacheMap);
                }
            }
            cacheMap = existingMap;
        }

        // Set at once, even though a load may still be running, so that the LOADED receiver can
        // recognize this name as current.
        currentFilename = filename;
    }

    /* Broadcast handling */

    private CacheStatusListener broadcastingListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            // Every status change marks the map as changed, so the next persistIfChanged, run when
            // the last download ends or on destroy, will save it.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGED);

            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(EXTRA_STATUS, newStatus.name());

            broadcast.putExtra(EXTRA_FILE, key);

            // The status goes out as a local broadcast, and is also passed straight to the
            // in-process listener below.
            localBroadcastManager.sendBroadcast(broadcast);

            // also call listeners that are in the same process as this AudioCacheService
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * The broadcast helpers below send local broadcasts only, so only receivers in this app
     * process get them.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcast.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FROM_URI, url);
        broadcast.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The URL goes into EXTRA_FILE and the readable text into EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String fromUri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcast.putExtra(EXTRA_FILE, fromUri);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent when there is no URL or message to report, such as a failed load or save; EXTRA_FILE is
     * empty.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * False for a null URL or when no downloads are active; this is the check startDownload uses
     * to skip duplicates.
     */
    final boolean isDownloading(String url) {
        boolean downloading = false;
        if (activeDownloads != null) {
            if (url != null) {
                if (activeDownloads.contains(url)) {
                    downloading = true;
                }
            }
        }
        return downloading;
    }

    /**
     * The setters below forward to the current map and do nothing when it is null, as it is after
     * onDestroy.
     */
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, downloaded);
        }
    }

    /**
     * Falls back to CacheItem.empty() instead of null, so callers need no null check.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded(String url) {
        boolean loaded = false;
        if (cacheMap != null) {
            loaded = cacheMap.contains(url);
        }
        return loaded;
    }

    public final boolean hasEntry(String url) {
        boolean hasEntry = false;
        if (cacheMap != null) {
            hasEntry = cacheMap.hasEntry(url);
        }
        return hasEntry;
    }

    /**
     * Returns "" when there is no map; otherwise it returns whatever the map gives.
     */
    public final String getCachedPath(String url) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(url);
        }
        return path;
    }

    /**
     * The name must not be null. Selecting the current name does nothing. With a current map and a
     * non-empty current name, say "a" switching to "b", "a" is registered and saved, and "b" is
     * then opened without carrying over the entries of "a". When there is no map at all, the name
     * is opened directly.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // When no cache has been named yet, the unnamed entries are merged into the new
                // cache instead of being left behind.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    openCache(filename, true);
                    return;
                }
                // save the current cache map before switching to the new name
                registerCacheMap(currentFilename, cacheMap);
                saveCacheFor(currentFilename);
            }
            openCache(filename, false);
        }
    }

    /* Thread handling */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles loader results. Results for merge loads go to mergeCache; plain loads count only
         * when they match the file currently being loaded or the current cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velroria.lagucinta.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = intent.getStringExtra(EXTRA_FILENAME);

                if (loadedFilename != null && loadedFilename.length() > 0) {
                    // The loader echoes the extra from loadAndMerge, and that is how this handler
                    // tells a merge load from a plain load.
                    if (intent.getBooleanExtra("com.velroria.lagucinta.extra.MERGE_AND_DELETE", false)) {
                        // merge into the current cache and delete the loaded file
                        boolean merged = mergeCache(loadedFilename);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            // cache contents changed, so let listeners know
                            broadcastLoaded(loadedFilename);
                        }
                    }
                    else {
                        // A LOADED for a name that is no longer current is ignored, and the loaded
                        // map then stays only in the registry.
                        if (loadedFilename.equals(currentFilename)) {
                            // use the loaded map for the current cache
                            openCache(loadedFilename, true);

                            if (loadedFilename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // in case the user already made changes before the load finished
                            lastChangeTime = System.currentTimeMillis();

                            // cache contents changed, so let listeners know
                            broadcastLoaded(loadedFilename);

                            // this file is done being loaded now
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.velroria.lagucinta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFilename = intent.getStringExtra(EXTRA_FILENAME);

                // A cancellation counts only for the file being loaded; otherwise loadingFilename
                // would be cleared for an unrelated load.
                if (cancelledFilename != null && cancelledFilename.equals(loadingFilename)) {
                    broadcastCancelled(cancelledFilename);
                    // this file is done being cancelled now
                    loadingFilename = "";
                }
            }
            else if ("com.velroria.lagucinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String errorForFilename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing merge file is flagged so that loadAndMerge stops requesting it; no
                // error broadcast is sent for this case.
                if (intent.getBooleanExtra("com.velroria.lagucinta.extra.MERGE_AND_DELETE", false)) {
                    // prevent repeated merge and delete attempts
                    markNotFound(AudioCacheService.this, errorForFilename);
                }
                else {
                    if (errorForFilename != null && errorForFilename.equals(loadingFilename)) {
                        broadcastError();
                        // this file is done being loaded now
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.velroria.lagucinta.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorForFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Loader errors in merge mode are silent, and the file is not flagged, so a later
                // loadAndMerge will try it again.
                if (!intent.getBooleanExtra("com.velroria.lagucinta.extra.MERGE_AND_DELETE", false)) {
                    // not merge and delete
                    if (errorForFilename != null && errorForFilename.equals(loadingFilename)) {
                        broadcastError();
                        // this file is done being loaded now
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Only the save named by savingFilename is acted on; clearing it allows
     * the next save of that name, and a queued load then starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velroria.lagucinta.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra(EXTRA_FILENAME);

                // only handle the result of the current save
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // Uses the time the save started, not when it finished, so changes made during
                    // the save still count as unsaved. A missing extra gives 0, which makes any
                    // change at all count as unsaved.
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, savedFilename);

                    localBroadcastManager.sendBroadcast(broadcast);

                    // this file is done being saved now
                    savingFilename = "";

                    // load a pending cache file, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Starts the load that was waiting on this save.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.velroria.lagucinta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // only handle the result of the current save
                String cancelledFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (cancelledFilename != null && cancelledFilename.equals(savingFilename)) {
                    broadcastCancelled(cancelledFilename);

                    // this file is done being cancelled now
                    savingFilename = "";

                    // load a pending cache file, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.velroria.lagucinta.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // only handle the result of the current save
                String errorForFilename = intent.getStringExtra(EXTRA_FILENAME);

                if (errorForFilename != null && errorForFilename.equals(savingFilename)) {
                    // A failed save leaves lastSaveTime as it was, so hasUnsavedChanges still
                    // reports the changes and a later persistIfChanged tries again.
                    broadcastError();

                    // this file had an error whilst saving
                    savingFilename = "";

                    // load a pending cache file, if any
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /*
     * Handle files saved into other caches
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the results of AudioCacheUpdater runs, which startUpdater starts for downloads
         * that belong to another cache file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velroria.lagucinta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the URL under the KEY extra and the file path under PATH,
                // the same names startUpdater uses.
                String fromUri = intent.getStringExtra("com.velroria.lagucinta.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.velroria.lagucinta.extra.PATH");

                    // The extras were copied from the download intent, so the autoplay flag and
                    // PendingIntent from the original request reach this point.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                                // nothing to do
                            }
                        }
                    }

                    // Only a download this service counted ends its pending count; in either case,
                    // listeners are told the file is downloaded.
                    if (isDownloading(fromUri)) {
                        removeActiveDownload(fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.velroria.lagucinta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velroria.lagucinta.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled and failed updates just release the slot of a counted download; no
                    // broadcast is sent.
                    if (isDownloading(fromUri)) {
                        removeActiveDownload(fromUri);

                        finishDownload();
                    }
                }
            }
            else if ("com.velroria.lagucinta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velroria.lagucinta.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        removeActiveDownload(fromUri);

                        finishDownload();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // whether the download was requested for the current cache
            String inFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // Download results for every cache arrive here. This flag is true only for requests
            // tagged with the current cache; requests for another cache are still processed when
            // the current map happens to hold the same URL.
            boolean processThisCache = (inFilename != null) && inFilename.equals(currentFilename);

            if ("com.velroria.lagucinta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The URL matters to this map either when the request came from this cache or
                    // when the map already has it.
                    boolean processItem = processThisCache || cacheMap.contains(fromUri);

                    if (processItem) {
                        String downloadedToPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marking the URL active here also covers downloads this service did not
                        // queue, so their later results end the count through finishDownload.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addActiveDownload(fromUri);

                        broadcastDownloading(fromUri, downloadedToPath);
                    }
                }
            }

            if ("com.velroria.lagucinta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean processItem = processThisCache || cacheMap.contains(fromUri);

                    if (processItem) {
                        String downloadedToPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // update AudioCacheMap
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                    // nothing to do
                                }
                            }
                        }

                        // Read before removeActiveDownload clears the URL, since afterwards
                        // isDownloading would return false.
                        boolean wasDownloading = (processThisCache || isDownloading(fromUri));
                        removeActiveDownload(fromUri);

                        broadcastDownloaded(fromUri, downloadedToPath);

                        if (wasDownloading) {
                            finishDownload();
                        }
                    }
                    // Runs whether or not the item was also handled above, so the cache that asked
                    // for the file records it too. startUpdater does nothing when inFilename is
                    // null or empty.
                    if (!processThisCache) {
                        // save this file into the cache it was requested for
                        String downloadedToPath = intent.getStringExtra(EXTRA_TO_PATH);

                        startUpdater(inFilename, fromUri, downloadedToPath, intent);
                    }
                }
            }
            else if ("com.velroria.lagucinta.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // notify change in bytes read
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean processItem = processThisCache || cacheMap.contains(fromUri);

                    if (processItem) {
                        // Both byte counts default to 0 and are cast to int for the notification.
                        // With a total of 0, setProgress(0, 0, false) shows no progress bar.
                        long bytesReceived = intent.getLongExtra("com.velroria.lagucinta.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.velroria.lagucinta.extra.TOTAL_BYTES", 0L);

                        String downloadedToPath = intent.getStringExtra(EXTRA_TO_PATH);

                        String downloadedToFileName = "";
                        if (downloadedToPath != null) {
                            downloadedToFileName = baseName(downloadedToPath);
                        }
                        // notification update
                        Notification notification = getNotificationBuilder()
                                .setContentText(downloadedToFileName)
                                .setProgress((int) totalBytes, (int) bytesReceived, false)
                                .build();

                        // This is the same id that startDownload passes to startForeground, so
                        // each update replaces the foreground notification instead of adding a new
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.velroria.lagucinta.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean processItem = processThisCache || cacheMap.contains(fromUri);

                    if (processItem) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // As with DOWNLOADED, a request tagged with this cache ends the count even
                        // when it was never marked active.
                        if (processThisCache || isDownloading(fromUri)) {
                            removeActiveDownload(fromUri);

                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.velroria.lagucinta.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean processItem = processThisCache || cacheMap.contains(fromUri);

                    if (processItem) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String userMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader goes out with the URL; without one, only
                        // the empty-file error is sent.
                        if (userMessage != null && userMessage.length() > 0) {
                            broadcastErrorFor(fromUri, userMessage);
                        }
                        else {
                            broadcastError();
                        }

                        if (processThisCache || isDownloading(fromUri)) {
                            // as for cancelled downloads
                            removeActiveDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the two-argument form, this one puts its argument into EXTRA_FILE and sets no
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String userMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILE, userMessage);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String fromUri, String downloadedToPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, downloadedToPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    // Ask the updater to record a downloaded file in another cache file
    private void startUpdater(String cacheFilename, String key, String path, Intent sourceIntent) {
        // All three values must be non-empty; otherwise no update is started and no result
        // broadcast follows.
        if (cacheFilename != null && !cacheFilename.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.velroria.lagucinta.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                // All the extras of the download result are copied first, autoplay ones included.
                // The three puts that follow then override the cache name, key and path.
                updateIntent.putExtras(sourceIntent.getExtras());
            }
            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
            updateIntent.putExtra("com.velroria.lagucinta.extra.KEY", key);
            updateIntent.putExtra("com.velroria.lagucinta.extra.PATH", path);
            // The updater's result comes back through AudioCacheUpdaterReceiver.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    // delete a cached file
    // return true if the entry was handled, false otherwise
    public final boolean deleteCache(String url) {
        // url is the key of an entry; ACTION_DELETE passes EXTRA_FROM_URI here. The
        // method returns false when there is no map, the key is empty, the cache is unusable or
        // the entry is missing, and true otherwise, even when the entry has no path.
        if (cacheMap == null) {
            return false;
        }
        if (url == null || url.length() == 0) {
            return false;
        }
        if (!CacheSettings.canUseCache()) {
            return false;
        }
        if (!cacheMap.hasEntry(url)) {
            return false;
        }

        String path = cacheMap.getPath(url);
        if (path != null && path.length() > 0) {
            // A path recorded for a file that is no longer on disk resets the entry at once, with
            // no async task and no DELETED broadcast.
            File f = new File(path);
            if (f.exists()) {
                // The delete runs in the background, and the entry is reset only after it reports
                // the outcome. url and path are captured by the callback, which is possible
                // because they are never reassigned.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    // asynchronously called
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            // so can be downloaded again
                            cacheMap.setDownloaded(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheState.READY);
                            broadcastDeleted(url, path);
                        }
                        else {
                            broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
                // Returns true once the delete has started, before its outcome is known.
                return true;
            }
            else {
                cacheMap.setDownloaded(url, false);
                cacheMap.setStatus(url, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    // queue up download
    // return true if the download is queued or the file is already in the cache, false otherwise
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // avoid duplicating an already queued download
        if (isDownloading(fromUri)) {
            return true;
        }
        // The notification is shown and the counter raised before the cache checks below; a
        // request that queues nothing finishes it again. A repeated request for a URL that is
        // already downloading returns before this point, so it neither counts nor notifies again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // For example, a call for a URL whose file already exists raises the count from 0 to 1,
        // and the finishDownload in that branch brings it back to 0 and leaves the foreground
        // state.
        pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Only an entry whose file is still on disk is reused. With overwrite set, or with
                // a missing file, the entry is queued again with a new filename.
                if (!overwrite && cacheMap.hasEntry(fromUri)) {
                    String downloadedToPath = cacheMap.getPath(fromUri);
                    if (new File(downloadedToPath).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, downloadedToPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                        finishDownload();
                        return true;
                    }
                }

                // When the cache cannot be used, control falls through to the finishDownload at
                // the end and returns false without changing the entry.
                if (CacheSettings.canUseCache()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    // Create directories for saved file, if necessary
                    File resourcePath = new File(cacheMap.getDirectory());
                    // The result is ignored; if the directory cannot be created, the download
                    // itself will fail and report ERROR.
                    resourcePath.mkdirs();

                    // The new filename must be stored before the path is read below, so that
                    // EXTRA_TO_PATH names the new file.
                    String nextFilename = cacheMap.nextFilename(fromUri);
                    cacheMap.setFilename(fromUri, nextFilename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The request is tagged with the current cache, so FileDownloaderReceiver
                    // treats its results as belonging to this cache even if the user has selected
                    // another one by then.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader is always told not to overwrite, whatever the overwrite
                    // argument was; that argument affects only the already-in-cache check above.
                    intent.putExtra(EXTRA_OVERWRITE, false);

                    // Despite its name, the list holds the types the downloader should refuse.
                    ArrayList<String> goodTypes = new ArrayList<String>();

                    // Look for server output that is not an audio file
                    goodTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, goodTypes);

                    startService(intent);

                    // stop any duplicates from coming through
                    addActiveDownload(fromUri);
                    return true;
                }
            }
        }
        // Undoes the increment made above for a request that queued nothing: no map, an empty URL,
        // or an unusable cache.
        finishDownload();
        return false;
    }

    /**
     * Shortcut for a plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cacheMap.getStatus(fromUri);
                // Only entries that are still QUEUED or DOWNLOADING are cancelled. The
                // downloader's CANCELLED broadcast then updates the entry and releases the pending
                // count.
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.velroria.lagucinta.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands clients this instance through LocalBinder, so they call the public methods
        // directly in the same process.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // set up communication manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later, and the builder's "audio_cache"
        // id must match a created channel for the notification to be shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A field that is null or holds the shared EMPTY map is replaced by a fresh map, so the
        // status listener is never attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = broadcastingListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velroria.lagucinta.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velroria.lagucinta.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velroria.lagucinta.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velroria.lagucinta.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velroria.lagucinta.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velroria.lagucinta.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with registration, so a name left from an earlier instance cannot
                // block saves.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velroria.lagucinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velroria.lagucinta.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velroria.lagucinta.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velroria.lagucinta.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velroria.lagucinta.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks, so this relies on the service
        // always being started with an explicit action.
        String action = intent.getAction();
        String filename;

        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // Without a filename, the current cache name is used; when both are empty, saveCache
            // ignores the request.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // only save changes that have occurred since last save
            boolean onlyIfChanged = intent.getBooleanExtra("com.velroria.lagucinta.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    saveCacheFor(filename);
                }
            }
            else {
                saveCacheFor(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri;
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String filename1;
            filename1 = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCache(filename1);
        }

        // START_NOT_STICKY stops Android from restarting the service with a null intent after it
        // is killed, which the unguarded getAction call above could not handle.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast can change the map or the counters while it
        // is saved and released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cache if it's changed
        persistIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map that stays in the registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
}
