package com.velroria.lagucinta;

final class TrackSelectHandler implements TrackLookup.TrackSelectListener
{

   TrackSelectHandler( Audio273479 parent, AudioItem item )
   {
      outer = parent;
      entry = item;
   }

   @Override
   public final void onTrackSelected( Track selectedTrack )
   {
      Audio273479.showTrackInfo( outer, entry, selectedTrack );
   }

   @Override
   public final void onStateChanged( String html, int state )
   {
      // Only states -3 and -1 record the HTML, in lastBadHtml. All other states are ignored.
      switch (state)
      {
         default:
            break;

         case -3:
         case -1:
            outer.lastBadHtml = html;
            break;
      }
   }

   private final Audio273479 outer;
   private final AudioItem entry;

}
