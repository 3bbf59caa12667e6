/*
 * A new listener is made per item, so the item it forwards never changes; errors touch only
 * lastBadHtml.
 */
package com.velroria.lagucinta;

/**
 * Passes a chosen track on to the activity for the item given at construction.
 */
final class Audio273211TrackSelectListener implements MetadataFetchTask.TrackSelectListener {
    final Audio273211 activity;
    final AudioItem item;

    Audio273211TrackSelectListener(Audio273211 audio273211, AudioItem audioitem) {
        activity = audio273211;
        item = audioitem;
    }

    @Override
    public final void onTrackSelected(StreamInfo track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only a bad status list or a page that is no status list keeps the URL as lastBadHtml;
        // all other codes are ignored.
        switch (code) {
            case MetadataFetchTask.BAD_STATUS_LIST:
            case MetadataFetchTask.NOT_A_STATUS_PAGE:
                // The switch has no default, so unlisted codes fall out without effect; a later
                // qualifying error overwrites the URL stored by an earlier one.
                activity.lastBadHtml = streamUrl;
                break;
        }
    }
}
