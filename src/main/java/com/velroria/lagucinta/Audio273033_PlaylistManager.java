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
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results through local broadcasts.
 */
public class Audio273033_PlaylistManager extends IntentService {

    /** The broadcaster. */
    LocalBroadcastManager broadcaster;

    /** The playlist. */
    private static Playlist currentPlaylist;
    
    /** The playlist loader. */
	private volatile Playlist.PlaylistFile loader;
	
    /** The playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** The cancelled. */
	private volatile boolean cancelled;
	
	/** The status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Gets the status.
	 * 
	 * @param contextWrapper
	 *            the context wrapper
	 * 
	 * @return the status
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// Status is kept in shared preferences, not only in the field, so static callers in other
		// components can read it without a service instance. No stored value means UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences uiSharedPreferences = contextWrapper.getSharedPreferences(
				"com.velroria.lagucinta.Audio273033.PlaylistManager", Context.MODE_PRIVATE);
		if ((uiSharedPreferences != null) && uiSharedPreferences.contains("STATUS")) {
			// The stored string must be a PlaylistStatus constant name. setStatus only ever writes
			// name(), which keeps valueOf matching.
			status = PlaylistStatus.valueOf(uiSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Checks if is expanding.
	 * 
	 * @param contextWrapper
	 *            the context wrapper
	 * 
	 * @return true, if is expanding
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Checks if is loading.
	 * 
	 * @param contextWrapper
	 *            the context wrapper
	 * 
	 * @return true, if is loading
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading because expanding replaces the current playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if is saving.
	 * 
	 * @param contextWrapper
	 *            the context wrapper
	 * 
	 * @return true, if is saving
	 */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand may save straight afterwards when
		// SAVE_AFTER_EXPANDING is set.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Gets the action prefix.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "com.velroria.lagucinta.Audio273033.PlaylistManager.";
	}

	
	/**
	 * 
	 * Creates and returns an Intent for loading a playlist by filename.
	 * 
	 * @param context
	 *            the context
	 * 
	 * @param filename
	 *            the filename
	 * 
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio273033_PlaylistManager.class);

		// Every action name and broadcast is built from this prefix, but the extra keys use their
		// own fixed prefix. Senders and receivers must use exactly these keys.
		loadIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", filename);
		// set max age to 0 to force load
		loadIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	
	
	/**
	 * Loads the playlist.
	 * 
	 * @param filename
	 *            the filename
	 * @param maxAgeMillis
	 *            the maximum age of the playlist.
	 * 
	 * @return the playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// A null return means no playlist; the reason is left in the persisted status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		// The field is volatile and may be reassigned, so the null check uses a local snapshot.
		Playlist.PlaylistFile loaderCopy = loader;
		if (loaderCopy != null) {
			// UNKNOWN marks "no error caught" and is never written from here, so the status set on
			// the success or stale branch stays.
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// get current time in milliseconds
				long nowMillis = System.currentTimeMillis();
				// load the playlist into raw string data
				loader.load(this, filename);
				// On cancel or failure, null is returned. A failure is ERROR_LOADING; on cancel the
				// caller's LOADING stays, and the caller checks for cancellation itself.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// get the age of the playlist
				long ageOfPlaylistMillis = nowMillis - loader.timestamp;
				// reject playlists that are too old
				if ((maxAgeMillis > 0) && ((ageOfPlaylistMillis < 0) || (ageOfPlaylistMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					// parse the raw data into a new playlist instance
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	
	
	
	/**
	 * Save the playlist.
	 * 
	 * @param playlistToSave
	 *            the playlist to save
	 * @param filename
	 *            the filename
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {

		// Stays false unless the save and its broadcast both complete. A null playlist, a null or
		// empty filename or an IOException all fall through to ERROR_SAVING.
		boolean sync = false;
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// create a new PlaylistFile instance that references the
			// playlist to save
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is written before the broadcast, so a receiver that calls getStatus
					// sees SAVED.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);

					sync = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!sync) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	
	
	
	/**
	 * Sets the status.
	 * 
	 * @param newStatus
	 *            the new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// commit() writes synchronously, so the status is stored before any broadcast that
		// follows. Callers must set status before broadcastError, which sends the current status.
		status = newStatus;
		SharedPreferences uiSharedPreferences = getSharedPreferences("com.velroria.lagucinta.Audio273033.PlaylistManager",
				Context.MODE_PRIVATE);
		if (uiSharedPreferences != null) {
			SharedPreferences.Editor editor = uiSharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error.
	 * 
	 * @param filename
	 *            the filename
	 * @param playlistId
	 *            the playlist id
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at the time of the call, so set it first.
		intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	
	/**
	 * Instantiates a new audio273033_ playlist manager.
	 */
	public Audio273033_PlaylistManager() {
		super("Audio273033_PlaylistManager");
	}

	
	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/*
	 * Methods called by Android.
	 * 
	 */

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled here, so a save already under way can finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	
	/**
	 * The system calls this method when another component calls
	 * {@code startService()} with the corresponding {@link Intent}. When this
	 * method is invoked, the service is ready to use.
	 * 
	 * @param intent
	 *            the intent
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {

			// Intents are handled one at a time on the worker thread, in arrival order. CANCEL is
			// acted on earlier, in onStartCommand.
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String targetFilename = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME");
				// With no max-age extra, a playlist older than 24 h (86400000 ms) is rejected as
				// STALE.
				final long maxAgeMillis = intent.getLongExtra(
						"com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((targetFilename == null) || "".equals(targetFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(targetFilename, null);
					return;
				} else {
					Playlist loadedPlaylist;

					loadedPlaylist = loadPlaylist(targetFilename, maxAgeMillis);

					// cancelled is set from onStartCommand on the main thread, so it is checked
					// only after the blocking load returns.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(targetFilename, null);
					} else {
						if (loadedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// reading getCurrentPlaylist get the new one.
							this.currentPlaylist = loadedPlaylist;

							localIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", targetFilename);
							localIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);

						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells the receiver why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							localIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.STATUS", this.status.name());
							localIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME", targetFilename);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
			}

			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist succeededPlaylist = null;

				Playlist sourcePlaylist = Audio273033_PlaylistManager.currentPlaylist;
				if (sourcePlaylist != null) {
					// The id is captured before expansion, so error broadcasts below still name
					// the source playlist.
					final String sourcePlaylistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra("com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String targetFilename = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME");
					// An empty filename turns off the save after expanding. A null filename does
					// not; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(targetFilename))
							? false
							: intent.getBooleanExtra("com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expander = null;
					} else {

						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
									// The four resource arrays are handed to expand() as separate
									// arrays, one per track field.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(
											descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = sourcePlaylist.description;
									expander.version = sourcePlaylist.version;
									expander.author = sourcePlaylist.author;
									expander.updated = sourcePlaylist.updated;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

								}
							}
						}
					}

					// The expander may be cancelled from the main thread while expand() runs, so
					// this is checked after it returns.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {

						succeededPlaylist = expandedPlaylist;
						if (succeededPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(succeededPlaylist);

							if (expandedPlaylist != null) {

								Intent localIntent = new Intent();
								localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the source as current before the
								// broadcast goes out.
								this.currentPlaylist = succeededPlaylist;

								localIntent.putExtra("com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID",
										this.currentPlaylist.id);
								broadcaster.sendBroadcast(localIntent);
							}

							// allow expander to save expanded playlist without
							// intervention
							if (saveAfterExpanding) {
								savePlaylist(succeededPlaylist, targetFilename);
							}
						}

						else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ((getActionPrefix() + "action.SAVE").equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when this intent reaches the worker thread.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra("com.velroria.lagucinta.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, filename);
			}

			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	
	
	/**
	 * @param intent
	 *            the intent sent by startService() or equivalent.
	 * 
	 * @param flags
	 *            Additional data about this request.
	 * 
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 *            Use with stopSelfResult().
	 * 
	 * @return the int
	 */
	// Called for every call to Context.startService()
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as CANCEL is sent, ahead of queued work, so a
			// running load or expand sees it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
