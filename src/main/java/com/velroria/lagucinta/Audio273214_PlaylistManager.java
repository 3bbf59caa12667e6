/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch by the Intent's action and answering each request with a local broadcast.
 * Every state change goes through setStatus, which keeps the volatile status field and the STATUS
 * preference in step so that the static helpers can read it from any component. The static
 * currentPlaylist carries a loaded or expanded playlist from one request to the next, so EXPAND
 * and SAVE depend on an earlier successful load or a setCurrentPlaylist call. Cancellation arrives
 * through onStartCommand, ahead of the queue, and the worker sees it through volatile fields.
 */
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
 * <b>PlaylistManager</b> is an {@link IntentService} which loads, expands and
 * saves playlists on its worker thread. It is invoked by calling
 * <code>startService(Intent)</code> with an Intent which specifies its action,
 * and reports results through local broadcasts. Its current status is kept in
 * its preference file so that other components can query it.
 */
public class Audio273214_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use the prefix "com.velroria.lagucinta.Audio273214.PlaylistManager.",
	 * while the extra keys below use a different prefix; senders must use these constants instead
	 * of building the strings themselves.
	 */
	public static final String ACTION_LOAD = getPackagePrefix()
			+ "action.LOAD";

	public static final String ACTION_EXPAND = getPackagePrefix()
			+ "action.EXPAND";
	
	public static final String ACTION_SAVE = getPackagePrefix()
			+ "action.SAVE";
	
	public static final String ACTION_CANCEL = getPackagePrefix()
			+ "action.CANCEL";

	//
	public static final String PLAYLIST_SAVED_BROADCAST = getPackagePrefix()
			+ "broadcast.PLAYLIST_SAVED";

	public static final String PLAYLIST_LOADED_BROADCAST = getPackagePrefix()
			+ "broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_EXPANDED_BROADCAST = getPackagePrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = getPackagePrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	
	public static final String ERROR_BROADCAST = getPackagePrefix()
			+ "broadcast.ERROR";

	// Extra keys use a prefix without the activity part.
	public static final String EXTRA_FILENAME = "com.velroria.lagucinta.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = "com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID";
			
	public static final String EXTRA_DESC_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_STATUS = "com.velroria.lagucinta.PlaylistManager.extra.STATUS";

	/**
	 * Created in onCreate; every result is broadcast through it, so no sending method may run
	 * before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread in onStartCommand and read by the worker; nothing in this class
	 * clears it, so once it is set every later LOAD or EXPAND handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Loader of the running load or save; volatile so that onStartCommand and onDestroy on the
	 * main thread can set its cancel state while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by all instances and read by EXPAND and SAVE; it is assigned only when a load or
	 * expansion succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates the Intent to load the playlist saved under the given file
	 * name, accepting a saved copy of any age.
	 * 
	 * @param context
	 *            .
	 * @param filename
	 *            . The name under which the playlist is saved.
	 * @return Intent. The Intent object to start the service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio273214_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist; without this extra, onHandleIntent would
		// fall back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist saved under the given name.
	 * 
	 * @param urlString
	 *            . The name of the saved playlist.
	 * @param maxAgeMillisecs
	 *            . The maximum accepted age of the saved copy; not checked
	 *            when zero or negative.
	 * @return Playlist. The loaded playlist, or null if it is too old, the
	 *         loading was cancelled or an error occurred.
	 */
	private Playlist loadPlaylist(String urlString, long maxAgeMillisecs) {
		Playlist resultPlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading starts, so the age runs from the saved
				// timestamp to the start of this request.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, urlString);
				// A failed load is marked ERROR_LOADING and, like a cancelled one, returns null
				// without the age being checked.
				if (playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					return resultPlaylist;
				}
				long age = now - playlistLoader.timestamp;
		        // && binds tighter than ||, so a copy is accepted when the limit is off or its age
		        // lies between 0 and the limit; with the default of 86,400,000 ms, a copy
		        // 90,000,000 ms old becomes STALE, and so does one whose timestamp is in the
		        // future (negative age).
		        if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
					resultPlaylist = playlistLoader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(resultPlaylist);
		        } else {		            
		        	this.setStatus(PlaylistStatus.STALE);
		            return null;
		        }
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND, which onHandleIntent reports through the
				// not-loaded broadcast and not through an error broadcast.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return resultPlaylist;
	}
	
	/**
	 * Reads the value written by setStatus and gives UNKNOWN when nothing was stored; Enum.valueOf
	 * throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.velroria.lagucinta.Audio273214.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	public Audio273214_PlaylistManager() {
		super("Audio273214_PlaylistManager");
	}

	/**
	 * Returns the prefix of this service's action and broadcast names.
	 * 
	 * @return String. The prefix, ending with a dot.
	 */
	public static String getPackagePrefix() {
		return "com.velroria.lagucinta.Audio273214.PlaylistManager" + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast, and no
	 * file is touched.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			// Only a completed save reaches SAVED and the saved broadcast; an IOException leaves
			// the status at ERROR_SAVING and sends an error broadcast with the file name.
			playlistLoader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			// Broadcast
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so by
	 * the time a broadcast goes out, getStatus in other components already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.velroria.lagucinta.Audio273214.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The first argument goes into EXTRA_FILENAME; null arguments are left out, and the status
	 * must be set beforehand because its current name is sent.
	 */
	private void broadcastError(String message, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (message != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, message);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the stored status, so they reflect the latest setStatus call even when
	 * called from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Performs any needed tear-down on object destruction.
	 */
	@Override 
	public void onDestroy() {
		// Stop a running load (but not a save) and any running expansion.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Resources resources;
		if (intent != null) {
			String action = intent.getAction();
			// The status becomes LOADING before the file name is checked, so a request without a
			// name passes through LOADING on its way to ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrived during the load wins over its result: the playlist is
					// dropped and CANCELLED_LOADING is reported even if loading finished.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Broadcast the loaded playlist.
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only when the result is broadcast,
								// so a later EXPAND or SAVE works on this list.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached for a stale copy, a missing file or a failed load;
							// EXTRA_STATUS tells the receiver which one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on whatever LOAD or setCurrentPlaylist left here; without such a
				// list it ends in ERROR_EXPANDING with an error broadcast that carries neither
				// extra.
				Playlist baseList = currentPlaylist;
				if (baseList != null) {
					// The id is kept so that the cancellation and error broadcasts below can name
					// the base list even after the expander is dropped.
					String baseListId = baseList.id;
					// All four resource ids must be supplied: the default 0 is not a valid array
					// resource, so getStringArray would throw Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResID = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
					int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an explicitly empty name turns saving off; a null name passes this test
					// and then makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (!cancelled) {
						if (baseList != null) {
							resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(baseList.id, baseList.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descResID);
									String[] trackTypes = resources.getStringArray(typesResID);
									// The expander starts from the base list's own arrays; the
									// resource arrays are passed to expand, and build turns its
									// result into the new playlist.
									playlistExpander.files = baseList.files;
									playlistExpander.titles = baseList.titles;
									playlistExpander.descriptions = baseList.descriptions;
									playlistExpander.types = baseList.types;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						// When the cancel came before expansion began, the expander is cleared so
						// the check below does not report the cancellation a second time.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, baseList.id);
						playlistExpander = null;
					}
					// A cancel during expansion is checked before the result, so a playlist built
					// after the cancel is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, baseListId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// As with loading, AudioService is told first, then currentPlaylist is
						// replaced and the broadcast sent, and only after that does the requested
						// save start.
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast the expanded playlist.
						if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
					    // An expansion that produced nothing without being cancelled counts as an
					    // error; when cancelled is set this branch is skipped, because the
					    // cancellation was already reported.
					    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					    this.broadcastError(null, baseListId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		            this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE writes the shared current playlist; the Intent supplies only the file name.
				Playlist playlist = Audio273214_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Handles ACTION_CANCEL as soon as it arrives, before queued intents are
	 * processed, by stopping any running load or expansion and the service.
	 * 
	 * @param intent
	 *            . Intent.
	 * @param flags
	 *            . int
	 * @param startId
	 *            . int
	 * @return int. The result of the superclass implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the Intent is queued, so a cancel takes effect while
		// an earlier request is still running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel Intent is still passed to super and queued, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
