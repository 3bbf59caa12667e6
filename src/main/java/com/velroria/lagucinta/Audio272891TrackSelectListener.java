/*
 * Binds one AudioItem to a stream lookup: a found StreamInfo goes to Audio272891.showTrackInfo
 * together with that item. The listener holds no state beyond its two final references.
 */
package com.velroria.lagucinta;

/**
 * Passes a found track on to the activity. Fetch errors only store the stream's URL.
 */
final class Audio272891TrackSelectListener implements com.velroria.lagucinta.MetadataFetchTask.TrackSelectListener {
    final Audio272891 audio;
    final AudioItem item;

    Audio272891TrackSelectListener(Audio272891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackSelected(StreamInfo track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // The URL is kept only when the page was no status list or a bad one. Other errors are
        // dropped.
        if (code == MetadataFetchTask.BAD_STATUS_LIST || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            // Each qualifying error overwrites lastBadHtml, so it holds the URL of the latest one
            // only.
            audio.lastBadHtml = streamUrl;
        }
    }
}
