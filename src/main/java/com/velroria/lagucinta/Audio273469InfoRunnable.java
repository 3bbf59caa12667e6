/*
 * Fills the activity's track-info fields from the AudioItem alone, then closes the progress dialog
 * and opens the track-info dialog.
 */
package com.velroria.lagucinta;

final class Audio273469InfoRunnable
	implements Runnable
{
	final Audio273469 activity;
	private final AudioItem item;

	Audio273469InfoRunnable(Audio273469 audio273469, AudioItem audioitem)
	{
		activity = audio273469;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(AudioScreenActivity.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Only title and description come from the item, so the other fields are set to empty
		// strings.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(AudioScreenActivity.DIALOG_TRACK_INFO);
	}
}
