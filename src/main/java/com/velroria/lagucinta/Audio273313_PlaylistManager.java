package com.velroria.lagucinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * PlaylistManager is an IntentService that loads, saves and expands playlists.
 * Its status is persisted in shared preferences so that other components can read it,
 * and results are reported through local broadcasts.
 */
public class Audio273313_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance; an IntentService stops itself after
     * its queue empties and the next request creates a new instance.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile fields are written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * The same prefix builds action and broadcast names, and without its trailing dot it names the
     * preferences file. The action literals in onHandleIntent must change with it.
     */
    public static String getActionPrefix() {
        return "com.velroria.lagucinta.Audio273313.PlaylistManager.";
    }

    /**
     * Status comes from shared preferences, so any component can poll it without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio273313_PlaylistManager() {
        super("Audio273313_PlaylistManager");
    }

    /* Creates an intent that loads the named playlist; a maximum age of 0 disables the age check. */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio273313_PlaylistManager.class);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", playlistName);
        // Must be a long. An int 0 would not be found by getLongExtra, and the 24-hour default
        // would apply instead.
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished work, except a save in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        // Cancels whether the expander is queued or already running.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velroria.lagucinta.Audio273313.PlaylistManager.action.LOAD".equals(action)) {
                // Set before reading extras so pollers see LOADING for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME");
                // 24 × 60 × 60 × 1000 = 86,400,000 ms is used only when the extra is absent.
                long maxFileAge = intent.getLongExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);

                if (playlistName != null && !"".equals(playlistName)) {
                    final Playlist nextPlaylist = loadPlaylist(playlistName, maxFileAge);

                    // The load counts as cancelled if the service flag, the loader or a leftover
                    // expander from an earlier request reports cancellation.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null &&
                            expander.isCancelled())) {
                        if (nextPlaylist != null) {
                            if (nextPlaylist != null) {
                                Intent localBroadcastIntent = new Intent();
                                localBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on a fresh, uncancelled
                                // load.
                                currentPlaylist = nextPlaylist;
                                localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", playlistName);
                                localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID", nextPlaylist.id);
                                broadcastManager.sendBroadcast(localBroadcastIntent);
                            }
                        } else {
                            Intent localBroadcastIntent = new Intent();
                            localBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The null result can mean STALE, NOT_FOUND, ERROR_LOADING, or a
                            // status left at LOADING by a cancelled loader. The status
                            // name says which.
                            localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS", status.name());
                            localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", playlistName);
                            broadcastManager.sendBroadcast(localBroadcastIntent);
                        }
                    } else {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError reads the status field, so setStatus has to come first.
                        broadcastError(playlistName, null);
                    }
                } else {
                    // Missing or empty playlist name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                }
            } else if ("com.velroria.lagucinta.Audio273313.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works from a snapshot, so a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;

                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // All four resource IDs must be supplied; 0 is not a valid resource, and
                    // getStringArray throws for it.
                    int filesResId = intent.getIntExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String playlistName = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off. A null name still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistName) && intent.getBooleanExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        expander = null;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (expander != null) {
                                final String[] filePaths = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies these attributes so the expanded playlist keeps the old
                                // one's type, format, source and flags.
                                expander.type = oldPlaylist.type;
                                expander.format = oldPlaylist.format;
                                expander.source = oldPlaylist.source;
                                expander.flags = oldPlaylist.flags;
                                newPlaylist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // expander.cancel() from onStartCommand can land while expand is running.
                    if (expander != null && expander.isCancelled())   // Playlist is to be cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            // Set the currentPlaylist, and tell watchers about its having been expanded
                            if (newPlaylist != null) {
                                Intent localBroadcastIntent = new Intent();
                                localBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers calling getCurrentPlaylist
                                // get the expanded playlist.
                                currentPlaylist = newPlaylist;
                                localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(localBroadcastIntent);
                            }
                            if (saveAfterExpanding)  // playlistName is not empty, per the definition of saveAfterExpanding
                                savePlaylist(newPlaylist, playlistName);
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velroria.lagucinta.Audio273313.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME"));
            } else if ("com.velroria.lagucinta.Audio273313.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String playlistName, long maxFileAge) {
        loader = new Playlist.PlaylistFile();

        Playlist nextPlaylist = null;
        if (loader != null) {
            try {
                // Taken before the load, so the load time does not count toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(Audio273313_PlaylistManager.this, playlistName);
                // A cancelled load leaves the status unchanged and a failed one is ERROR_LOADING; both
                // return null.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // First check if the playlist is too old
                    long fileAge = currentTimeMillis - loader.timestamp;
                    // With a maximum of 86,400,000 and a file written 25 hours ago, the age is
                    // 90,000,000, so the result is STALE. A timestamp in the future also counts as
                    // stale. A maximum of 0 or less skips the check.
                    if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        nextPlaylist = loader.readPlaylist(Audio273313_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only for a fresh playlist, after it is built.
                        AudioService.onPlaylistLoaded(nextPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return nextPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String playlistFileName) {
        if (playlistToSave == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            // The EXPAND path arrives here with status EXPANDED. SAVING stops onDestroy from
            // cancelling this loader mid-save.
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets CANCEL and onDestroy reach the save as well as a load.
            loader = new Playlist.PlaylistFile(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(Audio273313_PlaylistManager.this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast that the playlist has been saved.
                    final Intent localBroadcastIntent = new Intent();
                    localBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", playlistFileName);
                    broadcastManager.sendBroadcast(localBroadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Reads the current status.  Or (UNKNOWN) if neither the service nor the caller
     * have ever updated playlist status, which would normally be the case if the
     * service had never been started.
     *
     * @return the current status, or UNKNOWN
     */

    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is the prefix without its trailing dot. It must match setStatus.
        android.content.SharedPreferences preferences = caller.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is no longer an enum
                // constant.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Sets the playlist status and persists it.
     *
     * @param newStatus the playlist status
     */

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, because broadcastError and the NOT_LOADED broadcast read it.
        status = newStatus;
        android.content.SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor writer = preferences.edit();
            if (writer != null) {
                writer.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value right after.
                writer.commit();
            }
        }
    }

    /**
     * Standardized handling error broadcasting.  The current status is sent, as well as playlist
     * name and playlist ID, if applicable.
     *
     * @param playlistFileName
     * @param playlistIdString
     */

    private void broadcastError(String playlistFileName, String playlistIdString) {
        final Intent localBroadcastIntent = new Intent();
        localBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS", status.name());
        // Absent values are left out instead of being sent as null extras.
        if (playlistFileName != null)
            localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", playlistFileName);
        if (playlistIdString != null)
            localBroadcastIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID", playlistIdString);
        broadcastManager.sendBroadcast(localBroadcastIntent);
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy. A CANCEL placed in the queue
     * would wait behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Mark the service as cancelled if appropriate
        if (intent != null && "com.velroria.lagucinta.Audio273313.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag is never reset on this instance, so intents already queued behind CANCEL
            // also see it.
            cancelled = true;
            if (loader != null)
                loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
