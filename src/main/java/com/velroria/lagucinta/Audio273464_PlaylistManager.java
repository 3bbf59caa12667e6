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

/**
 * The PlaylistManager is an IntentService that loads, saves and expands
 * playlists in the background, without blocking the user interface.
 * 
 * The PlaylistManager keeps a reference to the current playlist.
 * 
 * The status of the last operation is stored in a preference, which can be
 * queried through the static helpers of this class.
 * 
 */
public class Audio273464_PlaylistManager extends IntentService {
	// Name of the preferences that hold the status
	private static final String PREFS_NAME = "com.velroria.lagucinta.Audio273464.PlaylistManager";
	/**
	 * Actions and broadcasts all start with this prefix, so receivers can match them with
	 * getActionPrefix().
	 */
	private static final String PM_PREFIX = PREFS_NAME + ".";

	// Broadcast intents -Output-
	private static final String PM_BROADCAST = Audio273464_PlaylistManager
			.getActionPrefix() + "broadcast.";

	// Event broadcasts for different steps
	private static final String EVT_PLAYLIST_LOADED = PM_BROADCAST
			+ "PLAYLIST_LOADED";
	private static final String EVT_PLAYLIST_NOT_LOADED = PM_BROADCAST
			+ "PLAYLIST_NOT_LOADED";
	private static final String EVT_PLAYLIST_EXPANDED = PM_BROADCAST
			+ "PLAYLIST_EXPANDED";
	private static final String EVT_PLAYLIST_SAVED = PM_BROADCAST
			+ "PLAYLIST_SAVED";
	// General error event
	private static final String EVT_ERROR = PM_BROADCAST + "ERROR";

	// Status of the last action attempted by this class
	// (loading, expanding or saving)
	private static final String PMSTATUS = "STATUS";
	// Intent-data for broadcasts and actions
	private static final String PLAYLIST_BROADCAST_EXTRA_PREFIX = "com.velroria.lagucinta.PlaylistManager.extra.";
	private static final String STATUS_EXTRA = PLAYLIST_BROADCAST_EXTRA_PREFIX
			+ "STATUS";
	private static final String FILENAME_EXTRA = PLAYLIST_BROADCAST_EXTRA_PREFIX
			+ "FILENAME";
	private static final String PLAYLIST_ID_EXTRA = PLAYLIST_BROADCAST_EXTRA_PREFIX
			+ "PLAYLIST_ID";

	// Input Intents (Playlist actions) handled by this IntentService
	private static final String PM_ACTION = PM_PREFIX + "action.";

