/*
 * Groups the states of the load, expand and save steps, each with an in-progress value and its
 * outcomes.
 */
package com.velroria.lagucinta;

/**
 * What a playlist manager is doing or last did; stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
