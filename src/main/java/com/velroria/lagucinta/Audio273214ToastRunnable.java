/*
 * On a failed lookup, closes Audio273214's dialog 3 and shows unable_to_get_track_info as a long
 * toast; no field is reset.
 */
package com.velroria.lagucinta;

import android.widget.Toast;

final class Audio273214ToastRunnable
implements Runnable
{

	final Audio273214 outer;

	Audio273214ToastRunnable(final Audio273214 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
