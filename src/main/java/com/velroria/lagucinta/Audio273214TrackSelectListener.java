/*
 * Ties one AudioItem to a stream lookup on Audio273214, forwarding a found StreamInfo to
 * showTrackInfo with that item and recording some error URLs.
 */
package com.velroria.lagucinta;

final class
Audio273214TrackSelectListener
implements MetadataFetchTask.TrackSelectListener
{

	final AudioItem item;
	final Audio273214 outer;

	Audio273214TrackSelectListener(final Audio273214 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackSelected(final StreamInfo track)
	{
		outer.showTrackInfo(item, track);
	}

	/**
	 * The URL is kept only for a bad status list or a page that is no status list. Any other
	 * code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(final String streamUrl, final int code)
	{
		if ((code == MetadataFetchTask.BAD_STATUS_LIST) || (code == MetadataFetchTask.NOT_A_STATUS_PAGE))
		{
			// Overwrites any earlier URL; only the most recent qualifying error is kept.
			outer.lastBadHtml = streamUrl;
		}
	}

}
