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
 * Serves as the click listener for the player buttons and as both the item-click and the
 * context-menu listener of PlaylistAdapter. refreshPlaylistAdapter passes this activity into the
 * adapter for each of those roles.
 */
public class Audio273214 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so every instance of this screen shares one navigator. isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentNavigator parentChecker
        = new AndromoActivity.ParentNavigator();
    /**
     * Last text put into the track title view, set only through setTrackTitle. It is saved with
     * the instance state and re-shown in onCreate, and several paths compare it with the no_track
     * string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created each time the cache service connects, and cancelled and cleared in onStop so a
     * finished screen gets no list refresh.
     */
    private Audio273214.CacheSyncTask syncTask;
    /**
     * Inflated when dialog 2 is first created and kept afterwards. onPrepareDialog and
     * onSaveInstanceState look up child views in it, and both skip that work while it is still
     * null.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog (dialog 2). showTrackInfo fills these fields,
     * onPrepareDialog reads them, and they are saved to and restored from the bundle, so a
     * recreated activity shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while progress dialog 3 waits for a
     * metadata task, and it is saved as a parcelable so that onPrepareDialog can start the fetch
     * again after recreation. showTrackInfo, a dialog cancel, an asset open failure and onDestroy
     * clear it.
     */
    AudioItem trackItemPending;
    /**
     * The one metadata task currently running, either fetch, asset or stream. Starting a new fetch
     * replaces it; a cancel of dialog 3 or onDestroy cancels it with interruption and drops it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL checked by isNewHtml: a live stream whose URI equals this value shows its basic info
     * without another fetch. It is volatile so that a write made on another thread is seen by the
     * UI thread, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager's expansion step. It decides between
     * loading and building the playlist directly in onCreate, and whether onRestart and onStop
     * talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist exist. onServiceConnected
     * and refreshPlaylistAdapter clear it after acting on it, so it fires at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item. startRefreshProgress and
     * stopRefreshProgress work through it; while it is null, a start request is remembered in
     * refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and it is saved with the instance state because the menu is rebuilt after recreation.
     */
    private boolean refreshEnabled;
    /**
     * True while the track info dialog should show its content. showTrackInfo sets it, and the
     * dialog's OK and cancel handlers reset it. It is saved so onCreate can tell that the dialog
     * was open.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves the app name resource; the share fallbacks use it to name the
     * app.
     */
    int appNameResId = -1;
    /**
     * Ringtone request kept across the permission prompts: the code is 1 for ringtone, 2 for
     * notification or 3 for alarm, and pendingTrackIndex is the playlist position. -1 in either
     * field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects; nothing else in this class assigns it.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * Views found lazily and kept. seekBar and titleView are set to null in onStop and in
     * playTrack, so the next use finds them again; updatePlayerControls looks up seekBar on every
     * call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle and repeat messages update the same toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Starting tints only. applyThemeColors replaces both at the end of onCreate and again when
     * the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Each flag controls one context menu entry and also the matching branch in
     * onContextItemSelected, so a hidden option does nothing even if its group id arrives.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Controls the share item in the options menu: it is shown as an action with an icon, or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is true from the bindService call, so onStart does not bind a second time
     * while a connection is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Visibility that the blinker's next run applies to the current time view; it flips after
     * every applied run.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity. Dialog changes requested from metadata callbacks and
     * from onPrepareDialog are posted through it so they run after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; -1 until then or if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Service object taken from the binder in onServiceConnected and set to null in onDestroy.
     * Nearly every control path checks it for null first, and with it null those paths fall back
     * to local playlist changes or do nothing.
     */
    private AudioService audioService;
    /**
     * Track position from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected
     * and refreshPlaylistAdapter first has both service and playlist plays it (under its own
     * conditions) and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only the null ones, and onStop unregisters each one and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // toggles the current time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips currentTimeView between visible and invisible, which makes the time
            // blink while playback is paused. If the view has not been found yet, nothing changes,
            // including blinkVisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                    ? View.VISIBLE
                    : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection for AudioService. It brings the service and this screen's playlist into
     * agreement, redraws the controls, and carries out any pending autoplay once both exist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            // The cast takes it for granted that the bound service returns a LocalBinder, and
            // serviceRef supplies the AudioService instance.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that we're connected to the service, update the UI if needed.
            updatePlayerControls();

            // If the service is already paused on this screen's playlist, the blinker is restarted
            // so that a recreated screen shows the paused state.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // When the service holds a non-empty playlist with the same tracks, the activity takes
            // the service's object, so both share one cursor and one playback state. When the
            // service has no playlist or an empty one, the activity's playlist is given to it.
            // When the service holds a different non-empty playlist, neither side changes here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // adopt the service's playlist if it holds the same tracks
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        // The adapter is pointed at the adopted object too, so the rows show the
                        // service's current track and states.
                        PlaylistAdapter pladapter
                            = (PlaylistAdapter) playlistView.getAdapter();
                        if (pladapter != null) {
                            pladapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }

                // A track named in the launch intent wins over the plain autoplay request. Both
                // are cleared right away, so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the saved preferences, not from either playlist
            // object, matching what the menus and toggles read.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Connection for AudioCacheService. On connect it prepares the cache records and starts a
     * CacheSyncTask that checks the playlist's cache entries against the files and the playback
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service)
                .serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, and then this screen's own cache file is
            // loaded and merged. The sync task starts only after both calls, so it reads the
            // merged records.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio273214_cache.dat");
            // The task reads everything through its activity field, so that field must be set
            // before execute starts doInBackground.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio273214.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect clears cacheBound so that onStop does not unbind again, and drops
            // trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is not bound,
        // is ignored before any playlist change.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the track position, which onContextItemSelected reads back with
        // getItemId. Group ids pick the action: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share, with the CacheMenu groups added last. A position outside the
        // playlist produces an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and telephony; notification, alarm and share
            // need only their flags.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // isCurrent is true only when the service plays this playlist and this row is its
            // current track. Only then does CacheMenu get a playback state; otherwise it gets
            // null, so play, pause and stop choices reflect the live state only for the row that
            // is playing.
            boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            CacheMenu.addEntries(menu, position, item, cacheService, isCurrent ? audioService.getPlaybackState() : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273214_activity_title);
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
        return parentChecker.isReachable(this,
            "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. If the permission is now granted and a request is still pending,
        // the flow moves on to the storage permission step. If it was refused, the pending request
        // is dropped. Other codes go only to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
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
    public void onClick(View v) {
        // A null view is ignored. Each case sends an intent to the service class, so playback
        // changes arrive through its start path and not through direct method calls.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play gives the service this screen's playlist and asks it to play the playlist's
            // current index, or 0 when there is no playlist. resumePosition is reset beforehand.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop are sent whenever the service is bound, whichever playlist it is
            // playing.
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            // If the service is playing this playlist, it does the skip. Otherwise only the local
            // cursor moves back and the list is redrawn so that the highlight follows; no playback
            // starts. Without a playlist a toast is shown.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter
                        = playlistView
                            .getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                }
                break;
            // Same three-way choice as prev. The local advance is tagged MANUAL so the playlist
            // can tell a user skip from an automatic advance.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter recyclerAdapter
                        = playlistView
                            .getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE using the saved mode, not the playlist's
            // field, and shows a toast that names the new state.
            case R.id.indicator_shuffle:
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, a saved ALL_TRACKS
                // becomes OFF and the toast reads repeat_is_off.
                Playlist.RepeatMode mode
                    = getSavedRepeatMode();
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
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateItemContextMenu stored the track position as the item id. An id of -1 is passed
        // to the superclass without looking at the group.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 are ringtone, notification and alarm, and the group id becomes the
            // request code. With write-settings permission the flow moves on to the storage
            // permission check; without it, the user is asked to grant write settings first.
            // Either way the pending code and index are stored for the callback that comes later.
            case 1: // ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2: // notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3: // alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            // The share text comes from buildListeningText, with the app name used when that text
            // is empty. A missing item or playlist shows a toast and starts no chooser, because
            // the intent stays null.
            case 4: // share
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem
                            = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            final String listeningText
                                = buildListeningText(playlistItem);
                            final String text = listeningText.length() != 0
                                ? listeningText
                                : getString(R.string.listening_to,
                                    AndroidUtils.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Only records the item and opens progress dialog 3. onPrepareDialog starts the
            // metadata task, and showTrackInfo later replaces dialog 3 with the info dialog.
            case 6: // track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        trackItemPending = playlistItem;
                        showDialog(3);
                        // The rest of the track info is shown via a call back from
                        // metadata retrieval task or asset task.
                    }
                }
                return true;
            // Downloads the track and plays it when ready. It applies only to cacheable items that
            // are not live streams; other items are ignored without a message.
            case CacheMenu.GROUP_DOWNLOAD_AND_PLAY: // play and add to cache
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                        // the pending intent starts playback once the download is ready
                        final int rc = RequestCodes.next();
                        final Playlist p = playlist;
                        final String titleString = playlistItem.title;
                        final Intent contentIntent = new Intent(
                            "com.velroria.lagucinta.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        contentIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", trackIndex);
                        contentIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            contentIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_ID", p.id);
                        }
                        contentIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio273214_PlaylistManager.getPackagePrefix());
                        if (titleString != null && !titleString.isEmpty()) {
                            contentIntent.putExtra("com.velroria.lagucinta.extra.TITLE",
                                titleString);
                        }
                        // A load intent for this screen's playlist file is wrapped in a second
                        // PendingIntent and carried inside the play intent as
                        // PLAYLIST_LOAD_INTENT.
                        final Intent loadIntent = Audio273214_PlaylistManager.createLoadIntent(
                            this,
                            "Audio273214_playlist.json");

                        contentIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0));
                        PendingIntent resultPendingIntent
                            = PendingIntent.getService(this,
                                rc, contentIntent, 0);
                        // If the cache service is bound, startDownload is called directly without
                        // adding a duplicate and with downloading started. Otherwise the service
                        // is started with a DOWNLOAD intent that carries the URI, AUTOPLAY true
                        // and the same pending intent. Both routes hand over one play intent for
                        // the finished download.
                        if (resultPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(playlistItem.uri,
                                    false, // addDuplicate
                                    true, // startDownloading
                                    resultPendingIntent);
                            } else {
                                // the service is not bound, so start the
                                // service directly
                                Intent intent
                                    = new Intent(
                                        "com.velroria.lagucinta.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", true);
                                intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY_INTENT",
                                    resultPendingIntent);

                                startService(intent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                return true;
            // Queues the download without autoplay. It is a direct download() call when the cache
            // service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false. Live streams and
            // items that cannot be cached are skipped.
            case CacheMenu.GROUP_ADD_TO_CACHE: // add to cache
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
                        // add url/rowid to download queue; don't autoplay
                        if (cacheService != null) {
                            cacheService.download(playlistItem.uri);
                        } else {
                            final Intent srvcIntent = new Intent(
                                "com.velroria.lagucinta.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            srvcIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                            srvcIntent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", false);
                            startService(srvcIntent);
                        }
                    }
                }
                return true;
            // Cancelling works only while the cache service is bound; unlike adding or deleting,
            // there is no intent route here.
            case CacheMenu.GROUP_STOP_CACHE: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                return true;
            // Play and resume both go through playTrack, which hands the playlist to the service
            // and starts at the chosen index.
            case CacheMenu.GROUP_PLAY:
            case CacheMenu.GROUP_RESUME: // play
                playTrack(trackIndex);
                getEventAction();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the service's current track on this
            // playlist; choosing them on any other row does nothing.
            case CacheMenu.GROUP_PAUSE: // pause
                if (playlist != null && audioService != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        startService(intent);
                    }
                }
                return true;
            case CacheMenu.GROUP_STOP: // stop
                if (playlist != null && audioService != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());

                        startService(intent);
                    }
                }
                return true;
            // For the row that is playing, the service seeks to 0 and, if the cache is bound, the
            // stored progress is set to 0. For any other row only the cache progress can be reset,
            // which needs the cache service. The list is redrawn only if one of these resets
            // happened.
            case CacheMenu.GROUP_RESET_POSITION: // rewind to the start
                if (playlist != null && audioService != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex),
                                    0);
                        }
                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex),
                                    0);
                            reset = true;
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the cached copy, either directly or through a DELETE intent to the cache
            // service when it is not bound.
            case CacheMenu.GROUP_DELETE_CACHE: // delete from cache
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(playlistItem.uri);
                        } else {
                            final Intent srvcIntent = new Intent(
                                "com.velroria.lagucinta.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            srvcIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                            startService(srvcIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all three receivers that onStart registers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio273214_activity_title);

        // The stub is inflated into the music controls layout. Passing View.NO_ID leaves the
        // inflated view with the id given in its layout. If inflation returns nothing, the stub is
        // hidden.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);

            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            // hide the music controls if they could not be inflated
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are found once and kept because updatePlayPauseButtons toggles them;
        // prev, next, shuffle and repeat only need this activity as their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton controlButton = findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check here and in later getAdapter calls, so the
        // layout must contain R.id.recycler.
        playlistView = findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // The app name resource is looked up once; the share fallbacks use it.
        if (appNameResId == -1) {
            appNameResId = AndroidUtils.getAppNameId(this);
        }

        boolean basicRestoreState = false;
        // basicRestoreState is true when the track info dialog was showing or a fetch was pending.
        // It makes the playlist load below use a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo
                = savedInstanceState.getBoolean("ShowingTrackInfo");
            basicRestoreState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackItemPending
                = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItemPending != null) {
                basicRestoreState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown right away, before the service connects and may replace
            // it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no autoplay. The track itself plays only
            // after the service connects or the adapter is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is neither loading nor expanding, this screen starts the work. An
        // expandable playlist is loaded from its saved file, and one that is not expandable is
        // built directly from the track resource arrays.
        if (!Audio273214_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio273214_track_types,
                R.array.Audio273214_track_files);

            if (playlistExpandable) {
                refreshEnabled = true;
                // For example, a fresh start with no dialog state passes 86400000 ms (24 h × 3600
                // s × 1000 ms). A restore with the track info dialog showing or pending passes 0.
                long ageMilliSecs = !showingTrackInfo && !basicRestoreState
                    ? 86400000L
                    : 0L;

                loadPlaylist(ageMilliSecs);
            } else {
                // build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id string, so a directly built playlist and an
                // expanded one have matching ids.
                expander.id = "Audio273214/playlist_756333_591227_273214";
                Playlist.PlaylistExpander tracks = expander
                    .addTracks(this,
                        R.array.Audio273214_track_files,
                        R.array.Audio273214_track_titles,
                        R.array.Audio273214_track_descriptions,
                        R.array.Audio273214_track_types);
                // The saved shuffle and repeat modes and the owner class name are applied before
                // build, so the built playlist starts in the modes the indicators show.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // Creates the adapter and may start the autoplay track if the service is already
                // connected.
                refreshPlaylistAdapter();
            }
        } else {
            // If the manager is already busy, its result will come back as a broadcast. Only a
            // fresh start recomputes the flags, since a restore already read them from the bundle.
            // A running expansion restarts the refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio273214_track_types,
                    R.array.Audio273214_track_files);

                refreshEnabled = playlistExpandable;
            }

            if (Audio273214_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // put/update custom content ad if applicable
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads or updates the content ad into the layout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, adLayout);

        // Keeps the current display rotation in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 is the indeterminate "getting track info"
        // progress dialog. Any other id goes to the superclass.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView so that onPrepareDialog can
                // fill it each time the dialog is shown.
                trackInfoView
                    = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                int whichButton) {
                                // Both OK and cancel reset showingTrackInfo. onPrepareDialog fills
                                // the dialog only while it is true, and onSaveInstanceState stores
                                // it for the next onCreate.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3: // track info "please wait" progress dialog
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the running task, forgets the pending item and
                        // removes dialog 3, so the next request creates a new one. With no task
                        // running, the cancel only closes the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackItemPending = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an action with a share icon; without showShareAction
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshEnabled is true. A spinner requested before
        // the menu existed (refreshSpinning) is started now that the item is available.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so its callback does not reach a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackItemPending = null;

        // With the service reference cleared, any later callback on this instance sees no service
        // and skips its service calls.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean accept = false;
        switch (item.getItemId()) {
            // Going to the current track always shows the no_current_track toast and changes
            // nothing.
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
                accept = true;
                break;
            // Refresh saves the list position and playback state first, then asks the manager to
            // expand again; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                accept = true;
                break;
            // If the service has a track loaded, the text is its now-playing text (unless that is
            // the no_track string) plus the track URI if the item is shareable. For example, text
            // "Song A" and a shareable URI u give listening_to("Song A") + " " + u. Without a
            // loaded track, the local current item is used, and the app name is the last fallback.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem
                        = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = buildListeningText(playlist.getCurrentItem());
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to,
                        AndroidUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);

                accept = true;
                break;
            }
            // Sends stop to the service; the item counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                accept = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices are applied only when a playlist exists; otherwise accept
                // stays false and the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    accept = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    accept = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    accept = true;
                }
                break;
        }// switch

        // Any item not marked as handled goes to the superclass, and its answer is returned.
        if (!accept) {
            // If we got here, the user's action was not recognized. Invoke the
            // superclass to handle it.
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

        // The list position and playback state are saved on every pause so that
        // refreshPlaylistAdapter can scroll back to the same row later.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills dialog 2 only while showingTrackInfo is set and the view exists. Each
                // field below follows the same rule: a non-empty value shows its heading, divider
                // and text, and an empty or null value hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows track_has_no_title instead of a blank
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted Runnable so it runs after layout,
                            // when the description has its height and scrollTo can reach
                            // trackInfoScrollY.
                            final ScrollView scrollView = trackInfoView.findViewById(
                                R.id.scrollview);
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
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // track info "please wait" progress dialog
                // Dialog 3 is prepared by starting the fetch for trackItemPending. Every path ends
                // either in a task whose callback calls showTrackInfo, or in a posted runnable
                // that reports the failure.
                final AudioItem item = trackItemPending;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream is fetched only if its URI differs from lastBadHtml; the
                        // listener receives the item so the result can be matched to it.
                        if (isNewHtml(item.uri)) {
                            // save the item for recreate
                            trackItemPending = item;

                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio273214TrackSelectListener(this, item));
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // the stream's metadata could not be read before, so show what is known
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // save the item for recreate
                        trackItemPending = item;

                        // Files and assets report through this callback, which receives the item
                        // the dialog was opened for.
                        TrackInfoCallback callback = new Audio273214TrackInfoCallback(this, item);

                        // Asset URIs are resolved inside the playlist's audio folder. For example,
                        // folder "songs" and URI "a.mp3" open "songs/a.mp3", and a null or empty
                        // folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                final String filename = item.uri;
                                // Non-empty path means the files are in a subfolder
                                final String path = playlist != null ? playlist.audioFolder : null;
                                final String folderFile = (path != null && !"".equals(path))
                                    ? path + "/" + filename
                                    : filename;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(folderFile)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is never started, so the
                                // task and pending item are cleared here by hand.
                                e.printStackTrace();
                                metadataTask = null;
                                trackItemPending = null;
                                // The dialog is replaced through the handler rather than here,
                                // because this code runs while dialog 3 is still being prepared
                                // for display.
                                if (handler != null) {
                                    handler.post(new Audio273214InfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other file type is read by a StreamInfoTask from its URI.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so a toast runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Audio273214ToastRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches the saved shuffle mode: SEQUENTIAL ticks
        // shuffle_mode_off, and any other mode ticks shuffle_mode_on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getSavedShuffleMode()
                    == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode
                    = getSavedRepeatMode();
                // Starts at repeat_mode_off, so that item is ticked if the switch matches no case.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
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
        String permissions[],
        int[] grantResults) {
        // Request codes come from requestRingtonePermission, where 1, 2 and 3 map to the ringtone,
        // notification and alarm types. An empty grantResults counts as denied.
        switch (requestCode) {
            // The request codes are the ones passed to requestPermissions by
            // requestRingtonePermission. Only a first result of PERMISSION_GRANTED starts the
            // service for the stored track index.
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted, refused or unknown, so a
        // later prompt starts fresh.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. EXPANDED status expands again,
        // SAVED reloads from the file if it is at most one day old, and any other status leaves
        // the current list as it is.
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio273214_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L /* 1 day */);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is in flight, so onCreate can tell from
        // its presence that dialog 3 was waiting.
        if (trackItemPending != null) {
            outState.putParcelable("GettingTrackInfo", trackItemPending);
        }

        // the last stream whose metadata could not be read
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the last
        // stored value is written.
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

        // These three flags restore the menu and spinner state that onCreate and
        // onCreateOptionsMenu read back.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The services are bound only once per start. bindRequested blocks a second bind while the
        // first is still pending, and onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The binding intent carries the START action and a player type, so the service sees
            // the same extras as for a started command.
            Intent intent = new Intent("com.velroria.lagucinta.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);

            intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // cacheBound records whether bindService accepted the request, which decides whether
            // onStop unbinds.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers the playback receiver for state, now-playing text, position, track change and
        // error broadcasts, once per start.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velroria.lagucinta.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velroria.lagucinta.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velroria.lagucinta.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velroria.lagucinta.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Registers the ringtone receiver for the ringtone service's set and error actions.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velroria.lagucinta.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Registers the receiver for the playlist manager's loaded, not loaded, saved, expanded
        // and error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter intentFilter
                = new IntentFilter("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Redraws the controls now; if the service is not bound yet, they show the idle state
        // until onServiceConnected redraws them.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so the manager's own write is not raced.
        if (playlistExpandable
                && !Audio273214_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check and suppresses its list
        // refresh.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding happens even if the connection never completed, because bindRequested alone is
        // enough.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cleared so the next use finds these views again.
        titleView = null; // refresh
        seekBar = null;

        // Collapses the refresh spinner and clears the deferred request, so a stopped screen keeps
        // no spinner state.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTitleTextColor) {
        // -1 means no swatch color; then only the theme colors are applied and the controls keep
        // their background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velroria.lagucinta.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playback broadcasts from AudioService and updates the seek bar, time, title,
     * buttons and blinking to match.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another playlist's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.velroria.lagucinta.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.velroria.lagucinta.extra.STATE");
                intent.getIntExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);

                // The state name must match an AudioService.PlaybackState constant exactly,
                // because valueOf throws on any other name.
                final AudioService.PlaybackState stateValue
                    = AudioService.PlaybackState.valueOf(state);

                switch (stateValue) {
                    // Stopped resets the seek bar and time to zero, shows the play button and
                    // stops blinking. The title is blanked unless it already shows the no_track
                    // string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopStatusBlink();

                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets progress to zero while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing redraws all controls, which also schedules progressUpdater, then
                    // shows the pause button and stops any blinking.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    default:
                        break;
                }

                // refresh the list to show the new playback state
                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.velroria.lagucinta.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while seekBar is known; it is cleared in onStop and
                // found again in updatePlayerControls.
                if (seekBar != null) {
                    int progress
                        = intent.getIntExtra("com.velroria.lagucinta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            } else if ("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A text that arrives while the service
                // is stopped becomes blank, unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.velroria.lagucinta.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.velroria.lagucinta.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velroria.lagucinta.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results, installs the new playlist in the activity, the
     * adapter and the service, and controls the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds one with the same tracks as the old local one, so it decides
                // whether the service follows the new playlist.
                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode
                    = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode
                    = getSavedShuffleMode();

                // The manager's current playlist is the loaded result. A null result leaves the
                // screen unchanged.
                Playlist newPlaylist
                    = Audio273214_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes override whatever the loaded file held, so the indicators
                    // and the playlist agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The new playlist is saved again through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();

                    // The service is given the new playlist again only in the case computed above;
                    // syncServicePlaylist has already handled the case of a matching service
                    // playlist.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerControls();

                    // If the service is paused on this playlist, blinking restarts so the paused
                    // display shows after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, because the expand intent
                // already asks the manager to save after expanding.
                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode
                    = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode
                    = getSavedShuffleMode();

                Playlist newPlaylist
                    = Audio273214_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops once expansion is done, even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.velroria.lagucinta.Audio273214.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // spinner, and other errors leave the screen as it is.
                String status = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Background pass over the playlist that brings the cache records into line with the files on
     * disk and with playback. It returns whether anything changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273214 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is updated, so the list is redrawn only when
            // something changed.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isPlayingCurrentPlaylist;

                // When isCacheEnabled is false, fileExists stays false for every record below.
                // Every cached record is then marked as not downloaded, and every DOWNLOADED
                // record is set to NONE.
                boolean isOnline = CacheSettings.isCacheEnabled();
                boolean checkQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    isPlayingCurrentPlaylist
                        = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead. That comparison never changes a result, because isCurrent is used
                    // only together with isPlayingCurrentPlaylist.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel stops the loop
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean isCurrent = item.isSameTrack(currentItem);
                            String fromUri = item.uri;
                            // Only URIs that already have a cache record are reconciled; the
                            // playback status update further down applies to the current track
                            // even without one.
                            if (activity.cacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem
                                    = activity.cacheService.getItem(fromUri);
                                // A record marked in cache whose file name is empty, or whose file
                                // is missing, is marked not downloaded.
                                if (cacheItem.inCache) {
                                    boolean fileExists = false;
                                    if (isOnline) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                                final File f = new File(
                                                    activity.cacheService
                                                        .getCachedPath(
                                                            cacheItem.fileName));

                                                fileExists = f.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not in cache is either marked
                                    // downloaded, if its file exists, or reset to NONE. Both
                                    // outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isOnline) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                    final File f = new File(
                                                        activity.cacheService
                                                            .getCachedPath(
                                                                cacheItem.fileName));

                                                    fileExists = f.exists();
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // state is read from the same CacheItem object, after the service
                                // calls above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloads on, QUEUED cacheable tracks that are
                                // not live streams are put back on the download queue.
                                if (checkQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            // add url/rowid to download queue
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on any track other than the service's
                                    // current one is set to STOPPED. For example, an earlier track
                                    // left marked PLAYING becomes STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED while paused, and no
                            // change otherwise.
                            if (isPlayingCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService
                                    .isPaused()) {
                                    activity.cacheService.setStatus(item.uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, with the same rules as
                    // above; no playback statuses are touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isLoaded(fromUri)) {
                                CacheItem cacheItem
                                    = activity.cacheService.getItem(fromUri);
                                if (cacheItem.inCache) {
                                    boolean fileExists = false;
                                    if (isOnline) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                                final File f = new File(
                                                    activity.cacheService
                                                        .getCachedPath(
                                                            cacheItem.fileName));

                                                fileExists = f.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (isOnline) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                    final File f = new File(
                                                        activity.cacheService
                                                            .getCachedPath(
                                                                cacheItem.fileName));

                                                    fileExists = f.exists();
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not touch the list, even if it finished its pass.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter recyclerAdapter = activity.playlistView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share sentence. For example, title "Song", album "A", artist "B" and an empty
     * year give "Song (A, B)". Album alone gives "Song (A)", and year alone gives "Song (2)" when
     * the year is "2". A shareable item then gets " " + URI appended. With no title the URI is
     * used alone. The result is always passed through the listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            if (item.title != null
                && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                trackName = item.title;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                if (item.isShareable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else if (item.uri != null
                && item.uri.length() > 0) {
                trackName = item.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Maps the ringtone, notification and alarm types to names. Any other value, such as request
     * code 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Returns "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is stored in statusText before the view lookup, so the saved state and the no_track
     * checks stay correct even while the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Finds the current time view once and keeps it; the blinker and stopStatusBlink act only
     * after it has been found here.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Needs mounted external storage and a valid index into the playlist. Live streams are refused
     * for every type, and a ringtone is refused on devices without telephony.
     */
    private void startRingtoneService(int pendingTrackIndex, int type) {
        // External storage must be mounted before anything else. Otherwise the toast names the
        // requested type through getRingtoneTypeName.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An index outside the playlist gives a null item and the could-not-get-item
                // toast.
                AudioItem item = playlist.isValidIndex(pendingTrackIndex)
                    ? playlist.getItem(pendingTrackIndex)
                    : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // warn if ringtone is being set without telephony hardware
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        } else {
                            // The ringtone service receives the item, the playlist's audio folder
                            // for asset lookup and the type.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_ITEM",
                                item);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Stores the request first, so the permission callback and the rationale dialog can both find
     * the type and track. If storage permission is already granted, the work runs at once and the
     * request is cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the system says a rationale should be shown, a confirm dialog explains first.
            // Only OK goes on to the permission prompt; cancel, back or any other button clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The prompt reuses pendingRequestCode as its request code, so
                                // onRequestPermissionsResult maps the result back to the right
                                // type.
                                ActivityCompat.requestPermissions(Audio273214.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the prompt opens directly, with the type 1, 2 or 3 as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (type) {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                // Request code 3 maps to the alarm type. getRingtoneTypeName accepts only the three
                // types, and throws on 3.
                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The work ran synchronously above, so nothing remains pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the write-settings permission. OK opens the system screen for this package with
     * request code 50, and onActivityResult continues the flow from the pending fields. Any other
     * answer clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent
                            = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velroria.lagucinta"));
                        startActivityForResult(intent,
                            50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * If the menu item exists, the spinner shows at once and no request is left pending. Otherwise
     * refreshSpinning records the request, and onCreateOptionsMenu starts it once the item is
     * created.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if shown and always clears any deferred start request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The local cursor moves even if playback cannot start, so the list highlight follows the tap.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter pladapter
            = (PlaylistAdapter) playlistView
                .getAdapter();
        // Playback starts only when the adapter has an item at this index and the service is
        // bound; otherwise only the cursor moves.
        if ((pladapter != null ? pladapter
            .getItem(trackIndex)
            : null) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropped so that the next title update finds the view again.
                titleView = null; // refresh title
                // If the service was never bound, binding with the same play intent delivers
                // onServiceConnected, which redraws the controls; a bound service has them redrawn
                // now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row in the activity's private preferences, using 0 when none
     * is fully visible. refreshPlaylistAdapter reads it back to scroll there, and the playlist's
     * state and index are stored beside it.
     */
    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            int listIndex
                = playlistLayoutManager
                    .findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences
                = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; the list position lives in
     * the separate activity preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velroria.lagucinta.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The local playlist is reshuffled every time SHUFFLE is chosen. The service's playlist gets
     * the same mode, and in SHUFFLE it is also shuffled unless it already has the local order. The
     * indicator, the stored preference and an optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Written with commit, so getSavedShuffleMode reads the new value straight away.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The mode goes to the service, then to the local playlist, then to the indicator and the
     * preferences. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint. The colorPrimary filter
     * set for ALL_TRACKS is replaced by the SRC_IN filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator
            = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorIndex = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorIndex = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                    colorIndex = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(colorIndex,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE only changes the tint to the active color and keeps the current icon. SEQUENTIAL and
     * any other mode reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator
            = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorIndex = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    colorIndex = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colorIndex,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the service is bound and holds a playlist with the same tracks as this
     * screen's. Most controls and the playback receiver use this as their gate.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the check passes there
     * without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(
                    Context.TELEPHONY_SERVICE);
        // Returns PHONE_TYPE_NONE for device without the telephony hardware
        return tManager == null
            || tManager.getPhoneType() !=  TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, then scrolls
     * to the row saved by savePlaybackState, or to row 0.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        PlaylistAdapter pladapter
            = (PlaylistAdapter) playlistView
                .getAdapter();
        if (pladapter == null) {
            pladapter = new PlaylistAdapter(this,
                                        this,
                                        this,
                                        playlist,
                                        R.layout.audio_list_row_audio273214);

            playlistView.setAdapter(pladapter);
        } else {
            pladapter
                .setPlaylist(playlist);
        }

        SharedPreferences preferences
            = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An autoplay request plays only if the service is stopped, or paused on another
            // playlist. It is cleared either way, so a running or paused track of this playlist is
            // never restarted by it.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist
                    = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused()
                        && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingCurrentPlaylist
                    = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused()
                        && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, with the given max age. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageMilliSecs) {
        Intent intent = new Intent(
                    "com.velroria.lagucinta.Audio273214.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio273214_PlaylistManager.class);

        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273214_playlist.json");
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliSecs);
        startService(intent);
    }

    /**
     * The playlist is set as the manager's current playlist before the service starts, so the SAVE
     * action writes this one.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                    "com.velroria.lagucinta.Audio273214.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio273214_PlaylistManager.class);

        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
            "Audio273214_playlist.json");
        Audio273214_PlaylistManager
            .setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A playlist with this screen's id, modes and owner is built without adding tracks and set as
     * the manager's current playlist. The track resource ids go in the intent, and
     * SAVE_AFTER_EXPANDING makes the manager write the result to the file. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                    "com.velroria.lagucinta.Audio273214.PlaylistManager.action.EXPAND",
                    null,
                    this.getApplicationContext(),
                    Audio273214_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio273214/playlist_756333_591227_273214";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273214_PlaylistManager
            .setCurrentPlaylist(expander.build());

        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio273214_track_files);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio273214_track_titles);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio273214_track_descriptions);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio273214_track_types);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
            "Audio273214_playlist.json");
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * A missing key gives OFF. Enum.valueOf never returns null, so the fallback to the playlist or
     * service default is used only if getPrefs returns null; a stored name that matches no
     * constant throws.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode = preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
            : null;

        if (repeatMode == null) {
            repeatMode = playlist != null
                ? playlist.repeatMode
                : (audioService != null
                    ? audioService.getDefaultRepeatMode()
                    : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default when the key is missing.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;

        if (shuffleMode == null) {
            shuffleMode = playlist != null
                ? playlist.shuffleMode
                : (audioService != null
                    ? audioService.getDefaultShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Called by the metadata callbacks. The task and pending item are cleared at once, and the
     * dialog swap is posted so dialog 3 is removed before dialog 2 is filled and shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        trackItemPending = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Any value other than null or StreamInfo.empty() fills the stream block. With
                    // a song title, the title reads: item title, a blank line, then the song. The
                    // block then lists status, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // For example, item title "Radio" and song "X" give "Radio", a blank line,
                        // then "X".
                        String newline = System.getProperty("line.separator");
                        String trackTitle = streamInfo.getSongTitle().length() > 0
                            ? item.title + newline + newline + streamInfo.getSongTitle()
                            : item.title;
                        String state = getString(streamInfo.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String description
                            = state + newline
                                + (getString(R.string.metadata_current_listeners,
                                    streamInfo.currentListeners,
                                    streamInfo.uniqueListeners)) + newline
                                + (getString(R.string.metadata_peak_listeners,
                                    streamInfo.peakListeners)) + newline
                                + (getString(R.string.metadata_max_listeners,
                                    streamInfo.maxListeners)) + newline
                                + (getString(R.string.metadata_bitrate,
                                    streamInfo.bitrate));
                        trackInfoTitle = trackTitle;
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist. A service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.cacheCurrentIndex();
                // If the service's playlist is already the object passed in, there is no index to
                // recover. If it is another object with different tracks, the method returns and
                // the service keeps its own playlist.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is still the service's current
                    // item. Otherwise the current item is searched for in the new playlist, first
                    // by item and then by URI. For example, index 4 pointing at another track
                    // while the current item sits at position 2 of the new list gives 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            trackIndex = newPlaylist.indexOf(currentServiceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new playlist's cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The seek bar is looked up again on every call. If it is missing, nothing at all is updated,
     * including the buttons and the title.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service text only when it was never set, is
                    // showing no_track, or the view has not been found yet.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0 and "0:00"; likewise a duration of -1 shows a
                    // total of "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormat.format(progress);
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int totalTime = audioService.getDuration();
                    String totalTimeString = totalTime != -1
                        ? TimeFormat.format(totalTime)
                        : "0:00";
                    setTotalTimeText(totalTimeString);

                    // While playing, progressUpdater is posted to run one second later and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each update. A user drag moves the time text, but
                // it seeks only if the service still plays this playlist.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(
                            SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(
                            SeekBar seekBar) {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service or with another playlist playing, the controls show the idle
                // state with the no_track title, and the list is redrawn to clear row states.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeString = "0:00";
                setCurrentTimeText(timeString);
                setTotalTimeText(timeString);
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter recyclerAdapter = playlistView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time once a second: each run reads the position and posts itself
     * again only while the service reports playing, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinker and makes the time visible again so it does not stay hidden mid-blink.
     * Nothing happens until the time view has been found.
     */
    private void stopStatusBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button id; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * A null URL is never treated as new; any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The pause button shows only if playing is reported and the service plays this playlist;
     * otherwise play shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying
                ? View.GONE
                : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying
                ? View.VISIBLE
                : View.GONE);
        }
    }

    /**
     * -1 takes the active color from the text color of the toolbar theme, and any other value is
     * used directly. The inactive color starts equal to the active one and is then derived from
     * the theme if it has one. Player controls and times get the active tint, while shuffle and
     * repeat start inactive until their indicator updates.
     */
    private void applyThemeColors(int toolbarTitleTextColor) {
        if (toolbarTitleTextColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int accentColor
                    = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));

                activeColor = accentColor;
            }
        } else {
            activeColor = toolbarTitleTextColor;
        }
        inactiveColor = activeColor;

        // derive the inactive color from the toolbar theme
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor
                = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView imageButton = findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        imageButton = findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created with empty text and LENGTH_SHORT on
     * first use, then reused for every later message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
