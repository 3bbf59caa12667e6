package com.velroria.lagucinta;

final class TrackInfoHandler implements TrackInfoCallback {
  final Audio273313 audio;
  final AudioItem item;

  TrackInfoHandler(Audio273313 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed first. The fields are reset and filled before dialog 2 is shown, and a
    // null trackInfo leaves artist, album and year empty.
    audio.removeDialog(3);
    Audio273313.resetTrackInfo(audio);
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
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
    Audio273313.refreshTrackInfoViews(audio);
    audio.showingTrackInfo = true;
    Audio273313.dismissTrackInfo(audio);
    audio.showDialog(2);
  }
}
