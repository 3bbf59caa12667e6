/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * choosing the job from the action of each incoming Intent. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static getStatus helpers. Each outcome is announced through LocalBroadcastManager,
 * with the file name, playlist id or status as extras. A successful load or expansion replaces the
 * static current playlist, which later save and expand requests start from. Cancel requests take
 * effect in onStartCommand as soon as they arrive, by flagging the running loader or expander.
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

public class Audio273211_PlaylistManager extends IntentService
{

	/**
	 * Action, broadcast and preference names all derive from getActionPrefix; SHARED_PREF_NAME
	 * drops its trailing dot, giving "com.velroria.lagucinta.Audio273211.PlaylistManager". The
	 * EXTRA_ keys are separate literals with a different prefix, so senders should use these
	 * constants rather than rebuild the strings.
	 */
	public static final String
		ACTION_LOAD_PLAYLIST	= getActionPrefix() + "action.LOAD",
		ACTION_SAVE_PLAYLIST	= getActionPrefix() + "action.SAVE",
		ACTION_EXPAND_PLAYLIST	= getActionPrefix() + "action.EXPAND",
		ACTION_CANCEL_MGR		= getActionPrefix() + "action.CANCEL",

		EXTRA_FILENAME			= "com.velroria.lagucinta.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID		= "com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID		= "com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCS_RES_ID		= "com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TYPES_RES_ID		= "com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS	= "com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPAND	= "com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS			= "com.velroria.lagucinta.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID		= "com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID",

		BROADCAST_PLAYLIST_LOADED	=
			getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED	=
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED	=
			getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED	=
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR				=
			getActionPrefix() + "broadcast.ERROR",

		SHARED_PREF_NAME	= getActionPrefix().substring(0,
						(getActionPrefix().length() - 1)),
		PREF_STATUS			= "STATUS";



