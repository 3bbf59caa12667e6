package com.velroria.lagucinta;

/**
 * Fills the owner's track-info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoHandler implements TrackInfoCallback {
    final AudioItem item;
    final Audio273454 owner;
    TrackInfoHandler(Audio273454 audio273454, AudioItem audioItem) {
        owner = audio273454;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.dismissTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track do not show.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.dismissProgressDialog();
        owner.showDialog(2);
    }
}
