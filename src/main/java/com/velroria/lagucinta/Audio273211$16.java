package com.velroria.lagucinta;

/**
 * Passes a chosen track on to the activity for the item given at construction.
 */
final class Audio273211$16 implements MetadataFetchTask.TrackSelectListener {
    final Audio273211 activity;
    final AudioItem item;

    Audio273211$16(Audio273211 audio273211, AudioItem audioitem) {
        activity = audio273211;
        item = audioitem;
    }

    @Override
    public final void onTrackSelected(StreamInfo track) {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the string as lastBadHtml; all other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
        }
    }
}
