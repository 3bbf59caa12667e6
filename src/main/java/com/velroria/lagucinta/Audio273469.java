/*
 * Configures the shared AudioScreenActivity for one screen: it names the title, the four track
 * arrays and the row layout, and routes the shared playlist and its loading and saving state
 * through Audio273469_PlaylistManager's static methods. Each time a track-info helper is asked
 * for, a fresh one is created, bound to this activity and, where there is one, to the item. The
 * methods from clearTrackInfo onward each wrap one field change or base-class call.
 */
package com.velroria.lagucinta;

/**
 * The Mentari audio screen. Its playlist goes through Audio273469_PlaylistManager, and its track
 * info through its helpers Audio273469TrackSelectListener, Audio273469TrackInfoCallback,
 * Audio273469InfoRunnable and Audio273469ToastRunnable.
 */
public class Audio273469 extends AudioScreenActivity {
    @Override
    int titleRes() {
        return R.string.Audio273469_activity_title;
    }

    @Override
    int[] trackArrays() {
        // Files, titles, descriptions and types, in that order.
        return new int[]{R.array.Audio273469_track_files, R.array.Audio273469_track_titles,
                R.array.Audio273469_track_descriptions, R.array.Audio273469_track_types};
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio273469;
    }

    @Override
    Class<?> playlistManager() {
        return Audio273469_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio273469_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist sharedPlaylist() {
        return Audio273469_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setSharedPlaylist(Playlist playlist) {
        Audio273469_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isManagerLoading() {
        // Both state checks pass this activity to the manager rather than reading state held here.
        return Audio273469_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio273469_PlaylistManager.isSaving(this);
    }

    @Override
    MetadataFetchTask.TrackSelectListener streamListener(AudioItem item) {
        // A new object per call, so each lookup keeps its own item.
        return new Audio273469TrackSelectListener(this, item);
    }

    @Override
    TrackInfoCallback tagCallback(AudioItem item) {
        return new Audio273469TrackInfoCallback(this, item);
    }

    @Override
    Runnable infoFallback(AudioItem item) {
        return new Audio273469InfoRunnable(this, item);
    }

    @Override
    Runnable infoErrorToast() {
        return new Audio273469ToastRunnable(this);
    }

    /** The fetch is over: no task runs and no item waits for its info. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Shows the track-info fields in the dialog's view. */
    void showTrackInfoView() {
        fillTrackInfoView();
    }

    /**
     * Forwards the chosen stream and its item to the base class's showStreamInfo.
     */
    void applySelectedTrack(AudioItem item, StreamInfo streamInfo) {
        showStreamInfo(item, streamInfo);
    }
}
