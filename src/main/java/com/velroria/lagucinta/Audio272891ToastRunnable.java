/*
 * Ends a failed track-info lookup on Audio272891; unlike the info runnable it leaves
 * trackInfoTask, pendingTrackItem and the track-info fields untouched.
 */
package com.velroria.lagucinta;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports the failure in a long toast.
 */
final class Audio272891ToastRunnable implements Runnable {
    final Audio272891 audio;

    Audio272891ToastRunnable(Audio272891 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio272891.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
