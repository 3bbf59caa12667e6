package com.velroria.lagucinta;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio273464$18 implements Runnable {
	
	final AudioItem item;
	
	final Audio273464 activity;
	
	Audio273464$18(Audio273464 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Calls access$5500 before the fields are set, whereas the TrackInfoCallback path calls it
		// after access$5100.
		activity.removeDialog(3);
		Audio273464.access$5300(activity);
		Audio273464.access$5500(activity);
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		Audio273464.access$5100(activity);
		// Set before showDialog(2), matching the TrackInfoCallback path.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
