package com.velroria.lagucinta;

/**
 * Passes a browsed track back to its owner together with the AudioItem it was requested for.
 */
final class TrackSelectHandler implements BrowseListTask.TrackSelectListener {
    final AudioItem item;
    final Audio273454 owner;

	TrackSelectHandler(Audio273454 audio273454, AudioItem audioItem) {
		owner = audio273454;
		item = audioItem;
	}

    @Override
    public final void onTrackSelected(Track track) {
        owner.addTrackFromBrowseListTask(item, track);

    }

    @Override
    public final void onError(String badHtml, int statusCode) {
        // Only these status codes keep the returned page
        switch (statusCode) {
            case -1:
            case -3:
                break;

            default:
                return;
        }
        owner.lastBadHtml = badHtml;
    }
}
