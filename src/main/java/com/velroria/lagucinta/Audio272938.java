/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * binds to AudioService for playback and to AudioCacheService for cached copies. It keeps the seek
 * bar, play and pause buttons, track title and the shuffle and repeat indicators in step with
 * local broadcasts from those services. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it, so the service fields and receivers are live
 * only between those calls. The playlist comes either from resource arrays built in onCreate, or
 * from the playlist manager service, whose LOADED and EXPANDED broadcasts replace the playlist
 * field and merge it with what the audio service is playing. Shuffle and repeat modes live in
 * shared preferences and are read back on each query, while per-track actions (sounds, sharing,
 * cache, info dialog) pass through permission checks or background tasks and report back through
 * dialogs and toasts.
 */
package com.velroria.lagucinta;

import android.Manifest;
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
 * Shows the tracks of a playlist with playback controls, and lets the user
 * play them, set them as ringtone, notification or alarm sound, share them
 * and view track information.
 */
public class Audio272938 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's broadcasts for state, position, now-playing text and errors.
     * It is created and registered in onStart and unregistered and dropped in onStop, so it only
     * runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // isPlayingThisPlaylist is false while the service is unbound or plays another
            // playlist, so each broadcast for another list, or one arriving before
            // onServiceConnected, is dropped without touching the controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.velroria.lagucinta.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.velroria.lagucinta.extra.STATE");
                intent.getIntExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                // The state travels as an enum constant name; Enum.valueOf throws
                // IllegalArgumentException for a name that is not a PlaybackState constant and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A track is starting: show its title, show the pause button, make the time
                    // label steady and rewind the bar and label to 0:00 before the first
                    // POSITION_CHANGED broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no-track text,
                        // so the placeholder written by updatePlaybackControls is left in place;
                        // statusText holds whatever setTrackTitle last wrote.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackControls re-reads duration and position from the service
                        // and, since the service now plays, posts progressUpdater again so the
                        // once-a-second polling resumes.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused: show the play button and start toggling the current-time label
                        // through blinker; the Preparing, Stopped and Playing branches each call
                        // stopBlinking to end that.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is rebound so every row is redrawn against
                // the service's new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velroria.lagucinta.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the unit formatTime expects; a missing
                    // extra yields 0 and moves the bar back to its start.
                    final int seekPosition = intent.getIntExtra("com.velroria.lagucinta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.velroria.lagucinta.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track placeholder. Non-empty text is
                // blanked while the service is Stopped and the title is not already the
                // placeholder, matching the Stopped branch above, so a text broadcast after a stop
                // cannot put a title back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if (!"com.velroria.lagucinta.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velroria.lagucinta.broadcast.ERROR".equals(action)) {
                final String error =
                        intent.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE");
                // The error message replaces the track title; a broadcast without a message leaves
                // the title as it was.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED installs the loaded playlist and saves it,
     * NOT_LOADED falls back to building one with expandPlaylist, EXPANDED installs the built
     * playlist and ends the refresh spinner, and an ERROR with status ERROR_EXPANDING only ends
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; it is also true when the service holds no playlist
                // yet, so the new one is handed over in that case.
                final boolean isPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, because getRepeatMode and getShuffleMode fall
                // back to the playlist's own values when preferences are unavailable; the loaded
                // playlist then carries the current choices rather than whatever was stored with
                // it.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist =
                        Audio272938_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // By now the field points at the loaded playlist; mergeTrackPlayback copies
                    // the service's current track index and playback state onto it when the
                    // service plays the same list, then hands it to the service.
                    mergeTrackPlayback(playlist);
                    updateRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist back with the modes just applied. The EXPANDED branch
                    // has no such call because expandPlaylist asks the manager to save after
                    // expanding through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlaying) {
                        // Hands the new playlist object to the service even when
                        // mergeTrackPlayback returned early, and resets resumePosition to 0 as
                        // every hand-over in this class does.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackControls();
                    // A track that is paused in this playlist gets its time label blinking again,
                    // the same check onServiceConnected makes after binding.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loadable playlist, one is built from the track
                // resource arrays instead; that answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist =
                        Audio272938_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeTrackPlayback(playlist);
                    updateRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back, so a null result does not
                // leave the refresh action spinning.
                stopRefreshAnimation();
            } else if (!"com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName =
                        intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant. Only
                    // ERROR_EXPANDING has an effect: it ends the spinner that expandPlaylist
                    // started, while load and save errors are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velroria.lagucinta.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    static private boolean verbose = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back; a key
     * renamed in one place but not the other silently loses that value after recreation.
     */
    static final String SHOWING_TRACK_INFO_NAME = "ShowingTrackInfo";
    static final String SAVED_7_HTML_NAME = "LastBad7Html";
    static final String TRACK_INFO_ITEM_NAME = "GettingTrackInfo";
    static final String TRACK_INFO_TITLE_NAME = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM_NAME = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST_NAME = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR_NAME = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST_NAME = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION_NAME = "TrackInfoDescription";
    static final String TRACK_INFO_SCROLL_NAME = "TrackInfoScrollY";
    static final String STATUS_TEXT_NAME = "StatusText";
    static final String START_PROGRESS_WHEN_ACTION_READY_NAME = "StartProgressWhenActionReady";
    static final String NEED_REFRESH_ACTION_NAME = "NeedRefreshAction";
    static final String PLAYLIST_IS_EXPANDABLE_NAME = "PlaylistIsExpandable";
    /**
     * Intent extra with the index of a track to start once both the playlist and the service are
     * ready; -1 means no auto-play.
     */
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Ids for the managed showDialog mechanism. The progress dialog starts a metadata fetch in
     * onPrepareDialog and is swapped for the info dialog by showTrackInfo once the result is in.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept so other code can compare it with the no-track
     * placeholder and so the title survives recreation through the saved-state bundle.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; callers guard against null, since
     * broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the bindService result in onStart and by the connection callback; onStop unbinds
     * only when it is true and then clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated view of the track info dialog.
     */
    View trackInfoView;
    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can fill the dialog on
     * each show and so the text and scroll offset survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch was pending, which onCreate turns
     * into a playlist load request with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri with this value, and a match skips the metadata
     * fetch; volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track resources. True sends the playlist through the
     * manager service (load, expand, save on stop, reload on restart); false builds it directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as the playlist and the service are both ready;
     * updateRecycler and onServiceConnected clear it after use.
     */
    private boolean playOnReady;
    private boolean wasRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null before the menu is built and when the menu drops the
     * refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it; saved across recreation as well.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh action; set in onCreate for expandable playlists
     * and saved in the bundle.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, looked up in onCreate when still -1 and used in the share text
     * fallback.
     */
    int appNameResId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 when nothing is pending. They carry the request across the runtime permission
     * dialog and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyThemeColors overwrites both from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested blocks a second bindService between onStart and the connection
     * callback; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the context menu entries and their handlers; initialised true and not changed anywhere
     * in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made with no Looper argument uses the constructing thread's looper, here the main
     * thread, so runnables posted from background callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Copied from the launching intent in onCreate and consumed once by updateRecycler or
     * onServiceConnected, which reset it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder and the service taken from its serviceRef; the
            // null checks below cover get() returning null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar, time and title show the service's
            // state before any playlist merging.
            updatePlaybackControls();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Merge the service's playlist with the one of this activity
            if (playlist != null && audioService != null) {
                // Three cases: a service with no playlist or an empty one adopts this activity's
                // list; a service holding the same playlist lends its object to this activity,
                // keeping its current index and state, and the adapter is rebound to it; a service
                // playing another playlist is left alone.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    final PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play index wins over playOnReady. Both are one-shot and cleared
                // after use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnReady = false;
                } else if (playOnReady) {
                    playTrack(0);
                    playOnReady = false;
                }
            }
            // Icons are refreshed even without a playlist because the modes come from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the flag false, playTrack binds again on the next play request.
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file and merges this screen's own cache file into it, then starts
     * CacheSyncTask; the task is created only after the merge so it reads the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio272938_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272938.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Shows the label on one run and hides it on the next, producing the blink;
                // stopBlinking sets it VISIBLE again when blinking ends.
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, copying the position to the seek bar and the
     * time label, then reposting itself through the seek bar. When the service stops playing it
     * just does not repost, which ends the loop.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int progress = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar gets -1, which a SeekBar clamps to
                // its minimum, and the label shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(formatTime(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Describe the given track in a String so it can be shared with other apps.
     *
     * @param item The AudioItem to describe
     * @return A description of the item
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String itemText = item.title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // Adds the non-empty album, artist and year in parentheses. For example an empty
                // album, artist "Ann" and year "1999" give "Title (Ann, 1999)"; with all three
                // empty no parentheses are added.
                if (gotAlbum || gotArtist || gotYear) {
                    itemText += " (";
                    if (gotAlbum) {
                        itemText += album;
                        if (gotArtist)
                            itemText += ", " + artist;
                        if (gotYear)
                            itemText += ", " + year;
                    } else {
                        if (gotArtist) {
                            itemText += artist;
                            if (gotYear)
                                itemText += ", " + year;
                        } else if (gotYear)
                            itemText += year;
                    }
                    itemText += ")";
                }
                // Shareable items also get their uri, separated by a space; itemText always holds
                // the title here, so the space is always added.
                if (item.isShareable()) {
                    if (itemText.length() > 0)
                        itemText += " ";
                    itemText += item.uri;
                }
                text = itemText;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // The text is always passed through the listening_to format, with an empty argument when
        // the item had no title and no uri.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets the chosen track as a system sound once writing to external storage is allowed. type 1,
     * 2 and 3 mean ringtone, notification and alarm and double as the permission request code, so
     * onRequestPermissionsResult finishes the same job. Without the permission it shows a
     * rationale dialog or asks directly; with it, it calls setAsSound at once.
     */
    private void onTrackSelectedPermission(int type, int trackIndex) {
        // Stored before any dialog so its callbacks and the permission result can find the type
        // and track.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code becomes the request code, so the result
                                        // arrives at the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Audio272938.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // The negative button and cancelling the dialog both drop
                                        // the pending request, so a later result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: act now. An unknown type does nothing, and the pending
            // values are cleared in every case.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis goes in the
     * MAX_AGE_MILLISECS extra: onCreate passes 0 while track info is involved, otherwise 1440 * 60
     * * 1000 = 86,400,000.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        final Intent managerIntent = new Intent(
                "com.velroria.lagucinta.Audio272938.PlaylistManager.action.LOAD",
                null,
                this,
                Audio272938_PlaylistManager.class);
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
                "Audio272938_playlist.json");
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Fills the dialog fields for a track from stream metadata. With usable info, the title gains
     * the song title after a blank line and the shoutcast section lists online status, current and
     * unique listeners, peak, maximum and bitrate, one per line; otherwise it gets only the item's
     * title and an empty shoutcast section. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        final String text;
        // StreamInfo.empty() is compared by reference, so that shared instance works as the
        // no-data marker.
        if (info != null && info != StreamInfo.empty()) {
            final String lineFeed = System.getProperty("line.separator");
            // For example title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineFeed + lineFeed + info.getSongTitle() :
                    item.title;
            // online is read as a flag: any non-zero value picks the online text.
            text = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    lineFeed +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineFeed +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineFeed +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineFeed +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to uiHandler so it runs on the
     * main thread whatever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and drops the managed instance,
                    // so the next showDialog builds a new one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the info view only while
                    // showingTrackInfo is true; the scroll offset is reset so a new dialog opens
                    // at the top.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Update the shuffle icon depending on the given shuffle mode.
     *
     * @param mode The mode of the playlist, which can be SHUFFLE or SEQUENTIAL
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and only tints it with the active colour; SEQUENTIAL
        // and any other mode restore the shuffle drawable with the inactive tint.
        final ImageButton button =
                findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Set a new shuffle mode for the current list.
     *
     * @param mode    Playlist.ShuffleMode.SHUFFLE or SEQUENTIAL
     * @param message A message to display in a Toast, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to both this playlist and the service's. The service playlist is shuffled
        // only when no activity playlist exists or hasSameOrder says its order differs from the
        // one just shuffled here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, which getShuffleMode reads back, so the icon and menu checks
        // follow this value; commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat icon according to the given repeat mode.
     *
     * @param mode Playlist.RepeatMode.ALL_TRACKS, ONE_TRACK or OFF
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one
        // drawable with the active tint, and ALL_TRACKS the plain drawable with the active tint.
        final ImageView indicator =
                findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Set a new repeat mode for the current list and update the repeat icon.
     *
     * @param mode    Playlist.RepeatMode.ALL_TRACKS, ONE_TRACK or OFF
     * @param message A message to display in a Toast, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the service gets the repeat mode through its own setter rather than
        // through its playlist; the mode is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, so callers tell them apart by which
        // (BUTTON_POSITIVE or not); the cancel listener covers back-press and touches outside the
        // dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this playlist; otherwise play shows, so a
        // screen for another playlist offers play. Both views are looked up lazily and cached.
        final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static, taking the activity explicitly, so CacheSyncTask can call it from its background
     * thread. True only with a bound cache service, a non-empty name, and a file existing at the
     * cache service's path for that name.
     */
    private static boolean isCachedFile(Audio272938 activity, String title) {
        return (activity.cacheService != null && title != null && title.length() > 0 &&
                new File(activity.cacheService.getCachedPath(title)).exists());
    }

    private boolean isNewHtml(String url) {
        // A null uri counts as not new, so such a live stream skips the fetch and shows empty
        // info.
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millisecs) {
        return TimeFormat.format(millisecs);
    }

    /**
     * On API 23 and later, writing system settings such as the default sounds is granted on a
     * system screen rather than by a runtime dialog. After confirmation this opens that screen for
     * the app's package with request code 50, and onActivityResult resumes the pending job if it
     * was granted.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velroria.lagucinta"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hand the loaded playlist to the audio service, keeping the playback
     * position when the service still plays the same playlist.
     */
    private void mergeTrackPlayback(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.cacheCurrentIndex();
                // When the service already holds the activity's current playlist object, no index
                // mapping is needed. Otherwise only a service playlist that isSamePlaylist with
                // the new one is merged; a different playlist returns at once and the service is
                // left untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when it points at the item
                    // the service plays; otherwise that item is searched in the new playlist,
                    // first by item, then by uri. For example, the playing track at index 4 before
                    // a refresh but at 2 afterwards gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied to the new playlist whenever the service
                // had a playlist and no early return happened.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new playlist whenever it is bound and the early return did
            // not fire, including when it had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * overrideColor -1 means take the active colour from the toolbar theme's text colour; any
     * other value is used directly. With -1 and no toolbar theme, activeColor keeps its previous
     * value. The inactive colour is derived from the active one through the toolbar theme, or
     * equals it when there is none.
     */
    private void applyThemeColors(int overrideColor) {
        if (overrideColor == -1) {
            final int toolbarTheme =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                overrideColor = activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
        } else {
            activeColor = overrideColor;
        }
        inactiveColor = activeColor;
        final int toolbarTheme =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        // Play, pause, previous, next, title and times take the active colour; shuffle and repeat
        // start inactive until updateShuffleIcon and updateRepeatIcon retint them from the stored
        // modes.
        ImageView btn = findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);
        btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Set an audio-file as the ringtone, notification sound or alarm sound.
     */
    private void setAsSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, then for ringtones only, a phone. Each failure shows its own toast. The work
        // itself goes to SetRingtoneService with the item, the playlist's audio folder and the
        // RingtoneManager type.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                final AudioItem item =
                        playlist.isValidIndex(trackIndex) ?
                                playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone needs a phone.
                    if (hasTelephony() ||
                            type != RingtoneManager.TYPE_RINGTONE) {

                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.velroria.lagucinta.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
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
     * Launch the specified track and start playing.
     */
    private void playTrack(int position) {
        // The index is set on the playlist first, so the service, which receives the same playlist
        // object, starts there. The item is read from the adapter at the same position and nothing
        // happens when it is missing or the service is unbound.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            // startService delivers the PLAY action with the index and keeps the service running
            // independently of the binding.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling the cached view makes setTrackTitle look it up again on its next call.
            trackTitleView = null;
            // When the connection has gone, the same intent binds again and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
     * callers pass only the types setAsSound receives.
     */
    private String getSoundTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText changes even when the view cannot be found, so comparisons and the saved
        // state follow the intended title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Ask the playlist manager service to expand the playlist from the
     * track resources and save it afterwards.
     */
    private void expandPlaylist() {
        final Intent managerIntent = new Intent(
                "com.velroria.lagucinta.Audio272938.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio272938_PlaylistManager.class);

        // A playlist carrying only the id, the modes and the owner class, without tracks added, is
        // set as the manager's current playlist before the EXPAND request; the intent gives the
        // manager the four resource array ids and the file to save to.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio272938/playlist_756333_591227_272938";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio272938_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272938_track_files);
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272938_track_titles);
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272938_track_descriptions);
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272938_track_types);
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
                "Audio272938_playlist.json");
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. Restores the scroll
     * position saved under listIndex by savePlaylistPosition, 0 when absent. Then it may start a
     * pending auto-play track or track 0.
     */
    private void updateRecycler() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, // context
                            this, // listener
                            this, // ContextMenuListener
                            playlist,
                            R.layout.audio_list_row_audio272938));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Without a bound service the pending request stays for onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    // The auto-play index is dropped even when playback was not started, so it
                    // cannot fire later.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnReady) {
                final boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, and playOnReady is already false, so there is
                // nothing to clear.
                return;
            }
            playOnReady = false;
        }
    }

    /**
     * Get the SharedPreferences to use for this activity.
     */
    private SharedPreferences getPrefs() {
        // A named preference file shared by every activity that uses this name, unlike
        // getPreferences in updateRecycler and savePlaylistPosition, which is private to this
        // activity class.
        return getSharedPreferences("com.velroria.lagucinta.AudioActivity",
                MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // With preferences present the stored name wins, with OFF when none is stored; valueOf
        // throws if the stored string is not a RepeatMode name. The playlist, service and OFF
        // fallbacks apply only when getPrefs returns null.
        final Playlist.RepeatMode mode =
                prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getDefaultRepeatMode();
            } else
                return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // Same scheme as getRepeatMode: the stored PLAYLIST_MODE name, SEQUENTIAL by default, and
        // the playlist, service and SEQUENTIAL fallbacks only without preferences.
        final Playlist.ShuffleMode mode =
                prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getDefaultShuffleMode();
            } else
                return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, together with
            // the playlist's playback state name and current index.
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
        // False while unbound, without a playlist, or when the service plays another playlist; it
        // gates service broadcasts, the pause button and where prev and next are sent.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so no user step
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Check whether the device supports telephony.
     *
     * @return True if a telephony manager with a phone type is present, or none can be obtained
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so ringtone entries still
        // appear.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Spin the refresh action while the playlist is being refreshed.
     */
    private void startRefreshAnimation() {
        // Expands the refresh item's action view while the menu exists; otherwise
        // refreshInProgress asks onCreateOptionsMenu to do it once the menu is built.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    private void resetSeekBar() {
        // Looked up lazily because onStop nulls the cached seek bar.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Re-syncs the controls with the service. Playing this playlist: enables the bar; when a track
     * is loaded, sets max to the duration, shows position and total time, fills a missing title
     * and restarts polling while playing; then installs the seek listener and sets the buttons.
     * Otherwise resets bar and times to 0:00, shows the no-track text, stops blinking and redraws
     * the list.
     */
    private void updatePlaybackControls() {
        // Looked up again on every call since onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when none or the placeholder is showing, so an
                    // error message or a newer title stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    final int progress = audioService.getCurrentPosition();
                    final String timeText;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    final int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(duration != -1 ? formatTime(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar bar,
                                                          int i, boolean fromUser) {
                                // Only drags by the user seek, and only while this playlist plays;
                                // the time label follows the thumb in both cases.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(i);
                                    setCurrentTimeText(formatTime(i));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) { }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) { }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is passed to the manager
     * through setCurrentPlaylist before the SAVE request starts.
     */
    private void savePlaylist() {
        final Intent managerIntent = new Intent(
                "com.velroria.lagucinta.Audio272938.PlaylistManager.action.SAVE",
                null,
                this,
                Audio272938_PlaylistManager.class);
        managerIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
                "Audio272938_playlist.json");
        Audio272938_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Does nothing while currentTimeView has not been looked up yet; setCurrentTimeText does
        // that lazily.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // CacheMenu receives the service's playback state only for the track that is current
            // in the playlist the service plays; other rows get null.
            boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            CacheMenu.addEntries(menu, position, item, cacheService, isCurrent ? audioService.getPlaybackState() : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272938_activity_title);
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
        // Class names of the screens that count as parents, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continue setting a sound once the user has allowed writing the system settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the setting was
        // granted, the pending job restarts at onTrackSelectedPermission, which may still ask for
        // storage permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    onTrackSelectedPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service first, so the service plays this list even
            // if it held another, and starts at the playlist's current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    playIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                final Intent intent;
                // Previous and next go to the service only while it plays this playlist; otherwise
                // they just move this playlist's current index and redraw the list, so the next
                // play starts from the new track.
                if (isPlayingThisPlaylist()) {
                    intent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                final Intent intent;
                if (isPlayingThisPlaylist()) {
                    intent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, reading the stored mode, and
                // shows a toast for the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast at each step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 is not a track entry and goes to the superclass.
        if (id == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        Intent intent;
        // The group id picks the action and the item id is the track index. A case that breaks out
        // ends at the final return true, so the event counts as handled even when nothing was
        // done.
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        trackInfoItem = playlistItem;
                        // Only the item is stored; onPrepareDialog of the progress dialog starts
                        // the fetch for it.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;

            case 1:
                if (!ringtoneEnabled)
                    break;
                // Sound entries first secure the write-settings permission, then storage through
                // onTrackSelectedPermission, before setAsSound runs.
                if (canWriteSettings()) {
                    onTrackSelectedPermission(1, id);
                } else
                    requestWriteSettingsPermission(1, id);
                return true;

            case 2:
                if (!notificationEnabled)
                    break;
                if (canWriteSettings()) {
                    onTrackSelectedPermission(2, id);
                } else
                    requestWriteSettingsPermission(2, id);
                return true;

            case 3:
                if (!alarmEnabled)
                    break;
                if (canWriteSettings()) {
                    onTrackSelectedPermission(3, id);
                } else
                    requestWriteSettingsPermission(3, id);
                return true;

            case 4:
                if (!shareEnabled)
                    break;
                intent = null;
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        String text = describeTrack(playlistItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to,
                                    AndroidUtils.getAppName(this, appNameResId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;

            // Download and play: a PLAY intent for this track, carrying the playlist id, manager
            // prefix, title and a PendingIntent for a playlist LOAD request, is wrapped in a
            // PendingIntent and handed to the cache service to fire once the download finishes.
            // Live streams and non-cacheable items are skipped.
            case CacheMenu.GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the two wrappers are created as separate entries.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = playlistItem.title;
                        final Intent playIntent = new Intent("com.velroria.lagucinta.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272938_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velroria.lagucinta.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio272938_PlaylistManager.createLoadIntent(this,
                                "Audio272938_playlist.json");
                        playIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise an equivalent
                        // DOWNLOAD intent with the same autoplay intent starts it.
                        if (cacheService != null) {
                            cacheService.startDownload(playlistItem.uri, false, true, autoplayIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case CacheMenu.GROUP_ADD_TO_CACHE:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);
                    // Adds the track to the cache without playing it, directly through a bound
                    // cache service or by starting it with a DOWNLOAD intent whose AUTOPLAY extra
                    // is false.
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(playlistItem.uri);
                            return true;
                        }
                        intent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                        intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case CacheMenu.GROUP_STOP_CACHE:
                // Cancelling a download needs a bound cache service; without one the case breaks
                // and still returns true.
                if (playlist != null && cacheService != null) {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                        return true;
                    }
                }
                break;

            case CacheMenu.GROUP_PLAY:
            // Play and resume both restart the track through playTrack.
            case CacheMenu.GROUP_RESUME:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case CacheMenu.GROUP_PAUSE:
                // Pause and stop act only on the track that is current in the playlist the service
                // plays; resumePosition and resume playback are cleared first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case CacheMenu.GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // For the service's current track the player seeks to 0 and the stored progress is
            // zeroed; for other tracks only the cache service's stored progress is reset. true is
            // returned early only when the list was redrawn, otherwise the case breaks and ends at
            // return true.
            case CacheMenu.GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean recyclerDirty = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(id), 0);
                        }
                        recyclerDirty = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(id), 0);
                        recyclerDirty = true;
                    }
                    if (recyclerDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case CacheMenu.GROUP_DELETE_CACHE:
                // Deletes the cached copy, directly through a bound cache service or by starting
                // it with a DELETE intent.
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(playlistItem.uri);
                            return true;
                        }
                        intent = new Intent("com.velroria.lagucinta.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean gettingTrackInfo = false;
        setToolbarTitle(R.string.Audio272938_activity_title);
        // The control bar is inflated into the ViewStub; with NO_ID as inflated id the inflated
        // root keeps its own id, so its child ids such as play and pause are found below.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AndroidUtils.getAppNameId(this);
        // Restores the dialog content, title, refresh flags and expandable flag written by
        // onSaveInstanceState; a saved trackInfoItem means a fetch was pending when the old
        // instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_NAME);
            lastBadHtml =
                    savedInstanceState.getString(SAVED_7_HTML_NAME);

            trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM_NAME);
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_NAME);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_NAME);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_NAME);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_NAME);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_NAME);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_NAME);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_NAME, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_NAME);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY_NAME);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_NAME);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_NAME);
        }

        // Get the signal to auto-play on arrival
        Intent intent = getIntent();
        if (intent != null) {
            // Consumed by updateRecycler or onServiceConnected, whichever first runs with both the
            // playlist and the service present.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playOnReady = false;
        // If the manager is not loading, an expandable playlist is loaded asynchronously and the
        // refresh action shown, while a fixed one is built here from the resource arrays and shown
        // at once. If it is loading, the result arrives by broadcast; expandability is recomputed
        // only on a fresh start, and a running expansion restarts the spinner.
        if (!Audio272938_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272938_track_types, R.array.Audio272938_track_files);
            if (playlistExpandable) {
                // This triggers the action menu to show the Refresh action
                needRefresh = true;
                // A max age of 0 while track info is shown or being fetched, otherwise 1440 * 60 *
                // 1000 = 86,400,000 milliseconds.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ?
                        0 : 1440 * 60 * 1000L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio272938/playlist_756333_591227_272938";
                final Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio272938_track_files,
                        R.array.Audio272938_track_titles,
                        R.array.Audio272938_track_descriptions,
                        R.array.Audio272938_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecycler();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272938_track_types, R.array.Audio272938_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio272938_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Create the track information dialog and its progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset; closing by OK or cancel clears
                // showingTrackInfo so it is not restored.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch with
                        // interruption and forgets the task and item, so AsyncTask does not
                        // deliver its result through onPostExecute.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareMenuVisible the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh action stays only while needRefresh is set; refreshItem is captured so
        // startRefreshAnimation can expand it, replaying a request made before the menu existed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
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
        AdManager.loadContentAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running fetch is cancelled so its result does not reach a destroyed activity;
        // audioService is dropped so later callbacks see an unbound service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = false;
        final int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            consume = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before the playlist is rebuilt through the manager.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consume = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                consume = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                consume = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                consume = true;
            }
        } else if (id == R.id.share) {
            // Share track info
            String text = "";
            // Prefers what the service has loaded: its now-playing text unless empty or the
            // placeholder, plus the current item's uri when shareable. Without a loaded track it
            // describes this playlist's current item, and with nothing at all falls back to
            // listening_to with the app name.
            if (audioService != null && audioService.isTrackLoaded()) {
                final String title = audioService.getNowPlayingText();
                if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to,
                        AndroidUtils.getAppName(this, appNameResId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            consume = true;
        } else if (id == R.id.shuffle_mode_off) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(stopIntent);
            }
            consume = true;
        }
        if (!consume) {
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved each time the screen leaves the foreground.
        savePlaylistPosition();
        wasRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the info dialog it fills each section and hides the
        // heading, line and text of any section whose value is empty; for the progress dialog it
        // starts the metadata fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;

            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set, which showTrackInfo and
                // the restored bundle provide.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView =
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView =
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    final View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView =
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    final View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView =
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView =
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved offset is reapplied once the view has been laid out;
                            // showTrackInfo sets it to 0 for a new dialog and onSaveInstanceState
                            // records it before recreation.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                // Run on the ScrollView's message queue once it is laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams start MetadataFetchTask on the uri unless it equals
                    // lastBadHtml, in which case empty info is shown at once. Asset tracks are
                    // read through an AssetFileDescriptor by AssetMetadataTask; other tracks go to
                    // StreamInfoTask by uri.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            final MetadataFetchTask loader =
                                    new MetadataFetchTask(new AudioTrackLoadListener(this, item));
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoCallback listener = new AudioInfoReadyCallback(this, item);
                        if (item.isAsset()) {
                            final AssetMetadataTask task =
                                    new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                final String fileName = item.uri;
                                final String folder = playlist != null ? playlist.audioFolder : null;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3",
                                // while a null or empty folder leaves "a.mp3", as does a playlist still
                                // loading after recreation.
                                final String assetPath = folder != null && !"".equals(folder) ?
                                        folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException iex) {
                                iex.printStackTrace();
                                // Clearing the fetch state lets a later request start afresh after
                                // the asset could not be opened.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null)
                                    // Show what is known about the track without its metadata
                                    uiHandler.post(new AudioInfoFallbackTask(this, item));
                            }
                        } else {
                            final StreamInfoTask task =
                                    new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up, so the progress dialog is removed
                    // on the next main-thread turn and a toast tells so.
                    if (uiHandler != null)
                        uiHandler.post(new AudioInfoErrorTask(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes, so the menu
        // reflects preferences each time it opens; any unexpected repeat mode checks the off
        // entry.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem mi =
                        shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem mi = repeatMenu.findItem(menuId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the sound types passed by onTrackSelectedPermission; on a grant the
        // pending track gets that sound. An empty result array, as on a cancelled request, counts
        // as denied.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including denials and codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state an expandable playlist is refreshed from the manager's
        // last status: EXPANDED triggers a new expansion, SAVED a load with a max age of
        // 86,400,000 milliseconds, and any other status leaves it alone.
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio272938_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1440 * 60 * 1000L;
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Store the program state for later retrieval.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // trackInfoItem is saved only while a fetch is pending, which onCreate reads back to learn
        // the fetch was interrupted.
        if (trackInfoItem != null)
            state.putParcelable(TRACK_INFO_ITEM_NAME, trackInfoItem);
        state.putString(SAVED_7_HTML_NAME, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO_NAME, showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it shows; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_NAME, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_NAME, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_NAME, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_NAME, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_NAME, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_NAME, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_NAME, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_NAME, refreshInProgress);
        state.putBoolean(NEED_REFRESH_ACTION_NAME, needRefresh);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_NAME, playlistExpandable);
        state.putString(STATUS_TEXT_NAME, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start: serviceBindRequested blocks a second bind until onStop.
        // The cache bind's return value becomes cacheBound, so a failed bind is not unbound later.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Start and connect to the player service
            Intent playerIntent = new Intent("com.velroria.lagucinta.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, pairing with onStop, which
        // unregisters it and sets it to null.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.velroria.lagucinta.broadcast.STATE_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.POSITION_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.TRACK_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velroria.lagucinta.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velroria.lagucinta.Audio272938.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Update seek bar and other controls
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Audio272938_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding runs even when only a bind was requested, because the connection is registered
        // by the bindService call itself.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again on next use; stopping the spinner also
        // clears refreshInProgress.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // With a primary colour the control bar takes it as background; the secondary colour
        // becomes the active tint, and -1 makes applyThemeColors use the toolbar theme instead.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout layout =
                    findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache state of the playlist items in line with the cached
     * files and the current playback.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields from
         * the background thread.
         */
        Audio272938 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean dirty = false;
            if (playlist != null && activity.cacheService != null) {
                // Two settings steer the sync: the cache setting decides whether a file on disk
                // counts as downloaded, and the auto-download setting decides whether QUEUED items
                // are downloaded now.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // With a bound player the loop also clears stale playing marks and sets the
                // current track's state; without one it only reconciles the downloaded flags.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.cacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // An in-cache entry stays so only with caching on and its file
                            // present, else it is marked not downloaded. A DOWNLOADED entry not in
                            // cache becomes in-cache when the file is there and resets to NONE
                            // otherwise; for example, one whose file was deleted goes back to
                            // NONE.
                            if (cacheItem.inCache) {
                                if (!(autoCache && isCachedFile(activity, cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && isCachedFile(activity, cacheItem.fileName))
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                dirty = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrent)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The current track is marked STREAMING, PLAYING or PAUSED from the
                        // service; when the service neither plays nor is paused, continue skips
                        // setting dirty.
                        if (isSamePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else
                                continue;
                            dirty = true;
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String uri = item.uri;
                        if (activity.cacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.inCache) {
                                // Same reconciliation as with a player, written with continue: a
                                // consistent entry is skipped without marking dirty.
                                if (autoCache && isCachedFile(activity, cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (autoCache && isCachedFile(activity, cacheItem.fileName))
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            dirty = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // Runs on the UI thread; a cancelled task, a null recycler or an unchanged cache skips
            // the redraw.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
