/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, taking
 * one queued intent at a time in onHandleIntent. Each step records its progress as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the is* helpers without binding. Results go out as local
 * broadcasts that carry the file name, playlist ID or status. The loaded or expanded playlist is
 * kept in a static field and handed to AudioService. A cancel intent is caught in onStartCommand
 * on the main thread, where it flags the running loader or expander; onDestroy does the same for
 * work still pending or running.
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

public class Audio273454_PlaylistManager extends IntentService
{
   /**
    * Shared by every action and broadcast name, so a receiver can match on it; getActionPrefix
    * exposes it.
    */
   private static final String ACTION_PREFIX = "com.velroria.lagucinta.Audio273454.PlaylistManager.";

   /** String extra, playlist file name */
   static final String EXTRA_FILENAME = "com.velroria.lagucinta.PlaylistManager.extra.FILENAME";

   /** String extra, status of playlist */
   static final String EXTRA_STATUS = "com.velroria.lagucinta.PlaylistManager.extra.STATUS";

   /** String extra, playlist ID */
   static final String EXTRA_PLAYLIST_ID = "com.velroria.lagucinta.PlaylistManager.extra.PLAYLIST_ID";

   /** Long extra, maximum age for cached file, 0 if never */
   private static final String EXTRA_MAX_AGE_MILLISECS = "com.velroria.lagucinta.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /** Boolean extra, indicates whether to save playlist after expanding it. */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velroria.lagucinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /** Integer extra, contains a resource ID for an array of file names */
   static final String EXTRA_FILES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.FILES_RES_ID";

   /** Integer extra, contains a resource ID for an array of titles */
   static final String EXTRA_TITLES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TITLES_RES_ID";

   /** Integer extra, contains a resource ID for an array of descriptions */
   static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   /** Integer extra, contains a resource ID for an array of track types */
   static final String EXTRA_TRACK_TYPES_RES_ID = "com.velroria.lagucinta.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * Package-visible so other classes can match it; createLoadIntent builds intents with this
    * action.
    */
   static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

   private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   /**
    * Name of the private preferences file, where the status is stored under PREF_STATUS as the
    * enum's name so readStatus can rebuild it with valueOf.
    */
   private static final String PREF_FILENAME = "com.velroria.lagucinta.Audio273454.PlaylistManager";

   private static final String PREF_STATUS = "STATUS";

   /**
    * Static, so it outlives a single service instance: IntentService stops itself once its queue
    * is empty, and a later EXPAND or SAVE in a new instance still finds the playlist set by an
    * earlier LOAD.
    */
   private static Playlist currentPlaylist = null;

   /** Current status. */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /** Used to load or save the playlist */
   private volatile Playlist.PlaylistFile loader;

   /** Used to expand the playlist */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Set in onCreate, which runs before any intent is handled; broadcasts sent through it stay
    * inside this app's process.
    */
   private LocalBroadcastManager broadcastManager;

   /** If we have received a cancel request */
   private volatile boolean cancelled;

   public Audio273454_PlaylistManager()
   {
      // The name passed to the superclass names the worker thread.
      super(Audio273454_PlaylistManager.class.getSimpleName());
   }

