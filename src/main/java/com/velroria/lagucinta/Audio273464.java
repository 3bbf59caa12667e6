/*
 * Shows one playlist as a scrollable list with a transport bar of play, pause, previous, next,
 * shuffle, repeat and a seek bar, and drives playback through a bound AudioService and cached
 * copies through a bound AudioCacheService. The playlist is built directly from resource arrays
 * when it needs no expansion. Otherwise the Audio273464_PlaylistManager service loads or expands
 * it, and PlaylistManagerReceiver adopts the result and reconciles it with the service's own
 * playlist, keeping the playing track selected. Playback state comes back as local broadcasts to
 * AudioServiceReceiver, which only reacts while the service plays this playlist. Services are
 * bound and receivers registered in onStart and released in onStop, so service fields may be null
 * at any time in between. Shuffle and repeat modes persist in shared preferences, and the pending
 * request code and track index carry a sound choice across the write-settings and storage
 * permission steps.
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

public class Audio273464 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is the maximum age passed to loadPlaylist
     * on a normal start and on restart after a save.
     */
    protected static final long TIME_TO_REFRESH_PLAYLIST = 86400000L;
    /**
     * Static, so every instance shares one navigator. It is only used by isParentReachable.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Last text given to setTrackTitle, even when no title view exists yet. It is saved as
     * "StatusText" and compared with the no-track string to decide whether the title should be
     * replaced.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy, so it stays null
     * until the first connection completes. Every use checks it first.
     */
    private AudioService audioService;
    /**
     * Holds the return of bindService for the cache service. It is cleared when the connection
     * drops or the activity unbinds in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager. onStart creates and registers them, and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once the cache service connects, and cancelled and dropped in onStop so it stops
     * walking the playlist after the activity is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Inflated once by onCreateDialog for dialog 2 and filled on every show by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState only while the
     * dialog is showing, and reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are written by showTrackInfo, shown by onPrepareDialog and saved in the
     * instance state. A recreated activity can therefore redisplay the dialog without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. When the saved state
     * still holds it, onCreate treats the fetch as interrupted and sets resumeProgress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * A live stream URI equal to this value is not queried again by onPrepareDialog. Being
     * volatile, a write from any thread is visible to the UI thread. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that the manager service must expand. It
     * decides whether onRestart reconciles with the manager and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true with no explicit auto-play track, refreshList or the service connection plays
     * track 0 and then clears it.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation at creation time, or -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * Cleared in onPause and set again in onRetainCustomNonConfigurationInstance. The platform
     * calls that method after onStop only when the activity is recreated for a configuration
     * change.
     */
    private boolean resumeAfterConfigChange;

    /**
     * Resource id of the app name, resolved in onCreate while still -1. The share text falls back
     * to this name.
     */
    protected int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu contains the refresh item, which it does only when
     * refreshNeeded is true. The spinner expands and collapses this item's action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request that arrived before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady" so the
     * request survives recreation.
     */
    private boolean refreshSpinnerOn;
    /**
     * Keeps the refresh item in the menu. It is set when the playlist is loaded or expandable
     * through the manager, and saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is on screen. The dialog's OK button and its cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It may be swapped for the service's instance when both describe the
     * same playlist, so both then share one current index.
     */
    private Playlist playlist;

    private TrackInfoLoader trackInfoLoader;

    /**
     * seekBar and trackTitleView are nulled in onStop and found again by updateControls and
     * setTrackTitle.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ringtone, notification or alarm choice (1, 2 or 3) together with the row index. Both are
     * held while the permission dialogs and system screens are open, and -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * One toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB white with alpha 0xDF (223 of 255, about 87% opaque). The default stays until
     * applyThemeColors sets a theme or swatch color.
     */
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * Color for shuffle and repeat when their mode is off. applyThemeColors derives it from
     * activeIconColor.
     */
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is true from bindService until
     * onStop unbinds. Together they stop onStart from binding a second time while a connection is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The menu flags are checked both when the context menu is built and when its items are
     * handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flips on every blink tick. It starts false, so the first tick hides the elapsed time and the
     * next shows it again.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. Dialog work that must
     * wait until after a show is posted here.
     */
    private final Handler handler = new Handler();

    /**
     * Makes the elapsed-time label flash while playback is paused. It is started for the Paused
     * state and stopped by stopTitleBlink.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                public void run() {
                    // Without the label there is nothing to toggle, so the tick is a no-op until
                    // setTimeCurrent has found the view.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying
     * is true, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position. The bar gets -1, which
                // ProgressBar clamps to its minimum, and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A color of -1 means "take the text color of the toolbar theme". When the theme attribute is
     * also missing, activeIconColor keeps its previous value. onCreate passes -1, and
     * onToolbarSwatchReady later passes the swatch's text color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleRes));
                activeIconColor = color;
            }
        }
        else {
            activeIconColor = color;
        }

        // Without a toolbar theme, the off-state indicators use the same color as the active
        // controls.
        inactiveIconColor = activeIconColor;

        int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleRes),
                    activeIconColor);
        }

        // Transport icons and both time labels use the active color. Shuffle and repeat start in
        // the inactive color until their indicators are refreshed for the current modes.
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as the -1 RecyclerView uses for no position, is ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected can find the track again.
     * The group ids mean 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4
     * share, and CacheMenu adds its own groups after these.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // An invalid position builds no entries, so no menu appears for that row.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is only offered when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone only makes sense on a device with a phone radio. setTrackAsSound checks
            // this again.
            if (ringtoneMenuEnabled && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The row counts as current only when the service plays this same playlist and the row
            // is its current index. Only then does CacheMenu receive the playback state, which
            // lets it offer pause or stop instead of play.
            boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            CacheMenu.addEntries(menu, position, audioItem, audioCacheService, isCurrent ? audioService.getPlaybackState() : null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273464_activity_title);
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
        // Asks the shared navigator whether a parent screen can be reached under the "material"
        // key, which decides whether up-navigation is offered.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission.
        switch (requestCode) {
            case 50: {
                // If the user granted the setting, the stored choice moves on to the storage
                // permission step. If not, the choice is dropped.
                if (canWriteSettings()) {
                    // Both values must still be set. Cancelling a dialog resets them to -1, and
                    // then nothing is applied.
                    if ((pendingRequestCode != -1) &&
                            (pendingTrackIndex != -1)) {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each transport button by view id. Every playback command is an intent to the service,
     * built from the service's own action strings and class.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands the service this playlist first, so the play intent's track index refers
                // to this list. With no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                // Player type 0 is sent with every play request from this screen.
                intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();

                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local cursor moves, and the list redraws to show the new current
            // row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Manual advance moves the local cursor only. Nothing plays until the user presses
                // play.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes. Any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position given in onCreateItemContextMenu, and -1 means the entry did
     * not come from a row. The app's own groups are tried first. Only when none matched are the
     * CacheMenu groups tried, and anything else goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem aItem) {
        boolean result = false;

        int itemId = aItem.getItemId();

        if (itemId != -1) {
            switch (aItem.getGroupId()) {
                // Setting a sound is a chain. Without the write-settings right, the user is first
                // sent to the system screen, and onActivityResult resumes with
                // requestSoundPermission. That method asks for storage permission, and
                // setTrackAsSound finally runs directly or from onRequestPermissionsResult.
                case 1:
                    result = true;
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    result = true;
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    result = true;
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares a plain-text line built from the row's title, album, artist, year and,
                // when shareable, its URI.
                case 4: {
                    result = true;

                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String messageText = getNowPlayingText(audioItem);
                                // When the built text is empty, "listening to" plus the app name
                                // is shared instead.
                                if (messageText.length() == 0) {
                                    String appName = AndroidUtils.getAppName(this, appNameResId);
                                    messageText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and shows progress dialog 3. The fetch itself starts in
                // onPrepareDialog, which runs each time the dialog is shown.
                case 6: {
                    result = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            if (!result) {
                switch (aItem.getGroupId()) {
                    // Downloads the track, then plays it through a PendingIntent that the cache
                    // service fires when the download is done. Live streams and items that cannot
                    // be cached are skipped.
                    case CacheMenu.GROUP_DOWNLOAD_AND_PLAY: {
                        result = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream())) {

                                // Each PendingIntent gets its own request code. Two PendingIntents
                                // for equal intents that differ only in extras would otherwise be
                                // the same object, and the second would reuse the first one's
                                // extras.
                                int actionRequestCode = RequestCodes.next();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // The play intent names the track index, playlist id and manager
                                // prefix. It also carries a second PendingIntent that reloads the
                                // playlist file, so the service can rebuild the playlist when the
                                // activity is gone.
                                Intent actionIntent = new Intent(
                                        "com.velroria.lagucinta.audio.action.PLAY", null, this, AudioService.class);

                                actionIntent.putExtra(
                                        "com.velroria.lagucinta.extra.TRACK_INDEX", itemId);
                                actionIntent.putExtra(
                                        "com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    actionIntent.putExtra(
                                            "com.velroria.lagucinta.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                actionIntent.putExtra(
                                        "com.velroria.lagucinta.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio273464_PlaylistManager.getActionPrefix());

                                if ((title != null) && (!title.isEmpty())) {
                                    actionIntent.putExtra(
                                            "com.velroria.lagucinta.extra.TITLE", title);
                                }

                                Intent playlistManagerIntent = Audio273464_PlaylistManager
                                        .createLoadIntent(this, "Audio273464_playlist.json");
                                actionIntent.putExtra(
                                        "com.velroria.lagucinta.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                playlistManagerIntent, 0));

                                PendingIntent pendingActionIntent = PendingIntent.getService(
                                        this, actionRequestCode, actionIntent, 0);
                                // With the cache service bound, the download starts directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent with
                                // autoplay set.
                                if (pendingActionIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingActionIntent);
                                    }
                                    else {
                                        Intent cacheDownloadIntent = new Intent(
                                                "com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheDownloadIntent.putExtra(
                                                "com.velroria.lagucinta.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheDownloadIntent.putExtra(
                                                "com.velroria.lagucinta.extra.AUTOPLAY", true);
                                        cacheDownloadIntent.putExtra(
                                                "com.velroria.lagucinta.extra.AUTOPLAY_INTENT",
                                                pendingActionIntent);
                                        startService(cacheDownloadIntent);
                                    }

                                    getAnalyticsEventName();

                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    result = true;
                                }
                            }
                            else {
                                result = true;
                            }
                        }
                        else {
                            result = true;
                        }
                        break;
                    }
                    // Downloads without playing, either through the bound service or a DOWNLOAD
                    // intent with autoplay false.
                    case CacheMenu.GROUP_ADD_TO_CACHE: {
                        result = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else {
                                    Intent cacheDownloadIntent = new Intent(
                                            "com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheDownloadIntent.putExtra(
                                            "com.velroria.lagucinta.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheDownloadIntent.putExtra(
                                            "com.velroria.lagucinta.extra.AUTOPLAY", false);
                                    startService(cacheDownloadIntent);
                                }

                            }
                            else {
                                result = true;
                            }
                        }
                        else {
                            result = true;
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service. There is no intent fallback, so
                    // the entry does nothing while it is unbound.
                    case CacheMenu.GROUP_STOP_CACHE: {
                        result = true;
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                            else {
                                result = true;
                            }
                        }
                        else {
                            result = true;
                        }
                        break;
                    }
                    case CacheMenu.GROUP_PLAY:
                    case CacheMenu.GROUP_RESUME:
                        result = true;
                        playTrack(itemId);

                        getAnalyticsEventName();

                        getActivityTitleForAnalytics();
                        break;
                    // Pausing only applies when the row is the current track of the playlist the
                    // service is playing. The resume flags are cleared before the pause intent is
                    // sent.
                    case CacheMenu.GROUP_PAUSE: {
                        result = true;
                        if ((audioService != null) && (playlist != null) &&
                                ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))) {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        else {
                            result = true;
                        }
                        break;
                    }
                    case CacheMenu.GROUP_STOP: {
                        result = true;
                        if ((audioService != null) && (playlist != null) &&
                                ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))) {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        else {
                            result = true;
                        }
                        break;
                    }
                    // Resets the stored progress of the row to 0. For the service's current track
                    // it also seeks playback to 0, and the list is redrawn whenever a progress
                    // record changed.
                    case CacheMenu.GROUP_RESET_POSITION: {
                        result = true;
                        if ((audioService != null) && (playlist != null)) {
                            boolean listChanged = false;
                            boolean isCurrentPlaylist =
                                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(itemId));

                            if (isCurrentPlaylist) {
                                audioService.resumePosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                                }
                                listChanged = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                                listChanged = true;
                            }

                            if (listChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        else {
                            result = true;
                        }
                        break;
                    }
                    // Deletes the cached copy, either through the bound service or a DELETE
                    // intent.
                    case CacheMenu.GROUP_DELETE_CACHE: {
                        result = true;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.uri);
                                }
                                else {
                                    Intent cacheDeleteIntent = new Intent(
                                            "com.velroria.lagucinta.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheDeleteIntent.putExtra(
                                            "com.velroria.lagucinta.extra.FROM_URI", audioItem.uri);
                                    startService(cacheDeleteIntent);
                                }
                            }
                            else {
                                result = true;
                            }
                        }
                        else {
                            result = true;
                        }
                        break;
                    }
                    default:
                        result = super.onContextItemSelected(aItem);
                        break;
                }
            }
        }
        else {
            result = super.onContextItemSelected(aItem);
        }

        return (result);
    }

    /**
     * Builds the screen and its controls, restores the state saved before recreation, and either
     * builds the playlist at once or asks the manager service to load it. Service binding waits
     * for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio273464_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            // Inflates the transport bar into the stub. With View.NO_ID as the inflated id, the
            // inflated root keeps its own id from the layout.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedControls = musicControls.inflate();
            if (inflatedControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout is expected to contain the list. Later code uses recyclerView without
        // checking it.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info fetch was in progress at save time. The playlist load then gets a
        // maximum age of 0 instead of a day.
        boolean resumeProgress = false;

        if (appNameResId == -1) {
            appNameResId = AndroidUtils.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            // Restores the dialog and refresh state under the same keys that onSaveInstanceState
            // writes.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                resumeProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title keeps an error or now-playing line visible across rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent extras = getIntent();
        if (extras != null) {
            // A non-negative "AutoPlayTrack" extra names a row to play once both the playlist and
            // the service are ready. The default -1 means none.
            autoPlayTrack = extras.getIntExtra("AutoPlayTrack", -1);
            extras.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy loading, the track arrays decide the path. A fixed playlist
        // is built here and shown at once. An expandable one is requested from the manager, and
        // the list fills when PLAYLIST_LOADED arrives.
        if (!Audio273464_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio273464_track_types,
                    R.array.Audio273464_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // This id is what isSamePlaylist compares. expandPlaylist and the manager must use
                // the same value for the service's playlist to be recognized.
                playlistExpander.id = "Audio273464/playlist_756333_591227_273464";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio273464_track_files,
                        R.array.Audio273464_track_titles,
                        R.array.Audio273464_track_descriptions,
                        R.array.Audio273464_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;

                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();

                refreshList();
            }
            else {
                // A normal start accepts a saved playlist up to a day old. While restoring an open
                // dialog or fetch, 0 is passed instead.
                long maxAgeMillis = (((!showingTrackInfo) && (!resumeProgress)) ?
                        TIME_TO_REFRESH_PLAYLIST : 0L);
                refreshNeeded = true;
                loadPlaylist(maxAgeMillis);
            }
        }
        else {
            // The manager is already loading, for example after a rotation during a load. A fresh
            // start still works out whether a refresh item is needed, and a restored start keeps
            // the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio273464_track_types,
                        R.array.Audio273464_track_files);
                refreshNeeded = playlistExpandable;
            }
            // During an expansion the spinner is requested. The menu does not exist yet, so the
            // request is stored and replayed by onCreateOptionsMenu.
            if (Audio273464_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }

        }

        int streamType = AudioManager.STREAM_MUSIC;

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(streamType);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors start from the toolbar theme. onToolbarSwatchReady may recolor them later.
        applyThemeColors(-1);

        return;
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog fills the
     * dialog on every show. Id 2 is the track info view and id 3 is the fetch progress.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch(id)
        {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                android.support.v7.app.AlertDialog trackInfoDialog = builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;

                                return;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;

                                return;
                            }
                        }).create();
                dialog = trackInfoDialog;
                break;
            }
            case 3: {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                trackInfoDialog.setMessage(message);
                trackInfoDialog.setIndeterminate(true);
                // Cancelling the progress cancels the fetch and removes the dialog, so the next
                // showDialog(3) builds it fresh. Nothing is done when no task is pending.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackInfoDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for manager-loaded playlists. Its reference is kept so the
        // spinner can be shown in it, and a spinner requested before the menu existed is started
        // now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerOn) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(
                inflater, menu, false);

        return (result);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        return;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps a late result from posting dialogs for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here set result so the base class does not also act on them. The shuffle items
     * leave result false, so they are also passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem aItem) {
        boolean result = false;

        switch (aItem.getItemId()) {
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a playlist. They pass a null message, so no
                // toast is shown.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                result = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll position and playback state, then asks the manager to rebuild the
            // playlist. PLAYLIST_EXPANDED stops the spinner again.
            case R.id.refresh: {
                result = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();

                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                result = true;

                String messageText = "";
                // A loaded track in the service is preferred. Its now-playing text is prefixed
                // with "listening to" unless it is the no-track text, and the URI is appended when
                // the item is shareable. For example "Song A" and URI u give the listening-to text
                // for "Song A", then a space and u.
                if ((audioService != null) && (audioService.isTrackLoaded())) {
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        messageText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isShareable())) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText +=
                                audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageText = getNowPlayingText(audioItem);
                }

                // When nothing describes a track, "listening to" plus the app name is shared.
                if (messageText.length() == 0) {
                    String appName = AndroidUtils.getAppName(this, appNameResId);
                    messageText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(aItem);
        }

        return (result);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Keeps the list position and current track in preferences each time the screen leaves the
        // foreground.
        savePlaybackState();

        resumeAfterConfigChange = false;
    }

    /**
     * Runs on every show of a managed dialog. For id 2 it copies the stored texts into the view;
     * for id 3 it starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Without the view, or when the dialog is not meant to be shown, the old contents
            // stay.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView detailText = trackInfoView.findViewById(R.id.title_text);
                if (detailText != null) {
                    // A missing or empty title shows the "no title" string instead.
                    detailText.setText(((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title)));
                }

                View lineView = null;

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                detailText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text. An empty value
                // hides all three with GONE, so no blank space is left in the dialog.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoArtist);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                detailText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoAlbum);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                detailText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoYear);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                detailText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoShoutcast);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                detailText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoDescription);
                        detailText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description. A scroll applied before that has no content to move
                            // within.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem currentItem = gettingTrackInfoItem;
            if (currentItem != null) {
                // Live streams are queried for stream status. Other tracks read their tags from
                // the app's assets or over the network.
                boolean updateDailyTrackInfo = currentItem.trackType.isLiveStream();

                if (updateDailyTrackInfo) {
                    // A live stream whose URI matches the last bad status page is not queried
                    // again. It gets the empty info straight away.
                    if (isNewHtml(currentItem.uri)) {
                        MetadataFetchTask task = null;

                        gettingTrackInfoItem = currentItem;
                        // The task keeps a reference in pendingTask, so cancelling the dialog or
                        // destroying the activity can stop it.
                        task = new MetadataFetchTask(new Audio273464TrackSelectListener(this, currentItem));
                        pendingTask = task;
                        task.execute(new String[] {
                                currentItem.uri
                        });
                    }
                    else {
                        showTrackInfo(currentItem, StreamInfo.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = currentItem;

                    TrackInfoCallback listener = new Audio273464TrackInfoCallback(this, currentItem);

                    // An asset path is prefixed with the playlist's audio folder when one is set.
                    // For example folder "audio" and URI "a.mp3" give "audio/a.mp3".
                    if (currentItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String fromUri = currentItem.uri;
                            String audioFolder =
                                    playlist != null ? playlist.audioFolder : null;
                            String fileUri = ((audioFolder != null) && (!"".equals(audioFolder)) ?
                                    audioFolder + "/" + fromUri : fromUri);
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // then clears the fetch state.
                            AssetFileDescriptor fd = getAssets().openFd(fileUri);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException ie) {
                            ie.printStackTrace();
                            pendingTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                // Posted because showDialog shows the dialog after onPrepareDialog
                                // returns. A replacement made inside this call would be followed
                                // by the show.
                                handler.post(new Audio273464InfoRunnable(this, currentItem));
                            }
                        }
                    }
                    else {
                        // Non-asset tracks are read from their URI in the background, and the
                        // callback receives the result.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { currentItem.uri });
                    }
                }
            }
            else {
                // With no item to query, the progress dialog is closed again on the next loop
                // turn, with a toast that no track info could be got.
                if (handler != null) {
                    handler.post(new Audio273464ToastRunnable(this));
                }
            }
        }

        return;
    }

    /**
     * Checks the radio entries that match the stored modes before the menu shows. Any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = true;

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int itemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem modeMenuItem = shuffleModeMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem modeMenuItem = repeatModeMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return (result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. The
                // same mapping appears in requestSoundPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Whatever the outcome, the stored choice is cleared afterwards, so a later result cannot
        // reuse it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-loaded playlists need this. An EXPANDED status is expanded again, and a
        // SAVED status is loaded from the file with a day's maximum age. Other statuses leave the
        // list as it is.
        if (playlistExpandable) {
            AdManager.resetAdState();

            PlaylistStatus refreshStatus = Audio273464_PlaylistManager.getStatus(this);
            if (refreshStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            else if (refreshStatus == PlaylistStatus.SAVED) {
                loadPlaylist(TIME_TO_REFRESH_PLAYLIST);
            }
        }

        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of recreation for a configuration change. onPause clears
        // the flag again.
        resumeAfterConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved only while a fetch runs. Its presence is what onCreate
        // checks to know that a fetch was interrupted.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only read while the dialog is showing. Otherwise no value is
        // written, and getInt in onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

        return;
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a second
     * onStart without an onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE starts the service if it is not running. The AudioService is reached
        // via onServiceConnected later, not here.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent service = new Intent(
                    "com.velroria.lagucinta.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
            bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
            // cacheBound takes the return value, so onStop only unbinds a binding that was
            // accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.velroria.lagucinta.broadcast.STATE_CHANGED");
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

        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(
                    "com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.velroria.lagucinta.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(
                    "com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet, so the controls first show the no-track state.
        // onServiceConnected calls updateControls again once the service is there.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the playlist through the manager unless a save is already running.
        if (playlistExpandable && !Audio273464_PlaylistManager.isSaving(this)) {
            savePlaylist();

        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when the connection completed or is still pending, and resets both flags.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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

        // Views are dropped so the next start finds them again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // Stopping also clears refreshSpinnerOn, so a spinner is not replayed after a restart.
        stopRefreshSpinner();

        return;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none, which keeps the bar's background. The text color is still
        // passed on, and a -1 there falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);

        return;
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);

        return;
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillis. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent(
                "com.velroria.lagucinta.Audio273464.PlaylistManager.action.LOAD", null,
                this, Audio273464_PlaylistManager.class);

        intent.putExtra(
                "com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
                "Audio273464_playlist.json");

        intent.putExtra(
                "com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);

        return;
    }

    /**
     * Below API 23 there is no user-granted write-settings right, so the answer there is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return (result);
    }

    /**
     * Counts as having telephony when the phone type is anything other than NONE, and also when no
     * TelephonyManager is returned.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (result);
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException, and that includes the toast paths in setTrackAsSound.
     */
    private String getSoundTypeName(final int soundType) {
        String result = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw (new IllegalArgumentException("Invalid type: " + soundType));
        }

        return (result);
    }

    /**
     * Clears the fetch state at once. The dialog swap is posted to the handler, so it runs on the
     * main thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        pendingTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removes the progress dialog before the info dialog is shown.
                    removeDialog(3);

                    String shoutcastDescription;

                    String lineDelim = System.getProperty("line.separator");
                    // With stream data, the title gets the current song after a blank line. For
                    // example item "Radio X" and song "Song" give "Radio X", an empty line, then
                    // "Song". Status, listener counts, peak, maximum and bitrate follow, one per
                    // line, in the stream status text.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        if ((streamInfo.getSongTitle().length() > 0)) {
                            trackInfoTitle = audioItem.title + lineDelim + lineDelim
                                    + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        int statusId = (streamInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastDescription = getString(statusId) + lineDelim
                                + getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + lineDelim
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineDelim
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineDelim
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        // Without stream data, only the item title and description are shown.
                        trackInfoTitle = audioItem.title;
                        shoutcastDescription = "";
                    }

                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are emptied, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }

        return;
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.velroria.lagucinta.Audio273464.PlaylistManager.action.SAVE", null, this,
                Audio273464_PlaylistManager.class);

        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273464_playlist.json");

        Audio273464_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

        return;
    }

    /**
     * A null URL counts as not new. Such a stream gets empty info without any query.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. The bar is
     * found again each time because onStop drops it, and it is only enabled while the service
     * plays this playlist.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    // The bar's maximum is the service's duration, so progress values and seek
                    // targets use the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no text was set, or
                    // the no-track text is shown. Any other shown text is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int trackPosition = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and "0:00". A duration of -1 shows the total as
                    // "0:00" too.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        timeString =
                                TimeFormat.format(trackPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setTimeCurrent(timeString);
                    int trackDuration = audioService.getDuration();
                    timeString = "0:00";
                    if (trackDuration != -1) {
                        timeString =
                                TimeFormat.format(trackDuration);
                    }
                    setTimeTotal(timeString);

                    boolean isPlaying = audioService.isPlaying();
                    // Restarts the once-a-second progress polling while the track plays.
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        return;
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        return;
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only a drag by the user seeks. The label follows the drag even when the
                        // service plays another playlist, but then the service does not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(
                                        TimeFormat.format(progress));
                            }
                        }

                        return;
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        return;
    }

    /**
     * The blink is only stopped once the time label exists, and the label is then forced visible,
     * since the last tick may have hidden it.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();

                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        return;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean isOnCurrentPlaylist = ((isPlaying) && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isOnCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOnCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

        return;
    }

    /**
     * SHUFFLE colors the indicator as active. Any other mode resets its icon and uses the inactive
     * color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveIconColor;
            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeIconColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    break;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return;
    }

    /**
     * The mode is stored by name under "PLAYLIST_MODE" and defaults to SEQUENTIAL. The playlist,
     * service and SEQUENTIAL fallbacks are used only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getDefaultShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (result);
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the indicator,
     * stores the mode and shows the message when it is not empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        // The service's playlist is reshuffled only when its order differs from the local one.
        // When both are the same object, already shuffled above, its order matches and it is not
        // shuffled a second time.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean forceShuffle = true;
                if (playlist != null) {
                    forceShuffle = !audioPlaylist.hasSameOrder(playlist);
                }
                if (forceShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before a following read.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the active
     * color. OFF and any other mode show the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveIconColor;
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                }
                case OFF:
                default:  {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    break;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return;
    }

    /**
     * The mode is stored by name under "REPEAT_MODE" and defaults to OFF. The other fallbacks
     * apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getDefaultRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return (result);
    }

    /**
     * Pushes the mode to the service and the playlist, then updates the indicator, preferences and
     * toast in the same order as setShuffleMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

        return;
    }

    /**
     * Creates the adapter on first use, with this activity as the click and context-menu listener,
     * or hands the existing adapter the current playlist. It then restores the saved scroll row
     * and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273464));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row index comes from this activity's own preferences file, which savePlaybackState
        // writes, and is separate from the mode file of getPrefs.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            boolean doAutoPlay = false;
            boolean isOnCurrentPlaylist = false;
            // Auto-play only happens when the service is stopped, or paused on a different
            // playlist. A paused track of this same playlist is left alone, and the request is
            // consumed either way. For example autoPlayTrack 2 with the service stopped plays row
            // 2 and then sets it to -1.
            if (autoPlayTrack >= 0) {
                isOnCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                doAutoPlay = (audioService.isStopped()) ||
                        ((audioService.isPaused()) &&
                                (!isOnCurrentPlaylist));
                if (doAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                isOnCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                doAutoPlay = (audioService.isStopped()) ||
                        ((audioService.isPaused()) &&
                                (!isOnCurrentPlaylist));
                if (doAutoPlay) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }

        return;
    }

    /**
     * Empty messages are ignored. Otherwise the shared toast's text is replaced and shown again.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
        return;
    }

    /**
     * Registers an empty playlist shell with the same id, modes and owner as the manager's current
     * playlist. It then sends EXPAND with the resource array ids and the file name, and asks for a
     * save afterwards. Completion arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velroria.lagucinta.Audio273464.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273464_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio273464/playlist_756333_591227_273464";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Playlist currentPlaylist = newPlaylist;
        Audio273464_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273464_track_files);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273464_track_titles);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273464_track_descriptions);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273464_track_types);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273464_playlist.json");
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }
    /**
     * Shows the spinner in the refresh item's action view. Without the item, the request is only
     * stored in refreshSpinnerOn for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        refreshSpinnerOn = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            refreshSpinnerOn = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the stored request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerOn = false;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and appends the URI when the
     * item is shareable. For example title "Song", no album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". Without a title only the URI is used. The result is always wrapped in
     * the "listening to" string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // This variable holds the item's year.
                String shoutcastDescription = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasShoutcast = ((shoutcastDescription != null) && (shoutcastDescription.length() > 0));
                if ((hasAlbum) || (hasArtist) || (hasShoutcast)) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcastDescription;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) {
                            title += ", " + shoutcastDescription;
                        }
                    }
                    else if (hasShoutcast) {
                        title += shoutcastDescription;
                    }
                    title += ")";
                }
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            }
            else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return (getString(R.string.listening_to, nowPlayingText));
    }

    /**
     * Moves the local cursor to the row even when playback cannot start. It then gives the service
     * this playlist and sends a play intent with the index.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        // Stops here when the adapter has no item at the index or the service is not connected.
        if ((audioItem == null) || (audioService == null)) return;
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setResumePlayback(false);
        Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the title view makes updateControls take the new now-playing text.
        trackTitleView = null;
        // When the connection has dropped but the service object remains, it is bound again with
        // the play intent. The controls refresh once it reconnects.
        if (!serviceBound) {
            serviceBinding = true;

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateControls();
        }

        return;
    }

    /**
     * One preference file holds the shuffle and repeat modes for this screen.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.velroria.lagucinta.AudioActivity",
                        Context.MODE_PRIVATE);
        return (prefs);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION (-1), as with an empty list, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

        return;
    }

    /**
     * Records the choice, then asks for storage permission if needed. If a rationale should be
     * shown, a dialog explains the request first. The permission request uses the sound code as
     * its request code, so onRequestPermissionsResult can map it back.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean permissionGranted = true;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        }
        if (!permissionGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read when OK is pressed. A cancel in the
                                // meantime has already reset it to -1.
                                ActivityCompat.requestPermissions(Audio273464.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Already granted, so the sound is applied at once and the choice is cleared. A code
            // other than 1, 2 or 3 applies nothing.
            switch (requestCode) {
                case 1: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        return;
    }

    /**
     * Needs mounted external storage, a valid row, a track that is not a live stream and, for a
     * ringtone, a device with telephony. Each refusal shows its own toast. The work itself goes to
     * SetRingtoneService with the item, the audio folder and the sound type.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem currentItem =
                        (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (currentItem != null) {
                    if (currentItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if ((!hasTelephony()) &&
                            (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.velroria.lagucinta.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra(
                            "com.velroria.lagucinta.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra(
                            "com.velroria.lagucinta.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        return;
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id. Cancelling with
     * back goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog =
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        alertDialog.show();

        return;
    }

    /**
     * The text is remembered in statusText even when the view is not found yet, so it can be saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

        return;
    }

    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }

        return;
    }

    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null){
            timeTotalView.setText(timeTotal);
        }

        return;
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as ours, compared
     * by isSamePlaylist rather than by object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Records the choice and explains the need. OK opens the system page that lets this package
     * write settings, with request code 50 for onActivityResult. Any other button or a cancel
     * drops the choice.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);

        return;
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Row to play once the playlist and service are ready, taken from the launching intent. -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this screen to the playback service and reconciles the two playlists.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            // Keeps the service object from the local binder. Only serviceBound is cleared on
            // disconnect, so the object stays usable until onDestroy.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateControls();
            // A track already paused on this playlist starts the blinking time at once.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                AudioService.PlaybackState currentState = audioService.getPlaybackState();
                if (currentState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist backPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty copy of the same playlist, this screen adopts
                // the service's instance, so the list shows the service's current track. If the
                // service holds no playlist or an empty one, it receives ours. A different
                // playlist in the service is left alone.
                if ((backPlaylist != null) && (backPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(backPlaylist)) {
                        playlist = backPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(backPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Any auto-play request that waited for the service runs now.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            return;
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            return;
        }

    };

    /**
     * Points the cache service at the shared cache file and merges this screen's own cache file
     * into it, then starts a background pass that matches the cache records to the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio273464_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio273464.this;
            cacheSyncTask.execute();

            return;
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            trackInfoLoader = null;

            return;
        }
    };

    /**
     * Runs on a background thread and reads the activity's fields directly. It checks each
     * playlist item's cache record against the file on disk and against the service's playback. It
     * returns whether any record changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273464 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean anyChanges = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAuto = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isOnCurrentPlaylist =
                            (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));

                    // With another playlist playing, the current item is the empty item, which no
                    // row matches.
                    AudioItem currentItem = (isOnCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int numTracks = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop can end a long pass
                    // early.
                    for (int i = 0; (i < numTracks) && (!isCancelled()); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentTrack =
                                    (audioItem.isSameTrack(currentItem));

                            if (activity.audioCacheService.isLoaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // A record marked as cached whose file is missing is marked as not
                                // downloaded. So is every cached record while caching is disabled,
                                // since fileExists is then false.
                                if (cacheItem.inCache) {
                                    boolean fileExists = ((cacheEnabled) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName))).exists()));
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = ((cacheEnabled) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName))).exists()));
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued rows that can be cached and are
                                // not live streams start downloading.
                                if ((cacheAuto) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream())) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        ((!isOnCurrentPlaylist) || (!isCurrentTrack))) {
                                    activity.audioCacheService.setStatus(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's live state.
                            if (isOnCurrentPlaylist) {
                                if ((isCurrentTrack)) {
                                    if (activity.audioService.isPlaying()) {
                                        boolean isStreaming = activity.audioService.isStreaming();
                                        if (isStreaming) {
                                            activity.audioCacheService.setStatus(itemUri,
                                                    CacheItem.CacheState.STREAMING);
                                            anyChanges = true;
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(itemUri,
                                                    CacheItem.CacheState.PLAYING);
                                            anyChanges = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PAUSED);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && (!isCancelled()); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String itemUri = audioItem.uri;

                            if (activity.audioCacheService.isLoaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.inCache) {
                                    boolean fileExists = ((cacheEnabled) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName))).exists()));

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        anyChanges = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = ((cacheEnabled) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(activity.audioCacheService.getCachedPath(
                                                    cacheItem.fileName))).exists()));

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {

                }
            }

            return anyChanges;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The list is redrawn only for an uncancelled pass that changed something and only
            // while the list exists.
            boolean anyChanges = ((Boolean) result).booleanValue();

            if ((!isCancelled()) && (anyChanges) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            return;
        }

        @Override
        protected void onCancelled() {

            return;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.velroria.lagucinta.SetRingtoneService.ERROR".equals(action)) {
            }

            return;
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            return;
        }
    }

    /**
     * Receives the manager's results, adopts the loaded or expanded playlist and keeps the
     * service's current track selected in it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before our playlist is replaced. It is true when the service has no
                // playlist or holds the same playlist we had.
                boolean audioServiceIsOurs = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    audioServiceIsOurs = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio273464_PlaylistManager.getCurrentPlaylist();
                Playlist currentPlaylist = newPlaylist;

                if (currentPlaylist != null) {
                    // The new playlist takes the stored shuffle and repeat modes rather than those
                    // saved with it.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            boolean updateServicePlaylist = true;
                            Playlist backPlaylist =
                                    audioService.getPlaylist();
                            if (backPlaylist != null) {
                                Playlist.cacheCurrentIndex();
                                // The service holds a separate copy. When it is the same playlist,
                                // the playing track's index is carried over. The service's index
                                // is used unless it is -1 or points to a different item than the
                                // one playing. Then the item is looked up in the new list by item
                                // and, failing that, by URI. For example a track inserted before
                                // the playing one moves it from 3 to 4, and indexOf finds 4.
                                if (!backPlaylist.isSameObject(playlist)) {
                                    // When the service plays a different playlist, neither its
                                    // playlist nor our playback state is touched.
                                    updateServicePlaylist = backPlaylist.isSamePlaylist(currentPlaylist);
                                    if (updateServicePlaylist) {
                                        int backTrackIndex = backPlaylist.getCurrentIndex();
                                        boolean trackChanged =
                                                ((backTrackIndex == -1) ||
                                                        (!AudioItem.areSameTrack(
                                                                backPlaylist.getItem(backTrackIndex),
                                                                audioService.getCurrentItem())));

                                        if (trackChanged) {
                                            AudioItem backAudioItem = audioService.getCurrentItem();
                                            if (backAudioItem != null) {
                                                backTrackIndex = playlist.indexOf(backAudioItem);
                                                if (backTrackIndex == -1) {
                                                    backTrackIndex = playlist.indexOfUri(
                                                            backAudioItem.uri);
                                                }
                                            }
                                            else {
                                                backTrackIndex = -1;
                                            }
                                        }
                                        if (playlist.isValidIndex(backTrackIndex)) {
                                            playlist.setCurrentIndex(backTrackIndex);
                                        }
                                    }
                                }

                                if (updateServicePlaylist) {
                                    // The list shows the same state as the service.
                                    playlist.playbackState = audioService.getPlaybackState();
                                }
                            }

                            if (updateServicePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylist();
                    if (audioServiceIsOurs) {
                        if (currentPlaylist != null) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                    }
                    updateControls();
                    // A track already paused on this playlist starts the blinking time.
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        AudioService.PlaybackState currentState =
                                audioService.getPlaybackState();
                        if (currentState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded playlist, without the save and the control
                // refresh. The spinner stops even when no playlist came back.
                boolean audioServiceIsOurs = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    audioServiceIsOurs = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio273464_PlaylistManager.getCurrentPlaylist();
                Playlist currentPlaylist = newPlaylist;

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            boolean updateServicePlaylist = true;
                            Playlist backPlaylist =
                                    audioService.getPlaylist();
                            if (backPlaylist != null) {
                                Playlist.cacheCurrentIndex();
                                if (!backPlaylist.isSameObject(playlist)) {
                                    updateServicePlaylist = backPlaylist.isSamePlaylist(currentPlaylist);
                                    if (updateServicePlaylist) {
                                        int backTrackIndex = backPlaylist.getCurrentIndex();
                                        boolean trackChanged =
                                                ((backTrackIndex == -1) ||
                                                        (!AudioItem.areSameTrack(
                                                                backPlaylist.getItem(backTrackIndex),
                                                                audioService.getCurrentItem())));
                                        if (trackChanged) {
                                            AudioItem backAudioItem =
                                                    audioService.getCurrentItem();
                                            if (backAudioItem != null) {
                                                backTrackIndex = playlist.indexOf(backAudioItem);
                                                if (backTrackIndex == -1) {
                                                    backTrackIndex = playlist.indexOfUri(
                                                            backAudioItem.uri);
                                                }
                                            }
                                            else {
                                                backTrackIndex = -1;
                                            }
                                        }
                                        if (playlist.isValidIndex(backTrackIndex)) {
                                            playlist.setCurrentIndex(backTrackIndex);
                                        }
                                    }
                                }

                                if (updateServicePlaylist) {
                                    playlist.playbackState = audioService.getPlaybackState();
                                }
                            }

                            if (updateServicePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServiceIsOurs) {
                        if (currentPlaylist != null) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.resumePosition = 0;
                            }
                        }
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.velroria.lagucinta.Audio273464.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a constant of PlaylistStatus. Only a failed expansion needs
                // action, which is stopping the spinner.
                String status = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error =
                            PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }

            return;
        }
    }

    /**
     * Mirrors the service's broadcasts in the transport bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so playback started
            // from another screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.velroria.lagucinta.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velroria.lagucinta.extra.STATE");
                intent.getIntExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                // The state extra is the name of a PlaybackState constant.
                AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Preparing: {
                        // Preparing already shows pause and a zeroed position, so the bar reacts
                        // before playback starts.
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real title is blanked when playback stops. The no-track text is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused shows play and makes the elapsed time blink.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows, since their icons depend on the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velroria.lagucinta.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.velroria.lagucinta.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            }
            else if ("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.velroria.lagucinta.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A real text arriving while the service
                // is stopped and a real title is shown blanks the title instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.velroria.lagucinta.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.velroria.lagucinta.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE");
                // The service's error message replaces the title until the next update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

            return;
        }
    }
}
