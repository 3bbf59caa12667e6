/*
 * Completes a tag lookup for one Audio273464 item; pendingTask is nulled first and
 * gettingTrackInfoItem last, with every track-info field written in between, so both are cleared
 * by the time dialog 2 is requested.
 */
package com.velroria.lagucinta;

final class Audio273464TrackInfoCallback implements TrackInfoCallback {
	
	final AudioItem item;
	
	final Audio273464 activity;
	
	Audio273464TrackInfoCallback(Audio273464 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Fills the track info fields and shows dialog 2 after removing dialog 3. A null trackInfo
	 * leaves artist, album and year blank.
	 */
	@Override
	public final void onTrackInfoLoaded(AudioMetadata trackInfo)
	{
		
		activity.removeDialog(3);
		activity.pendingTask = null;
		// The title is the item's own, so a title tag in trackInfo is not used.
		activity.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on both paths. Nothing in this callback supplies it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog(2);
	}
}
