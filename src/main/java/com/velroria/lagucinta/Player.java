/*
 * Lets callers ask supports before using optional operations such as seekTo.
 */
package com.velroria.lagucinta;

/**
 * The player that AudioService drives, with the features a track may or may not allow.
 */
public interface Player {
    enum Feature { SEEK_TO }

    boolean supports(Feature feature);

    void seekTo(int msec);
}