   /**
    * Sets a max age of 0, which skips the staleness check in loadPlaylist. A LOAD intent without
    * this extra falls back to one day (86400000 ms) in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio273454_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      // always load it
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns a playlist only on the FRESH path; it returns null when the file is missing, fails,
    * is stale or is cancelled, and the status it leaves tells which. For example, with a max age
    * of 86400000 and a file stamped 90000000 ms before loading began, fileTime is 90000000, which
    * exceeds the max, so the status is STALE and null is returned.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistFile();
      if (loader != null)
      {
         long timeNow;
         long fileTime;
         try
         {
            // Taken before loading, so the time spent reading does not add to the file's measured
            // age.
            timeNow = System.currentTimeMillis();
            loader.load(this, fileName);
            // If it failed the status is ERROR_LOADING; if it was cancelled leave status unchanged
            if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // A timestamp later than timeNow gives a negative age, which the next test also
               // treats as STALE when a max age is set.
               fileTime = timeNow - loader.timestamp;
               // check if the time stamp is in the future or older than max age set
               if (maxAgeMillisecs > 0 && (fileTime < 0L || fileTime > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // The status becomes FRESH only after readPlaylist returns; if it throws, an
                  // IOException lands in the catch below instead.
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // notify the audio service
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (FileNotFoundException ex)
         {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the general one to give NOT_FOUND its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
    * for any string that is not an enum name; the stored values come from setStatus.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
      {
         status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING. An IOException
    * during save reaches the same error path, and only a successful save returns early with the
    * SAVED broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      Intent broadcastIntent;
      if (playlist != null && fileName != null && !"".equals(fileName))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistFile(playlist);
         if (loader == null)
         {
            return;
         }
         try
         {
            loader.save(this, fileName);

            // set it first in case receiver tries to read it immediately
            setStatus(PlaylistStatus.SAVED);
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
         }
         catch (IOException ex)
         {
            ex.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   /**
    * commit() writes the preference synchronously, so the new status is stored before any
    * broadcast that follows; a receiver that calls readStatus right away sees it.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
      if (sharedPreferences != null)
      {
         SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
         if (sharedPreferencesEditor != null)
         {
            sharedPreferencesEditor.putString(PREF_STATUS, newStatus.name());
            sharedPreferencesEditor.commit();
         }
      }
   }

   /**
    * The broadcast carries whatever status was set last, so every caller sets the error or cancel
    * status before calling this.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      boolean result = false;
      PlaylistStatus status = readStatus(contextWrapper);
      // Only EXPANDING counts here.
      if (status == PlaylistStatus.EXPANDING)
      {
         result = true;
      }
      return result;
   }

   static boolean isLoading(ContextWrapper contextWrapper)
   {
      boolean result = false;
      PlaylistStatus status = readStatus(contextWrapper);
      // EXPANDING is reported as loading as well.
      if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
      {
         result = true;
      }
      return result;
   }

   static boolean isSaving(ContextWrapper contextWrapper)
   {
      boolean result = false;
      PlaylistStatus status = readStatus(contextWrapper);
      // EXPANDING is also reported as saving, matching the optional save that can follow an
      // expansion.
      if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
      {
         result = true;
      }
      return result;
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
      // A save in progress is not cancelled, so a file being written is left to finish; any
      // expander still pending or running is cancelled either way.
      if (status != PlaylistStatus.SAVING)
      {
         // If in mid-retrieval then cancel it
         if (loader != null)
         {
            if (loader.isPending() || loader.isRunning())
            {
               loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
         }
      }
      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
         {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String action;
      String fileName;
      Intent broadcastIntent;
      Resources resources;
      Playlist res;
      String[] files;
      String[] titles;
      String[] descriptions;
      String[] trackTypes;

      if (intent != null)
      {
         action = intent.getAction();
         // Unwrap the intent parameters
         if (ACTION_LOAD.equals(action))
         {
            // Set before the file name is checked, so pollers see LOADING as soon as the intent is
            // handled.
            setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // check if max age has been specified
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName == null || "".equals(fileName))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
            else
            {
               res = loadPlaylist(fileName, maxAgeMillisecs);
               // A cancel can arrive from onStartCommand while loadPlaylist runs. If the service
               // flag, the loader or the expander reports it, CANCELLED_LOADING replaces whatever
               // status loadPlaylist left.
               if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())))
               {
                  if (res != null)
                  {
                     if (res != null)
                     {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store as the current playlist
                        currentPlaylist = res;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries the status that loadPlaylist left (STALE, NOT_FOUND or
                     // ERROR_LOADING), so receivers can tell why nothing was loaded.
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // If cancelled, update the status
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist from the last LOAD or EXPAND. With none stored, the
            // branch at the end reports ERROR_EXPANDING with neither file name nor playlist ID.
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
               int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String playlistId = playlist.id;
               String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = false;
               // A null file name also passes this test; if saving was requested, savePlaylist
               // then rejects it and reports ERROR_SAVING.
               if (!"".equals(saveFileName))
               {
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  expander = null;
                  res = null;
               }
               else
               {
                  res = null;
                  if (playlist != null)
                  {
                     resources = getResources();
                     if (resources != null)
                     {
                        // The expander takes the ID and name from the current playlist and copies
                        // its base path, artwork, description and category. expand then receives
                        // the four arrays, read from the resource IDs given in the intent's
                        // extras.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                           files = resources.getStringArray(filesResourceId);
                           titles = resources.getStringArray(titlesResourceId);
                           descriptions = resources.getStringArray(descriptionsResourceId);
                           trackTypes = resources.getStringArray(trackTypesResourceId);
                           expander.basePath = playlist.basePath;
                           expander.artwork = playlist.artwork;
                           expander.description = playlist.description;
                           expander.category = playlist.category;
                           res = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               // did it complete OK or was it cancelled?
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else
               {
                  if (res != null)
                  {
                     // EXPANDED is set before AudioService is notified and the broadcast goes out,
                     // so both see the final status.
                     setStatus(PlaylistStatus.EXPANDED);
                     // notify the audio service
                     AudioService.onPlaylistExpanded(res);
                     if (res != null)
                     {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store as the current playlist
                        currentPlaylist = res;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                     if (saveAfterExpanding)
                     {
                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        savePlaylist(res, saveFileName);
                     }
                  }
                  else if (!cancelled)
                  {
                     // res is null without a cancel when expand produced nothing; when the service
                     // flag was set before expansion, CANCELLED_EXPANDING was already broadcast
                     // above, so no second error is sent.
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // Saves the stored playlist under the intent's file name; savePlaylist sets SAVING
            // again and handles a null playlist or a bad name.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Handled by onStartCommand() instead
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread for every start, before the intent is queued, so a cancel takes
      // effect while the worker is busy. stopSelf then leads to onDestroy, which cancels again.
      // The intent still goes to the superclass, so it also reaches onHandleIntent, which does
      // nothing for it.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (loader != null)
         {
            loader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
         }
         if (expander != null)
         {
            expander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
