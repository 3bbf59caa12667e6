/*
 * Drives a playlist screen for audio tracks: it builds or loads a playlist, shows it in a
 * RecyclerView, and hands playback to a bound AudioService through start intents, while mirroring
 * the service's state in a seek bar, play/pause buttons and a title line. The playlist comes
 * either straight from resource arrays in onCreate or from the Audio273033_PlaylistManager
 * service, whose broadcasts PlaylistManagerReceiver turns into a new playlist field, a service
 * sync and an adapter refresh. onStart binds the audio and cache services and registers three
 * local receivers, and onStop undoes all of it, so bindings and receivers live only between those
 * two calls. Each track's context menu offers a track info dialog, setting the track as a
 * ringtone, notification or alarm sound after permission checks, sharing, and cache actions sent
 * to AudioCacheService. Shuffle and repeat modes are stored in shared preferences and copied into
 * both the activity's playlist and the service's playlist.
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
 * Serves as the click listener for the player buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows, so all user input arrives through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio273033 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // =========================================================
    // Member variables
    // =========================================================

    private static boolean initialized = true;
    /**
     * Static, so one navigator is shared by every instance of this activity; it is read only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentNavigator parentHelper = new AndromoActivity.ParentNavigator();

    // Track info dialog contents
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onCreate restores it, onPrepareDialog reapplies it with a posted scrollTo,
     * and showTrackInfo resets it to 0 for fresh info.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched while the progress dialog (3) is open. The context menu
     * sets it before showDialog(3), onPrepareDialog reads it to start the fetch, and it is cleared
     * when info is shown, on cancel, on an asset open failure or in onDestroy. It is saved under
     * GettingTrackInfo, so after recreation onCreate treats a fetch as still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it skips the metadata fetch and
     * gets empty stream info. Being volatile, a value written on any thread is visible to the UI
     * thread. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService for the cache in onStart and is set again on connection;
     * onStop unbinds only while it is true and then clears it.
     */
    private boolean cacheBound;
    private TrackInfoLoader.CacheStatusListener cacheStatusListener;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and is unregistered and set back to null in onStop, so at most one
     * registration of each exists per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started when the cache service connects and cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager service. It selects the asynchronous load path in onCreate, a reload or
     * re-expansion in onRestart and a save in onStop, and it is kept across recreation under
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready. onCreate sets it
     * to false; refreshListAdapter and the service connection clear it after an autoplay has been
     * handled.
     */
    private boolean playOnStart;
    /**
     * Set to true when the base class is asked to retain an instance across a configuration
     * change, and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog (2) is open. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the views only while it is set, and onCreate passes a max age of 0
     * instead of one day to the playlist load when it was restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * -1 until onCreate looks up the app name resource; share messages fall back to the app name
     * through it.
     */
    int appNameResId = -1;
    /**
     * Last valid primary swatch color, painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. Comparing it with the no_track string tells whether a real
     * title is showing, and it is saved under StatusText so onCreate can restore it.
     */
    private String statusText;

    // The playlist is a list of AudioItems
    private Playlist playlist;

    // Player state
    protected RecyclerView recyclerView;
    /**
     * Gives the first fully visible row for savePlaybackState and scrolls back to the saved row in
     * refreshListAdapter.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Reloaded from PodcastPreferences on each onStart; STREAM applies only until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is saved under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested while refreshMenuItem was still null.
     * onCreateOptionsMenu starts the spin when it finds the flag set, and the flag is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * The refresh item of the current options menu, or null when the menu was not created yet or
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * showToast creates this one Toast lazily and then reuses it, so a new message replaces the
     * text of the existing toast.
     */
    private Toast toast = null;
    // 0xDFFFFFFF marks a color that has not been set yet
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;

    // Which permission we're looking for
    private int pendingPermissionType = -1,
            pendingSoundType = -1;

    // Service binding
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound, so
     * onStart does not bind twice and onStop unbinds even when the connection has not arrived yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder's service reference in onServiceConnected and null before that, which
     * is why nearly every use checks it. onDestroy clears it; onServiceDisconnected does not.
     */
    private AudioService audioService;

    // UI navigation
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item pinned to the toolbar with its icon; when false, onCreateOptionsMenu
     * removes the item. The flags above it decide which context menu entries are added and whether
     * onContextItemSelected acts on them.
     */
    private boolean shareButtonEnabled = true;

    // UI elements
    private boolean titleBlinkOn = false;
    /**
     * Looked up lazily by setTrackTitle. playTrackAt and onStop set it to null so the next call
     * finds the view again, and refreshPlayerControls treats null as a sign that the title must be
     * refilled from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Its maximum is the service's track duration and its progress the playback position, in
     * whatever units getDuration and getCurrentPosition use. onStop sets it to null, which stops
     * progressUpdater from touching it.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created when the activity object is built, so posted runnables run on the main thread;
     * showTrackInfo and the metadata callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    // Playlist handling
    private int autoPlayTrack = -1;

    // =========================================================
    // Private methods
    // =========================================================

    private String describeItem(AudioItem item)
    {
        // Builds the share text: the title followed by a parenthesis listing only the non-empty
        // artist, album and year, plus the URI when the item is shareable, or only the URI when
        // there is no title. For title Song, artist A, no album and year 1999 the text becomes
        // Song (A, 1999). The result always passes through the listening_to format string, even
        // when it is empty.
        String description = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String title = item.title,
                        artist = item.artist,
                        album = item.album,
                        year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0),
                        hasAlbum = (album != null) && (album.length() > 0),
                        hasYear = (year != null) && (year.length() > 0);

                // The parenthesis is added only when at least one detail exists, so a title
                // without details stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    // Each later part is preceded by a comma only when an earlier part was
                    // written, so artist and year without album give A, 1999 and not A, , 1999.
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                // A shareable item appends its URI after a space, as in Song (A) followed by the
                // stream address.
                if (item.isShareable())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                description = title;
            }
            else
            {
                // With no title, only a non-empty URI is used; otherwise the description stays
                // empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    description = item.uri;
            }
        }
        // The description is inserted into the listening_to format string.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Sets the track at index as a ringtone (type 1), notification sound (2) or alarm sound (3)
     * once WRITE_EXTERNAL_STORAGE is granted. Without the permission the type and index are parked
     * in pendingPermissionType and pendingSoundType and a request is made with the type as request
     * code, so onRequestPermissionsResult can route the answer back. When a rationale is due, a
     * choice dialog asks first, and declining or cancelling clears both pending values. With the
     * permission already held it calls setItemAsSound directly and clears them.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingSoundType = index;

        // Request permission to change the sound
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // True after the user has denied the permission once, so an explanation is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio273033.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        // Negative and any other button clear the parked request,
                                        // so a later grant result finds nothing to apply.
                                        Audio273033.this.pendingPermissionType = -1;
                                        Audio273033.this.pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio273033.this.pendingPermissionType = -1;
                                Audio273033.this.pendingSoundType = -1;
                            }
                        });
                // Work continues in onRequestPermissionsResult once the user answers the system
                // prompt.
                return;
            }
            // No rationale is needed, so the system prompt is shown directly with the type as
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // The app has the permission to access the file system
        switch (type)
        {
            // Menu type numbers 1 to 3 map to RingtoneManager constants here; any other type does
            // nothing and still clears the pending values below.
            case 1:  // Ringtone
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:  // Notification sound
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:  // Alarm sound
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clearing here stops a later permission result from applying the same sound again.
        pendingPermissionType = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis (one
     * day from onCreate and onRestart, or 0) as the MAX_AGE_MILLISECS extra. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.velroria.lagucinta.Audio273033.PlaylistManager.action.LOAD",
                null, this, Audio273033_PlaylistManager.class);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273033_playlist.json");
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // =========================================================
    // Metadata
    // =========================================================

    private void setStreamTrackInfo(AudioItem item, StreamInfo info)
    {
        // Fills the track info fields for a stream. With real info the title becomes the item
        // title, two line separators and the current song, and the details list online status,
        // current and unique listeners, peak, maximum and bitrate, one per line. Without it only
        // the title and description remain. Artist, album and year are always cleared, so the
        // dialog hides those rows.
        String detailsString;
        // The info is compared with StreamInfo.empty() by reference, so only that exact instance
        // counts as empty.
        if ((info != null) && (info != StreamInfo.empty()))
        {
            final String eol = System.getProperty("line.separator");
            // An empty song title leaves the title as the item title alone, without separators.
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // online is treated as a flag: any non-zero value selects the online status text.
            detailsString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            detailsString = "";
        }

        trackInfoShoutcast = detailsString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when metadata for pendingItem is ready. It clears the task and the pending item, then
     * posts to the handler so the dialog calls run on the main thread: it removes the progress
     * dialog (3), stores the info, resets the scroll offset and shows the info dialog (2), whose
     * views onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog both dismisses the progress dialog and drops it from the
                    // managed set, so the next showDialog(3) creates it again.
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
    }

    /**
     * Tints the shuffle button with primaryColor while shuffling and with secondaryColor
     * otherwise; the SHUFFLE case keeps the drawable already set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and toasts any non-empty message. Works with
     * either playlist missing.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        if (playlist != null)
        {
            // Each call with SHUFFLE reshuffles the activity's list, even when it was already
            // shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // This local name hides the field from here on; this.playlist still means the activity's
        // list.
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when hasSameOrder reports it differs from the
            // activity's list; when both fields hold the same object just shuffled above, no
            // second shuffle happens.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                if ((this.playlist == null) || !playlist.hasSameOrder(this.playlist))
                    playlist.shuffle();
        }

        // Update the indicator and save the shuffle mode
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored, and getShuffleMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS are tinted with primaryColor, OFF and any other mode with secondaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(Audio273033.this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
    }

    /**
     * Sends the mode to the service and sets it on the activity's playlist, then updates the
     * indicator, stores it under REPEAT_MODE and toasts any non-empty message.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the indicator and prefs
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or touch outside goes to cancelListener instead.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing is true and the service
     * plays this activity's playlist. If the service plays another list, play shows even when
     * playing is true.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        // Any service playing a different playlist counts as not playing for these buttons.
        boolean showingPlay = (!playing || !isActivePlaylist());

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            if (showingPlay)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            if (showingPlay)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service returns for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null URI gives false, which makes onPrepareDialog show empty stream info instead of
     * fetching.
     */
    private boolean isNewHtml(final String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Parks the sound type and index, then asks whether to open the system screen that grants
     * WRITE_SETTINGS to this package. The screen is started with request code 50, and
     * onActivityResult resumes the sound change if the permission was granted on return.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingSoundType = index;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings screen for this app directly.
                                intent.setData(Uri.parse("package:com.velroria.lagucinta"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                Audio273033.this.pendingPermissionType = -1;
                                Audio273033.this.pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio273033.this.pendingPermissionType = -1;
                        Audio273033.this.pendingSoundType = -1;
                    }
                });
    }

    // Keeps the service's current track selected in a newly loaded playlist
    private void syncServicePlaylist(Playlist newList)
    {
        // When the service already has a different list object for the same playlist, the current
        // track is found again in newList: first the service list's current index if it still
        // points at the service's current item, otherwise newList.indexOf(item) and then
        // indexOfUri. For example, with index 4 in the service list holding the playing item,
        // newList gets index 4 if valid. newList then takes the service's playback state and
        // replaces the service's list.
        if ((audioService != null) && (newList != null))
        {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null)
            {
                Playlist.cacheCurrentIndex();
                // If the service holds the activity's previous list object, no index search
                // happens; only the playback state is copied below.
                if (!currentList.isSameObject((Object) playlist))
                {
                    // A service list for another playlist returns here, leaving the service
                    // untouched.
                    if (!currentList.isSamePlaylist(newList))
                        return;
                    int index = currentList.getCurrentIndex();
                    // A current index of -1, or one that no longer holds the playing item, makes
                    // the search fall back to the item itself.
                    if ((index == -1) || !AudioItem.areSameTrack(currentList.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newList.indexOf(item);
                            if (index == -1)
                                index = newList.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves newList's current index unchanged.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // Copying the state keeps newList playing or paused as the service already is, so
                // the list rows show the right state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            // resumePosition is reset to 0 every time a list is handed to the service, here and in
            // every other place that does so.
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing; the Toast is created once with empty text and then reused.
     */
    private void showToast(final String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means none given: primaryColor then comes from the toolbar theme's text
     * color, and keeps its previous value when the theme has no toolbar_theme. secondaryColor
     * starts equal to primaryColor and becomes the theme's inactive variant of it when a toolbar
     * theme exists. Play, pause, previous, next, title and both time labels get primaryColor; the
     * shuffle and repeat indicators get secondaryColor.
     */
    private void applyThemeColors(int swatchColor)
    {
        // Opaque white also has the int value -1, so a white swatch takes this branch as well.
        if (swatchColor == -1)
        {
            // If none is specified, then fall back to the color of the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = swatchColor;
            }
        }
        else
            primaryColor = swatchColor;
        secondaryColor = primaryColor;

        // The toolbar theme is looked up again because the lookup in the branch above is scoped to
        // that branch.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(primaryColor);
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(primaryColor);

        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null)
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null)
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImageView = findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(primaryColor);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a long toast. On success SetRingtoneService receives the item, the playlist's
     * audio folder and the RingtoneManager type, and its outcome arrives as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int type)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    // Live streams have no fixed file to use as a sound.
                    if (item.trackType.isLiveStream())
                        Toast.makeText(Audio273033.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        // Only ringtones need a phone radio; notification and alarm sounds proceed
                        // on any device.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                            Toast.makeText(Audio273033.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        else
                        {
                            Intent intent = new Intent(Audio273033.this, SetRingtoneService.class);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(Audio273033.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio273033.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(Audio273033.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String time)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Makes position current in the activity's playlist, hands that list to the service with
     * resume position 0 and resume playback off, and sends the service's play action with the
     * track index. It stops when the adapter has no item there, and sends nothing while the
     * service is not bound. If the binding was lost it binds again with the same intent; otherwise
     * the controls refresh at once.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        // recyclerView comes from onCreate and is used without a null check, so this must not run
        // before it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(position);
        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes refreshPlayerControls fetch the view again and refill
            // the title from the service.
            trackTitleView = null;

            // A new bind is requested only when the binding flag is off; serviceBindRequested lets
            // onStop unbind it even before it connects.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerControls();
        }
    }

    private void setCurrentTime(final String time)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Lower-cases the fixed prefix, giving audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass RingtoneManager constants, not the menu type
     * numbers.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds a playlist with the fixed id, automatic load mode, the stored shuffle and repeat
     * modes and this class as owner, without adding tracks here, and publishes it through
     * setCurrentPlaylist. The manager service is then asked to expand it from the four resource
     * arrays and save the result to the JSON file. The refresh spinner starts now and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.velroria.lagucinta.Audio273033.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio273033_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio273033/playlist_756333_591227_273033";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio273033_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273033_track_files);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273033_track_titles);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273033_track_descriptions);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273033_track_types);

        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273033_playlist.json");
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    // =========================================================
    // List adapter
    // =========================================================

    private void refreshListAdapter()
    {
        // Shows the current playlist, scrolls to the saved first visible row and runs any pending
        // autoplay. Autoplay starts only when the service is stopped, or paused on a different
        // playlist, so a list paused in the service is not restarted. Without a recycler view
        // nothing happens.
        if (recyclerView == null)
            return;

        // Initialize the list view
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, item-click listener and context-menu listener, so
            // row taps come back to onItemClick and onCreateItemContextMenu.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio273033);
            recyclerView.setAdapter(adapter);
        }
        else  // Just refresh the playlist model
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaybackState; 0 is used before the first save.
            int listPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPos);
        }

        // Handle any pending autoplay
        if ((playlist != null) && (audioService != null))
        {
            // autoPlayTrack is consumed once, whether or not playback started.
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returning here leaves playOnStart as it was, so a later call can still use it.
                if (!playOnStart)
                    return;
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrackAt(0);
            }
            playOnStart = false;
        }
    }

    // =========================================================
    // Player state and controls
    // =========================================================

    private SharedPreferences getPrefs()
    {
        // Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name; the list position and
        // playback state go to getPreferences instead, which is private to this activity class.
        return getSharedPreferences("com.velroria.lagucinta.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Load the current repeat mode
        SharedPreferences prefs = getPrefs();
        // With preferences available, the stored name, or OFF when none is stored, is parsed by
        // valueOf, which throws IllegalArgumentException for a name matching no constant.
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (mode == null)  // Never been set yet
            if (playlist != null)  // If we already have a playlist loaded, use its current mode
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getDefaultRepeatMode();
            else  // Otherwise, use Off
                mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Load the current shuffle mode
        SharedPreferences prefs = getPrefs();
        // With preferences available, the stored name, or SEQUENTIAL when none is stored, is
        // parsed by valueOf, which throws IllegalArgumentException for a name matching no
        // constant.
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)  // Never been set yet
            if (playlist != null)  // If we already have a playlist loaded, use its current mode
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getDefaultShuffleMode();
            else  // Otherwise, use sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible, since the layout manager
     * then returns -1) and, with a playlist, its playback state name and current index into the
     * activity's private preferences. Called from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listItem == -1)
                listItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when the service is playing this activity's playlist
    private boolean isActivePlaylist()
    {
        // Also false until the service has connected and while no playlist is loaded.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // WRITE_SETTINGS is a special permission from API 23 on; earlier versions have no runtime
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a phone type of NONE, as on
        // a Wi-Fi-only tablet, returns false, which hides the ringtone entry and blocks setting a
        // ringtone.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void startRefreshSpin()
    {
        // With the menu item present its action view is expanded and the pending flag cleared;
        // without it the flag is set so onCreateOptionsMenu can start the spin later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void stopRefreshSpin()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Rebuilds the controls from the service. When the service plays this activity's playlist with
     * a track loaded, it sets the seek bar maximum to the duration, the progress and time labels
     * from the position (0:00 for -1) and, while playing, posts progressUpdater one second later;
     * it also installs the seek listener and shows play or pause. Otherwise all controls are
     * reset, disabled and titled no_track. It returns early when the seek bar is missing.
     */
    private void refreshPlayerControls()
    {
        // The seek bar is looked up again on each call because onStop sets the field to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // If service is not bound, disable the player controls
        if ((audioService != null) && isActivePlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is refilled only when the view was not yet found, no status exists or
                // the placeholder is showing, so an error text from the service stays visible.
                if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String text;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    text = TimeFormat.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTime(text);
                int duration = audioService.getDuration();
                if (duration != -1)
                    text = TimeFormat.format(duration);
                else
                    text = "0:00";
                setTotalTime(text);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only while this list is active; the time label
                    // follows the drag either way.
                    if (fromUser && (audioService != null))
                    {
                        if (isActivePlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Disable the controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Redrawing the rows removes the playing marks once this list is no longer active.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The playlist is not put into the intent; it is published through setCurrentPlaylist before
     * the manager is asked to save it to the JSON file.
     */
    private void savePlaylistToService()
    {
        Intent intent = new Intent("com.velroria.lagucinta.Audio273033.PlaylistManager.action.SAVE",
                null, this, Audio273033_PlaylistManager.class);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273033_playlist.json");

        Audio273033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Also forces the current time visible, since blinking may have stopped while it was hidden.
     * Does nothing while the time view has not been looked up.
     */
    private void stopTitleBlink()
    {
        if ((titleBlinker == null) || (currentTimeView == null))
            return;
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // =========================================================
    // Callbacks
    // =========================================================

    @Override
    public final void onItemClick(int position)
    {
        // Verify the index
        if (position < 0)
            return;

        // Negative positions return above. A position without an adapter item still becomes
        // current in the playlist before playTrackAt stops.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's group id encodes the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, plus the CacheMenu groups) and its item id is
     * the track position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The track info entry is offered only when the item exists.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Context menu items
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        // The cache entries receive the playback state only for the service's current track of
        // this playlist, so other rows offer play rather than pause or stop.
        boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        CacheMenu.addEntries(menu, position, item, audioCacheService, isCurrent ? audioService.getPlaybackState() : null);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio273033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Candidate parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the static navigator for the material style.
        String style = "material";
        return parentHelper.isReachable(this, style);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write settings screen. When the permission is now granted, the
        // parked type and index go to setSoundWithPermission, which still checks the storage
        // permission; otherwise both are cleared.
        if (requestCode == 50)  // Write settings permission screen
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingSoundType != -1))
                    setSoundWithPermission(pendingPermissionType, pendingSoundType);
            }
            else
            {
                pendingPermissionType = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the activity's list to the service and starts its current index (0
                // without a playlist) with player type 0.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service playing this list, previous is sent to the service; otherwise only
            // the activity's list moves its current index and the rows redraw.
            if (isActivePlaylist())  // Audio service running
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Same split as previous: the service moves its own list, or the activity's list
            // advances manually and the rows redraw.
            if (isActivePlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            switch (repeatMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the track position and the group id the
     * action, as set in onCreateItemContextMenu. Every handled group returns true even when
     * nothing happened, for example without a playlist; an id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // If the item ID is invalid, return without processing
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int menuAction = item.getGroupId();

        switch (menuAction)
        {
            // Stores the item and shows the progress dialog; onPrepareDialog starts the metadata
            // fetch.
            case 6:  // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:  // Ringtone
                if (ringtoneMenuEnabled)
                {
                    // Sound entries first need WRITE_SETTINGS; when it is missing the settings
                    // screen is offered and the storage check follows on return.
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:  // Notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:  // Alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:  // Share
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String message = describeItem(audioItem);
                            // Kept as a fallback to the app name if describeItem returns an empty
                            // string.
                            if (message.length() == 0)  // No message or track, use package title
                                message = getString(R.string.listening_to, AndroidUtils.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Builds a play intent for AudioService with the track index, playlist id, manager
            // action prefix, title and a pending intent that reloads the playlist file. It wraps
            // it in a PendingIntent and gives it to the cache service to fire once the download is
            // done. Without a bound cache service the same goes through a DOWNLOAD intent with
            // AUTOPLAY set.
            case CacheMenu.GROUP_DOWNLOAD_AND_PLAY:  // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        // A fresh request code per call stops PendingIntent.getService from
                        // returning an earlier pending intent with other extras, since extras do
                        // not count when pending intents are matched.
                        int requestCode = RequestCodes.next();
                        final Playlist pendingPlaylist = playlist;
                        String name = audioItem.title;

                        Intent intent = new Intent("com.velroria.lagucinta.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                        if (pendingPlaylist != null)
                            intent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_ID", pendingPlaylist.id);
                        intent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio273033_PlaylistManager.getActionPrefix());
                        if ((name != null) && !name.isEmpty())
                            intent.putExtra("com.velroria.lagucinta.extra.TITLE", name);

                        Intent loadIntent = Audio273033_PlaylistManager
                                .createLoadIntent(Audio273033.this, "Audio273033_playlist.json");
                        intent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // Without a pending intent nothing can start playback later, so the
                        // download is not begun.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download only, queued in the cache service or sent to it by intent with AUTOPLAY
            // false.
            case CacheMenu.GROUP_ADD_TO_CACHE:  // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; otherwise the choice is silently ignored.
            case CacheMenu.GROUP_STOP_CACHE:  // Cancel download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case CacheMenu.GROUP_PLAY:
            case CacheMenu.GROUP_RESUME:  // Play
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track of this
            // playlist; other rows are ignored.
            case CacheMenu.GROUP_PAUSE:  // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CacheMenu.GROUP_STOP:  // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the playing track, seeks to 0 and also zeroes its stored cache progress; for any
            // other track only the stored progress is reset, which needs a bound cache service.
            // The rows redraw only when something changed.
            case CacheMenu.GROUP_RESET_POSITION:  // Reset position
                if ((audioService != null) && (playlist != null))
                {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by a DELETE intent when it is
            // not bound.
            case CacheMenu.GROUP_DELETE_CACHE:  // Delete from cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCache(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.velroria.lagucinta.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio273033_activity_title);

        // Add the music controls
        ViewStub stubView = findViewById(R.id.music_controls);
        if (stubView != null)
        {
            // NO_ID leaves the inflated layout's own id in place, so later lookups by the
            // music_controls id find the inflated view.
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if (inflatedView == null)
                stubView.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Later code such as playTrackAt uses recyclerView without a null check, so the layout
        // must contain the recycler id.
        recyclerView = findViewById(R.id.recycler);
        // Performance improvement
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AndroidUtils.getAppNameId(this);

        // Restore the saved state
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            // A saved pending item also counts as a fetch in progress, even when the dialog flag
            // was false.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the intent carries no AutoPlayTrack extra, which disables autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnStart = false;

        // If the manager is not already loading, the path is chosen here: an expandable list is
        // loaded from the saved file with a one-day max age, or 0 while track info was showing or
        // being fetched; any other list is built from the resource arrays and shown at once. If a
        // load is running, its broadcast will deliver the list, only a fresh start recomputes the
        // flags, and a running expansion restarts the spinner.
        if (!Audio273033_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273033_track_types,
                    R.array.Audio273033_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Check once a day unless track info is being shown
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio273033/playlist_756333_591227_273033";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio273033_track_files,
                        R.array.Audio273033_track_titles,
                        R.array.Audio273033_track_descriptions,
                        R.array.Audio273033_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // The synchronous path needs no broadcast; the list is shown right away.
                playlist = tracksBuilder.build();
                refreshListAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273033_track_types,
                        R.array.Audio273033_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio273033_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // Set the volume for the music player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Set the initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Use the theme as default playback controls colors
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills it on every show. Dialog 2 is the
     * info box inflated from audio_track_info, where OK and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel also cancels the running fetch and
     * removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:  // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:  // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Without a running task, cancelling only closes the dialog and leaves
                        // pendingItem and the managed dialog as they are.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled)
        {
            // Show the share button in the toolbar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists; a spin requested before the menu
        // existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpin();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Content ads are loaded again whenever the base class reports a delayed ad load.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any fetch still running, then clears the pending item and the service reference;
        // unbinding already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items apply their mode but report false, so the
     * superclass also receives them, and the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if (handled)
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if (handled)
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if (handled)
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.share:
            {
                String message = "";
                // The service's now-playing text and shareable URI are used whenever a track is
                // loaded there, even one from another playlist; otherwise the activity's current
                // item is described.
                if ((audioService != null) && audioService.isTrackLoaded())
                {
                    // Get the track title
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    // Get the streaming URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    message = describeItem(playlist.getCurrentItem());

                // Use package title if no message or track
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AndroidUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback state are saved on every pause, so they survive the
        // activity being killed later.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before every showDialog. For dialog 2 it fills the views from the track info fields and
     * hides the heading, divider and text of each empty section. For dialog 3 it starts the
     * metadata fetch for pendingItem along one of three paths chosen by track type, or posts an
     * error task when there is no pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)  // Track info
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView trackTitleView = trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = getString(R.string.track_has_no_title);
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        title = trackInfoTitle;
                    trackTitleView.setText(title);
                }

                View artistHeadView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadView != null)
                        artistHeadView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadView != null)
                        artistHeadView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadView != null)
                        albumHeadView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadView != null)
                        albumHeadView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeadView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadView != null)
                        yearHeadView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadView != null)
                        yearHeadView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeadView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadView != null)
                        shoutcastHeadView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadView != null)
                        shoutcastHeadView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeadView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadView != null)
                        descriptionHeadView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Posting defers scrollTo until the new text has been laid out; the offset
                        // is restored only when a description is shown.
                        final ScrollView trackInfoScrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoScrollView != null)
                            trackInfoScrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    trackInfoScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeadView != null)
                        descriptionHeadView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)  // Getting track info
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams are fetched with MetadataFetchTask unless isNewHtml rejects the
                // URI, in which case empty stream info is shown at once.
                if (item.trackType.isLiveStream())
                {
                    // Don't refresh metadata every time a user looks at it
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        AudioTrackLoadListenerAlt listener = new AudioTrackLoadListenerAlt(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                AudioInfoReadyCallbackAlt callback = new AudioInfoReadyCallbackAlt(this, item);
                // Asset tracks are read from an asset file descriptor, with the playlist's audio
                // folder as prefix; an IOException clears the fetch state and posts a fallback
                // task instead.
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;

                    try
                    {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // With folder music and URI a.mp3 the asset path becomes music/a.mp3; an
                        // empty or missing folder leaves the URI as it is.
                        if ((folder != null) && !"".equals(folder))
                            assetPath = folder + "/" + assetPath;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null)
                            handler.post(new AudioInfoFallbackTaskAlt(this, item));
                        return;
                    }
                }

                // Any other track has its info read from its URI by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null)
                handler.post(new AudioInfoErrorTaskAlt(this));
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the shuffle mode selection
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;

                MenuItem item = shuffleMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Update the repeat mode selection
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed in setSoundWithPermission; a grant applies
     * the sound to the parked index. The parked values are cleared after any result, including
     * codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:  // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:  // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:  // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingSoundType = -1;
    }

    /**
     * For expandable playlists only: an EXPANDED manager status triggers a new expansion, and a
     * SAVED status a load with a one-day max age; the ad state is reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resetAdState();

            PlaylistStatus playlistStatus = Audio273033_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Refresh the contents
                startPlaylistExpand();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);  // Check for the network files every 24 hours
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change before the base
        // class returns its object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate reads back, under the same keys. The scroll offset is read from the
     * live dialog view only while the info dialog is showing; otherwise the last known offset is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved, so onCreate's getParcelable returns null otherwise.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the text for a return to the active Activity
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service once per start, registers
     * the three local receivers, then refreshes the controls, which stay disabled until the
     * service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The guard stops a second bind when a connection exists or one is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.velroria.lagucinta.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // cacheBound records whether the bind succeeded, so onStop knows whether to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.broadcast.STATE_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.POSITION_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.TRACK_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velroria.lagucinta.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // At this point audioService is usually still null, so the controls come up disabled until
        // onServiceConnected refreshes them.
        refreshPlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters the receivers, drops the cached views and
     * stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio273033_PlaylistManager.isSaving(this))
            savePlaylistToService();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested)
        {
            // Unbinds even when the binding was only requested, because bindService was already
            // called.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views stops progressUpdater and makes the next refresh look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * A primaryColor of -1 means no swatch and leaves the control background unchanged;
     * bodyTextColor is passed on, where -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor)
    {
        // If the color is valid, apply the background color to the player controls
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout playerControlsLayout = findViewById(R.id.music_controls);
            if (playerControlsLayout != null)
                playerControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must hold the views looked up in onCreate, including the recycler
        // and the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    // =========================================================
    // Service connections
    // =========================================================

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connection it takes the service from the LocalBinder's reference, refreshes the
        // controls and starts blinking if this list is paused. If the service has a non-empty list
        // for the same playlist, the activity adopts that list object so both share index and
        // state; a missing or empty service list receives the activity's list, and a different
        // non-empty list is left alone. Any pending autoplay runs afterwards.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerControls();
            if ((audioService != null) && isActivePlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startTitleBlink();

            // Set the playlist if it has been loaded and the current one is empty
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Adopting the service's object keeps the rows in step with the index and
                        // state the service changes.
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Auto play the requested track
                if (autoPlayTrack >= 0)
                {
                    // Autoplay runs here as well as in refreshListAdapter; whichever finds both
                    // service and playlist first consumes the request.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                }
                else if (playOnStart)
                {
                    playTrackAt(0);
                    playOnStart = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared cache table file, merges this screen's table into it, then starts
        // CacheSyncTask to reconcile the entries with the files on disk.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // Load the cache table
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio273033_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio273033.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the listener along with the binding.
            cacheStatusListener = null;
        }
    };

    // =========================================================
    // Blinking of the current time while paused
    // =========================================================

    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        // Each tick flips the current time label between visible and invisible; titleBlinkOn holds
        // the state to set on the next tick.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // =========================================================
    // Progress updates
    // =========================================================

    private Runnable progressUpdater = new Runnable()
    {
        // Re-posts itself every 1000 ms on the seek bar while the service is playing, so the chain
        // ends after a pause or stop, and also when onStop sets the seek bar to null. A position
        // of -1 is written as progress, which the SeekBar clamps to its minimum.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // =========================================================
    // Inner classes
    // =========================================================

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No action is taken when the sound was set
            }
            else if ("com.velroria.lagucinta.SetRingtoneService.ERROR".equals(action))
            {
                // No action is taken on an error
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // LOADED and EXPANDED both adopt the manager's current playlist with the stored modes,
            // sync it into the service and refresh the list and indicators; LOADED also saves the
            // list again and refreshes the controls, while EXPANDED stops the spinner.
            if ("com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's list with
                // the activity's old list; it is also true when the service has no list at all.
                boolean playlistReload = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio273033_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the same item current in the service
                    syncServicePlaylist(playlist);

                    refreshListAdapter();

                    updateModeIndicators();
                    savePlaylistToService();

                    // playlistReload can only be true with a service, so audioService is not null
                    // here.
                    if (playlistReload)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerControls();
                    if ((audioService != null) && isActivePlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startTitleBlink();
                }
                return;
            }
            // A missing saved playlist leads to a fresh expansion from the resource arrays.
            if ("com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The requested playlist didn't exist, so build a new one
                startPlaylistExpand();
                return;
            }
            if ("com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistReload = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio273033_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the same item current in the service
                    syncServicePlaylist(playlist);

                    refreshListAdapter();

                    updateModeIndicators();

                    if (playlistReload)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpin();
                return;
            }
            // Only ERROR actions pass this test; SAVED broadcasts are ignored.
            if (!"com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velroria.lagucinta.Audio273033.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // valueOf throws IllegalArgumentException for a status name matching no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing is currently listening for cache messages
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only while the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react when the service plays this activity's playlist
            if (!isActivePlaylist())
                return;

            if ("com.velroria.lagucinta.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.velroria.lagucinta.extra.STATE");
                intent.getIntExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present, since valueOf throws NullPointerException for a
                // null name and IllegalArgumentException for an unknown one.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing already shows pause and a zeroed seek bar, before the track
                    // reports a position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        // Reset the seek bar and play time
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears a real title to an empty line but leaves the no_track
                    // placeholder as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused makes the current time blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Refresh the play/pause/playing image in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.velroria.lagucinta.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Missing position extras count as 0.
                    int seekPosition = intent.getIntExtra("com.velroria.lagucinta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.velroria.lagucinta.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a non-empty text arriving while
                // stopped clears the title instead.
                if ((value == null) || (value.length() == 0))
                    value = getString(R.string.no_track);
                else
                {
                    // If the stream is stopped, then clear the text
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        value = "";
                }
                setTrackTitle(value);
            }
            else if (!"com.velroria.lagucinta.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velroria.lagucinta.broadcast.ERROR".equals(action))
            {
                // Only ERROR actions reach here, and the message replaces the title when present.
                String errMsg = intent.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE");
                if (errMsg != null)
                    setTrackTitle(errMsg);
            }
        }
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the cache
     * directory, resumes queued downloads when auto-download is enabled, and marks the service's
     * current item PLAYING, STREAMING or PAUSED and other items that were PLAYING or STREAMING as
     * STOPPED. It returns whether anything changed, and onPostExecute then redraws the rows unless
     * the task was cancelled. isCancelled is checked for each item, so the cancel in onStop ends
     * the loop early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Audio273033 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean refresh = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Check existing cache entries to make sure they still exist in the cache directory
                final boolean streamCacheEnabled = CacheSettings.isCacheEnabled();
                final boolean queueCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameList)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int total = activity.playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean current = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked as in cache whose file is missing, or whose
                                // stream cache is disabled, is marked as not downloaded.
                                if (cacheItem.inCache)
                                {
                                    if (!(streamCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (streamCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    refresh = true;
                                }

                                // Resume queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when auto-download is enabled and
                                // the item can be cached and is not a live stream.
                                if (queueCacheEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && (!sameList || !current))
                                {
                                    // Not the current item any more, so it is stopped
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // Set the current item in the cache if necessary
                            if (sameList && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else  // No connection to the audio service, so only check the cached files
                {
                    int total = activity.playlist.size();
                    for (int i = 0; (i < total) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.inCache)
                                {
                                    if (!(streamCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (streamCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boxed flag becomes the result passed to onPostExecute.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refresh = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && refresh && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
