/*
 * Closes Audio273214's dialog 3, nulls metadataTask and trackItemPending, fills the track-info
 * fields from the item alone with tags blanked, resets the scroll offset and shows dialog 2.
 */
package com.velroria.lagucinta;

final class Audio273214InfoRunnable
implements Runnable
{

	final AudioItem item;
	final Audio273214 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackItemPending = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio273214InfoRunnable(final Audio273214 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

}
