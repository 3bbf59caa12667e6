package com.velroria.lagucinta;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are always left empty.
 */
final class AudioInfoFallbackTask implements Runnable
{
	AudioInfoFallbackTask(Audio272938 activity, AudioItem info)
	{
		owner = activity;
		item = info;
	} // AudioInfoFallbackTask

	@Override
	public final void run()
	{
		owner.removeDialog(Audio272938.DIALOG_TRACK_INFO_PROGRESS);	
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";	
		owner.trackInfoDescription = item.description;	
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(Audio272938.DIALOG_TRACK_INFO);
	} // run

	final Audio272938 owner;
	private final AudioItem item;
} // AudioInfoFallbackTask
