/*
 * Runs playlist loading, expansion and saving as queued jobs on an IntentService worker thread. It
 * reports each outcome as a local broadcast whose action is ACTION_PREFIX plus a BROADCAST_
 * suffix. Every status change is stored both in a volatile field and in SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. Successful loads and
 * expansions replace the static sharedPlaylist and notify AudioService, and saves write
 * sharedPlaylist out. Cancel intents are caught in onStartCommand on the main thread, which flags
 * the running PlaylistFile or PlaylistExpander, because queued work in onHandleIntent runs one job
 * at a time.
 */
package com.velroria.lagucinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272891_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "com.velroria.lagucinta.Audio272891.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are suffixes only; each action that is sent is ACTION_PREFIX followed by one of them,
     * e.g. ACTION_PREFIX + "broadcast.ERROR".
     */
    static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.velroria.lagucinta.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.velroria.lagucinta.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key holding the status name; setStatus writes them and readStatus reads
     * them, so the status outlives this service instance.
     */
    static final String SHARED_PREFS_KEY = "com.velroria.lagucinta.Audio272891.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * The current status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The playlist file currently being loaded or saved.
     */
    private volatile Playlist.PlaylistFile loader;

    /** Object that expands the shared playlist with tracks from resources. */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Keep track of whether this service is being asked to terminate, so
     * we can give up working in onHandleIntent().
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent call, so every broadcast
     * below has a manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Create a service intent for loading a playlist, without an age limit.
     * @param context Context taken from the activity that is creating this intent.
     * @param filename Name of the file to load the playlist from.
     * @return An intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio272891_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAgeMs > 0; without this extra, onHandleIntent would default to one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /** Playlist shared with the rest of the app. */
    static Playlist sharedPlaylist;

    /**
     * Load the playlist from storage.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is this start time minus the file's
                // timestamp. Example: a limit of 86,400,000 ms and a file stamped 90,000,000 ms
                // earlier give STALE, and a timestamp later than now also gives a negative age and
                // STALE.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null and sets no status here, so the caller's LOADING
                // stays; a failed one is ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = millis - loader.timestamp;
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this fresh path reads the tracks and notifies AudioService; every
                        // other path returns null.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fae) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = cw.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and an error broadcast, and only a completed save returns early with the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so a status polled through readStatus is
     * already stored before the next step of the job runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expansion runs.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The current status name goes with every error so receivers can tell which failure happened;
     * the filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Constructor.
     */
    public Audio272891_PlaylistManager() {
        // The name given to IntentService's worker thread.
        super("Audio272891_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up before destroying ourselves.
     */
    @Override
    public void onDestroy() {
        // Cancel any running work
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning()
                    || loader.isPending())) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This is the IntentService callback.  An intent has been received that has asked us
     * to perform some task in the background.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load a playlist file
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 3600000 = 86,400,000 ms, which fits in an int; this default applies only
                // when the extra is absent.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
                    // default full day

                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked after the load returns and wins over a loaded
                    // playlist, so a cancelled job reports CANCELLED_LOADING even when p is not
                    // null.
                    if (cancelled || (loader != null && loader.isCancelled()
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getSharedPlaylist see the new one.
                        sharedPlaylist = p;
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
                        finishedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(finishedIntent);
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING. If the open
                        // was cancelled, it is still LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            // Expand the playlist
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isLoading and isSaving report true for the whole
                // job, including a failed one.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = sharedPlaylist;
                if (p != null) {
                    String id = p.id;
                    // All four ids are passed to getStringArray below, so the intent must carry
                    // valid string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING for it.
                    boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(filename);

                    String[] files;
                    String[] titles;
                    String[] descs;
                    String[] types;

                    Playlist expandedPlaylist = null;

                    // Cancelled before starting: expander is cleared so the checks below neither
                    // report a second cancel nor, with cancelled set, report an error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        expander = null;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descs = res.getStringArray(descsResId);
                                types = res.getStringArray(typesResId);
                                expander.location = p.location;
                                expander.category = p.category;
                                expander.format = p.format;
                                expander.notes = p.notes;
                                expandedPlaylist = expander.expand(files, titles, descs, types)
                                        .build();
                            }
                        }
                    }
                    // An expansion cancelled midway is reported as cancelled, whatever it
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, ahead of the shared
                        // playlist being replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            sharedPlaylist = expandedPlaylist;
                            Intent finishedIntent = new Intent();
                            finishedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            finishedIntent.putExtra(EXTRA_PLAYLIST_ID, sharedPlaylist.id);
                            broadcastManager.sendBroadcast(finishedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and overwrites the status with
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // No shared playlist has been loaded or expanded yet, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save a playlist file
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) { // Cancelling is handled in onStartCommand()

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, rather than after the current
        // job, so the flags reach the running loader or expander. stopSelf then leads to
        // onDestroy, which cancels again if they are still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued as usual; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
