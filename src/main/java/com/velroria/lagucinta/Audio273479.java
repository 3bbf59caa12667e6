/*
 * Configures the shared AudioScreenActivity for one screen and keeps its track-info helpers as
 * static nested classes. The overrides name the title, track arrays and row layout, route the
 * shared playlist and its loading and saving state through Audio273479_PlaylistManager's static
 * methods, and return a new helper per call. The static methods take the activity as an argument
 * and are what the nested helpers call to clear the lookup, rebuild the dialog, fill its view and
 * forward a chosen stream.
 */
package com.velroria.lagucinta;

/**
 * The Gerimis audio screen. Its playlist goes through Audio273479_PlaylistManager, and its track
 * info through its helpers TrackSelectHandler, TrackInfoDialogCallback, TrackInfoFallback and
 * TrackInfoErrorRunnable.
 */
public class Audio273479 extends AudioScreenActivity {
    @Override
    int titleRes() {
        return R.string.Audio273479_activity_title;
    }

    @Override
    int[] trackArrays() {
        // Files, titles, descriptions and types, in that order.
        return new int[]{R.array.Audio273479_track_files, R.array.Audio273479_track_titles,
                R.array.Audio273479_track_descriptions, R.array.Audio273479_track_types};
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio273479;
    }

    @Override
    Class<?> playlistManager() {
        return Audio273479_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio273479_PlaylistManager.getPrefix();
    }

    @Override
    Playlist sharedPlaylist() {
        return Audio273479_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setSharedPlaylist(Playlist playlist) {
        Audio273479_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        return Audio273479_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio273479_PlaylistManager.isSaving(this);
    }

    @Override
    MetadataFetchTask.TrackSelectListener streamListener(AudioItem item) {
        // Each lookup gets its own handler, holding this activity and the item it was made for.
        return new TrackSelectHandler(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable infoErrorToast() {
        return new TrackInfoErrorRunnable(this);
    }

    /** The fetch is over: no task runs and no item waits for its info. */
    static void clearTrackInfoDialog(Audio273479 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /** Shows the track-info fields in the dialog's view. */
    static void updateTrackInfoView(Audio273479 activity) {
        activity.fillTrackInfoView();
    }

    /** Drops the track-info dialog, so that it is shown anew, at its top, with the new fields. */
    static void hideTrackInfoDialogs(Audio273479 activity) {
        activity.trackInfoScrollY = 0;
        // removeDialog discards the managed dialog, so the next showDialog with this id creates it
        // again instead of reusing the old one.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    static void showTrackInfo(Audio273479 activity, AudioItem item, StreamInfo streamInfo) {
        activity.showStreamInfo(item, streamInfo);
    }

    static final class TrackSelectHandler implements MetadataFetchTask.TrackSelectListener
    {

       TrackSelectHandler( Audio273479 parent, AudioItem item )
       {
          outer = parent;
          entry = item;
       }

       @Override
       public final void onTrackSelected( StreamInfo selectedTrack )
       {
          // Delegates to the outer class's static showTrackInfo, which calls showStreamInfo.
          Audio273479.showTrackInfo( outer, entry, selectedTrack );
       }

       @Override
       public final void onError( String streamUrl, int code )
       {
          // Only a bad status list or a page that is no status list records the URL, in
          // lastBadHtml. All other codes are ignored.
          switch (code)
          {
             // A default listed first still only catches codes the other labels do not name; label
             // order does not change the matching.
             default:
                break;

             case MetadataFetchTask.BAD_STATUS_LIST:
             case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // A later qualifying error overwrites the URL from an earlier one.
                outer.lastBadHtml = streamUrl;
                break;
          }
       }

       private final Audio273479 outer;
       private final AudioItem entry;

    }

    static final class TrackInfoFallback implements Runnable
    {

       TrackInfoFallback( Audio273479 parent, AudioItem item )
       {
          outer = parent;
          entry = item;
       }

       @Override
       public final void run()
       {
          // Same result as the info callback when no track info is available. The title and
          // description come only from the entry.
          outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
          // Done first, so the lookup is marked finished before any field is written.
          Audio273479.clearTrackInfoDialog(outer);
          // Resets the scroll offset and drops the old track-info dialog, so showDialog below
          // builds a new one.
          Audio273479.hideTrackInfoDialogs(outer);
          outer.trackInfoTitle = entry.title;
          outer.trackInfoArtist = "";
          outer.trackInfoAlbum = "";
          outer.trackInfoYear = "";
          outer.trackInfoShoutcast = "";
          outer.trackInfoDescription = entry.description;
          // Called after every field is written, so the view gets the new values.
          Audio273479.updateTrackInfoView(outer);
          outer.showingTrackInfo = true;
          outer.showDialog(DIALOG_TRACK_INFO);
       }

       private final Audio273479 outer;
       private final AudioItem entry;

    }

    /**
     * Unlike TrackInfoFallback, leaves trackInfoTask, pendingTrackInfoItem and the track-info
     * fields unchanged.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {

       TrackInfoErrorRunnable( Audio273479 parent )
       {
          outer = parent;
       }

       @Override
       public final void run()
       {
          // The progress dialog is removed before the error toast appears.
          outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
          android.widget.Toast.makeText( outer, R.string.unable_to_get_track_info,
                             android.widget.Toast.LENGTH_LONG ).show();
       }

       private final Audio273479 outer;

    }
}
