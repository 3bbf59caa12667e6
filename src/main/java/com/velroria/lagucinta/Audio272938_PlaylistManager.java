/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, which the static getStatus helpers read, so the
 * last state can be shown even after the service is gone. The loaded or expanded playlist is kept
 * in a static field that getCurrentPlaylist returns and ACTION_SAVE writes out. Cancel requests
 * are caught in onStartCommand on the main thread, which marks the running loader or expander as
 * cancelled; the worker checks those marks once its call returns.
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

public class Audio272938_PlaylistManager extends IntentService
{
	public Audio272938_PlaylistManager()
	{
		super("Audio272938_PlaylistManager");
	} // Audio272938_PlaylistManager

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audio272938_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, which needs max > 0, so a request built
		// here never ends as STALE; an intent without this extra gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} // createLoadIntent

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	} // getCurrentPlaylist

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	} // setCurrentPlaylist

	/**
	 * Reads the status last written by setStatus from the same preference file; with no stored key
	 * the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS))
		{
			String statusName = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored text must match a PlaylistStatus constant, since valueOf throws
			// IllegalArgumentException for any other name.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	} // getStatus

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller polling either
	 * one sees an expand as in progress.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);	
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	} // isLoading

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	} // isExpanding

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);	
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	} // isSaving

	public static String getActionPrefix()
	{
		return "com.velroria.lagucinta.Audio272938.PlaylistManager.";
	} // getActionPrefix

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate

	@Override
	public void onDestroy()
	{
		// A file worker that is saving is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			// Make sure all worker threads stop running.
			if (loader != null
					&& (loader.isRunning() || loader.isPending()))
			{
				// loader also holds the save worker (see savePlaylist), which is why the status,
				// not the kind of worker, decides whether to cancel it.
				loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		// Do inherited stuff.
		super.onDestroy();
	} // onDestroy

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread as each intent arrives, before it is queued, so a
			// cancel reaches a load or expand that onHandleIntent is still busy with. cancelled is
			// never cleared on this instance, so any load or expand still queued behind it is
			// reported as cancelled.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);	
			// Default maximum age is one day.
			final long aged = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename fails at once with ERROR_LOADING and no file access.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				final Playlist playlist = loadPlaylist(filename, aged);
				// Cancellation is checked before the result, so a playlist that was read but then
				// cancelled is reported as CANCELLED_LOADING and is not stored.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent info = new Intent();
						info.setAction(BROADCAST_PLAYLIST_LOADED);
						info.addCategory(Intent.CATEGORY_DEFAULT );	
						// The static playlist is replaced before the broadcast goes out, so a
						// receiver that calls getCurrentPlaylist sees the new one.
						currentPlaylist = playlist;
						info.putExtra(EXTRA_FILENAME, filename);
						info.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(info);
					}
				}
				else
				{
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING if the read was cancelled.
					Intent error = new Intent();
					error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					error.addCategory(Intent.CATEGORY_DEFAULT );	
					error.putExtra(EXTRA_STATUS, status.name());
					error.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(error);
				}
			}
		} // ACTION_LOAD
		else if (ACTION_EXPAND.equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			// The id is kept here because currentPlaylist is replaced on success; the error
			// broadcasts below need the id of the playlist being expanded.
			final String currentPlaylistId = oldPlaylist.id;
			// Each missing resource-id extra defaults to 0, and getStringArray throws
			// Resources.NotFoundException for id 0.
			final int filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
			final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);		
			final String filename = intent.getStringExtra(EXTRA_FILENAME);		
			// Saving needs the flag and a filename that is not empty; a null filename passes this
			// test because "".equals(null) is false, and savePlaylist then ends with ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			// A cancel that arrived before this intent started skips the expand entirely; expander
			// is cleared so an earlier, cancelled expander cannot make the check below report the
			// cancel twice.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, oldPlaylist.id);
				expander = null;
			}
			else if (oldPlaylist != null)
			{		
				Resources res = getResources();
				if (res != null)
				{
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, 
							oldPlaylist.name);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] types = res.getStringArray(typesId);
						expander.description = oldPlaylist.description;
						expander.author = oldPlaylist.author;
						expander.artwork = oldPlaylist.artwork;
						expander.category = oldPlaylist.category;
						playlist = expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, currentPlaylistId);
			}
			else if (playlist != null)
			{
				// Status becomes EXPANDED and AudioService is handed the new playlist before any
				// receiver hears of it; saving, if asked for, then moves the status on to SAVING
				// and SAVED.
				setStatus(PlaylistStatus.EXPANDED);
				// Given the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
					Intent info = new Intent();
					info.setAction(BROADCAST_PLAYLIST_EXPANDED);
					info.addCategory(Intent.CATEGORY_DEFAULT );	
					currentPlaylist = playlist;	
					info.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(info);
				}
				
				if (save)
				{
					// Save under the filename from the intent.
					savePlaylist(playlist, filename);
				}
			}
			else if (!cancelled)
			{
				// Reached when expansion produced no playlist without a cancel; when cancelled is
				// set, the branch above has already broadcast the cancel.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, currentPlaylistId);
			}
		} // ACTION_EXPAND
		else if (ACTION_SAVE.equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);		
			// Saves the static current playlist; if none has been loaded or expanded yet,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} // ACTION_SAVE
		else if (ACTION_CANCEL.equals(action)) 
		{
			// Cancelling is handled in onStartCommand.
		} // ACTION_CANCEL
	} // onHandleIntent

	/**
	 * Reads the file through a new PlaylistFile held in loader, so a cancel can reach it, and
	 * returns a playlist only when the file is fresh. Every other outcome returns null and leaves
	 * the reason in status; a max of 0 or less skips the age test.
	 */
	private Playlist loadPlaylist(String filename, long max)
	{
		Playlist playlist = null;
		
		// Try to load playlist from file.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{ 
				// Use max age from intent.
				final long now = System.currentTimeMillis();
				// now is taken before the load, so time spent reading the file does not count
				// toward its age.
				loader.load(this, filename); 
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with max 86400000 and a timestamp two days old, age is 172800000,
					// which exceeds max, so status becomes STALE and null is returned; a timestamp
					// later than now gives a negative age, which also counts as stale.
					final long age = now - loader.timestamp;
					final boolean stale
						= max > 0 && (age < 0 || age > max);				
					if (stale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a fresh file is fully read into a Playlist and handed to
						// AudioService.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	} // loadPlaylist

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The save worker replaces loader, which lets onDestroy and a cancel intent reach it.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{ 
					loader.save(this, filename); 
					// SAVED is stored before the broadcast, so a receiver calling getStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT );	
					result.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
				}
				catch (IOException e) 
				{ 
					e.printStackTrace(); 
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	} // savePlaylist

	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows; the field copy is what broadcastError and the not-loaded broadcast send.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		
		// Save status so we can display status even
		// if service gets killed.
		SharedPreferences settings 
			= getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);	
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	} // setStatus

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers set the status first; filename
	 * and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT );	
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	} // broadcastError

	/**
	 * These are written on the worker thread while onStartCommand and onDestroy read them on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager; 
	/**
	 * Static, so it is shared by all instances and outlives the service being destroyed between
	 * requests.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = "com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.velroria.lagucinta.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.velroria.lagucinta.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_ID = "com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_ID = "com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PREF_FILE = "com.velroria.lagucinta.Audio272938.PlaylistManager";
	public static final String PREF_KEY_STATUS = "STATUS";
} // Audio272938_PlaylistManager
