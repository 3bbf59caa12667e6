/*
 * The one method that track-info tasks call with their result.
 */
package com.velroria.lagucinta;

/** Receives the tags a track-info task read, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(AudioMetadata trackInfo);
}
