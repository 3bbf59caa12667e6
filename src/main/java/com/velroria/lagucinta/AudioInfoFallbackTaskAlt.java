/*
 * Runnable that removes dialog 3, clears the owner's running task and pending item, and shows
 * dialog 2. The track fields hold only the item's title and description; artist, album, year and
 * shoutcast are set empty.
 */
package com.velroria.lagucinta;

final class AudioInfoFallbackTaskAlt implements Runnable
{
	AudioInfoFallbackTaskAlt(Audio273033 activity, AudioItem info)
	{
		owner = activity;
		item = info;
	} // AudioInfoFallbackTaskAlt

	@Override
	public final void run()
	{
		owner.removeDialog(3);	
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";	
		owner.trackInfoDescription = item.description;	
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} // run

	final Audio273033 owner;
	private final AudioItem item;
} // AudioInfoFallbackTaskAlt
