package com.velroria.lagucinta;

final class TrackInfoFallback implements Runnable
{

   TrackInfoFallback( Audio273479 parent, AudioItem item )
   {
      outer = parent;
      entry = item;
   }

   @Override
   public final void run()
   {
      // Same result as the info callback when no track info is available. The title and
      // description come only from the entry.
      outer.removeDialog(3);
      Audio273479.clearTrackInfoDialog(outer);
      Audio273479.hideTrackInfoDialogs(outer);
      outer.trackInfoTitle = entry.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = entry.description;
      Audio273479.updateTrackInfoView(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }

   private final Audio273479 outer;
   private final AudioItem entry;

}
