/*
 * Receives the tag result for one item, ends the fetch by nulling trackInfoTask first and
 * pendingTrackItem last, and writes all track-info fields before showDialog. The title and
 * description always come from the item; only artist, album and year come from the tags.
 */
package com.velroria.lagucinta;

/**
 * Fills the track info fields from the fetched info and opens the track-info dialog. The progress
 * dialog is always removed first.
 */
final class Audio272891TrackInfoCallback implements TrackInfoCallback {
    final Audio272891 audio;
    final AudioItem item;

    Audio272891TrackInfoCallback(Audio272891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(AudioMetadata trackInfo) {
        audio.removeDialog(Audio272891.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, but with artist, album and year empty.
        if (trackInfo != null) {
            // A non-null result can still carry null tags, since AssetMetadataTask.read keeps
            // whatever extractMetadata returns.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = ""; 
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(Audio272891.DIALOG_TRACK_INFO);
    }
}
