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
	} // onTrackLoaded

	@Override
	public final void onError(String html, int status)
	{
		// Only these two error codes keep the returned HTML.
		if (status != -3
			&& status != -1) return;

		// Other statuses leave the earlier stored HTML unchanged.
		owner.lastBadHtml = html;
	} // onLoadError

	private final Audio273033 owner;
	private final AudioItem item;
} // AudioTrackLoadListenerAlt