	// Load action
	private static final String PM_ACTION_LOAD = PM_ACTION + "LOAD";
	// Expand action
	private static final String PM_ACTION_EXPAND = PM_ACTION + "EXPAND";
	// Save action
	private static final String PM_ACTION_SAVE = PM_ACTION + "SAVE";
	// Cancel action
	private static final String PM_ACTION_CANCEL = PM_ACTION + "CANCEL";
	// Intent-data for actions
	private static final String FILES_RES_ID_EXTRA = PLAYLIST_BROADCAST_EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = PLAYLIST_BROADCAST_EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = PLAYLIST_BROADCAST_EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = PLAYLIST_BROADCAST_EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = PLAYLIST_BROADCAST_EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 turns off the age check in loadPlaylist; any positive value is a limit in
	 * milliseconds.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Workers for the current operation
	private volatile Playlist.PlaylistFile loader;
	/**
	 * onStartCommand and onDestroy read this on the main thread while the worker thread assigns
	 * it, so volatile lets them see the newest worker.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	// Attributes for current local play list
	private static Playlist currentPlaylist;

	// Current state of this process (for this and other classes)
	// This value is synchronized with a preference that can be queried by this
	// and other classes in the same package
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set when a cancel action is received
	private volatile boolean cancelled;

	/**
	 * This is static, so the playlist outlives a destroyed service instance. broadcastSuccess
	 * replaces it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// The status is stored in a Preference attribute that can be queried by
	// this
	// and other classes in the same package
	static PlaylistStatus getStatus(ContextWrapper context) {
		// setStatus only ever stores enum names, so valueOf maps the preference back. An absent
		// preference gives UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pmSettings = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (pmSettings != null) {
			if (pmSettings.contains(PMSTATUS)) {
				result = PlaylistStatus.valueOf(pmSettings.getString(PMSTATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return PM_PREFIX;
	}

	// ----- Input intent creation methods -----
	static Intent createLoadIntent(Context context, String filename) {
		// Targets this service explicitly. The age limit of 0 means loadPlaylist never reports
		// STALE.
		Intent intent = new Intent(PM_ACTION_LOAD, null, context,
				Audio273464_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// By default we will load anything even if it's
		// very old
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio273464_PlaylistManager() {
		// The IntentService is started by the Android framework based on
		// the intents that are sent to it
		super("Audio273464_PlaylistManager");
	}

	@Override
	public void onCreate() {
		{
			super.onCreate();
		}
		{
			// Local broadcasts for inter-class communication
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Runs on the single worker thread, one queued intent at a time.
			String PlaylistManagerAction = intent.getAction();
			
			Playlist playlist;
			
			if (PM_ACTION_LOAD.equals(PlaylistManagerAction)) {
				// Load action
				
				setStatus(PlaylistStatus.LOADING);
				// The default of 86400000 ms (24 × 3600 × 1000) applies only when the extra is
				// absent. createLoadIntent always sets 0.
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Playlists older than one day are stale by default
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
						86400000L);
				// A null or empty filename fails with ERROR_LOADING without touching the file
				// system.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checks both the service-wide cancel flag and each worker's own cancel state.
					// A cancelled load reports CANCELLED_LOADING even if a playlist was read.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastSuccess(EVT_PLAYLIST_LOADED, filename,
									playlist);
						} else {
							// Carries the status loadPlaylist left behind (STALE, NOT_FOUND,
							// ERROR_LOADING or LOADING), but no playlist ID.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(EVT_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_EXTRA,
									status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA,
									filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else {if (PM_ACTION_EXPAND.equals(PlaylistManagerAction)) {
				// Expand action
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
				// change this expansion halfway.
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					// Each of the four IDs must name a string-array resource. For 0 or a missing
					// ID, getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent
							.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					String expandedFilename = intent
							.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandedFilename)
							&& intent.getBooleanExtra(
									SAVE_AFTER_EXPANDING_EXTRA, false);
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						expander = null;
					} else {
						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										current.id, current.name);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descResId);
									String[] trackTypesArray = resources
											.getStringArray(trackTypesResId);
									expander.author = current.author;
									expander.link = current.link;
									expander.description = current.description;
									expander.image = current.image;
									playlist = expander.expand(files,
										titles, descriptions, trackTypesArray)
										.build();
								}
							}
						}

					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before broadcastSuccess replaces
						// currentPlaylist with it.
						AudioService.onPlaylistExpanded(playlist);
						broadcastSuccess(EVT_PLAYLIST_EXPANDED, null,
								playlist);
						if (saveAfterExpanding) {
							// The save runs synchronously on this thread, so the status moves on
							// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, expandedFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else {if (PM_ACTION_SAVE.equals(PlaylistManagerAction)) {
				// Save action
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds. A null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(
						currentPlaylist,
						intent
								.getStringExtra(FILENAME_EXTRA));
			} else {if (PM_ACTION_CANCEL.equals(PlaylistManagerAction)) {
				// Cancelling is handled in onStartCommand
			}}}}
		}
	}

	/**
	 * Reports the status set just before the call. Extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(EVT_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
					playlistId);
		}
		broadcastManager
				.sendBroadcast(broadcastIntent);
	}

	/**
	 * Nothing is sent for a null playlist. currentPlaylist is set before sending, so receivers
	 * calling getCurrentPlaylist see the new one.
	 */
	private void broadcastSuccess(String event, String filename,
			Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(event);
			broadcastIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			if (filename != null) {
				broadcastIntent.putExtra(FILENAME_EXTRA,
						filename);
			}
			broadcastIntent
					.putExtra(
							PLAYLIST_ID_EXTRA,
							playlist.id);
			broadcastManager
					.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Returns null when cancelled, failed, stale or not found. On cancel the status stays LOADING;
	 * a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename,
			long expirationMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so the read time does not count toward the age.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed())
					return result;
				// Example: with a limit of 86400000, a timestamp 90000000 ms old is STALE. A
				// future timestamp (negative age) is also STALE.
				long age = time - loader.timestamp;
				if (expirationMilliseconds > 0
						&& (age < 0 || age > expirationMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified only for fresh playlists.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Assigning the save worker to loader lets a cancel action and onDestroy reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(EVT_PLAYLIST_SAVED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME_EXTRA,
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still queued and is a no-op in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& PM_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Cancel the tasks
			if (loader != null) {
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancelled flag belongs to this instance. A service started later begins
			// uncancelled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the status of the operation in this instance and in a preference
	 * that can be queried by other classes.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so getStatus elsewhere sees the value once this returns.
		this.status = status;
		SharedPreferences pmSettings = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (pmSettings != null) {
			SharedPreferences.Editor editor = pmSettings.edit();
			if (editor != null) {
				editor.putString(PMSTATUS, status.name());
				editor.commit();
			}
		}
	}

	// Utility method. Returns true while the playlist is being expanded
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Utility method. Returns true while the playlist is being loaded or
	// expanded
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	// Utility method. Returns true while the playlist is being saved or
	// expanded
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. Only loads and expansions are cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning()
					|| loader.isPending()) {
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander
					.isRunning()
					|| expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
