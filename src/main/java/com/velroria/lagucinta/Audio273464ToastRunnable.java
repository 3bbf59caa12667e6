/*
 * Reports a failed lookup on Audio273464 with a long unable_to_get_track_info toast; pendingTask
 * and the track-info fields stay as they were.
 */
package com.velroria.lagucinta;

import android.widget.Toast;

final class Audio273464ToastRunnable implements Runnable {
	
	final Audio273464 activity;
	
	Audio273464ToastRunnable(Audio273464 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
