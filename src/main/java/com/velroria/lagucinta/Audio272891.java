/*
 * Drives a screen for one audio playlist: a track list, a transport bar with a seek bar and time
 * texts, shuffle and repeat toggles, and a context menu on each track for playback, caching, track
 * info, sharing and setting device sounds. The activity binds to AudioService and
 * AudioCacheService in onStart and unbinds in onStop. It also listens for local broadcasts from
 * the player, the ringtone service and Audio272891_PlaylistManager, which loads, expands and saves
 * the playlist and passes it back through a static shared slot. The playlist field is the hub:
 * onCreate builds or requests it, the receivers replace it, onServiceConnected may swap in the
 * service's own object, and every control reads it. Shuffle and repeat modes live in a
 * SharedPreferences file and are applied again whenever a new playlist arrives, while
 * CacheSyncTask runs after the cache service connects and brings cached files, the download queue
 * and play state into line before the list is redrawn.
 */
package com.velroria.lagucinta;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, the row-tap listener and the context-menu
 * provider for the PlaylistAdapter rows; refreshPlaylistAdapter builds the adapter with this
 * activity in each of those roles.
 */
public class Audio272891 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the finished
     * track info sheet, and 3 is the spinner shown while metadata is being fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These three codes serve as runtime permission request codes and also as the selector in
     * setRingtoneWithPermission and onRequestPermissionsResult; for example, code 3 maps to
     * RingtoneManager.TYPE_ALARM.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Context menu group ids. Each entry's item id is the track index, so onContextItemSelected
     * gets the track from getItemId and the action from getGroupId. Groups 11 to 19 are not added
     * by onCreateItemContextMenu itself, which passes the menu to CacheMenu.addEntries after
     * adding its own entries.
     */
    private static final int CTX_MENU_GROUP_RINGTONE = 1;
    private static final int CTX_MENU_GROUP_NOTIFICATION = 2;
    private static final int CTX_MENU_GROUP_ALARM = 3;
    private static final int CTX_MENU_GROUP_SHARE = 4;
    private static final int CTX_MENU_GROUP_TRACK_INFO = 6;
    private static final int CTX_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int CTX_MENU_GROUP_STOP_CACHE = 13;
    private static final int CTX_MENU_GROUP_PLAY = 14;
    private static final int CTX_MENU_GROUP_RESUME = 15;
    private static final int CTX_MENU_GROUP_PAUSE = 16;
    private static final int CTX_MENU_GROUP_STOP = 17;
    private static final int CTX_MENU_GROUP_RESET_POSITION = 18;
    private static final int CTX_MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Shared by every instance and read only by isParentReachable.
     */
    private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();
    /**
     * Track whose info the spinner dialog is waiting for. The context menu sets it before
     * showDialog, and onPrepareDialog reads it to pick a fetch task. It is saved across recreation
     * as GettingTrackInfo. showTrackInfo, a cancelled spinner, a failed asset open and onDestroy
     * all clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task in flight. The MetadataFetchTask, AssetMetadataTask and StreamInfoTask started
     * in onPrepareDialog are all held here, so a cancelled spinner or onDestroy can cancel
     * whichever one is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text and scroll offset for the track info sheet. showTrackInfo fills these fields,
     * onPrepareDialog copies them into the views, and they pass through the saved instance state
     * so the sheet survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the sheet is dismissed or cancelled. onPrepareDialog fills the
     * sheet only while it is set, and onCreate uses a load age of 0 when it is restored as true.
     */
    boolean showingTrackInfo;
    // URL that is not fetched again for stream info
    volatile String lastBadHtml;
    /**
     * When set, track 0 is played once both the service and the playlist are ready;
     * onServiceConnected and refreshPlaylistAdapter clear it after acting on it. onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist has to be built by Audio272891_PlaylistManager rather than directly
     * from the resource arrays. It picks the load path in onCreate, allows reloading in onRestart
     * and saving in onStop, and is kept across recreation in the saved state.
     */
    private boolean playlistIsExpandable;
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate looks up the app name resource; the share actions fall back to the
     * app name when no track text is available.
     */
    int appNameResId = -1;
    private View trackInfoView;
    /**
     * State of the permission flow, kept while a confirm dialog, the settings screen or the system
     * permission prompt is open; -1 in both fields means nothing is pending. Every exit from the
     * flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists get one.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu
     * starts the spinner once it finds refreshItem.
     */
    private boolean progressPending;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when the menu has none;
     * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind call
     * still in flight. onStart checks both so it never binds twice, and onStop unbinds if either
     * one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created lazily by showToast and reused, with its text replaced on each call.
     */
    private Toast toast = null;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Views found lazily and cached. onStop drops seekBar and trackTitleView so the next lookup
     * finds the current views, and progressUpdater stops once seekBar is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The playlist shown in the list. Manager broadcasts replace it, and onServiceConnected may
     * swap in the service's own object, so code should not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no_track string to decide whether a title may be replaced or
     * blanked, and it is saved as StatusText.
     */
    private String statusText;
    /**
     * Set in the connection callbacks and null until the matching service binds; onDestroy sets
     * audioService back to null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created and registered in onStart, then unregistered and set to null in onStop, so a
     * non-null value means the receiver is registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private int toolbarColor;
    /**
     * Defaults used until applyToolbarColors runs, first from onCreate and again from
     * onToolbarSwatchReady. accentColor tints the transport controls, and iconColor tints the
     * shuffle and repeat indicators while they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flags for the context menu entries and the share action. The menu checks each flag when it
     * is built, and onContextItemSelected checks it again when an item is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
    /**
     * Cache sync pass started by cacheConnection and cancelled in onStop; its loops check
     * isCancelled between tracks.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the value bindService returned in onStart, and is then set by the connection
     * callbacks; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Blink phase of the current time view, flipped by the blinker runnable each time it runs.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created along with the activity, on the thread that constructs it. showTrackInfo and the
     * metadata fallbacks post to it so that dialog work runs on that thread's looper.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * priority over autoPlayPending and is cleared after the first attempt in onServiceConnected
     * or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass over the playlist that makes each loaded cache entry agree with the files on
     * disk, the cache settings and, when the player is bound, with what is playing. doInBackground
     * returns whether any entry changed, and onPostExecute then redraws the list. The activity
     * field must be set before execute is called, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272891 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever an entry's status is rewritten, so the list is redrawn only
            // after a real change.
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, so the pass
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
                return new java.lang.Boolean(changed);
            }

            // Read once per pass. With caching switched off, every inCache entry counts as missing
            // and is marked not downloaded.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // Two variants: when the player is bound, the loop also updates playing, streaming and
            // paused states; otherwise only the disk checks run.
            if (activity.audioService != null) {
                // Here isPlaying means the service holds this same playlist, not that audio is
                // running. When the service holds some other playlist, currentTrack is
                // AudioItem.empty() and each row is compared against that.
                boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentTrack = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int count = activity.playlist.size();

                // Stops early once onStop cancels the task.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String url = playlistItem.uri;
                        boolean isCurrentTrack = playlistItem.isSameTrack(currentTrack);

                        // Tracks with no entry loaded in the cache service skip the disk checks,
                        // but the play-state step at the end of the loop still runs for them.
                        if (activity.audioCacheService.isLoaded(url)) {
                            CacheItem ui = activity.audioCacheService.getItem(url);

                            // An entry that claims to be cached is checked against the real file:
                            // caching must be on, the file name must be non-empty, and
                            // getCachedPath(fileName) must exist. Example: with caching switched
                            // off, the entry is marked not downloaded even though its file is
                            // still on disk.
                            if (ui.inCache) {
                                boolean isCached = cacheEnabled && (activity.audioCacheService != null && ui.fileName != null && ui.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ui.fileName)).exists());
                                if (!isCached) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else {
                                // An entry not flagged inCache but still in the DOWNLOADED state
                                // is settled one way or the other: it is promoted to downloaded
                                // when its file exists, and reset to NONE otherwise.
                                if (ui.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && (activity.audioCacheService != null && ui.fileName != null && ui.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ui.fileName)).exists());
                                    if (isCached) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // With auto download on, queued tracks that are cacheable and not live
                            // streams are handed to the cache service now.
                            CacheItem.CacheState state = ui.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isCurrentTrack) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track takes its status from the live player:
                        // STREAMING or PLAYING while it plays, and PAUSED while it is paused. In
                        // any other player state the entry is left unchanged.
                        if (isPlaying && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Player not bound: only the disk checks run, the same as in the branch above.
                int count = activity.playlist.size();

                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem == null) {
                        continue;
                    }
                    String url = playlistItem.uri;
                    if (!activity.audioCacheService.isLoaded(url)) {
                        continue;
                    }

                    CacheItem ui = activity.audioCacheService.getItem(url);
                    if (ui.inCache) {
                        boolean isCached = cacheEnabled && (activity.audioCacheService != null && ui.fileName != null && ui.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ui.fileName)).exists());
                        if (!isCached) {
                            activity.audioCacheService.setDownloaded(url, false);
                            changed = true;
                        }
                    } else {
                        if (ui.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isCached = cacheEnabled && (activity.audioCacheService != null && ui.fileName != null && ui.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(ui.fileName)).exists());
                            if (isCached) {
                                activity.audioCacheService.setDownloaded(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new java.lang.Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled pass or an unchanged cache leaves the list
            // untouched.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. The resulting playlist does not travel in the
     * intent; it is read from the static slot through
     * Audio272891_PlaylistManager.getSharedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // A saved playlist has been loaded. restartPlayer is computed before the field is
                // replaced, so it compares the service with the old playlist: it is true when the
                // service has no playlist or holds the same list.
                boolean restartPlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The saved modes override whatever the loaded playlist carries, because the
                // preferences are what the indicators and menus show.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio272891_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylistToService runs before the adapter is refreshed, so any current
                    // index carried over from the service is already set when the rows draw.
                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // After the UI refresh, a player paused on this playlist restarts the time
                    // blink, which refreshPlayerUi does not start itself.
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion has finished. The playlist is replaced as on a load, but without the
                // save and the player UI refresh; the spinner stops whether or not a playlist came
                // back.
                boolean playerRestarted = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio272891_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playerRestarted) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                }
                stopRefreshProgress();
            } else if ("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built from the resource arrays
                // instead; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names must match PlaylistStatus constants, because valueOf throws for any
                // other name. Only ERROR_EXPANDING has an effect here: it stops the refresh
                // spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies the player's broadcasts into the controls. Every broadcast is ignored while the
     * service holds a different playlist, so playback started from another screen never changes
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.velroria.lagucinta.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velroria.lagucinta.extra.STATE");
                intent.getIntExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);

                // stateName must name a PlaybackState constant; valueOf throws for anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Paused shows the play button and starts the time view blinking; the other
                    // states stop the blink through hideTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, and the progress resets to 0:00 before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again before being reset. The
                    // title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so their play-state marks follow the
                // player; trackList must already exist.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.velroria.lagucinta.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example after
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velroria.lagucinta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes the no_track string. Non-empty text that arrives
                // while the player is stopped is blanked, unless the title shows no_track.
                // Example: after a track stops, the Stopped case sets the title to an empty
                // string, so a repeated title broadcast keeps it empty.
                String text = intent.getStringExtra("com.velroria.lagucinta.extra.NOW_PLAYING_TEXT");
                boolean haveTrack = (text != null && text.length() != 0);
                if (haveTrack) {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.velroria.lagucinta.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velroria.lagucinta.broadcast.ERROR".equals(action)) {
                // Error text from the player replaces the title; a broadcast without that extra
                // changes nothing.
                String error = intent.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velroria.lagucinta.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public Audio272891() {
    }

    /**
     * Stores the request code and track index first, because the permission result arrives later
     * in a callback that reads them. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or
     * asks directly, and onRequestPermissionsResult finishes the request. With the permission
     * already granted, the code is mapped to a RingtoneManager type and the service starts at
     * once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean haveStoragePermission = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!haveStoragePermission) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                // Only OK goes on to the system prompt, reusing pendingRequestCode. Cancel, any
                // other button and a back-press all clear the pending state, so a late result does
                // nothing.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio272891.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: requestCode 2 sets the notification sound from trackIndex. Unknown codes do
            // nothing, and the pending values are cleared in every case.
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_REQUEST_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio272891_PlaylistManager to load the saved JSON playlist and passes the maximum age
     * in milliseconds on to the service. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent serviceIntent = new Intent("com.velroria.lagucinta.Audio272891.PlaylistManager.action.LOAD", null, this, Audio272891_PlaylistManager.class);
        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio272891_playlist.json");
        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(serviceIntent);
    }

    /**
     * Last step of a track info request, called back by the metadata tasks. It clears the task and
     * the pending item at once, then posts the rest to mainHandler. There the spinner is removed,
     * the sheet fields are built and DIALOG_TRACK_INFO is shown, after which onPrepareDialog
     * copies the fields into the views.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String details;
                    // A null stream info, or the StreamInfo.empty() reference, means there are no
                    // stream details; the sheet then shows only the title and the description.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a song title, the heading puts two line separators between the
                        // names. Example: track Radio and song Tune give Radio, a blank line, then
                        // Tune.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + nl + nl + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // Five lines, joined with the system line separator: online or offline
                        // from the non-zero flag, current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        details = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + nl + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + nl + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackInfoTitle = track.title;
                        details = "";
                    }
                    trackInfoShoutcast = details;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Hands a loaded playlist to the audio service, keeping the service's current track selected
    private void applyPlaylistToService(Playlist loadedPlaylist) {
        // Nothing happens until both the service and a playlist exist. Both callers assign the
        // playlist field before calling, so playlist and loadedPlaylist are the same object here.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.cacheCurrentIndex();
                // When the service already holds this exact object, the index needs no adjustment.
                // Otherwise the service must hold an equal playlist; if it does not, the method
                // returns and leaves the service alone.
                if (!audioServicePlaylist.isSameObject(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. If not, that item is searched for in the loaded list, first as an item
                    // and then by URI. Example: the current track moved from index 3 to 5 after
                    // expanding, so index 5 is selected.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !(AudioItem.areSameTrack(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, is not applied, and the loaded playlist
                    // keeps its own index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes on the player's state, so the rows and savePlaylistState
                // see the real state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // resumePosition is reset whenever the service is handed a playlist, here and at every
            // other place in this class that calls setPlaylist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences, then shows the message if one was given. The menu items pass null so that no
     * toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Every switch to SHUFFLE reshuffles the list; switching back to SEQUENTIAL does not
            // reorder anything here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local list,
                // so when both are the same object it is not shuffled twice. Without a local
                // playlist it is always shuffled.
                boolean shuffle = (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true);
                if (shuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads; commit writes
                // synchronously, before the toast appears.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * SEQUENTIAL resets the icon and tints it with iconColor, while SHUFFLE keeps the current
     * drawable and tints it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; OFF is
     * tinted with iconColor, and both repeat modes with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the indicator and the REPEAT_MODE
     * preference, so playback changes even before any playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; onCancel
     * covers a dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * isBusy counts only when the service holds this playlist, and exactly one of play and pause
     * is visible. Example: a track from another screen playing gives isBusy true but still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean isBusy) {
        boolean playing = (isBusy && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns false for null and for the URL recorded in lastBadHtml, so onPrepareDialog shows
     * empty stream info for that URL without fetching it again.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package, and on return onActivityResult calls setRingtoneWithPermission again with the
     * stored values. Any other answer clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent requestPermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestPermission.setData(Uri.parse("package:com.velroria.lagucinta"));
                                startActivityForResult(requestPermission, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the accent and icon colors and tints the controls. A swatch of -1 means no palette
     * color, so the toolbar theme's text color is used; without that theme, the previous accent
     * stays. iconColor is the theme's inactive variant of the accent, or the accent itself when
     * there is no theme. The transport buttons, title and times take the accent, and shuffle and
     * repeat take iconColor.
     */
    private void applyToolbarColors(int swatch) {
        if (swatch == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = swatch;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * Runs its checks in order, and any failure shows a long toast and stops: external storage
     * mounted, a playlist present, a valid index, not a live stream, and, for ringtones, a phone
     * radio. Only after all of them pass is SetRingtoneService started with the track, the audio
     * folder and the type.
     */
    private void startSetRingtone(int currentTrackIndex, int type) {
        String durationString;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            durationString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, durationString, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives null here, so it is reported as a selection that could not be
        // read.
        AudioItem track = (playlist.isValidIndex(currentTrackIndex) ? playlist.getItem(currentTrackIndex) : null);

        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (track.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on devices without telephony; only the
        // ringtone type is refused.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_ITEM", track);
        serviceIntent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        serviceIntent.putExtra("com.velroria.lagucinta.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }

    }

    /**
     * Selects the index locally, then needs both a row item from the adapter and a set
     * audioService. The service receives this playlist, drops any resume position and is started
     * with its play action and TRACK_INDEX. If audioService is set but no longer bound, the
     * service is bound again and onServiceConnected refreshes the UI; otherwise the UI refreshes
     * at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // trackList must exist. The item comes from the adapter, so an index the adapter does not
        // know changes only the local selection.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", index);
            startService(intent);

            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Runs when the player binds. After refreshing the UI it reconciles the two playlists, then
     * runs any pending autoplay, then redraws the indicators from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() may return null, and every later use checks audioService.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist. An equal playlist in the
                // service wins instead: the activity takes the service's object and points the
                // adapter at it, so both share one current index and state. A different playlist
                // that has tracks is left playing.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    boolean audioServicePlaylistMatches = playlist.isSamePlaylist(audioServicePlaylist);
                    if (audioServicePlaylistMatches) {
                        playlist = audioServicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter ap = (PlaylistAdapter) trackList.getAdapter();
                        if (ap != null) {
                            ap.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Unlike refreshPlaylistAdapter, autoplay here starts whatever state the player is
                // in. Example: an intent with AutoPlayTrack 4 plays index 4 and clears both flags.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection the cache file is selected, this screen's own cache file is merged
            // into it, and a new sync pass starts.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio272891_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272891.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private TrackInfoLoader trackInfoLoader;
    /**
     * Each run flips currentTimeView between visible and invisible using titleBlinkVisible;
     * hideTitleBlink stops the blinker and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored; any other tap plays that track.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the track index as its item id, which onContextItemSelected reads back.
        // The track info entry needs an item, and the ringtone entry also needs telephony.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(CTX_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CTX_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(CTX_MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(CTX_MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(CTX_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // The playback state is passed only when this row is the service's current track in this
        // playlist, and null otherwise.
        boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
        CacheMenu.addEntries(menu, trackIndex, item, audioCacheService, isCurrent ? audioService.getPlaybackState() : null);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272891_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getAnalyticsEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Builds the share text. Example: title Song, artist Ann, year 1999 and no album give Song
     * (Ann, 1999), and a shareable item then gets a space and its URI. An item without a title
     * uses its URI alone, and a null item gives empty text. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } else {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String details = text + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details = details + ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            details += year;
                        }
                    }
                    details += ")";
                    text = details;
                }
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so later comparisons and the
        // saved state still see the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
     * from an expander carrying only the id, the saved modes and this class name goes into the
     * shared slot first. The EXPAND action then names the resource arrays and asks for a save
     * afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.velroria.lagucinta.Audio272891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272891_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio272891/playlist_756333_591227_272891";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio272891_PlaylistManager.setSharedPlaylist(pe.build());

        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272891_track_files);
        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272891_track_titles);
        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272891_track_descriptions);
        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272891_track_types);
        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio272891_playlist.json");
        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and otherwise hands it the current playlist; a
        // null trackList skips everything, autoplay included.
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272891);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved by savePlaylistState lives in the activity's private
        // preferences under listIndex and defaults to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay waits here for both a playlist and a bound service; whichever of this method
        // and onServiceConnected first finds both handles it.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay starts only if the service is stopped, or is paused on another
                    // playlist. In every other state the request is dropped, because both flags
                    // are cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
                        playTrack(0);
                    }
                    // autoPlayPending is cleared even when the player's state blocks autoplay.
                    autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This file holds REPEAT_MODE and PLAYLIST_MODE, while scroll and track state go to
        // getPreferences instead.
        return getSharedPreferences("com.velroria.lagucinta.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // The preference holds the enum name and defaults to OFF; a stored name that is not a
        // RepeatMode constant makes valueOf throw. The later fallbacks (the playlist's mode, the
        // service default, then OFF) apply only when getPrefs returns null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getDefaultRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same scheme as getSavedRepeatMode, under PLAYLIST_MODE and defaulting to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getDefaultShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        // Writes the first fully visible row, storing -1 from an empty or partly visible list as
        // 0, together with the playlist's state name and current index. Nothing is saved until the
        // layout manager exists.
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (firstCompletelyVisibleItemPosition != -1 ? firstCompletelyVisibleItemPosition : 0);

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist equal to this one, whether or not anything is
        // playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so the permission is assumed
        // granted.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // Assumed true when no TelephonyManager is available; PHONE_TYPE_NONE, as on a device
        // without a phone radio, gives false.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private void startRefreshProgress() {
        // Expands the refresh action view when the menu item exists; otherwise progressPending
        // keeps the request for onCreateOptionsMenu.
        boolean progressStarted = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStarted = true;
        }
        progressPending = !progressStarted;
    }

    private void stopRefreshProgress() {
        // Also clears any pending start, so a spinner requested before the menu existed does not
        // appear later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Reposts itself on the seek bar every 1000 ms while the service reports playing. The loop
     * ends when the player pauses or stops, or once onStop has cleared seekBar. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist, the
     * controls follow the loaded track; otherwise they are disabled and reset to the no_track
     * title. It runs from onStart, on Playing broadcasts, after loads and after binding.
     */
    private void refreshPlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same unit TimeFormat formats.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so an error text or a blanked title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second update loop when the player is already running.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }


                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only while
                // this playlist is in the service; the time text follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String title = getString(R.string.no_track);

                setTrackTitle(title);
                hideTitleBlink();

                RecyclerView.Adapter a = trackList.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through the shared slot, which is set before the SAVE
        // action starts.
        Intent serviceIntent = new Intent("com.velroria.lagucinta.Audio272891.PlaylistManager.action.SAVE", null, this, Audio272891_PlaylistManager.class);
        serviceIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio272891_playlist.json");
        Audio272891_PlaylistManager.setSharedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stops the blinker and forces the time view visible. Does nothing until currentTimeView has
     * been looked up.
     */
    private void hideTitleBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean canWrite;
        // Only the return from the write-settings screen is handled here. With the permission
        // granted and a request pending, the flow continues at the storage step; without it, the
        // pending request is dropped. super always receives the result.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts it at the current index, or at 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio272891.this, audioService.getClass());
                int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", currentIndex);
                serviceIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Prev and next move the service's track only when it holds this playlist; otherwise
            // they only move the local selection and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles based on the saved mode rather than the playlist's own mode.
            Playlist.ShuffleMode currentMode = getSavedShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            Playlist.RepeatMode currentMode = getSavedRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indexes, and -1 marks an entry that is not tied to a track, so it
        // goes to super. Groups not listed below also go to super, while handled groups return
        // true.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case CTX_MENU_GROUP_TRACK_INFO: {
                // Only records the track and opens the spinner; onPrepareDialog starts the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_RINGTONE: {
                // Write-settings permission is checked first, and setRingtoneWithPermission then
                // checks storage permission. The notification and alarm groups follow the same
                // path.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(STORAGE_PERMISSION_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_SHARE: {
                // Shares the track's now-playing text as plain text; a missing playlist or item
                // shows a toast instead.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    String message = "";
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AndroidUtils.getAppName(this, this.appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                // Downloads a cacheable track that is not a live stream and plays it when the
                // download finishes. The completion intent targets AudioService's play action with
                // the index, playlist id, manager prefix and title, plus a nested PendingIntent
                // that loads the saved playlist JSON.
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets a fresh request code from RequestCodes.next, because
                // PendingIntents that differ only in their extras would otherwise match, and a
                // later download would reuse an earlier one's extras.
                int requestCode = RequestCodes.next();

                Playlist pl = playlist;
                String title = audioItem.title;
                // Intent that starts playback once the download has finished
                Intent onCompleteIntent = new Intent("com.velroria.lagucinta.audio.action.PLAY", null, this, AudioService.class);
                onCompleteIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", trackIndex);
                onCompleteIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                if (pl != null) {
                    onCompleteIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_ID", pl.id);
                }
                onCompleteIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_MANAGER_PREFIX", Audio272891_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    onCompleteIntent.putExtra("com.velroria.lagucinta.extra.TITLE", title);
                }
                Intent loadIntent = Audio272891_PlaylistManager.createLoadIntent(this, "Audio272891_playlist.json");
                onCompleteIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent onComplete = PendingIntent.getService(this, requestCode, onCompleteIntent, 0);
                // With the cache service bound, the download starts directly; otherwise the
                // DOWNLOAD action is sent with AUTOPLAY set and the completion intent attached.
                if (onComplete != null) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true, onComplete);
                    } else {
                        Intent intent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", true);
                        intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY_INTENT", onComplete);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case CTX_MENU_GROUP_ADD_TO_CACHE: {
                // The same download, but without autoplay.
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri);
                } else {
                    Intent intent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case CTX_MENU_GROUP_STOP_CACHE: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_PLAY:
            case CTX_MENU_GROUP_RESUME: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CTX_MENU_GROUP_PAUSE: {
                // Pause and stop act only when this row is the service's current track in this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isPlayingThisTrack) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isPlayingThisTrack) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_RESET_POSITION: {
                // For the current track the player seeks to 0 and the cached progress is cleared.
                // For any other track only the cached progress is cleared, which needs a bound
                // cache service. Rows redraw only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean isPlayingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (isPlayingThisTrack) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter a = trackList.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CTX_MENU_GROUP_DELETE_CACHE: {
                // Deletes directly when the cache service is bound, and otherwise through the
                // DELETE action.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.velroria.lagucinta.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls are inflated from the stub before their listeners are
        // attached, the list is set up before any playlist reaches the adapter, and saved state is
        // restored before the load path is chosen because the track info flags shorten the load
        // age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272891_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id set in its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // trackList must exist in the layout, because later code uses it without null checks.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AndroidUtils.getAppNameId(this);
        }
        boolean trackInfoRequested = false;

        // Keys here must match those written by onSaveInstanceState. A pending track item also
        // counts as a track info request.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent names a track to play once everything is
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // maximum age of 86400000 ms, which is 24 hours, or 0 while track info is being restored;
        // a fixed playlist is built at once from the resource arrays. If the manager is already
        // loading, as after recreation, only the flags are rebuilt on a fresh start and the
        // spinner resumes while it expands; the result then arrives through the receivers
        // registered in onStart.
        if (!Audio272891_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio272891_track_types, R.array.Audio272891_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio272891/playlist_756333_591227_272891";
                Playlist.PlaylistExpander resourceExpander = pe.addTracks(this, R.array.Audio272891_track_files, R.array.Audio272891_track_titles, R.array.Audio272891_track_descriptions, R.array.Audio272891_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio272891_track_types, R.array.Audio272891_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio272891_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Initial tint from the theme; onToolbarSwatchReady applies palette colors later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset. OK or cancel clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClick).setOnCancelListener(onCancel).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the spinner cancels the running task and removes the dialog, so the
                // next showDialog creates it again and onPrepareDialog starts a new fetch. With no
                // task running, cancel only dismisses it.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with the share icon, or removed when the share
        // action is hidden.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and a spinner requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata task and drops the service reference before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // Always reports that there is no current track.
            String message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(serviceIntent);
            }
        } else if (id == R.id.share) {
            String message = "";
            // Prefers the player's now-playing text when a track is loaded, skipping the no_track
            // text, then appends the current item's URI if it is shareable. Without a loaded track
            // it uses the local current item through buildNowPlayingText.
            if (audioService != null && audioService.isTrackLoaded()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, text);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else {
                boolean hasPlaylist = (playlist != null && playlist.getCurrentIndex() != -1);
                if (hasPlaylist) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentTrack);
                }
            }
            // Last resort: the app name.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AndroidUtils.getAppName(this, this.appNameResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so the rebuilt list can return to it.
            savePlaylistState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            // Marked as unhandled so super still receives the item after the mode is set.
            setShuffleMode(mode, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat options need a playlist; without one they fall through to super.
            boolean hasPlaylist = (playlist != null);
            if (hasPlaylist) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            boolean hasPlaylist = (playlist != null);
            if (hasPlaylist) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            boolean hasPlaylist = (playlist != null);
            if (hasPlaylist) {

                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, the player state and the current index every time the screen
        // leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For the info sheet it fills each section
        // and hides the heading, rule and text of any empty field. For the spinner it picks and
        // starts the metadata task for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled before showTrackInfo has run or before the view has been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title falls back to track_has_no_title.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, restoring the offset saved
                    // before recreation; this happens only when there is a description.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);

                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem gettingTrackInfo = pendingTrackItem;
            if (gettingTrackInfo != null) {
                // Live streams use a MetadataFetchTask with an Audio272891TrackSelectListener,
                // unless the URL equals lastBadHtml, in which case the sheet opens at once with
                // empty stream info.
                boolean isLiveStream = gettingTrackInfo.trackType.isLiveStream();
                if (isLiveStream) {
                    if (isNewHtml(gettingTrackInfo.uri)) {
                        pendingTrackItem = gettingTrackInfo;

                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio272891TrackSelectListener(this, gettingTrackInfo));
                        trackInfoTask = fetchTask;
                        String path = gettingTrackInfo.uri;

                        fetchTask.execute(new String[]{path});
                    } else {
                        showTrackInfo(gettingTrackInfo, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = gettingTrackInfo;

                    // Other tracks report through Audio272891TrackInfoCallback. Assets are opened
                    // from the app's assets and read by AssetMetadataTask, and everything else
                    // goes to StreamInfoTask by URI.
                    TrackInfoCallback metaTaskCallback = new Audio272891TrackInfoCallback(this, gettingTrackInfo);
                    if (gettingTrackInfo.isAsset()) {
                        AssetMetadataTask fetchTask = new AssetMetadataTask(metaTaskCallback);
                        trackInfoTask = fetchTask;
                        try {
                            String filename = gettingTrackInfo.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            // Example: folder music and file a.mp3 open music/a.mp3, while a null
                            // or empty folder opens a.mp3 on its own.
                            String path = (folder != null && !"".equals(folder)) ? (folder + "/" + filename) : filename;
                            fetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog shows the track's title
                            // and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio272891InfoRunnable(this, gettingTrackInfo));
                            }
                        }
                    } else {
                        StreamInfoTask fetchTask = new StreamInfoTask(metaTaskCallback);
                        trackInfoTask = fetchTask;
                        String path = gettingTrackInfo.uri;
                        fetchTask.execute(new String[]{path});
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed and a toast tells that
                // no track info could be got.
                if (mainHandler != null) {
                    mainHandler.post(new Audio272891ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the saved shuffle and repeat modes; any repeat mode
        // other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only a granted first result continues the request, using the pendingTrackIndex stored
        // before the prompt. A denial does nothing, and the pending values are cleared in every
        // case.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's last status decides what happens: EXPANDED
        // expands again, SAVED reloads with the one-day age, and any other status leaves the
        // playlist alone. Ad state is reset first.
        if (playlistIsExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio272891_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The sheet's scroll offset is taken from the
        // live view only while the sheet is showing; otherwise the key is left out and restores as
        // 0.
        super.onSaveInstanceState(outState);

        boolean isTrackInfoPending = (pendingTrackItem != null);
        if (isTrackInfoPending) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to the player and the cache service once, guarded by the bound and binding flags,
        // and registers each of the three local receivers only when it is not already set.
        // refreshPlayerUi runs now and again when the player connects.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.velroria.lagucinta.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so it is bound only when a player
            // binding starts.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velroria.lagucinta.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velroria.lagucinta.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velroria.lagucinta.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velroria.lagucinta.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velroria.lagucinta.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velroria.lagucinta.Audio272891.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Tears down what onStart set up: it saves an expandable playlist unless the manager is
        // already saving, cancels the sync pass, unbinds both services, unregisters the receivers
        // and drops the cached views.
        super.onStop();


        if (playlistIsExpandable) {
            if (!Audio272891_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With seekBar set to null, progressUpdater returns on its next run and the loop ends.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // A swatch of -1 leaves the controls' background unchanged. The accentColor parameter, not
        // the field of the same name, is passed to applyToolbarColors.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
