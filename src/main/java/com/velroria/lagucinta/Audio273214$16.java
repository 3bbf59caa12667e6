package com.velroria.lagucinta;

final class
Audio273214$16
implements MetadataFetchTask.TrackSelectListener
{

	final AudioItem item;
	final Audio273214 outer;

	Audio273214$16(final Audio273214 outer, final AudioItem item)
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
	 * The HTML is kept only for task results -3 and -1. Any other result leaves lastBadHtml
	 * unchanged.
	 */
	@Override
	public final void onError(final String bumHtml, final int taskResult)
	{
		if ((taskResult == -3) || (taskResult == -1))
		{
			outer.lastBadHtml = bumHtml;
		}
	}

}
