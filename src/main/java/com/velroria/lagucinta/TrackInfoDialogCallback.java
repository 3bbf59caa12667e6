package com.velroria.lagucinta;

final class TrackInfoDialogCallback implements TrackInfoCallback
{

   TrackInfoDialogCallback( Audio273479 parent, AudioItem item )
   {
      outer = parent;
      entry = item;
   }

   @Override
   public final void onTrackInfoLoaded( AudioMetadata info )
   {
      // The progress dialog is removed before the track-info dialog is shown. When info is null,
      // artist, album and year are blanked so values from a previous track do not show.
      outer.removeDialog(AudioScreenActivity.DIALOG_GETTING_TRACK_INFO);
      Audio273479.clearTrackInfoDialog(outer);
      outer.trackInfoTitle = entry.title;
      if (info != null) {
         outer.trackInfoArtist = info.artist;
         outer.trackInfoAlbum = info.album;
         outer.trackInfoYear = info.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = entry.description;
      Audio273479.updateTrackInfoView(outer);
      outer.showingTrackInfo = true;
      Audio273479.hideTrackInfoDialogs(outer);
      outer.showDialog(AudioScreenActivity.DIALOG_TRACK_INFO);
   }

   private final Audio273479 outer;
   private final AudioItem entry;

}
