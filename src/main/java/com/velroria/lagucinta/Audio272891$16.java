package com.velroria.lagucinta;

/**
 * Passes a found track on to the activity. Fetch errors only store the HTML.
 */
final class Audio272891$16 implements com.velroria.lagucinta.MetadataFetchTask.TrackSelectListener {
    final Audio272891 audio;
    final AudioItem item;

    Audio272891$16(Audio272891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackSelected(StreamInfo track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int status) {
        // The HTML is kept only for statuses -3 and -1. Other errors are dropped.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = html;
        }
    }
}
