package com.velroria.lagucinta;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports by toast that track info was unavailable.
 */
final class AudioInfoErrorTask implements Runnable
{
	AudioInfoErrorTask(Audio272938 activity)
	{
		owner = activity;
	} // AudioInfoErrorTask

	@Override
	public final void run()
	{
		owner.removeDialog(Audio272938.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	} // run

	final Audio272938 owner;
} // AudioInfoErrorTask
