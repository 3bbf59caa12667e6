/*
 * Runnable that removes the owner activity's dialog with id 3 and shows a long toast saying track
 * info could not be obtained.
 */
package com.velroria.lagucinta;

import android.widget.Toast;

final class AudioInfoErrorTaskAlt implements Runnable
{
	AudioInfoErrorTaskAlt(Audio273033 activity)
	{
		owner = activity;
	} // AudioInfoErrorTaskAlt

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	} // run

	final Audio273033 owner;
} // AudioInfoErrorTaskAlt
