/*
 * Passes the result of a metadata fetch for one AudioItem to the activity: a selected stream is
 * applied to that item, and on error the stream URL may be recorded.
 */
package com.velroria.lagucinta;

final class Audio273469TrackSelectListener implements
		MetadataFetchTask.TrackSelectListener {
		private final AudioItem item;
		final Audio273469 activity;

	Audio273469TrackSelectListener(Audio273469 audio273469, AudioItem audioitem)
	{
		activity = audio273469;
		item = audioitem;
	}

	@Override
	public final void onTrackSelected(StreamInfo track)
	{
		activity.applySelectedTrack(item, track);
	}

	@Override
	public final void onError(String streamUrl, int code)
	{
		// Only these failure codes keep the stream's URL
		if (code == MetadataFetchTask.BAD_STATUS_LIST || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
			activity.lastBadHtml = streamUrl;
	}
}
