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
 * Loads, expands and saves a playlist in the background via intents. Temporarily stores the
 * loaded playlist.
 */
public class Audio273469_PlaylistManager extends IntentService {

   /**
    * IntentService runs onHandleIntent on one worker thread and handles queued intents one at a
    * time, in the order they arrive. The string passed here names that worker thread.
    */
   public Audio273469_PlaylistManager() {
      super("Audio273469_PlaylistManager");
   }

   /**
    * Returns an intent for loading and returning a playlist via the PlaylistLoaded broadcast.
    * @param context  Required context.
    * @param filename  Path to the playlist.
    * @return  Configured intent.
    */
   static Intent createLoadIntent( Context context, String filename )
   {
      Intent intent = new Intent( sActionLoad, null, context, Audio273469_PlaylistManager.class );
      intent.putExtra( sExtraFilename, filename );
      // A max age of 0 accepts a playlist of any age. Without this extra, onHandleIntent falls
      // back to one day.
      intent.putExtra( sExtraMaxAgeMilliSecs, 0L );
      return intent;
   }

   /**
    * Loads a playlist from the given local path.
    * @param filename  Path to a local playlist file.
    * @param maxAgeMilliSecs  Maximum age of the stored playlist, or 0 for any age.
    * @return  Loaded playlist, or null.
    */
   private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
   {
      // Outcomes are FRESH (playlist returned), STALE, NOT_FOUND or ERROR_LOADING (null returned).
      // A cancelled open returns null and leaves the caller's LOADING status unchanged; a failed
      // one is ERROR_LOADING.
      Playlist playlist = null;
      // Kept in a field so that onStartCommand and onDestroy, on the main thread, can cancel it
      // mid-load.
      mLoader = new Playlist.PlaylistFile();
      if (mLoader != null) {
         try {
            long loadStart = System.currentTimeMillis();
            mLoader.load( this, filename );
            if (mLoader.hasFailed()) {
               setStatus( PlaylistStatus.ERROR_LOADING );
            }
            if (mLoader.isCancelled() || mLoader.hasFailed())
               return playlist;
            // A negative age means the stored timestamp is later than the load start. With a max
            // age set, that counts as stale. For example, with a max age of 86400000, a timestamp
            // 25 hours old gives an age of 90000000, so the playlist is STALE.
            long loadAge = loadStart - mLoader.timestamp;
            if ((maxAgeMilliSecs > 0) && ((loadAge < 0) || (loadAge > maxAgeMilliSecs))) {
               setStatus( PlaylistStatus.STALE );
               playlist = null;
            } else {
               playlist = mLoader.readPlaylist( this );
               setStatus( PlaylistStatus.FRESH );
               // The status is FRESH before AudioService is notified.
               AudioService.onPlaylistLoaded( playlist );
            }
         } catch (FileNotFoundException e) {
            playlist = null;
            setStatus( PlaylistStatus.NOT_FOUND );
         } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus( PlaylistStatus.ERROR_LOADING );
         }
      }
      return playlist;
   }

   /**
    * Retrieves the latest status for the playlist manager.
    * @param context  Required context.
    * @return  Status (or unknown if no status has been saved).
    */
   static PlaylistStatus readStatus( ContextWrapper context )
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences( sPreferencesName,
                                                              Context.MODE_PRIVATE );
      if (prefs != null) {
         if (prefs.contains( sPreferenceStatus ))
            status = PlaylistStatus.valueOf( prefs.getString( sPreferenceStatus,
                                                              PlaylistStatus.UNKNOWN.name() ) );
      }
      return status;
   }

   /**
    * Returns the prefix of the intent actions of those the playlist manager listens for and
    * returns.
    * @return  Composite string.
    */
   public static String getActionPrefix() {
      // Unlike the extra prefix, the action prefix has the ".Audio273469" segment. In package
      // com.velroria.lagucinta, the load action is
      // "com.velroria.lagucinta.Audio273469.PlaylistManager.action.LOAD". Receivers must use these
      // constants rather than rebuilt strings.
      return Audio273469_PlaylistManager.class.getPackage().getName()
             + ".Audio273469.PlaylistManager.";
   }

   /**
    * Returns the prefix of the intent extras the playlist manager reads and returns.
    * @return  Composite string.
    */
   private static String getExtraPrefix() {
      return Audio273469_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.";
   }

   /**
    * Sets the Playlist that should be made available through getLoadedPlaylist().
    * @param playlist  Playlist to make available.
    */
   static void setLoadedPlaylist( Playlist playlist )
   {
      loadedPlaylist = playlist;
   }

   /**
    * Saves the given playlist to the given local path.
    * @param playlist  Loaded (and possibly expanded) playlist.
    * @param filename  Path to a local playlist file.
    */
   private void savePlaylist( Playlist playlist, String filename )
   {
      boolean saved = false;
      // A null playlist or a null or empty filename skips the write. It ends in ERROR_SAVING plus
      // an error broadcast, which carries the filename only when it is non-null.
      if ((playlist != null) && (filename != null) && !"".equals( filename )) {
         saved = true;
         setStatus( PlaylistStatus.SAVING );
         mLoader = new Playlist.PlaylistFile( playlist );
         if (mLoader != null) {
            try {
               mLoader.save( this, filename );
               setStatus( PlaylistStatus.SAVED );
               Intent intentSaved = new Intent();
               intentSaved.setAction( sBroadcastPlaylistSaved );
               intentSaved.addCategory( Intent.CATEGORY_DEFAULT );
               intentSaved.putExtra( sExtraFilename, filename );
               mBroadcastManager.sendBroadcast( intentSaved );
            } catch (IOException e) {
               saved = false;
               e.printStackTrace();
            }
         }
      }
      if (!saved) {
         setStatus( PlaylistStatus.ERROR_SAVING );
         broadcastError( filename, null );
      }
   }

   /**
    * Stores the status in the shared preferences.
    * @param status  Status of the playlist manager.
    */
   private void setStatus( PlaylistStatus status )
   {
      mStatus = status;
      // The status goes to shared preferences as well as mStatus, so the static is* helpers can
      // read it without a service instance. commit() writes synchronously, so a read after this
      // call sees the new value.
      SharedPreferences prefs = getSharedPreferences( sPreferencesName, Context.MODE_PRIVATE );
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString( sPreferenceStatus, status.name() );
            editor.commit();
         }
      }
   }

   /**
    * Sends a broadcast regarding an error loading a generic or specific playlist.
    * @param filename  Filename describing the playlist for a generic error, or null.
    * @param playlistId  Playlist ID for a specific error, or null.
    */
   private void broadcastError( String filename, String playlistId )
   {
      Intent intentCancelled = new Intent();
      intentCancelled.setAction( sBroadcastError );
      intentCancelled.addCategory( Intent.CATEGORY_DEFAULT );
      // The status extra comes from mStatus, so every caller sets the status before calling this.
      intentCancelled.putExtra( sExtraStatus, mStatus.name() );
      if (filename != null)
         intentCancelled.putExtra( sExtraFilename, filename );
      if (playlistId != null)
         intentCancelled.putExtra( sExtraPlaylistId, playlistId );
      mBroadcastManager.sendBroadcast( intentCancelled );
   }

   /**
    * Retrieves the currently loaded playlist, if any.
    * @return  Loaded playlist.
    */
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      mBroadcastManager = LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish. A load is cancelled only while it is opening or
      // reading.
      if (mStatus != PlaylistStatus.SAVING) {
         if ((mLoader != null) && (mLoader.isPending() || mLoader.isRunning()))
            mLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
      }
      if ((mExpander != null) && (mExpander.isPending() || mExpander.isRunning()))
         mExpander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      if (intent != null) {
         final String action = intent.getAction();
         if (sActionLoad.equals( action )) {
            setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( sExtraFilename );
            // Defaults to one day.
            long maxAgeMilliSecs = intent.getLongExtra( sExtraMaxAgeMilliSecs, 86400000L );
            if ((filename != null) && !"".equals( filename )) {
               Playlist playlist = loadPlaylist( filename, maxAgeMilliSecs );
               // Cancellation is checked before the result. A cancelled load reports
               // CANCELLED_LOADING even if a playlist was read. Once mCancelled is set, it stays
               // true for this service instance.
               if (mCancelled || ((mLoader != null) && mLoader.isCancelled())
                   || ((mExpander != null) && mExpander.isCancelled())) {
                  setStatus( PlaylistStatus.CANCELLED_LOADING );
                  broadcastError( filename, null );
               } else if (playlist != null) {
                  Intent intentLoaded = new Intent();
                  intentLoaded.setAction( sBroadcastPlaylistLoaded );
                  intentLoaded.addCategory( Intent.CATEGORY_DEFAULT );
                  // Set before the broadcast so that receivers calling getLoadedPlaylist() get
                  // this playlist.
                  loadedPlaylist = playlist;
                  intentLoaded.putExtra( sExtraFilename, filename );
                  intentLoaded.putExtra( sExtraPlaylistId, playlist.id );
                  mBroadcastManager.sendBroadcast( intentLoaded );
               } else {
                  Intent intentNotLoaded = new Intent();
                  intentNotLoaded.setAction( sBroadcastNotLoaded );
                  intentNotLoaded.addCategory( Intent.CATEGORY_DEFAULT );
                  // Carries whatever status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                  // LOADING after a failed open.
                  intentNotLoaded.putExtra( sExtraStatus, mStatus.name() );
                  intentNotLoaded.putExtra( sExtraFilename, filename );
                  mBroadcastManager.sendBroadcast( intentNotLoaded );
               }
            } else {
               setStatus( PlaylistStatus.ERROR_LOADING );
               broadcastError( filename, null );
            }
         } else if (sActionExpand.equals( action )) {
            setStatus( PlaylistStatus.EXPANDING );
            // Expansion reads the playlist from the last successful load or setLoadedPlaylist().
            // If that is null, it ends in ERROR_EXPANDING with no filename or ID.
            Playlist inputPlaylist = loadedPlaylist;
            if (inputPlaylist != null) {
               final String playlistId = inputPlaylist.id;
               // All four resource IDs are required. The default 0 names no resource, so
               // getStringArray would throw Resources.NotFoundException.
               int resId = intent.getIntExtra( sExtraFilesResId, 0 );
               int resIdTitles = intent.getIntExtra( sExtraTitlesResId, 0 );
               int resIdDescriptions = intent.getIntExtra( sExtraDescriptionsResId, 0 );
               int resIdTypes = intent.getIntExtra( sExtraTrackTypesResId, 0 );
               final String filename = intent.getStringExtra( sExtraFilename );
               boolean saveAfterExpanding = false;
               // Only an empty filename ignores the save flag. A null filename with the flag set
               // reaches savePlaylist, which reports ERROR_SAVING.
               if (!"".equals( filename ))
                  saveAfterExpanding = intent.getBooleanExtra( sExtraSaveAfterExpanding, false );
               Playlist playlist = null;
               if (mCancelled) {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlistId );
                  mExpander = null;
               } else {
                  Resources resources = getResources();
                  if (resources != null) {
                     mExpander = new Playlist.PlaylistExpander( inputPlaylist.id,
                                                                inputPlaylist.name );
                     if (mExpander != null) {
                        String[] files = resources.getStringArray( resId );
                        String[] titles = resources.getStringArray( resIdTitles );
                        String[] descriptions = resources.getStringArray( resIdDescriptions );
                        String[] types = resources.getStringArray( resIdTypes );
                        // Local copy, so the volatile field is read once while the expander is
                        // configured.
                        Playlist.PlaylistExpander expander = mExpander;
                        expander.creator = inputPlaylist.creator;
                        expander.info = inputPlaylist.info;
                        expander.annotation = inputPlaylist.annotation;
                        expander.image = inputPlaylist.image;
                        playlist = expander.expand( files, titles, descriptions, types ).build();
                     }
                  }
               }
               // Cancellation wins over a built playlist. Returning here leaves loadedPlaylist as
               // the unexpanded input.
               if ((mExpander != null) && mExpander.isCancelled()) {
                  setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  broadcastError( null, playlistId );
                  return;
               }
               if (playlist != null) {
                  setStatus( PlaylistStatus.EXPANDED );
                  AudioService.onPlaylistExpanded( playlist );
                  Intent intentExpanded = new Intent();
                  intentExpanded.setAction( sBroadcastPlaylistExpanded );
                  intentExpanded.addCategory( Intent.CATEGORY_DEFAULT );
                  // Replaced before the broadcast so that receivers see the expanded playlist.
                  loadedPlaylist = playlist;
                  intentExpanded.putExtra( sExtraPlaylistId, playlist.id );
                  mBroadcastManager.sendBroadcast( intentExpanded );
                  // The save happens after the EXPANDED broadcast, so listeners get that first and
                  // then SAVED or an error.
                  if (saveAfterExpanding)
                     savePlaylist( playlist, filename );
               } else if (!mCancelled) {
                  setStatus( PlaylistStatus.ERROR_EXPANDING );
                  broadcastError( null, playlistId );
               }
            } else {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, null );
            }
         } else if (sActionSave.equals( action )) {
            setStatus( PlaylistStatus.SAVING );
            final String filename = intent.getStringExtra( sExtraFilename );
            // Saves whatever loadedPlaylist holds. If it is null, the result is ERROR_SAVING.
            savePlaylist( loadedPlaylist, filename );
         } else if (sActionCancel.equals( action ))
            ; // Cancellation is handled in onStartCommand().
      }
   }

   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
      // reaches the loader and expander at once instead of waiting behind the current work. The
      // cancel intent itself is still queued and does nothing in onHandleIntent.
      if ((intent != null) && sActionCancel.equals( intent.getAction() )) {
         mCancelled = true;
         if (mLoader != null)
            mLoader.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
         if (mExpander != null)
            mExpander.cancel();
         stopSelf();
      }
      return super.onStartCommand( intent, flags, startId );
   }

   /**
    * Returns whether a playlist is being expanded.
    * @param context  Required context.
    * @return  Whether a playlist is being expanded.
    */
   static boolean isExpanding( ContextWrapper context )
   {
      // Reads the persisted status, so it reflects the last setStatus call of any instance.
      boolean isExpanding = false;
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      status = Audio273469_PlaylistManager.readStatus( context );
      if (status == PlaylistStatus.EXPANDING)
          isExpanding = true;
      return isExpanding;
   }

   /**
    * Returns whether a playlist is being loaded or expanded.
    * @param context  Required context.
    * @return  Whether a playlist is being loaded or expanded.
    */
   static boolean isLoading( ContextWrapper context )
   {
      boolean isLoading = false;
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      status = Audio273469_PlaylistManager.readStatus( context );
      if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
         isLoading = true;
      return isLoading;
   }

   /**
    * Returns whether a playlist is being saved or expanded.
    * @param context  Required context.
    * @return  Whether a playlist is being saved or expanded.
    */
   static boolean isSaving( ContextWrapper context )
   {
      // EXPANDING counts as saving because an expand may save its result afterwards.
      boolean isSaving = false;
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      status = Audio273469_PlaylistManager.readStatus( context );
      if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
         isSaving = true;
      return isSaving;
   }

   /**
    * Intent load action for a loaded playlist.
    */
   static final String sActionLoad = getActionPrefix() + "action.LOAD";
   /**
    * Intent expand action for an expanded playlist.
    */
   static final String sActionExpand = getActionPrefix() + "action.EXPAND";
   /**
    * Intent save action for an expanded playlist.
    */
   static final String sActionSave = getActionPrefix() + "action.SAVE";
   /**
    * Intent cancel action for a playlist load, save, or expansion.
    */
   static final String sActionCancel = getActionPrefix() + "action.CANCEL";
   /**
    * Intent filename extra for the playlist to load, expand, or save (expecting a string).
    */
   public static final String sExtraFilename = getExtraPrefix() + "extra.FILENAME";
   /**
    * Intent extra for the maximum age in milliseconds of the playlist to load (expecting a long).
    */
   static final String sExtraMaxAgeMilliSecs = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
   /**
    * Intent local playlist ID extra for the playlist to load, expand, or save (expecting a
    * string).
    */
   public static final String sExtraPlaylistId = getExtraPrefix() + "extra.PLAYLIST_ID";
   /**
    * Intent status extra for the playlist manager (expecting a string).
    */
   public static final String sExtraStatus = getExtraPrefix() + "extra.STATUS";
   /**
    * Intent resource ID extra for an array of filename strings (integer expected).
    */
   public static final String sExtraFilesResId = getExtraPrefix() + "extra.FILES_RES_ID";
   /**
    * Intent resource ID extra for an array of title strings (integer expected).
    */
   public static final String sExtraTitlesResId = getExtraPrefix() + "extra.TITLES_RES_ID";
   /**
    * Intent resource ID extra for an array of description strings (integer expected).
    */
   public static final String sExtraDescriptionsResId =
                                                getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
   /**
    * Intent resource ID extra for an array of track types (as strings) (integer expected).
    */
   public static final String sExtraTrackTypesResId =
                                                getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
   /**
    * Intent extra indicating whether the expanded playlist is saved to the given filename
    * (boolean expected). Never saved if the filename is empty.
    */
   public static final String sExtraSaveAfterExpanding =
                                                getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
   /**
    * Intent broadcast action indicating the loaded playlist is available.
    */
   public static final String sBroadcastPlaylistLoaded =
                                                getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   /**
    * Intent broadcast action indicating the loaded playlist was not available.
    */
   public static final String sBroadcastNotLoaded =
                                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   /**
    * Intent broadcast action indicating the expanded playlist is available.
    */
   public static final String sBroadcastPlaylistExpanded =
                                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   /**
    * Intent broadcast action indicating the saved playlist is available.
    */
   public static final String sBroadcastPlaylistSaved =
                                                getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   /**
    * Intent error broadcast action indicating the last operation was cancelled or errored out
    * and references the associated filename or playlist ID and status.
    */
   public static final String sBroadcastError = getActionPrefix() + "broadcast.ERROR";
   /**
    * Name of the shared preferences storing the status.
    */
   private static final String sPreferencesName =
         Audio273469_PlaylistManager.class.getPackage().getName() + ".Audio273469.PlaylistManager";
   /**
    * Shared preferences key of the status.
    */
   private static final String sPreferenceStatus = "STATUS";

   /**
    * Static, so the loaded playlist outlives the service instance that produced it.
    */
   private static Playlist loadedPlaylist;
   /**
    * These fields are volatile because they are written on the main thread (onStartCommand,
    * onDestroy) and read on the worker thread.
    */
   private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
   private volatile boolean mCancelled;
   private volatile Playlist.PlaylistFile mLoader;
   private volatile Playlist.PlaylistExpander mExpander;
   private LocalBroadcastManager mBroadcastManager;
}