	public Audio273211_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio273211_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist skip the staleness check and accept a file of any age,
	 * whereas an intent without the extra defaults to one day.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename)
	{
		final Intent intent = new Intent(
			Audio273211_PlaylistManager.ACTION_LOAD_PLAYLIST,
			null, ctx, Audio273211_PlaylistManager.class);
		intent.putExtra(Audio273211_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio273211_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
			0L);
		return intent;
	}


	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; the same field holds the file object for both loading and saving.
	 */
	private volatile Playlist.PlaylistFile		loader;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Mirrors the value last persisted by setStatus; broadcasts read this field, not the
	 * preferences.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so once set it makes every load or expand
	 * request handled by this service instance end as cancelled.
	 */
	private volatile boolean			cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the handlers use it
	 * without a null check.
	 */
	private LocalBroadcastManager	broadcastManager;


	// Returns null if the playlist is stale, missing, cancelled or couldn't
	// be loaded.
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis)
	{
		Playlist	rval = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			PlaylistStatus	failStatus;
			try
			{
				final long startLoadTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// Nothing more to do if loading was cancelled or failed.
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Note that ((startLoadTime - loader.timestamp) < 0)
					// could happen if the playlist was saved to a file on
					// another device or if the device clock was somehow
					// reset to a previous time!
					final long loadedAgeMillis =
						startLoadTime - loader.timestamp;
					// Example with maxAgeMillis 86400000: a file stamped two days earlier gives
					// 172800000, over the limit, so the status becomes STALE and null is returned;
					// a timestamp 5000 ms in the future gives -5000 and is also STALE. With
					// maxAgeMillis 0 neither test runs.
					if ((maxAgeMillis > 0) &&
						((loadedAgeMillis < 0)
						|| (loadedAgeMillis > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The playlist body is read only after the load succeeded and passed the age
					// check; AudioService is told before onHandleIntent checks for cancellation
					// and sets currentPlaylist.
					rval = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(rval);
				}
				// If the header read was cancelled or failed, this returns null. A cancel leaves the
				// stored status as it was, normally LOADING; a failure stored ERROR_LOADING.
				return rval;
			}
			// If the file wasn't found.
			catch (final FileNotFoundException e)
			{
				failStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, since the try body always returns; rval is still
			// null here.
			setStatus(failStatus);
		}
		return rval;
	}

	/**
	 * Reads the persisted status, so it works from any Context without a reference to the running
	 * service; with no stored value it returns UNKNOWN, and valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx)
	{
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPref = ctx.getSharedPreferences(
			Audio273211_PlaylistManager.SHARED_PREF_NAME,
			Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(
			Audio273211_PlaylistManager.PREF_STATUS))
		{
			rval = PlaylistStatus.valueOf(sharedPref.getString(
				Audio273211_PlaylistManager.PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return rval;
	}

	public static String getActionPrefix()
	{
		return "com.velroria.lagucinta.Audio273211.PlaylistManager.";
	}


	/**
	 * Static, so it outlives a single service instance: set after a successful load or expansion
	 * and used as the source for save and expand requests.
	 */
	private static Playlist  currentPlaylist  = null;

	static void setCurrentPlaylist(
		final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path goes straight to the ERROR_SAVING report at the end;
	 * an IOException from the save reaches the same report after its stack trace is printed.
	 */
	private void savePlaylist(final Playlist playlist, final String path)
	{
		if ((playlist != null) && (path != null) && !("".equals(path)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				// Status is SAVING while this runs, which stops onDestroy from cancelling the
				// loader mid-save.
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				final Intent brdIntent = new Intent();
				brdIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
				brdIntent.putExtra(
					Audio273211_PlaylistManager.EXTRA_FILENAME, path);
				broadcastManager.sendBroadcast(brdIntent);
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before any following broadcast goes
	 * out and getStatus callers see it.
	 */
	private void setStatus(final PlaylistStatus val)
	{
		status = val;
		final SharedPreferences sharedPref =
			getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			final SharedPreferences.Editor eddie = sharedPref.edit();
			if (eddie != null)
			{
				eddie.putString(PREF_STATUS, val.name());
				eddie.commit();
			}
		}
	}

	/**
	 * The current status name is always attached; the file name and playlist id are added only
	 * when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent brdIntent = new Intent();
		brdIntent.setAction(Audio273211_PlaylistManager.BROADCAST_ERROR);
		brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
		brdIntent.putExtra(Audio273211_PlaylistManager.EXTRA_STATUS,
			status.name());
		if (filename != null)
		{
			brdIntent.putExtra(Audio273211_PlaylistManager.EXTRA_FILENAME,
				filename);
		}
		if (playlistId != null)
		{
			brdIntent.putExtra(Audio273211_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlistId);
		}
		broadcastManager.sendBroadcast(brdIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here as well as in isSavingOrExpanding, so both report true during an
	 * expansion.
	 */
	static boolean isLoading(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while status is SAVING, since the same field then holds the
		// file being written; an active expander is cancelled regardless.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
			&& (loader.isPending() || loader.isRunning()))
		{
			loader.cancelState =
				Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if ((expander != null)
			&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Status is set to LOADING before the file name is checked, so a missing name still
			// passes through LOADING on its way to ERROR_LOADING.
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !("".equals(filename)))
				{
					final Playlist playlist = loadPlaylist(filename,
						maxAgeMillis);
					// Any result is discarded as cancelled if the flag or either worker reports a
					// cancel; the expander check reads whatever object a previous expansion left
					// in the field.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
						&& ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent brdIntent = new Intent();
								brdIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								brdIntent.putExtra(EXTRA_FILENAME, filename);
								brdIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcastManager.sendBroadcast(brdIntent);
							}
						}
						else
						{
							// On this branch status holds the reason set by loadPlaylist, such as
							// STALE, NOT_FOUND or ERROR_LOADING, and is sent as EXTRA_STATUS.
							final Intent brdIntent = new Intent();
							brdIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
							brdIntent.putExtra(EXTRA_STATUS, status.name());
							brdIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(brdIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The snapshot keeps the original id for the error broadcasts, even though
				// currentPlaylist is replaced on success.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null)
				{
					final String origPlaylistId = origPlaylist.id;
					Playlist rval = null;
					// Each resource id defaults to 0 when absent; the four arrays are passed to
					// expand in the order files, titles, descriptions, types.
					final int filesResId =
						intent.getIntExtra(
							Audio273211_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(
							Audio273211_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descsResId =
						intent.getIntExtra(
							Audio273211_PlaylistManager.EXTRA_DESCS_RES_ID, 0);
					final int typesResId =
						intent.getIntExtra(
							Audio273211_PlaylistManager.EXTRA_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(
						Audio273211_PlaylistManager.EXTRA_FILENAME);
					boolean shouldSave = false;
					// The save flag is read only when the file name isn't "".
					if (!"".equals(saveFileName))
					{
						shouldSave =
							intent.getBooleanExtra(
								Audio273211_PlaylistManager.EXTRA_SAVE_AFTER_EXPAND,
								false);
					}
					// Example: if a cancel arrived earlier, expander is nulled here and rval stays
					// null, so none of the later branches fire and this is the only error
					// broadcast sent.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, origPlaylist.id);
						expander = null;
					}
					else if (origPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							expander =
								new Playlist.PlaylistExpander(
									origPlaylist.id, origPlaylist.name);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles =
									res.getStringArray(titlesResId);
								final String[] descs =
									res.getStringArray(descsResId);
								final String[] types =
									res.getStringArray(typesResId);
								// The expanded playlist keeps the original id and name through the
								// constructor, plus the creator, info, annotation and image copied
								// here.
								expander.creator = origPlaylist.creator;
								expander.info =
									origPlaylist.info;
								expander.annotation =
									origPlaylist.annotation;
								expander.image =
									origPlaylist.image;
								rval = expander.expand(files, titles, descs,
									types).build();
							}
						}
					}

					// A cancel during expansion wins even if build returned a playlist, so that
					// result is dropped.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, origPlaylistId);
					}
					else if (rval != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(rval);
						if (rval != null)
						{
							final Intent brdIntent = new Intent();
							brdIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = rval;
							brdIntent.putExtra(EXTRA_PLAYLIST_ID, rval.id);
							broadcastManager.sendBroadcast(brdIntent);
						}
						// Saving runs after the EXPANDED broadcast and uses rval, now also
						// currentPlaylist; savePlaylist then moves status to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (shouldSave)
						{
							savePlaylist(rval, saveFileName);
						}
					}
					else if (!cancelled)
					{
						// Reached when expansion produced nothing without a cancel; the error
						// carries the original playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING); // no playlist
						// to
						// broadcast?
						broadcastError((String) null, origPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again when its arguments are valid, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio273211_PlaylistManager.currentPlaylist,
					intent.getStringExtra(Audio273211_PlaylistManager.EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_MGR.equals(action))
			{
				// The real "cancel" occurs in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
	 * reaches the running job at once instead of waiting behind it. The cancel intent is still
	 * passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((intent != null)
			&& ACTION_CANCEL_MGR.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.cancelState =
					Playlist.PlaylistFile.CancelState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf asks the service to stop, and onDestroy then cancels any pending or running
			// worker again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
