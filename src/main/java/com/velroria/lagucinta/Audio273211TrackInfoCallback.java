/*
 * Finishes a tag lookup for one Audio273211 item: DIALOG_GETTING_TRACK_INFO is removed,
 * trackInfoTask is nulled at once, the fields are written, and pendingTrackInfoItem is nulled just
 * before DIALOG_SHOW_TRACK_INFO is shown.
 */
package com.velroria.lagucinta;

final class Audio273211TrackInfoCallback implements TrackInfoCallback {
    final Audio273211 activity;
    final AudioItem item;

    Audio273211TrackInfoCallback(Audio273211 audio273211, AudioItem audioitem) {
        activity = audio273211;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(AudioMetadata trackinfo) {
        activity.removeDialog(Audio273211.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        // The title always comes from the item, never from the tags, even when trackinfo carries
        // one.
        activity.trackInfoTitle = item.title;
        // With no track info, the artist, album and year are blanked so earlier values do not
        // show.
        if (trackinfo != null) {
            // Individual tags can still be null here; a non-null trackinfo does not guarantee
            // filled fields.
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset only after every field is set, and showingTrackInfo is set before the
        // dialog is shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio273211.DIALOG_SHOW_TRACK_INFO);
    }
}
