package com.velroria.lagucinta;

/**
 * Shows a loaded track against the item it was requested for.
 */
final class AudioTrackLoadListener implements MetadataFetchTask.TrackSelectListener
{
	AudioTrackLoadListener(Audio272938 activity, AudioItem info)
	{
		owner = activity;
		item = info;
	} // AudioTrackLoadListener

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

	private final Audio272938 owner;
	private final AudioItem item;
} // AudioTrackLoadListener
