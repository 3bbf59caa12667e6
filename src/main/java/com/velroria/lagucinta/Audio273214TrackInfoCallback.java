/*
 * Completes a tag lookup for one Audio273214 item: it closes dialog 3, nulls metadataTask, copies
 * artist, album and year from the result, and nulls trackItemPending only after the fields are
 * written.
 */
package com.velroria.lagucinta;

final class Audio273214TrackInfoCallback
implements TrackInfoCallback
{

	final AudioItem item;
	final Audio273214 outer;

	Audio273214TrackInfoCallback(final Audio273214 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * A null info sets artist, album and year to "". All fields are set before the scroll position is reset
	 * and showDialog(2) read them.
	 */
	@Override
	public final void onTrackInfoLoaded(final AudioMetadata info)
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			// A chained assignment: all three fields end up as the same empty string.
			outer.trackInfoArtist =
			outer.trackInfoAlbum =
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackItemPending = null;
		outer.showDialog(2);
	}

}
