package com.velroria.lagucinta;

/**
 * Shows a loaded track against the item it was requested for.
 */
final class AudioTrackLoadListenerAlt implements MetadataFetchTask.TrackSelectListener
{
	AudioTrackLoadListenerAlt(Audio273033 activity, AudioItem info)
	{
		owner = activity;
		item = info;
	} // AudioTrackLoadListenerAlt

	@Override
	public final void onTrackSelected(StreamInfo track)
	{
		owner.showTrackInfo(item, track);
	} // onTrackSelected

	@Override
	public final void onError(String streamUrl, int code)
	{
		// Only these two error codes keep the stream's URL.
		if (code != MetadataFetchTask.BAD_STATUS_LIST
			&& code != MetadataFetchTask.NOT_A_STATUS_PAGE) return;

		// Other codes leave the earlier stored URL unchanged.
		owner.lastBadHtml = streamUrl;
	} // onError

	private final Audio273033 owner;
	private final AudioItem item;
} // AudioTrackLoadListenerAlt
