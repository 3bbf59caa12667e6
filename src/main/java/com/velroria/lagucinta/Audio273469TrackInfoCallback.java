/*
 * Shows fetched track metadata in the activity's track-info dialog, using the item's own title and
 * description; a null result does not fail but leaves artist, album and year empty.
 */
package com.velroria.lagucinta;

final class Audio273469TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio273469 activity;
	private final AudioItem item;

	Audio273469TrackInfoCallback(Audio273469 audio273469, AudioItem audioitem)
	{
		activity = audio273469;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(AudioMetadata trackinfo)
	{
		boolean flag;
		if (trackinfo != null)
			flag = true;
		else
			flag = false;
		activity.removeDialog(AudioScreenActivity.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// When no metadata arrived, empty strings rather than null are stored, as for the
		// shoutcast field.
		if (flag)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoView();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(AudioScreenActivity.DIALOG_TRACK_INFO);
	}
}
