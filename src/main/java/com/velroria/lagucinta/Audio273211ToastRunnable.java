/*
 * Handles a failed lookup on Audio273211: it shows unable_to_get_track_info as a long toast and
 * leaves trackInfoTask and the track-info fields as they were.
 */
package com.velroria.lagucinta;

import android.widget.Toast;

final class Audio273211ToastRunnable implements Runnable {
    final Audio273211 activity;

    Audio273211ToastRunnable(Audio273211 audio273211) {
        activity = audio273211;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio273211.DIALOG_GETTING_TRACK_INFO);
        // The pending dialog is removed before the message is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
