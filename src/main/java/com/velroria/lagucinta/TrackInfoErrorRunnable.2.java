package com.velroria.lagucinta;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

   TrackInfoErrorRunnable( Audio273479 parent )
   {
      outer = parent;
   }

   @Override
   public final void run()
   {
      // Dialog 3 is removed before the error toast appears.
      outer.removeDialog(3);
      Toast.makeText( outer, R.string.unable_to_get_track_info,
                         Toast.LENGTH_LONG ).show();
   }

   private final Audio273479 outer;

}
