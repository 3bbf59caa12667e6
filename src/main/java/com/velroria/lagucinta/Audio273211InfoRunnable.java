/*
 * Ends a track-info lookup on Audio273211 without tags: it removes DIALOG_GETTING_TRACK_INFO,
 * nulls trackInfoTask and pendingTrackInfoItem, writes every track-info field, resets the scroll
 * offset and marks showingTrackInfo before DIALOG_SHOW_TRACK_INFO is shown.
 */
package com.velroria.lagucinta;

/**
 * Shows the same dialog as the track info callback, but with only the item's own title and
 * description.
 */
final class Audio273211InfoRunnable implements Runnable {
    final Audio273211 activity;
    final AudioItem item;

    Audio273211InfoRunnable(Audio273211 audio273211, AudioItem audioitem) {
        activity = audio273211;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio273211.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Tag fields are blanked, not kept, so values of an earlier lookup do not show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The view must be built after the fields are set.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio273211.DIALOG_SHOW_TRACK_INFO);
    }
}
