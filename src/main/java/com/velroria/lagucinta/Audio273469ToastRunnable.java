/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.velroria.lagucinta;

import android.widget.Toast;

final class Audio273469ToastRunnable
	implements Runnable
{
	final Audio273469 activity;

	Audio273469ToastRunnable(Audio273469 audio273469)
	{
		activity = audio273469;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(AudioScreenActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
