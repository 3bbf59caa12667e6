package com.velroria.lagucinta;

/**
 * Fills the owner's track fields from the lookup and shows the track-info dialog. A null result
 * still shows the item's title and description, with the other fields empty.
 */
final class AudioInfoReadyCallback implements TrackInfoCallback
{
	AudioInfoReadyCallback(Audio272938 activity, AudioItem info)
	{
		owner = activity;
		item = info;
	} // AudioInfoReadyCallback

	@Override
	public final void onTrackInfoLoaded(AudioMetadata info)
	{
		owner.removeDialog(Audio272938.DIALOG_TRACK_INFO_PROGRESS);	
		owner.trackInfoTask = null;
		
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";		
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;	
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(Audio272938.DIALOG_TRACK_INFO); 
	} // onTrackInfoLoaded

	private final Audio272938 owner;
	private final AudioItem item;
} // AudioInfoReadyCallback
