/*
 * Binds one AudioItem to a stream lookup on Audio273464: a found StreamInfo is forwarded to
 * showTrackInfo with that item.
 */
package com.velroria.lagucinta;

/**
 * Forwards stream info to the activity. Only error codes -3 and -1 keep their text; every other
 * error is ignored.
 */
final class Audio273464TrackSelectListener implements MetadataFetchTask.TrackSelectListener {
	
	final AudioItem item;
	
	final Audio273464 activity;
	
	Audio273464TrackSelectListener(Audio273464 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackSelected(StreamInfo streamInfo)
	{
		activity.showTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(String streamUrl, int code)
	{
		// Any other error code is dropped without being recorded.
		if (code != MetadataFetchTask.BAD_STATUS_LIST && code != MetadataFetchTask.NOT_A_STATUS_PAGE)
		{
			return;
		}
		else
		{
			// Each qualifying error replaces the URL left by an earlier one.
			activity.lastBadHtml = streamUrl;
			return;
		}
	}
}
