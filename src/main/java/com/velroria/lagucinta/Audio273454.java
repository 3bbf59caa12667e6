/*
 * Shows one audio playlist with player controls and keeps it in step with a bound playback service
 * and a bound cache service. The playlist is either built at once from string-array resources or
 * requested from a playlist manager service, whose load, expand and save results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop undoes all of it. The playback connection reconciles the shown playlist
 * with the service's one, and AudioServiceReceiver then drives the seek bar, title and buttons.
 * Shuffle and repeat modes persist in shared preferences; track info flows from the progress
 * dialog's fetch tasks into fields the info dialog reads.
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

/** The main audio activity. */
public class Audio273454 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Joined with PLAYLIST_FOLDER to form the id given to every playlist this activity builds,
	 * both in onCreate for resource playlists and in expandPlaylist, so the two builds carry the
	 * same id.
	 */
	private static final String PLAYLIST_RES_SUFFIX = "/playlist_756333_591227_273454";
	/**
	 * File name handed to the playlist manager for loading, saving and expand-then-save, and baked
	 * into the pending load intent of download-and-play, so all of these refer to the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio273454_playlist.json";
	/**
	 * Dialog ids for showDialog: PROGRESS_DIALOG is shown first while metadata is fetched, and its
	 * prepare step starts the fetch; INFO_DIALOG replaces it once the fetch fills the track info
	 * fields.
	 */
	static final int INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;
	/**
	 * Cache data file selected on the cache service when it connects; the activity's own cache
	 * file is merged into it right after.
	 */
	private static final String CACHE_DATA_FILE_NAME = "audio_cache.dat";
	private static final String ANALYTICS_EVENT = "Audio";
	/**
	 * Intent extra with the index of a track to start automatically; -1, the default, means no
	 * autoplay.
	 */
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";
	/**
	 * Keys for the saved instance state bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String PLAYLIST_FOLDER = "Audio273454";
	private static final String PLAYLIST_STATUS_KEY = "StatusText";
	/**
	 * Shared preference keys under getPrefs; each stores an enum constant's name, which
	 * getPlaylistMode and getRepeatMode turn back with valueOf.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static boolean useDefaults = true;

	/**
	 * Sound types passed to SetRingtoneService and getRingtoneTypeName; getRingtoneTypeName throws
	 * for any value other than these three.
	 */
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_TYPE = 2;
	private static final int ALARM_TYPE = 4;

	/**
	 * Request codes for the storage permission request, one per sound type, and for the system
	 * write-settings screen started with startActivityForResult; onRequestPermissionsResult and
	 * onActivityResult switch on them.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	private static final int MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be
	 * navigated to.
	 */
	private static AndromoActivity.ParentNavigator parentChecker = new AndromoActivity.ParentNavigator();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection; most methods check it for null because the service
	 * may not have connected yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from a successful bindService call in onStart until onStop unbinds or the connection
	 * drops; onStop uses it to decide whether to unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started when the cache service connects and cancelled in onStop, so at most one sync pass
	 * runs per binding.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View inflated for the info dialog in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track info shown by the info dialog: filled by showTrackInfo or TrackInfoHandler, read by
	 * onPrepareDialog, and saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showing the progress dialog and cleared when
	 * the fetch ends or is cancelled, so its presence after recreation means the fetch must
	 * restart.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose status page last failed to parse; isNewHtml compares against it so that
	 * stream is not fetched again.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist refresh starts track 0; each of those
	 * paths clears it so it fires once.
	 */
	private boolean refreshPending;
	/**
	 * Set when the activity hands out a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/** Recycler view holding the list of audio items */
	protected RecyclerView playlistView;
	/** Layout manager for the playlist view */
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * shows the progress once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept; only expandable playlists can be refreshed.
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
	 * Resource id of the app name, looked up once and reused for share text fallbacks.
	 */
	int appNameResId = -1;

	/**
	 * Remember a pending sound request across the permission dialog and the system settings
	 * screen; pendingRingtoneType holds the playlist position of the chosen item. Both are -1 when
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBinding covers the gap between bindService and the connection callback, so onStart
	 * does not bind twice and onStop still unbinds a binding still in progress.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display at creation, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * On connect, adopts the service's playlist when it matches the shown one, or hands the shown
	 * playlist to a service with an empty one, then runs any autoplay that waited for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder carries a reference to the service; the result is tested for null before
			// later use.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			// Blink the current time while the service is paused on this playlist
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			// Three cases: service holds the same playlist, so the view switches to the service's
			// instance and shows its index and state; service holds nothing, so it receives ours;
			// service holds a different non-empty playlist, so neither side changes and the
			// service keeps playing its own.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
				}
				// Autoplay from the intent wins over a pending refresh; both flags are cleared so
				// playback starts only once per request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Show our playlist and repeat settings
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects the cache file, merges the activity's file and then starts the sync
	 * pass; the pass reads cache records, so it must come after the merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache(CACHE_DATA_FILE_NAME);
			audioCacheService.loadAndMerge("Audio273454_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio273454.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// A lost cache connection also drops trackInfoLoader. Nothing keeps using a holder tied
			// to the old binding.
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible; blinkVisible holds what
	 * the next tick will show.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Updates seek bar and time once, then re-posts itself after 1000 ms only while the service is
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			int position;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position, so the text falls back
					// to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_EVENT;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable;

		// Delegates to the shared navigator, which decides whether the parent is reachable for the
		// given style name.
		reachable = parentChecker.isReachable(this, "material");

		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] result;

		result = getResources().getStringArray(R.array.activity_000_classes);

		return result;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Empty body without a super call, so the base class's leave-hint handling does not run here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, restores saved state, then either builds the playlist from
		// resources or asks the playlist manager for it; services and receivers are attached later
		// in onStart.
		super.onCreate(savedInstanceState);
		ViewStub audioStub;
		boolean trackInfoPending;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio273454_activity_title);

		// The controls live in a stub; NO_ID leaves the inflated root's own id in place, and a
		// failed inflate hides the stub.
		audioStub = findViewById(R.id.music_controls);
		if (audioStub != null) {
			audioStub.setLayoutResource(R.layout.music_controls);
			audioStub.setInflatedId(View.NO_ID);
			if (audioStub.inflate() == null) {
				audioStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily here and in updatePlayPauseButtons, so either may run
		// first.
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

		// No null check: later code such as playTrack and updatePlayerUi reads this view's adapter
		// directly.
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AndroidUtils.getAppNameId(this);
		}

		// trackInfoPending is true if the info dialog was showing or a fetch was interrupted; it
		// decides the maximum age of the playlist load below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(PLAYLIST_STATUS_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restored so a spinner that was running before recreation is shown again when the
			// menu is built.
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			trackInfoPending = false;
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The FROM_NOTIFICATION extra is read but its value is not kept.
			autoPlayTrack = startingIntent.getIntExtra(AUTOPLAY_TRACK, -1);
			startingIntent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		refreshPending = false;
		// When no load is already running: an expandable playlist is loaded from its saved file,
		// accepting a file up to 86,400,000 ms old, or with a maximum age of 0 while track info is
		// shown or pending; otherwise the playlist is built synchronously from the resource arrays
		// with the stored modes.
		if (!Audio273454_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273454_track_types, R.array.Audio273454_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_FOLDER + PLAYLIST_RES_SUFFIX;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio273454_track_files,
										R.array.Audio273454_track_titles,
										R.array.Audio273454_track_descriptions,
										R.array.Audio273454_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, for example after recreation; its result arrives through
			// PlaylistManagerReceiver once onStart registers it, and a running expansion shows the
			// spinner meanwhile.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio273454_track_types, R.array.Audio273454_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio273454_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Let the audio buttons control the media stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int background, int vibrant) {
		LinearLayout audioStub;

		if (background != -1) {
			toolbarColor = background;
			audioStub = findViewById(R.id.music_controls);
			if (audioStub != null) {
				audioStub.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(vibrant);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the playlist manager to load the saved playlist file no older than localMaxAge
	 * milliseconds; it answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long localMaxAge) {
		Intent playlistIntent;

		playlistIntent = new Intent("com.velroria.lagucinta.Audio273454.PlaylistManager.action.LOAD", null, this, Audio273454_PlaylistManager.class);
		playlistIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", localMaxAge);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
	 * position, and runs any pending autoplay or refresh start once the service is known.
	 */
	private void refreshPlaylistView() {
		PlaylistAdapter adapter;
		boolean sameTrack;

		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273454);
			playlistView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);	
		if (prefs != null) {
			// The index saved by savePlaylistState in the activity's own preferences; 0 when none
			// was saved.
			int index = prefs.getInt("listIndex", 0);

			// This takes priority over the default the layout
			// manager uses in onCreate
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				// Start playing unless AudioService is already playing this playlist
				if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameTrack)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter;

		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			// The player type extra is fixed at 0 here and in the play intents; the stored player
			// type read above is not sent.
			Intent bindIntent = new Intent("com.velroria.lagucinta.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
			// cacheBound takes bindService's return value at once, so onStop unbinds even when the
			// connection callback has not run yet.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// BroadcastReceiver for handling broadcasts from
		// AudioService.
		if (audioServiceReceiver == null) {
			// Playback broadcasts handled by AudioServiceReceiver; the receiver is created only
			// when none is registered, and onStop clears it.
			filter = new IntentFilter("com.velroria.lagucinta.broadcast.STATE_CHANGED");
			filter.addAction("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velroria.lagucinta.broadcast.POSITION_CHANGED");
			filter.addAction("com.velroria.lagucinta.broadcast.TRACK_CHANGED");
			filter.addAction("com.velroria.lagucinta.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.velroria.lagucinta.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updatePlayerUi();
	}        

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable == true && Audio273454_PlaylistManager.isSaving(this) == false) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the player service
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
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A null title view also makes updatePlayerUi set the title from the service on the next
		// start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A fetch still running would call back into this activity, so it is cancelled and the
		// pending item dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Colours the controls: with -1 the active colour comes from the toolbar theme's text colour,
	 * otherwise from the given colour; the inactive colour is derived from the active one by the
	 * theme, or equals it when no toolbar theme is set. With -1 and no theme the previous
	 * activeColor stays.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			// Choose a default based solely on toolbar color
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Mode indicators start in the inactive colour; updateModeIndicators recolours them for
		// the current modes.
		ImageView shufflePlaylistIndicator = findViewById(R.id.indicator_shuffle);
		if (shufflePlaylistIndicator != null) {
			shufflePlaylistIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatPlaylistIndicator = findViewById(R.id.indicator_repeat);
		if (repeatPlaylistIndicator != null) {
			repeatPlaylistIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current icon and
	 * uses the active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, reshuffling each where
	 * needed, then updates the indicator, stores the mode and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist servicePlaylist;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Don't shuffle the service playlist a second time when it is the list we just shuffled
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getPlaylistMode sees the new value immediately
				// afterwards.
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets its own icon; ALL_TRACKS uses the same icon as OFF but in the active colour,
	 * which is how the two are told apart.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service, which may hold another playlist, and on the shown playlist,
	 * then updates the indicator and stores the mode.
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
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both indicators follow the stored modes rather than the playlist objects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled == false) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem item;
			item= menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A named preferences file shared by activities using that name, unlike getPreferences, which
	 * is private to this activity and holds the list scroll index.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.velroria.lagucinta.AudioActivity", Context.MODE_PRIVATE);

		return prefs;
	}

	/**
	 * Reads the stored shuffle mode name, defaulting to SEQUENTIAL; valueOf throws on an unknown
	 * name and never returns null, so the fallbacks below run only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs;
		String modeString;
		Playlist.ShuffleMode mode;

		mode = null;
		prefs = getPrefs();
		if (prefs != null) {
			modeString = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getDefaultShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getPlaylistMode with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs;
		String modeString;
		Playlist.RepeatMode mode;

		mode = null;
		prefs = getPrefs();
		if (prefs != null) {
			modeString = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getDefaultRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem;
		SubMenu shuffleSubMenu;
		MenuItem item;
		MenuItem repeatItem;
		SubMenu repeatSubMenu;
		Playlist.RepeatMode mode;

		shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					item = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						item = repeatSubMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = repeatSubMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						item = repeatSubMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String text;
		Intent intent;
		boolean consumed;

		consumed = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Scroll position is saved first so the list reopens at the same place when the
				// expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Service STOP action
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			case R.id.share:
				// Share text prefers the service's loaded track: the now-playing text unless empty
				// or the no-track text, then the item's uri after a space if shareable. Without a
				// loaded track it describes the shown playlist's current item, and if still empty
				// it names the app.
				text = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AndroidUtils.getAppName(this, appNameResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			default:
				break;
		}
		if (consumed == false) {
			if (super.onOptionsItemSelected(item)) {
				consumed = true;
			}
		}

		return consumed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to the no-title string; other sections
					// hide when their value is empty.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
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
						// Restore the scroll position once the dialog is laid out
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
			}
		} else if (id == PROGRESS_DIALOG) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams fetch their status page unless this URL failed before; a null URL
				// or a failed one shows the info at once with empty stream data.
				if (audioItem.trackType.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask streamTask = new MetadataFetchTask(new TrackSelectHandler(this, audioItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				// Non-stream items: assets are read through a file descriptor from the app's
				// assets, other items through a task on their uri.
				pendingTrackInfoItem = audioItem;
				TrackInfoCallback tagListener = new TrackInfoHandler(this, audioItem);
				if (audioItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist != null ? playlist.audioFolder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				StreamInfoTask urlTask = new StreamInfoTask(tagListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch. The removal is posted so it runs
			// after this prepare pass completes, not inside it, and a toast tells so.
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/** Shows or hides one heading, line and text group of the track info dialog. */
	private void showInfoSection(int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = trackInfoView.findViewById(textId);
		if (value != null && value.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resetAdState();
			PlaylistStatus status = Audio273454_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(PLAYLIST_STATUS_KEY, statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RINGTONE_TYPE);
				}
				break;
			}

			case NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, NOTIFICATION_TYPE);
				}
				break;
			}

			case ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, ALARM_TYPE);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					checkPermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Service PLAY action
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// A null playlist sends index 0.
					intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Service PAUSE action
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Service STOP action
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Choose either the currently playing playlist
				// or the new playlist
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}  else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}  else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}  else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;

		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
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
			boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
			CacheMenu.addEntries(menu, position, audioItem, audioCacheService, isCurrent ? audioService.getPlaybackState() : null);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Sound requests need write-settings access first; without it the user is sent
					// to the system screen and onActivityResult continues with the stored request.
					if (canWriteSettings()) {
						checkPermissionAndSet(RINGTONE_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSet(NOTIFICATION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSet(ALARM_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem podcastItem = playlist.getItem(position);
						if (podcastItem != null) {
							// The share text is the described item, or the app-name text when that
							// description is empty.
							String itemDescription = describeItem(podcastItem);
							String shareText = itemDescription.length() == 0
									? getString(R.string.listening_to, AndroidUtils.getAppName(this, appNameResId))
									: itemDescription;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The pending item must be set before showDialog, because the dialog's
						// prepare step reads it to start the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			}

			// Builds a pending PLAY intent with the track index, playlist id, manager prefix,
			// optional title and a pending load intent, so the service can load this playlist and
			// play the track once the download finishes. Live streams and non-cacheable items are
			// skipped.
			case CacheMenu.GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist == null) {
					break;
				}
				AudioItem cachedItem = playlist.getItem(position);
				if (cachedItem == null || !cachedItem.isCacheable() || cachedItem.trackType.isLiveStream()) {
					break;
				}

				// Set up a pending intent to play the resource when it is
				// downloaded
				int uniqueRequestCode = RequestCodes.next();
				Playlist currentPlaylist = this.playlist;
				String title = cachedItem.title;

				Intent startIntent = new Intent("com.velroria.lagucinta.audio.action.PLAY", null, this, AudioService.class);
				startIntent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", position);
				startIntent.putExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					startIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				startIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_MANAGER_PREFIX", Audio273454_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					startIntent.putExtra("com.velroria.lagucinta.extra.TITLE", title);
				}

				// Make an Intent that can be dispatched to
				// PlaylistManager to load the current playlist
				Intent loadPlaylistIntent = Audio273454_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
				startIntent.putExtra("com.velroria.lagucinta.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
				PendingIntent pendingIntent = PendingIntent.getService(this, uniqueRequestCode, startIntent, 0);
				if (pendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				// A bound cache service is called directly; otherwise the same download is sent as
				// a service intent carrying the autoplay pending intent.
				if (audioCacheService != null) {
					audioCacheService.startDownload(cachedItem.uri, false, true, pendingIntent);
				} else {
					Intent downloadIntent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI", cachedItem.uri);
					downloadIntent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(downloadIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Queues a download without autoplay, with the same item checks as download-and-play.
			case CacheMenu.GROUP_ADD_TO_CACHE: {
				if (playlist == null) {
					break;
				}
				AudioItem cacheItem = playlist.getItem(position);
				if (cacheItem == null || !cacheItem.isCacheable() || cacheItem.trackType.isLiveStream()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.download(cacheItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.velroria.lagucinta.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI", cacheItem.uri);
					cacheIntent.putExtra("com.velroria.lagucinta.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;
			}

			case CacheMenu.GROUP_STOP_CACHE: {
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			}

			case CacheMenu.GROUP_PLAY:
			case CacheMenu.GROUP_RESUME:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when this row is the service's current track, and clear the
			// resume position first.
			case CacheMenu.GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					// Service PAUSE action
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case CacheMenu.GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					// Service STOP action
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// On the service's current track the player seeks to 0 and the stored progress is
			// cleared; on other rows only the stored progress is cleared, which needs the cache
			// service. The list is redrawn only if something was reset.
			case CacheMenu.GROUP_RESET_POSITION: {
				if (audioService != null && playlist != null) {
					boolean result = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						result = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						result = true;
					}
					if (result) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes directly through the bound cache service, or sends a DELETE intent when it
			// is not bound.
			case CacheMenu.GROUP_DELETE_CACHE: {
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(cacheItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.velroria.lagucinta.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.velroria.lagucinta.extra.FROM_URI", cacheItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/** Checks whether a stream differs from the one whose metadata page failed to parse before. */
	private boolean isNewHtml(String url) {
		// A null URL returns false, so it is treated like a known bad page.
		return url != null && !url.equals(lastBadHtml);
	}

	/** Shows the user information about the audio stream */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post
			(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(PROGRESS_DIALOG);
						String newline = System.getProperty("line.separator");
						// StreamInfo.empty() is compared by identity and treated like null.
						// Example: item title "Station" and song "Tune" give "Station", two line
						// breaks, then "Tune".
						if (streamInfo != null && streamInfo != StreamInfo.empty()) {
							if (streamInfo.getSongTitle().length() > 0) {
								trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
							} else {
								trackInfoTitle = audioItem.title;
							}
							// Status, listeners, peak, maximum and bitrate, one per line, make up
							// the stream status text.
							trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
														getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newline +
														getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newline +
														getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newline +
														getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
						} else {
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						}						
						// Stream items have no tags, so these fields are emptied and their
						// sections hide.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(INFO_DIALOG);
					}
				}
			);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Stores the request, then either asks for storage permission, behind a rationale dialog when
	 * the platform wants one, with the answer arriving in onRequestPermissionsResult, or, when
	 * already granted, sets the sound at once and clears the request.
	 */
	private void checkPermissionAndSet(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, which still matches the one set
								// above unless another request replaced it meanwhile.
								ActivityCompat.requestPermissions(Audio273454.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE_REQUEST_CODE:
					setRingtone(position, RINGTONE_TYPE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setRingtone(position, NOTIFICATION_TYPE);
					break;
				case ALARM_REQUEST_CODE:
					setRingtone(position, ALARM_TYPE);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Stores the request and, after confirmation, opens the system write-settings screen for this
	 * package; onActivityResult picks it up with MANAGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velroria.lagucinta"));
						startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index; live streams and ringtones on
	 * devices without telephony are refused with a toast. Otherwise the item, its audio folder and
	 * the type go to SetRingtoneService.
	 */
	private void setRingtone(int playlistIndex, int ringtoneType) {
		AudioItem audioItem;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				audioItem = null;
				if (playlist.isValidIndex(playlistIndex)) {
					audioItem = playlist.getItem(playlistIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RINGTONE_TYPE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.velroria.lagucinta.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.velroria.lagucinta.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean telephonyPresent;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telephonyPresent = false;
		if (telephonyManager == null) {
			telephonyPresent = true;
		} else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephonyPresent = true;
		}
		return telephonyPresent;
	}

	/**
	 * Write-settings access is a runtime grant only from API 23; below that it is treated as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Gives the manager a playlist carrying only id, modes and owner through its static setter,
	 * plus the resource array ids, and asks it to expand and then save; the result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.velroria.lagucinta.Audio273454.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273454_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_FOLDER + PLAYLIST_RES_SUFFIX;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio273454_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273454_track_files);
		expandIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273454_track_titles);
		expandIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273454_track_descriptions);
		expandIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273454_track_types);
		expandIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Without a refresh item yet, the request is kept in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// Show the progress once the menu has been created
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * needToShowPlay true hides play and shows pause; it is true only when playing and the service
	 * holds this playlist. Example: service playing another playlist gives a visible play button
	 * here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean needToShowPlay;

		needToShowPlay = false;
		if (isPlaying) {
			// Only show the pause button when the service
			// is playing the playlist shown here
			if (isPlayingCurrentPlaylist()) {
				needToShowPlay = true;
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (needToShowPlay == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (needToShowPlay == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the seek bar again each call. When the service holds this playlist it shows
	 * duration, position and title, starts the progress ticks while playing and installs the seek
	 * listener; otherwise everything resets to 0:00 and the no-track title.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten from the service only when no title view is cached
					// or the title is empty or the no-track text, so a shown title stays.
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String displayString;
					if (position != -1) {
						seekBar.setProgress(position);
						displayString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						displayString = "0:00";
					}
					setCurrentTimeText(displayString);
					position = audioService.getDuration();
					if (position != -1) {
						displayString = TimeFormat.format(position);
					} else {
						displayString = "0:00";
					}
					setTotalTimeText(displayString);
					// Start the periodic updates
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener
				(
				new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(
					SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; programmatic progress updates report fromUser
						// false and so do not feed back into the service.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				}
			 );
				// Dereferences audioService, which the branch above already required to be
				// non-null.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setCurrentTimeText(String displayString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(displayString);
		}
	}

	private void setTotalTimeText(String displayString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(displayString);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The manager receives the playlist through its static setter before the SAVE intent, so the
	 * order of these two calls matters.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.velroria.lagucinta.Audio273454.PlaylistManager.action.SAVE", null, this, Audio273454_PlaylistManager.class);
		saveIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio273454_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * statusText mirrors the shown title and is what onSaveInstanceState stores.
	 */
	private void setTrackTitle(String newText) {
		statusText = newText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}

	/**
	 * Checks only that the service holds this playlist, not that it is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrentPlaylist;

		isCurrentPlaylist = false;
		if (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist())) {
			isCurrentPlaylist = true;
		}

		return isCurrentPlaylist;
	}

	/**
	 * A record counts as valid only when the cache service is bound, the name is non-empty and the
	 * file exists.
	 */
	private boolean isCachedFileValid(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/** Brings the service's current track into a newly loaded playlist and hands it to the service. */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.cacheCurrentIndex();
				// When the service already holds this very object nothing needs copying; when it
				// holds an unrelated playlist the method returns and the service keeps its own.
				if (!servicePlaylist.isSameObject((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if its item matches the
					// service's current item; otherwise the current item is looked up in the new
					// playlist by item, then by uri. Example: stale index 3, item found at 5, so
					// the new playlist gets index 5; not found leaves its index unchanged.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// Find the player's current track, by item first and then by file name
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Sets the index, then starts playback only when the adapter has an item there and the service
	 * is known. If the service is not bound yet it is bound with the same intent and the UI update
	 * waits for the connection.
	 */
	private void playTrack(int index) {
		PlaylistAdapter adapter;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter)playlistView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			// Service PLAY action
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.velroria.lagucinta.extra.TRACK_INDEX", index);
			startService(intent);

			// Reset the title so that we can see the title
			// update
			trackTitleView = null;
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type but the three sound constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		String name;

		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RINGTONE_TYPE:
				resId = R.string.ringtone;
				break;
			case NOTIFICATION_TYPE:
				resId = R.string.notification_sound;
				break;
			case ALARM_TYPE:
				resId = R.string.alarm_sound;
				break;
		}
		name = getString(resId);

		return name;
	}

	/**
	 * Gives "audio_event" from the "Audio" analytics name.
	 */
	private static String getEventName() {
		String eventName;

		eventName = ANALYTICS_EVENT.toLowerCase() + "_event";

		return eventName;
	}

	/**
	 * Builds "title (artist, album)" with only the parts present. Example: title "Song", artist
	 * "Band", album "Live" give "Song (Band, Live)"; only album gives "Song (Live)". A shareable
	 * uri follows after a space; without a title the uri is used. The result is wrapped in the
	 * listening-to text.
	 */
	private String describeItem(AudioItem audioItem) {
		String fullTitle;
		String title;

		fullTitle = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist;
				String album;
				String year;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				
				fullTitle = title;
				if (hasArtist == true || hasAlbum == true || hasYear == true) {
					fullTitle = title + " (";
					if (hasArtist) {
						fullTitle += artist;
						if (hasAlbum) {
							fullTitle += ", " + album;
						}
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasAlbum) {
						fullTitle += album;
						if (hasYear) {
							fullTitle += ", " + year;
						}
					} else if (hasYear) {
						fullTitle += year;
					}
					fullTitle += ")";
				}
				if (audioItem.isShareable()) {
					if (fullTitle.length() > 0) {
						fullTitle += " ";
					}
					fullTitle += audioItem.uri;
				}
			} else {
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					fullTitle = audioItem.uri;
				}
			}
		}
		fullTitle = getString(R.string.listening_to, fullTitle);

		return fullTitle;
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping needs the time view so it can be left visible whichever phase the blink was in.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One toast is reused, so quick mode changes replace the message instead of queueing toasts.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.velroria.lagucinta.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velroria.lagucinta.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Installs playlists the manager loaded or expanded, asks for an expansion when nothing could
	 * be loaded, and hides the spinner after an expansion or an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean currentPlaylistIsPlaying;
			String action;
			PlaylistStatus status;
			String statusString;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode playlistMode;
			Playlist currentPlaylist;

			// Computed before the playlist is swapped: false when the service is unknown or holds
			// another playlist; true when it holds none or the old shown one, so the new playlist
			// is handed over below.
			currentPlaylistIsPlaying = true;
			if (audioService == null ||
				(audioService.getPlaylist() != null &&
				!audioService.getPlaylist().isSamePlaylist(playlist))) {
				currentPlaylistIsPlaying = false;
			}
			action = intent.getAction();
			if ("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				repeatMode = getRepeatMode();
				playlistMode = getPlaylistMode();
				currentPlaylist = Audio273454_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A loaded playlist is saved back at once, so the file stays current after
					// syncing with the service.
					savePlaylist();
					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				repeatMode = getRepeatMode();
				playlistMode = getPlaylistMode();
				currentPlaylist = Audio273454_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (currentPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velroria.lagucinta.Audio273454.PlaylistManager.broadcast.ERROR".equals(action)) {
				statusString = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name it does not know.
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors playback broadcasts in the controls, but only while the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the playlist shown here follows the service
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.velroria.lagucinta.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.velroria.lagucinta.extra.STATE");
				intent.getIntExtra("com.velroria.lagucinta.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or unknown.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velroria.lagucinta.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.velroria.lagucinta.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.velroria.lagucinta.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.velroria.lagucinta.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text; while the service is stopped and a real
				// title is shown, the title is blanked instead.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& statusText.equals(getString(R.string.no_track)) == false) {
						newText = "";
					}
				}
				setTrackTitle(newText);
			} else if ("com.velroria.lagucinta.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velroria.lagucinta.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.velroria.lagucinta.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * One background pass reconciling cache records with files on disk and with playback; activity
	 * must be set before execute. It reports whether any record changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio273454 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			String resourceId;
			CacheItem cacheItem;
			CacheItem.CacheState state;
			boolean enableCache;
			boolean autoRequeue;
			boolean currentIsPlaying;
			AudioItem currentItem;
			int playlistSize;
			int i;
			AudioItem audioItem;
			boolean inCurrentRecord;

			Playlist currentPlaylist = activity.playlist;
			changed = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Cache and auto-download settings are read once per pass.
				enableCache = CacheSettings.isCacheEnabled();
				autoRequeue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					currentIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (currentIsPlaying) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					playlistSize = activity.playlist.size();
					// Cancellation is checked per item, so onStop's cancel ends the loop at the
					// next row.
					for (i = 0; i < playlistSize && isCancelled() == false; ++i) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							resourceId = audioItem.uri;
							inCurrentRecord = audioItem.isSameTrack(currentItem);
							if (activity.audioCacheService.isLoaded(resourceId)) {
								cacheItem = activity.audioCacheService.getItem(resourceId);
								// A cached record whose file is gone, or caching is off, is marked
								// not downloaded; a DOWNLOADED record not marked as cached is
								// marked downloaded if its file exists, else reset to NONE.
								if (cacheItem.inCache) {
									// Either caching is off or the file has gone away
									if (!(enableCache && activity.isCachedFileValid(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(resourceId, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enableCache && activity.isCachedFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(resourceId, true);
									} else {
										// Turned off or doesn't exist
										activity.audioCacheService.setStatus(resourceId, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								state = cacheItem.state;
								// Queued items are requeued when auto-download is on; a PLAYING or
								// STREAMING mark on any row other than the service's current track
								// is reset to STOPPED.
								if (autoRequeue &&
									state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() &&
										audioItem.trackType.isLiveStream() == false) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
													 state == CacheItem.CacheState.STREAMING) &&
										(!currentIsPlaying || !inCurrentRecord)) {
									activity.audioCacheService.setStatus(resourceId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED; when
							// it is neither playing nor paused the row is skipped without marking
							// a change.
							if (currentIsPlaying && inCurrentRecord) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(resourceId, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(resourceId, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(resourceId, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// No player service; only check the cached files
					playlistSize = activity.playlist.size();
					for (i = 0; i < playlistSize && isCancelled() == false; ++i) {
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							resourceId = audioItem.uri;
							if (activity.audioCacheService.isLoaded(resourceId)) {
								cacheItem = activity.audioCacheService.getItem(resourceId);
								// Same file checks as above, without any playback marks.
								if (cacheItem.inCache) {
									if (enableCache && activity.isCachedFileValid(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(resourceId, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (enableCache && activity.isCachedFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(resourceId, true);
									} else {
										activity.audioCacheService.setStatus(resourceId, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return (new Boolean(changed));
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed;

			changed = (Boolean)result;
			// Redraws only when the pass ran to the end and changed something.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter;

				adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the stream status fetch result: success shows the info, and a parse failure records
	 * the stream URL so isNewHtml skips it next time.
	 */
	static final class TrackSelectHandler implements MetadataFetchTask.TrackSelectListener {
	    final AudioItem item;
	    final Audio273454 owner;

		TrackSelectHandler(Audio273454 audio273454, AudioItem audioItem) {
			owner = audio273454;
			item = audioItem;
		}

	    @Override
	    public final void onTrackSelected(StreamInfo track) {
	        owner.showTrackInfo(item, track);

	    }

	    @Override
	    public final void onError(String streamUrl, int code) {
	        // Only these codes keep the stream's URL
	        switch (code) {
	            case MetadataFetchTask.NOT_A_STATUS_PAGE:
	            case MetadataFetchTask.BAD_STATUS_LIST:
	                break;

	            default:
	                return;
	        }
	        owner.lastBadHtml = streamUrl;
	    }
	}

	/**
	 * Fills the owner's track-info fields for one item, then replaces the progress dialog with the info dialog.
	 */
	static final class TrackInfoHandler implements TrackInfoCallback {
	    final AudioItem item;
	    final Audio273454 owner;
	    TrackInfoHandler(Audio273454 audio273454, AudioItem audioItem) {
	        owner = audio273454;
	        item = audioItem;
	    }

	    @Override
	    public final void onTrackInfoLoaded(AudioMetadata trackinfo) {
	        // Removes the progress dialog and clears the task before filling the fields the info
	        // dialog reads.
	        owner.removeDialog(PROGRESS_DIALOG);
	        owner.trackInfoTask = null;
	        owner.trackInfoTitle = item.title;
	        if (trackinfo != null) {
	            owner.trackInfoArtist = trackinfo.artist;
	            owner.trackInfoAlbum = trackinfo.album;
	            owner.trackInfoYear = trackinfo.year;
	        } else {
	            owner.trackInfoArtist = "";
	            owner.trackInfoAlbum = "";
	            owner.trackInfoYear = "";
	        }
	        // Stream status text is cleared so values from an earlier stream item do not show for
	        // a file.
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = item.description;
	        owner.trackInfoScrollY = 0;
	        owner.showingTrackInfo = true;
	        // Clearing the pending item keeps onSaveInstanceState from saving it, so recreation
	        // will not start the fetch again.
	        owner.pendingTrackInfoItem = null;
	        owner.showDialog(INFO_DIALOG);
	    }
	}

	static final class TrackInfoErrorRunnable implements Runnable {
	    final Audio273454 owner;

	    TrackInfoErrorRunnable(Audio273454 audio273454) {
	        owner = audio273454;
	    }

	    @Override
	    public final void run() {
	        // removeDialog drops the cached dialog, so the next showDialog builds and prepares a
	        // new one.
	        owner.removeDialog(PROGRESS_DIALOG);
	        android.widget.Toast toast = android.widget.Toast.makeText(owner, com.velroria.lagucinta.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG);
	        toast.show();
	    }
	}
}
