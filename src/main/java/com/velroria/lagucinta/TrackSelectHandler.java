package com.velroria.lagucinta;

final class TrackSelectHandler implements TrackSelectListener {
  final Audio273313 audio;
  final AudioItem item;

  TrackSelectHandler(Audio273313 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackSelected(StreamInfo pageInfo) {
    Audio273313.showTrackInfo(audio, item, pageInfo);
  }

  @Override
  public final void onTrackSelectError(String html, int errorCode) {
    // Only codes -3 and -1 keep the returned HTML; any other error code is ignored.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastBadHtml = html;
    }
  }
}
