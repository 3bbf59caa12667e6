/*
 * Ends a lookup on Audio273464 that produced no tags: dialog 3 is removed, pendingTask and
 * gettingTrackInfoItem are nulled, the item's title and description and blank tag fields are
 * written, and dialog 2 is shown.
 */
package com.velroria.lagucinta;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio273464InfoRunnable implements Runnable {
	
	final AudioItem item;
	
	final Audio273464 activity;
	
	Audio273464InfoRunnable(Audio273464 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Clears the pending item before the fields are set, whereas the TrackInfoCallback path clears it
		// after resetting the scroll position.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = this.item.title;
		// All three tag fields and trackInfoShoutcast are blanked so nothing from an earlier track
		// stays.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog(2), matching the TrackInfoCallback path.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
