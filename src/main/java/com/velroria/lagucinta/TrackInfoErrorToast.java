/*
 * Runnable that removes dialog 3 from the given Audio273313 and shows a long toast saying track
 * info was unavailable.
 */
package com.velroria.lagucinta;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Audio273313 audio;

  TrackInfoErrorToast(Audio273313 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
