package com.velroria.lagucinta;

import static com.velroria.lagucinta.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service (an IntentService, running in a separate thread) that manages the
 * loading, expanding and saving of playlist files and resources.
 * 
 * Loading reads a playlist from a file. Expansion converts a collection of
 * resource Ids for files, titles, descriptions and track types into a
 * playlist. The service can save the expanded playlist to a file.
 * 
 * Status is stored in shared preferences as work progresses. Broadcasts
 * notifying any listeners of success, errors, cancellation etc are sent out
 * from onHandleIntent().
 * 
 * Sending an Intent with action CANCEL will trigger cancellation of the
 * current tasks.
 */
public class Audio273479_PlaylistManager extends IntentService {

    /**
     * Status is persisted in this preferences file so other components can read it through
     * getStatus() without holding a reference to the service.
     */
    private static final String PREFS_NAME = "com.velroria.lagucinta.Audio273479.PlaylistManager";
    private static final String PREFIX = "com.velroria.lagucinta.Audio273479.PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.velroria.lagucinta.Audio273479.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velroria.lagucinta.Audio273479.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velroria.lagucinta.Audio273479.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velroria.lagucinta.Audio273479.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.velroria.lagucinta.Audio273479.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.velroria.lagucinta.Audio273479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.velroria.lagucinta.Audio273479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.velroria.lagucinta.Audio273479.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.velroria.lagucinta.Audio273479.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.velroria.lagucinta.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velroria.lagucinta.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives each request and each service instance. EXPAND and SAVE read
     * it, so one of them only has work to do after a successful LOAD or setCurrentPlaylist() in
     * the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand() and onDestroy() read them on the main
     * thread while onHandleIntent() writes them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand() assigns this, so once a CANCEL arrives, every later request on this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Creates the playlist manager service.
     */
    public Audio273479_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent().
        super("Audio273479_PlaylistManager");
    }

    /**
     * Given the true or relative to the files directory path to a playlist
     * file, create an Intent that when sent as a request to have the
     * playlist manager load the playlist will force it even if it has been
     * loaded recently.
     * 
     * @param context
     *            The context to use when creating the intent.
     * @param filename
     *            The playlist file name.
     * @return An Intent which when sent to this service will load the
     *         playlist in the named file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio273479_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Force loading, even if previous operation was recently successful.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     * 
     * Cancel any work still in progress when the service is destroyed.
     */
    @Override
    public void onDestroy() {

        // Don't cancel the file loader while saving.
        if (status != SAVING && fileLoader != null
                && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }

        // Cancel any expanding happening
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Loads, expands or saves the playlist as requested by the intent, using
     * the parameters supplied with the intent. A broadcast is issued to
     * notify the receivers of success or failure.
     * 
     * @param intent
     *            The Intent supplying the parameters to be used. See the
     *            EXTRA_ constants for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Without an intent there is no action to act on.
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (Audio273479_PlaylistManager.ACTION_LOAD.equals(action)) {

            // Get notified that we're loading
            setStatus(LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);

            // Check the filename is valid
            Playlist playlist;
            // broadcastError() omits a null filename, so the ERROR broadcast here carries only the
            // ERROR_LOADING status.
            if (filename == null || "".equals(filename)) {
                // Report the error
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);

                // If we have been asked to stop, then abandon our work and
                // don't notify of success
                if (cancelled
                        || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    // Report the cancellation
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        // We now have a playlist that has been successfully
                        // loaded. Broadcast that fact.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success. After a failed or cancelled
                        // load, the previous playlist remains for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Something went wrong; report the fail.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Broadcast the status to explain why we could not load
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

        } else if (Audio273479_PlaylistManager.ACTION_EXPAND.equals(action)) {

            // Get notified that we're expanding
            setStatus(EXPANDING);

            // The playlist comes from the static field, not from the intent. If nothing has been
            // loaded, the error branch at the bottom broadcasts ERROR_EXPANDING with no extras.
            Playlist collapsedPlaylist = Audio273479_PlaylistManager.getCurrentPlaylist();
            if (collapsedPlaylist != null) {
                final String playlistId = collapsedPlaylist.id;

                // We'll want the file names, titles, descriptions and track
                // types that were labeled with resource Ids
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int desResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Only really required if we're doing a save after expanding
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist() reports ERROR_SAVING itself when the path is missing.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Finally, we are ready to do the actual expanding.
                Playlist expandedPlaylist;

                // ...but before that, if we have been asked to stop, then
                // don't notify of success.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    // Report the cancellation, with null for the filename
                    broadcastError(null, collapsedPlaylist.id);
                    expander = null;
                    expandedPlaylist = null;

                } else if (collapsedPlaylist != null) {

                    Resources res = getResources();

                    if (res != null) {

                        // Stored in the field so a CANCEL or onDestroy() can reach it while
                        // expand() runs.
                        expander = new Playlist.PlaylistExpander(
                                collapsedPlaylist.id,
                                collapsedPlaylist.name);

                        if (expander != null) {
                            // Get file names, titles, descriptions and track
                            // types from resources
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(desResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Apply the expansion and get the playlist.
                            expander.baseUrl = collapsedPlaylist.baseUrl;
                            expander.sourceFolder = collapsedPlaylist.sourceFolder;
                            expander.cacheFolder = collapsedPlaylist.cacheFolder;
                            expander.trackTypeDefaults = collapsedPlaylist.trackTypeDefaults;

                            expandedPlaylist = expander
                                    .expand(fileNames, titles, descriptions, trackTypes).build();

                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                if (expander != null && expander.isCancelled()) {
                    // If the expander has been cancelled, then stop running
                    // immediately.
                    setStatus(CANCELLED_EXPANDING);
                    // Report the cancellation, with null for the filename
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // We now have a playlist that has been successfully
                        // expanded. Broadcast that fact.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, a SAVE request writes the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // This runs after the EXPANDED broadcast, so listeners then see the status
                        // move on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(ERROR_EXPANDING);
                    // Report the error
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                // Report the error with a null argument
                broadcastError(null, null);
            }
        } else if (Audio273479_PlaylistManager.ACTION_SAVE.equals(action)) {

            // SAVING also stops onDestroy() from cancelling the loader that savePlaylist()
            // creates.
            setStatus(SAVING);
            Playlist playlist = getCurrentPlaylist();

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (Audio273479_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker thread. A CANCEL must act here
        // on the main thread, or it would wait in the queue behind the work it is meant to stop.
        if (intent != null
                && (Audio273479_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued. onHandleIntent() has no branch that does anything
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilis) {
        Playlist expandedPlaylist = null;

        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null) {
            try {
                long loadBegins = System.currentTimeMillis();

                fileLoader.load(this, filename);

                // Nothing more to do if the load was cancelled or failed.
                if (fileLoader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    return null;
                }

                // Worked example: a file modified two hours before the load gives an age of
                // 7200000, within the one-day default of 86400000, so it is fresh. A negative age
                // means a modification time in the future, and that is treated as stale.
                long fileAgeMilis = loadBegins - fileLoader.timestamp;

                // A max age of zero or less means ignore age and always load
                if (maxAgeMilis <= 0 || !(fileAgeMilis < 0 || fileAgeMilis > maxAgeMilis)) {
                    // The file was loaded, and it is not stale, so create a playlist from it
                    expandedPlaylist = fileLoader.readPlaylist(this);
                    setStatus(FRESH);

                    AudioService.onPlaylistLoaded(expandedPlaylist);

                    return expandedPlaylist;
                }

                // A stale file yields null. onHandleIntent() then sends PLAYLIST_NOT_LOADED with
                // status STALE.
                setStatus(STALE);
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }

        }
        return expandedPlaylist;
    }

    /**
     * Returns UNKNOWN if no status has been written yet. valueOf() throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String name = preferences.getString(PREF_STATUS, UNKNOWN.name());
                currentStatus = PlaylistStatus.valueOf(name);
            }
        }
        return currentStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio273479_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty path is reported as ERROR_SAVING without touching any
     * file.
     */
    private void savePlaylist(Playlist expandedPlaylist, final String filename) {

        if (expandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);

            // Report the error, with a null playlist Id
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);

        // This replaces fileLoader, so any earlier loader is no longer reachable for cancellation.
        fileLoader = new Playlist.PlaylistFile(expandedPlaylist);

        if (fileLoader == null)
            return;

        try {
            fileLoader.save(this, filename);
            setStatus(SAVED);

            // We now have a playlist that has been successfully saved.
            // Broadcast that fact.
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            return;

        } catch (IOException e) {

            e.printStackTrace();
        }

        // This is reached only when save() throws IOException.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus() in another component sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so call setStatus() first. Null arguments are left
     * out of the broadcast, not sent as null extras.
     */
    private void broadcastError(String filePath, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Broadcast the status
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null)
            broadcast.putExtra(EXTRA_FILENAME, filePath);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcast);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper service) {
        PlaylistStatus currentStatus = getStatus(service);
        return (currentStatus == EXPANDING);
    }

    static boolean isLoading(ContextWrapper service) {
        PlaylistStatus currentStatus = getStatus(service);
        // EXPANDING also counts as loading here.
        return (currentStatus == LOADING
                || currentStatus == EXPANDING);
    }

    static boolean isSaving(ContextWrapper service) {
        PlaylistStatus currentStatus = getStatus(service);
        return (currentStatus == SAVING
                || currentStatus == EXPANDING);
    }

}
