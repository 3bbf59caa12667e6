package com.velroria.lagucinta;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio273454 owner;

    TrackInfoErrorRunnable(Audio273454 audio273454) {
        owner = audio273454;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        android.widget.Toast toast = android.widget.Toast.makeText(owner, com.velroria.lagucinta.R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
