package com.velroria.lagucinta;

final class TrackInfoFallback implements Runnable {
  final Audio273313 audio;
  final AudioItem item;

  TrackInfoFallback(Audio273313 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same steps as TrackInfoHandler with no track data: only the item's title and description are
    // shown in dialog 2.
    audio.removeDialog(3);
    Audio273313.resetTrackInfo(audio);
    Audio273313.dismissTrackInfo(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio273313.refreshTrackInfoViews(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
