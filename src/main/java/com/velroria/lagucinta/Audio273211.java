/*
 * Drives a playlist screen: a list of audio tracks plus a transport bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and time labels. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it.
 * The playlist is built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio273211_PlaylistManager, whose broadcasts swap it in and reconcile it with the service's
 * playlist. Row menus open a track info dialog filled by background tasks, set ringtone,
 * notification or alarm sounds behind permission steps, share, and manage the cache. Shuffle and
 * repeat modes persist in shared preferences.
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
 * The activity is its own click listener for the transport buttons, and setupAdapter passes it to
 * PlaylistAdapter three times so it can also serve as the adapter's ItemClickListener and
 * ContextMenuListener.
 */
public class Audio273211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 marks "not looked up yet"; onCreate fills it once from AndroidUtils.getAppNameId, and
     * both share paths use it for the fallback text when no track description is available.
     */
    int appNameResId = -1;

	/**
	 * Parent class names come from a string-array resource, read fresh on each call.
	 */
	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
    protected boolean isDetailActivity()
    {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Static, so one navigator is shared by every instance of this activity; isParentReachable
     * asks it on each call rather than keeping an answer per instance.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    @Override
    protected boolean isParentReachable()
    {
    	return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio273211_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * True when Playlist.isExpandable says the track resource arrays must be expanded by the
     * playlist manager. It decides whether onCreate builds the playlist directly, whether onStop
     * saves it and whether onRestart reloads it; it is kept in the saved instance state so a
     * recreated activity takes the same route.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Together with pendingTrackIndex this carries one set-sound request across permission dialogs
     * and the system settings screen. -1 in either means nothing is pending; every deny, cancel or
     * completed result puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It is consumed once, by
     * whichever of onServiceConnected and setupAdapter first sees both a playlist and a service,
     * and then reset to -1 so a later reconnect does not start playback again.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 on the same two paths as autoPlayTrack; autoPlayTrack takes
     * priority when both are set. onCreate starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refresh action from the options menu, or null when the menu has not been created yet or has
     * no refresh entry; the spinner helpers act on it only when non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it once the item is there; it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; it is true only for expandable playlists,
     * since only those are re-expanded through the manager.
     */
    private boolean needRefreshAction;
    private static boolean firstRun = true;

    /**
     * These feature switches are all true here; each gates one context menu entry (ringtone,
     * notification, alarm, share) or the share action in the options menu, and the handlers in
     * onContextItemSelected check them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once the
     * connection arrives. onStop unbinds when either is set, so a bind still in flight is released
     * too, and onStart skips binding while either is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Bound cache service, or null before its connection arrives; each cache action below either
     * has a start-service fallback or is skipped while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, so onStop
     * unbinds even when the connection never came.
     */
    private boolean cacheBound;
    private TrackInfoLoader trackInfoLoader;
    private CacheSyncTask syncTask;

    /**
     * Runs on a background thread after the cache service connects and brings its records for this
     * playlist's tracks in line with the files and the player: vanished cached files are demoted,
     * existing ones are marked downloaded, queued items are re-queued when auto download is on,
     * and, with the audio service bound, the current track's record gets its playing, streaming or
     * paused state. It returns a Boolean telling whether any record was written, and onPostExecute
     * redraws the list only then. onStop cancels it, and the loops check isCancelled between
     * tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned right after construction in cacheConnection; the background work itself reads
         * the enclosing activity's fields directly.
         */
        Audio273211 activity;

        CacheSyncTask()
        {
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true as soon as one record is written, so a pass that finds everything
            // consistent costs no list redraw.
            boolean result = false;

            if ((playlist != null) && (audioCacheService != null))
            {
                // Both settings are read once per pass; with caching off no file counts as
                // present, so every record claiming a cached file is demoted below.
                boolean downloadCache = CacheSettings.isCacheEnabled();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    // When the service plays another playlist the current track is replaced by
                    // AudioItem.empty(), and the later checks use thisIsCurrentTrack only after
                    // testing isThisPlaylistPlaying, so no track of this playlist is treated as
                    // playing.
                    boolean isThisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = isThisPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = playlist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean thisIsCurrentTrack = item.isSameTrack(currentTrack);
                            // Tracks the cache service has no record for are left alone; only
                            // loaded records are checked and updated.
                            if (audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // check and update inCache status to DOWNLOADED or NONE
                                if (cacheItem.inCache)
                                {
                                    // A cached file counts as present only when caching is
                                    // enabled, the record names a non-empty file and that file
                                    // exists under the cache path. Example: inCache is true but
                                    // the file was deleted, so exists is false and the record is
                                    // marked not downloaded.
                                    boolean exists = downloadCache
                                            && (audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (!exists)
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    // A record not flagged inCache that still says DOWNLOADED is
                                    // repaired either way: flagged as downloaded when the file is
                                    // there, reset to NONE when it is not, and in both cases
                                    // counted as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = downloadCache
                                                && (audioCacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                                        if (exists)
                                        {
                                            audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // Read from the record fetched at the top of this iteration, after
                                // the file checks above.
                                CacheItem.CacheState curState = cacheItem.state;
                                // check and update state if needed
                                if (startDownloads && (curState == CacheItem.CacheState.QUEUED))
                                {
                                    // re-queue the ones already queued
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                    {
                                        // With auto download on, records still in QUEUED are
                                        // handed to the download again, except live streams and
                                        // items that are not cacheable.
                                        audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((curState == CacheItem.CacheState.PLAYING) || (curState == CacheItem.CacheState.STREAMING))
                                {
                                    // if it's not the current track, we know it's no longer playing
                                    if (!isThisPlaylistPlaying || !thisIsCurrentTrack)
                                    {
                                        // A record left as PLAYING or STREAMING is stale unless it
                                        // belongs to the service's current track in this playlist,
                                        // so it is turned into STOPPED.
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            if (isThisPlaylistPlaying)
                            {
                                if (thisIsCurrentTrack)
                                {
                                    // For the current track the record follows the service:
                                    // STREAMING or PLAYING while playing, PAUSED while paused. In
                                    // any other service state changeState stays false and the
                                    // record keeps whatever the earlier checks set.
                                    CacheItem.CacheState newState = null;
                                    boolean changeState = false;
                                    if (audioService.isPlaying())
                                    {
                                        newState = audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                        changeState = true;
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        newState = CacheItem.CacheState.PAUSED;
                                        changeState = true;
                                    }
                                    if (changeState)
                                    {
                                        audioCacheService.setStatus(uri, newState);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service the playback state cannot be known, so this
                    // pass only runs the file checks and never touches PLAYING, STREAMING or
                    // QUEUED records.
                    int nItems = playlist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                boolean changedItem = false;
                                // check and update inCache status to NONE if needed
                                if (cacheItem.inCache)
                                {
                                    boolean exists = downloadCache
                                            && (audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                                    if (!exists)
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        changedItem = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = downloadCache
                                                && (audioCacheService != null)
                                                && (cacheItem.fileName != null)
                                                && (cacheItem.fileName.length() > 0)
                                                && (new File(audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                                        if (exists)
                                        {
                                            audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changedItem = true;
                                    }
                                }
                                if (changedItem)
                                {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }
            // AsyncTask is used raw here, so the flag travels boxed as an Object and onPostExecute
            // unboxes it.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // Runs on the main thread; a cancelled task or a pass with no changes leaves the list
            // as it is.
            boolean result = ((Boolean) o).booleanValue();
            if (!isCancelled() && result)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null)
                    {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop;
     * neither action changes anything on screen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velroria.lagucinta.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flipped on every blinker tick, so consecutive ticks alternate between showing and hiding the
     * current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Builds the event name from the activity type in lower case, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * While this playlist is paused the blinker repeatedly runs this body to flash the current
     * time label; it is started wherever the Paused state is seen and stopped by stopBlinking,
     * which also forces the label visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread with that thread's looper, so runnables
     * posted from task callbacks run on the main thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * The track info fields hold the dialog's content between showTrackInfo, which fills them, and
     * onPrepareDialog, which copies them into views; onSaveInstanceState and onCreate carry them
     * across recreation so an open dialog comes back with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null only between choosing Track info and the fetch
     * finishing or being cancelled. It is saved as a Parcelable so a recreated activity can
     * restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the info dialog is open; its OK and cancel handlers set it back to false so the
     * dialog is not restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Running fetch task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose metadata page is not to be fetched again; isNewHtml compares against
     * it and it survives recreation in the saved state. Volatile makes a write from any thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and replayed by
     * onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;

    /**
     * Starting value until applyTheme replaces it with the toolbar's contrasting colour or its
     * theme text colour.
     */
    private int accentColor = 0xDFFFFFFF;

	/**
	 * Called with the toolbar's palette colours, -1 standing for "none". A real primary colour
	 * also paints the controls bar; the contrasting colour, or -1, is passed on to applyTheme to
	 * pick the icon and text tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int contrastingColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(contrastingColor);
	}

    private int toolbarColor;

    /**
     * Picks accentColor from the contrasting colour or, when that is -1, from the text colour of
     * the toolbar theme, and derives iconTint as the theme's inactive variant of it. Play, pause,
     * previous, next and the time and title texts take accentColor; shuffle and repeat take
     * iconTint, which updateRepeatIcon and updateShuffleIcon later use for their off state.
     */
    private void applyTheme(int contrastingColor)
    {
        if (contrastingColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            accentColor = contrastingColor;
        }

        // Without a toolbar theme attribute the inactive tint stays equal to the accent, so off
        // and on states of shuffle and repeat look alike.
        iconTint = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView smallIcon;
        smallIcon = findViewById(R.id.play);
        if (smallIcon != null)
            smallIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        smallIcon = findViewById(R.id.pause);
        if (smallIcon != null)
            smallIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv;
        tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        smallIcon = findViewById(R.id.prev);
        if (smallIcon != null)
            smallIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        smallIcon = findViewById(R.id.next);
        if (smallIcon != null)
            smallIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        smallIcon = findViewById(R.id.indicator_shuffle);
        if (smallIcon != null)
            smallIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        smallIcon = findViewById(R.id.indicator_repeat);
        if (smallIcon != null)
            smallIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    private int iconTint = 0xDFFFFFFF;

    /**
     * Returns true for any non-null uri except the one remembered in lastBadHtml. Example: with
     * lastBadHtml holding a stream's uri, asking again for that stream returns false and the info
     * dialog shows without a fetch; null always returns false.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Delivery point for fetch results: it drops the task and pending item at once, then posts the
     * dialog work to the handler so dismissing the progress dialog and showing the info dialog
     * happen on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String facts;
                    // An instance identical to StreamInfo.empty() means no stream metadata, so the
                    // dialog falls back to the item title with no facts section.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
                    {
                        String crlf = System.getProperty("line.separator");
                        title = streamInfo.getSongTitle();
                        // With a song title the heading becomes the item title, a blank line and
                        // the song. Example: item title "Radio One" and song "Track A" give "Radio
                        // One", two line separators, then "Track A"; an empty song title leaves
                        // just "Radio One".
                        title = (title.length() > 0)
                                ? (item.title + crlf + crlf + streamInfo.getSongTitle())
                                : item.title;
                        StringBuilder factsBuffer = new StringBuilder();
                        // A non-zero online flag picks the online status string; the facts then
                        // list current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String s = getString(streamInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        factsBuffer.append(s)
                                .append(crlf)
                                .append(getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners))
                                .append(crlf)
                                .append(getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate));
                        facts = factsBuffer.toString();
                    }
                    else
                    {
                        title = item.title;
                        facts = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = facts;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // only title, stream facts and description remain on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The managed dialog is created once by onCreateDialog; each showDialog call
                    // goes through onPrepareDialog, which copies the fields set just above into
                    // its views.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing the service's
     * place. When the service plays an unrelated playlist nothing is changed at all. Otherwise the
     * new playlist's current index is moved to the service's current track, found by item and then
     * by uri, and the service's playback state is copied before the service takes the new playlist
     * with its resume position reset to 0.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            // A service with no playlist skips the matching and simply receives the new one below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.cacheCurrentIndex();

                // do not do this if our playlist IS the audio service playlist
                if (!servicePlaylist.isSameObject((Object) this.playlist))
                {
                    // leave the service alone if it is playing some other playlist
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // keep the service's current track if it is unchanged, otherwise
                    // search for the service's current track in the new playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the item at that index is
                    // still the service's current item; otherwise the new playlist is searched.
                    // Example: the service plays "b.mp3" at index 2 and the new playlist holds it
                    // at index 4; indexOf or indexOfUri yields 4, and the new playlist's current
                    // index becomes 4.
                    if ((currentTrack == -1)
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // A track that cannot be found leaves -1, which fails the index check, so the
                    // new playlist keeps its own current index.
                    if (playlist.isValidIndex(currentTrack))
                    {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                // Copied even when the service's playlist is the same object, so the playbackState
                // that savePlaybackPosition later writes matches the service.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The test most UI updates hinge on: broadcasts and buttons reflect the service only when it
     * plays this screen's playlist, as judged by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The text is stored in statusText even when no view is found, because instance state saving
     * and the no_track comparisons read statusText rather than the view. The view is looked up
     * lazily since onStop and playTrack drop titleView.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Like setCurrentTime, looks the label up only while it is not cached and does nothing if the
     * layout lacks it.
     */
    private void setTotalTime(String minutesSeconds)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(minutesSeconds);
    }

    private void setCurrentTime(String minutesSeconds)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(minutesSeconds);
    }

    /**
     * Builds the share text for a track. With a title it appends the non-empty artist, album and
     * year in parentheses, comma separated, then the uri when the item is shareable; without a
     * title it uses the uri alone. Example: title "Song", artist "Ann", album "Blue" and no year
     * give "Song (Ann, Blue)". The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
    	String result = "";

		if (item != null)
		{
			String title = item.title;
			if ((title == null) || (title.length() <= 0))
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					result = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				// The parentheses are added only when at least one of artist, album and year is
				// present, and the commas go only between present parts.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else if (hasYear)
						{
							title += year;
						}
					}

					title += ")";
				}
				result = title;

				// Only shareable items expose their uri; a space separates it from the
				// description.
				if (item.isShareable())
				{
					if (result.length() > 0)
					{
						result += " ";
					}
					result += item.uri;
				}
			}
        }

		// Applied to every result, including the empty one when the item is null or has neither
		// title nor uri.
		result = getString(R.string.listening_to, result);

		return result;
    }

    /**
     * Root of the inflated track info layout, created in onCreateDialog and used by
     * onPrepareDialog to fill views and by onSaveInstanceState to read the scroll position.
     */
    View trackInfoView;

    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_SHOW_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * continuing the set-sound flow.
     */
    private static final int REQUEST_SETTINGS_PERMISSIONS = 50;

    /**
     * These codes serve twice: as the runtime permission request code and as the sound type
     * selector in requestStorageThenSet and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_SET_RINGTONE = 1;
    private static final int PERMISSIONS_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_SET_ALARM = 3;

    // context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each context menu item carries the action in its group id and the track index in its item
     * id, which is how onContextItemSelected learns both from one MenuItem.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ADD_TO_CACHE = 12;
    private static final int GROUP_STOP_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_CACHE = 19;

    /**
     * Builds each managed dialog once. The info dialog keeps its inflated view in trackInfoView
     * and clears showingTrackInfo on OK or cancel; the progress dialog cancels a running fetch
     * when it is cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                result = builder.create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                //noinspection deprecation
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                // Indeterminate progress while a fetch runs; onPrepareDialog starts the fetch each
                // time this dialog is shown.
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only while a task is recorded; it also removes the
                        // dialog so the next request builds a fresh one instead of reusing this
                        // instance.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = gettingTrackInfoDialog;
            }
            break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs before every showing of a managed dialog, including the automatic re-show after
     * recreation. For the info dialog it copies the stored fields into views; for the progress
     * dialog it starts the fetch for pendingTrackInfoItem, so restoring that item in onCreate
     * restarts an interrupted fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // Outside an active info session the view keeps whatever it showed before.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    View headingView, lineView;
                    TextView tv;
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or missing title is replaced by the track_has_no_title string
                        // instead of leaving the line blank.
                        tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider and a text view that are
                    // shown or hidden as one group, depending only on whether its text is
                    // non-empty; GONE also removes the space they take.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text is laid out;
                                // ScrollView clamps scrollTo against its content height, so
                                // scrolling before layout could stop short.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null)
                {
                    // Copied to a final local because the anonymous tasks and runnables below
                    // capture it.
                    final AudioItem pendingItem = pendingTrackInfoItem;
                    // For live streams, stream info is fetched only when isNewHtml accepts
                    // the uri. Otherwise the dialog shows at once with the title alone.
                    if (pendingItem.trackType.isLiveStream())
                    {
                        if (isNewHtml(pendingItem.uri))
                        {
                            pendingTrackInfoItem = pendingItem;
                            // Live streams use MetadataFetchTask with a select listener bound to
                            // this activity and the item; storing the task lets the progress
                            // dialog's cancel handler and onDestroy stop it.
                            MetadataFetchTask streamInfoTask = new MetadataFetchTask(new Audio273211TrackSelectListener(this, pendingItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pendingItem.uri});
                        }
                        else
                        {
                            // No fetch is started, so the info dialog follows at once with only
                            // the title and description.
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoCallback listener = new Audio273211TrackInfoCallback(this, pendingItem);
                        // Other items are read either from the app's assets or, through
                        // StreamInfoTask, from their uri; both report to the same
                        // Audio273211TrackInfoCallback.
                        if (pendingItem.isAsset())
                        {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetMetadataTask;
                            try
                            {
                                // Asset uris are relative to the playlist's audio folder when one
                                // is set. Example: folder "music" and uri "a.mp3" open
                                // "music/a.mp3"; an empty or null folder opens "a.mp3" as is.
                                String uri = pendingItem.uri;
                                String folder = playlist != null ? playlist.audioFolder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e)
                            {
                                // openFd fails when the asset is missing or stored compressed. In
                                // that case the fetch state is cleared and the info dialog shows
                                // the title and description alone.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio273211InfoRunnable(this, pendingItem));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask remoteMetadataTask = new StreamInfoTask(listener);
                            trackInfoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else
                {
                    // With nothing pending, for example when the dialog comes back after
                    // recreation without a saved item, the progress dialog is removed on a later
                    // main-loop turn, with a toast that no track info could be got.
                    if (handler != null)
                    {
                        handler.post(new Audio273211ToastRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets up the screen in a fixed order: controls and listeners first, then the recycler, then
     * instance state, whose status text is pushed into a view, then the intent's autoplay request,
     * and only then the playlist, because setupAdapter needs the recycler and layout manager to
     * exist.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio273211_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's own
        // id instead of assigning a new one, and a failed inflate hides the area.
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Both buttons may already be cached, so they are looked up only when null; all transport
        // buttons route to onClick.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the recycler its own size does not depend on the adapter's
        // contents, so content changes do not relayout the recycler itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AndroidUtils.getAppNameId(this);
        }

        // True when the saved state shows an open info dialog or an unfinished fetch; it forces a
        // maximum age of 0 for the playlist load below.
        boolean restoringTrackInfo;
        if (icicle != null)
        {
            restoringTrackInfo = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = icicle.getString(LAST_BAD7_HTML_KEY);
            // Non-null only if a fetch was running when the state was saved, since
            // onSaveInstanceState stores it only then.
            pendingTrackInfoItem = icicle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = icicle.getString(STATE_TITLE);
            trackInfoAlbum = icicle.getString(STATE_ALBUM);
            trackInfoArtist = icicle.getString(STATE_ARTIST);
            trackInfoYear = icicle.getString(STATE_YEAR);
            trackInfoShoutcast = icicle.getString(STATE_SHOUTCAST);
            trackInfoDescription = icicle.getString(STATE_TRACK_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(STATE_SCROLL_Y, 0);

            // The saved status text is pushed back into the title view at once, so it is visible
            // before the service reconnects.
            statusText = icicle.getString(STATE_STATUS);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored so a spinner started before recreation is started again once
            // onCreateOptionsMenu creates the refresh item.
            progressPending = icicle.getBoolean(STATE_PROGRESS_PENDING);
            needRefreshAction = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; the value is consumed later when both the playlist and
            // the service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is requested from it and
        // arrives later through PlaylistManagerReceiver, while a plain one is built here from four
        // parallel resource arrays and shown at once. When the manager is loading, this activity
        // waits for its broadcast instead of starting a second load.
        if (!Audio273211_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273211_track_types, R.array.Audio273211_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // reload a cached playlist only when it is younger than a day, unless restoring track info
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id string as expandPlaylist uses, so playlists built by either route carry
                // one identity.
                builder.id = "Audio273211/playlist_756333_591227_273211";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audio273211_track_files,
                        R.array.Audio273211_track_titles,
                        R.array.Audio273211_track_descriptions,
                        R.array.Audio273211_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the shared preferences, so a new playlist starts with the user's
                // last shuffle and repeat choice.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                setupAdapter();
            }
        }
        else
        {
            // After recreation these flags already came from the bundle; only a fresh start
            // recomputes them here.
            if (icicle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273211_track_types, R.array.Audio273211_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion already under way; the PLAYLIST_EXPANDED
            // broadcast or an expanding error stops it.
            if (Audio273211_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation time, left at -1 when no display is available.
            displayRotation = display.getRotation();
        }

        // Themes the controls from the toolbar theme at once; onToolbarSwatchReady may replace the
        // colours later.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // A delayed ad load fills the same content ad slot onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

	@Override
	protected void onDestroy()
	{
        // A running fetch is cancelled and the pending item forgotten, so the fetch state does not
        // outlive this instance.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

		// Only the reference is dropped; unbinding happens in onStop.
		audioService = null;

		super.onDestroy();
	}

    /**
     * Writes the track info state, spinner and refresh flags, expandability and status text. The
     * pending item is written only while a fetch runs and the scroll offset only while the info
     * dialog is open, so on restore an absent key means "no fetch" and a scroll of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Read from the live view, because trackInfoScrollY otherwise only holds the last
                // restored value.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TITLE, trackInfoTitle);
        outState.putString(STATE_ALBUM, trackInfoAlbum);
        outState.putString(STATE_ARTIST, trackInfoArtist);
        outState.putString(STATE_YEAR, trackInfoYear);
        outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only marks the flag; the retained object itself comes from the superclass.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Rotation recorded in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Every pause stores the list's scroll position and the playlist's playback state and current
     * track in the activity preferences, which setupAdapter reads back for the scroll.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * On return from the write-settings screen: if the permission was granted and a set-sound
     * request is still pending, the flow continues with the storage permission step; if not, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SETTINGS_PERMISSIONS:
            {
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestStorageThenSet(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Transport controls. Play and pause go to the bound service; previous and next drive the
     * service only when it plays this playlist and otherwise just move the list's current track;
     * shuffle toggles and repeat cycles, each with a toast. Without a bound service play, pause
     * and stop do nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service first, whichever playlist the
                    // service held before, and starts from the current index, or 0 without a
                    // playlist, with the resume position cleared.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    // An explicit intent naming the service's class, with the action taken from
                    // the service so both sides use the same string.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause the already-playing service's track
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    // Stop the playing service's track
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // Do prev on the already-playing service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // No playback starts here; only the highlighted track moves, and the redraw
                    // shows it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // Do next on the already-playing service
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Advances the local current track with the MANUAL mode, then redraws the list
                    // to show it.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Reads the persisted mode, so the toggle works even before a playlist exists; any
                // mode other than SEQUENTIAL counts as on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS
                // becomes OFF; any other value is left unchanged.
                switch (repeatMode)
                {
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
    }

    // AudioService state

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connection the service is taken from the LocalBinder's reference, the UI refreshed,
        // the blinker started if this playlist is paused, and the two playlists reconciled: an
        // empty service playlist is replaced by ours, while a matching one becomes our playlist
        // object so list and service share it. A pending autoplay request is then served and the
        // mode icons refreshed from preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Audio273211.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audio273211.this.serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // check if we need to reassign playlist to the service
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is replaced by this one, with resume position
                // and resume playback cleared as in the other hand-overs in this class.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object means index and order changes made through
                        // the service are seen directly by this screen, and the adapter is
                        // switched to the same object.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack wins over autoPlayPending, and both are cleared so the request is
                // served only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            Audio273211.this.serviceBound = false;
        }
    };

    /**
     * The cache selection and merge are issued before CacheSyncTask starts, and the task reads
     * records through isLoaded and getItem. The task is kept in syncTask so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Audio273211.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio273211.this.cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio273211_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio273211.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag and the track info loader are cleared; audioCacheService keeps its old
            // reference.
            Audio273211.this.cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshes the seek bar and current time from the service, then re-posts itself 1000 ms later
     * on the seek bar while the service is playing. It ends when playback stops, when the service
     * is gone or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentMillisecs = audioService.getCurrentPosition();
                    // -1 means no position is known; the label then shows 0:00.
                    if (currentMillisecs != -1)
                    {
                        seekBar.setProgress(currentMillisecs);
                        String timeString = TimeFormat.format(currentMillisecs);
                        setCurrentTime(timeString);
                    }
                    else
                    {
                        seekBar.setProgress(currentMillisecs);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the audio service's local broadcasts, but only while the service plays this screen's
     * playlist; anything else is ignored so another playlist's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.velroria.lagucinta.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateString = intent.getStringExtra("com.velroria.lagucinta.extra.STATE");
                intent.getIntExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws on a null or unknown name, so
                // the sender must always include a valid one.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState)
                {
                    // While preparing, the title takes the service's now-playing text, the pause
                    // button shows, blinking stops and progress restarts from 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title, unless it already reads no_track, which
                        // stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position but flashes the current time through the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velroria.lagucinta.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position in milliseconds, 0 when the extra is missing; the label is
                    // formatted with TimeFormat.
                    int currentMillisecs = intent.getIntExtra("com.velroria.lagucinta.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentMillisecs);
                    setCurrentTime(TimeFormat.format(currentMillisecs));
                }
            }
            else if ("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.velroria.lagucinta.extra.NOW_PLAYING_TEXT");
                // An empty text is shown as the no_track string. Example: after a stop with the
                // title showing "Song A", a new non-empty text is replaced by "" so the stopped
                // screen shows no title; if the title already reads no_track, the new text is
                // shown.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.velroria.lagucinta.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.velroria.lagucinta.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both take the manager's current
     * playlist, reapply the persisted modes, reconcile it with the service and rebind the adapter;
     * LOADED also saves it and refreshes the playback UI, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expansion, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist member is replaced: true when the service has no
                // playlist or holds one matching the old member, in which case the service is
                // switched to the new object further down.
                boolean audioServiceHasThePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Audio273211_PlaylistManager created a new playlist by reading the file,
                // so we need to put that into our playlist member
                Playlist managerPlaylist = Audio273211_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded playlist is written back through the manager with the
                    // SAVE action.
                    savePlaylist();

                    if (audioServiceHasThePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Only the LOADED branch refreshes the playback UI and blinker here.
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Falls back to building the playlist from the resource arrays through
                // expandPlaylist, which also starts the spinner.
                expandPlaylist();
            }
            else if ("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean audioServiceHasThePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Audio273211_PlaylistManager created the playlist by expansion
                Playlist managerPlaylist = Audio273211_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServiceHasThePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs whether or not the manager had a playlist, so the spinner does not stay
                // after an expansion reports back.
                stopRefreshSpinner();
            }
            else if ("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStr = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS");
                if (errorStr != null)
                {
                    // valueOf throws on an unknown name, so the extra must hold a PlaylistStatus
                    // constant name; save and load errors leave the screen unchanged.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStr);
                    switch (errorStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;

                    }
                }
            }
        }
    }

    /**
     * From API level 23 changing system sounds depends on the user-granted write-settings access
     * reported by Settings.System.canWrite; older versions have no such check, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        else
            return true;
    }

    /**
     * Starts playback of one row. The index is set on the local playlist, the item is looked up
     * through the adapter, and only when an item and a service exist is the playlist handed to the
     * service and a play intent sent. A service not yet bound is bound with the same intent;
     * otherwise the playback UI is refreshed at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            // Going through the adapter means nothing plays before setupAdapter has installed one.
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony; the first
     * failed check shows a toast. Otherwise SetRingtoneService receives the item, the playlist's
     * audio folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.velroria.lagucinta.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps one of the three RingtoneManager types to its display name; any other value throws
     * IllegalArgumentException, so callers may pass only the types used in setAsSound.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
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

    /**
     * Second step of setting a sound, run once write-settings access exists. The request is
     * recorded first so the asynchronous permission result can find it; without storage permission
     * a rationale dialog may come first, then the system request with typeId as code, answered in
     * onRequestPermissionsResult. With permission already granted the sound is set at once and the
     * request cleared.
     */
    private void requestStorageThenSet(final int typeId, final int trackIndex)
    {
        // do we have write permission?
        permissionRequestCode = typeId;
        pendingTrackIndex = trackIndex;
        // Checks the storage permission by its string name.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the recorded code, so the result reaches the matching
                                    // case in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio273211.this,
                                            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // We can request it directly.
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        typeId);
            }
        }
        else
        {
            // already have permission, we're done
            switch (typeId)
            {
                // Example: PERMISSIONS_SET_ALARM maps to TYPE_ALARM; an unknown code sets nothing
                // but still clears the pending request below.
                case PERMISSIONS_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when write-settings access is missing: after a confirmation the system screen for
     * this package is opened, and onActivityResult continues with requestStorageThenSet if access
     * was granted. Declining or cancelling drops the recorded request.
     */
    private void requestWriteSettingsThenSet(final int typeId, final int trackIndex)
    {
        permissionRequestCode = typeId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package uri scopes the settings screen to this app.
                                    intent.setData(Uri.parse("package:com.velroria.lagucinta"));
                                    startActivityForResult(intent, REQUEST_SETTINGS_PERMISSIONS);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Finishes a storage permission request: a grant as first result runs setAsSound for the
     * recorded track with the type matching the code, and an empty result array means the request
     * was cancelled. Every path, unknown codes included, clears the recorded request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns true when the device reports a phone type and also when no telephony manager is
     * available; PHONE_TYPE_NONE, as on Wi-Fi only tablets, returns false, which hides the
     * ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Implements PlaylistAdapter.ItemClickListener

    @Override
    public void onItemClick(int trackIndex)
    {
        // A negative index is ignored; any other row goes to playTrack, which itself checks the
        // adapter for an item.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Implements PlaylistAdapter.ContextMenuListener

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Builds a row's menu only for a valid index. Track info needs a non-null item, ringtone
        // also needs telephony, and notification, alarm and share follow their switches; the cache
        // entries are added by CacheMenu.addEntries.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony as well as the switch, the same check setAsSound makes
            // again later.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(GROUP_SET_RINGTONE, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(GROUP_SET_ALARM, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(GROUP_SHARE_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            // isCurrent needs a bound service whose playlist matches this one and a row at the
            // current index; only then does CacheMenu receive the playback state, otherwise null.
            boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            CacheMenu.addEntries(menu, trackIndex, item, audioCacheService, isCurrent ? audioService.getPlaybackState() : null);
        }
    }

    /**
     * The item id carries the track index and the group the action. An id of -1 goes to the
     * superclass; for the track groups handled here the result is true even when a check below
     * stops the action, and unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            result = super.onContextItemSelected(item);
        }
        else
        {
            result = true;
            int contextGroup = item.getGroupId();
            switch (contextGroup)
            {
                case GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            // Setting the item before showDialog matters: onPrepareDialog reads it
                            // to start the fetch.
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_SET_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is checked first; the storage permission step
                        // follows either directly or after the settings screen returns.
                        if (canWriteSettings())
                            requestStorageThenSet(PERMISSIONS_SET_RINGTONE, trackIndex);
                        else
                            requestWriteSettingsThenSet(PERMISSIONS_SET_RINGTONE, trackIndex);
                    }
                    break;

                case GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageThenSet(PERMISSIONS_SET_NOTIFICATION_SOUND, trackIndex);
                        else
                            requestWriteSettingsThenSet(PERMISSIONS_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    break;

                case GROUP_SET_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageThenSet(PERMISSIONS_SET_ALARM, trackIndex);
                        else
                            requestWriteSettingsThenSet(PERMISSIONS_SET_ALARM, trackIndex);
                    }
                    break;

                case GROUP_SHARE_TRACK:
                {
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null)
                            {
                                // Falls back to a generic "listening to" line with the app name
                                // when the description is empty.
                                String text = describeTrack(trackItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                            AndroidUtils.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                int errorMessage = R.string.error_could_not_get_selected_item;
                                Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            int errorMessage = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // Downloads a cacheable, non-live track and plays it when done. The play
                // PendingIntent for AudioService carries the track index, player type, playlist
                // id, manager prefix, title when present, and a PendingIntent for the manager's
                // load of the playlist file.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream())
                        {
                            // Each PendingIntent gets its own code from RequestCodes.next();
                            // PendingIntents that differ only in extras are otherwise matched as
                            // one, and flag 0 would hand back the earlier one with its old extras.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.velroria.lagucinta.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio273211_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                playIntent.putExtra("com.velroria.lagucinta.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio273211_PlaylistManager.createLoadIntent(this,
                                    "Audio273211_playlist.json");
                            playIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound the download starts through its
                                    // method; otherwise an explicit DOWNLOAD intent with autoplay
                                    // carries the same play intent.
                                    audioCacheService.startDownload(playlistItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;

                // Only cacheable, non-live tracks are queued; the fallback intent asks for no
                // autoplay.
                case GROUP_ADD_TO_CACHE:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if ((playlistItem != null) && playlistItem.isCacheable())
                        {
                            if (!playlistItem.trackType.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(playlistItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Stopping a download needs the bound service; there is no start-service route for
                // it.
                case GROUP_STOP_CACHE:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null)
                        {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;

                case GROUP_PLAY:
                case GROUP_RESUME:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

                case GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause, Stop and Reset act on a row only when it is the service's current
                        // track in this playlist.
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (playingTrack)
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_STOP:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (playingTrack)
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_RESET_POSITION:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        // Set when a position was actually reset, so the list is redrawn only
                        // then. Example: a row that is not playing, with no cache service bound,
                        // changes nothing and is not redrawn.
                        boolean cacheState = false;
                        if (playingTrack)
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                // Both the live player position and the cached progress are reset,
                                // so the row and the player agree.
                                audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            }
                            cacheState = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                            cacheState = true;
                        }
                        if (cacheState)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes through the bound service, or through an explicit DELETE intent
                // when it is not bound.
                case GROUP_DELETE_CACHE:
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(playlistItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.velroria.lagucinta.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velroria.lagucinta.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return (result);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the icon and the
     * REPEAT_MODE preference that getRepeatMode reads. A null or empty toast text, as the options
     * menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call sees the new value.
                ed.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * accent colour and ALL_TRACKS the plain icon in the accent colour; unknown modes look like
     * OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours the current drawable in the accent colour; SEQUENTIAL and unknown
     * modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both playlists, shuffling ours whenever SHUFFLE is chosen. The service's
     * playlist is shuffled only when hasSameOrder reports a different order from ours, or when
     * there is no local playlist. The choice is persisted as PLAYLIST_MODE and the icon updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = (playlist != null)
                        ? !servicePlaylist.hasSameOrder(playlist)
                        : true;
                if (shuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so it must branch on the which argument; the cancel
     * listener handles dismissal without a button.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * One Toast instance is created lazily and reused with new text for each message; empty or
     * null text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Share appears as an action when room allows; refresh is kept only for expandable playlists,
     * and a spinner requested before the menu existed starts now. Without the refresh entry
     * refreshMenuItem is null, so the spinner helpers leave the menu alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // OFF and any unknown mode map to the off entry.
                int modeId = R.id.repeat_mode_off;
                switch (currentMode)
                {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh stores the list position and re-expands the playlist from resources; the mode
     * entries call the setters without a toast; stop sends the stop action; share builds text from
     * what is playing. Items not handled here go to the superclass, and false comes back only when
     * it does not handle them either.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            handled = true;
            break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.share:
            {
                Intent intent = null;
                String text = "";
                // Prefers the service's now-playing text when a track is loaded there, whichever
                // playlist it belongs to, appending the uri for shareable items; otherwise it
                // describes this playlist's current item. Example: no track loaded and current
                // index -1 give an empty text, which becomes the generic line with the app name.
                if ((audioService != null) && audioService.isTrackLoaded())
                {
                    String status = audioService.getNowPlayingText();
                    if ((status != null) && (status.length() > 0) && !status.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = describeTrack(currentItem);
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AndroidUtils.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            default:
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
            if (!handled)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED outcome.
     */
    private void startPlaylistLoad(long requiredAge)
    {
        Intent intent = new Intent("com.velroria.lagucinta.Audio273211.PlaylistManager.action.LOAD", null, this, Audio273211_PlaylistManager.class);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273211_playlist.json");
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", requiredAge);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built without tracks but with this screen's id and modes, then
     * sends the resource array ids for files, titles, descriptions and types with the file name
     * and SAVE_AFTER_EXPANDING, and starts the spinner; PlaylistManagerReceiver picks up the
     * result.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velroria.lagucinta.Audio273211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273211_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio273211/playlist_756333_591227_273211";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio273211_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273211_track_files);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273211_track_titles);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273211_track_descriptions);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273211_track_types);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273211_playlist.json");
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, restores the
     * scroll position saved by savePlaybackPosition, and serves a pending autoplay request if the
     * service is bound. Playback starts only when the service is stopped, or paused on another
     * playlist; the request is consumed either way.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273211);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from getPrefs, and holds the
        // list position written in savePlaybackPosition.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollY = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollY);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingTrack))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingTrack))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio and cache services once, registers each receiver once, reads the player type
     * and refreshes the playback UI; onStop undoes the bindings and registrations, so each start
     * pairs with one stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.velroria.lagucinta.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so it too is skipped while the audio
            // service is bound or binding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.broadcast.STATE_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.POSITION_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.TRACK_CHANGED");
            filter.addAction("com.velroria.lagucinta.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velroria.lagucinta.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velroria.lagucinta.Audio273211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the three receivers, drops views that later
     * calls look up again and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio273211_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // The receivers are gone at this point, so the spinner is stopped here rather than by a
        // later broadcast.
        stopRefreshSpinner();
    }

    /**
     * On return from the background an expandable playlist is refreshed: re-expanded when the
     * manager's status is EXPANDED, reloaded with a one-day maximum age when SAVED, and left alone
     * for any other status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resetAdState();

            PlaylistStatus status = Audio273211_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Last text given to setTrackTitle; it is compared against the no_track string to decide
     * whether a new title may replace it, and it survives recreation.
     */
    private String statusText;

    /**
     * Expanding the refresh item's action view is what shows the spinner; without the item the
     * request is parked in progressPending.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            // start it once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Always clears the parked request too, so a later menu creation does not start a spinner for
     * finished work.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
       super.onBackPressed();
    }

    /**
     * Stops the blinker and forces the label visible so it is not left hidden mid-blink; both
     * steps need the label to have been looked up.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up only while it is not cached, since onStop clears it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Re-reads the seek bar on every call and branches on whether the service plays this playlist.
     * If it does, the bar is enabled, its maximum set to the track duration, position, times and
     * title refreshed and the progress updater scheduled while playing. Otherwise everything
     * resets to zero, the title shows no_track and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if it reads no_track or no title view is cached.
                    // Example: titleView cached and statusText "Song A" keep "Song A"; titleView
                    // null forces the service's now-playing text.
                    boolean setTrackTitle = true;

                    if (titleView != null)
                    {
                        if (statusText != null)
                        {
                            setTrackTitle = statusText.equals(getString(R.string.no_track));
                        }
                    }

                    if (setTrackTitle)
                    {
                        String status = audioService.getNowPlayingText();
                        setTrackTitle(status);
                    }

                    String timeString;
                    int currentMillisecs = audioService.getCurrentPosition();
                    if (currentMillisecs != -1)
                    {
                        seekBar.setProgress(currentMillisecs);
                        timeString = TimeFormat.format(currentMillisecs);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    // The total time label reuses the variable and stays 0:00 when the duration is
                    // -1.
                    timeString = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        timeString = TimeFormat.format(totalTime);
                    }
                    setTotalTime(timeString);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b)
                    {
                        // Only changes made by the user seek the service, and only when it plays
                        // this playlist; setProgress calls from this class arrive with fromUser
                        // false and never echo back into seekTo.
                        if (b && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(i);
                            }
                            String timeString = TimeFormat.format(i);
                            setCurrentTime(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Example: playing true while the service plays another playlist is treated as not
        // playing, so the play button shows and the pause button hides.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Cleared in onStop; the progress updater and broadcast handlers check it for null.
     */
    private SeekBar seekBar;

    /**
     * The SAVE intent carries only the file name; the playlist to save is handed over through
     * setCurrentPlaylist just before it is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.velroria.lagucinta.Audio273211.PlaylistManager.action.SAVE", null, this, Audio273211_PlaylistManager.class);
        intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", "Audio273211_playlist.json");
        Audio273211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and the playlist's
     * playback state name and current index in the activity preferences; nothing is written
     * without a layout manager.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollY == -1)
                scrollY = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", scrollY);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys; unlike getPreferences
     * it is not tied to this activity's class name.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.velroria.lagucinta.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when never set. valueOf either returns a
     * constant or throws, so the fallbacks below run only when no preferences object is available;
     * then the playlist, the service default and SEQUENTIAL are tried in that order.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String nameString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(nameString);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getDefaultShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (result);
    }

    /**
     * Same scheme as getShuffleMode with the REPEAT_MODE key and OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String nameString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(nameString);
        }
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getDefaultRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return (result);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each must be the same in both places
     * for the state to survive recreation.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String STATE_TITLE = "TrackInfoTitle";
    private static final String STATE_ALBUM = "TrackInfoAlbum";
    private static final String STATE_ARTIST = "TrackInfoArtist";
    private static final String STATE_YEAR = "TrackInfoYear";
    private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_STATUS = "StatusText";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
}
