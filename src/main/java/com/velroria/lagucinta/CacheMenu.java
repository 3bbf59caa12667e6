/*
 * Fills a track's context menu with cache and playback entries, chosen from the track's cache
 * entry and, when it is the player's current track, from its playback state. The group id names
 * the action and the item id carries the track index, so a screen's selection handler can read
 * both from the chosen menu item.
 */
package com.velroria.lagucinta;

import android.view.ContextMenu;

/**
 * The audio cache entries of a track's context menu (groups 11 to 19, as the screens handle
 * them): for a cacheable track that is not a live stream, while caching is on and the cache
 * service is bound.
 */
final class CacheMenu {
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_ADD_TO_CACHE = 12;
    static final int GROUP_STOP_CACHE = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET_POSITION = 18;
    static final int GROUP_DELETE_CACHE = 19;

    private CacheMenu() {
    }

    /**
     * A track being downloaded can be stopped; a cached one played, reset and deleted; any other
     * one downloaded. The track the player is on can also be paused, resumed or stopped.
     */
    static void addEntries(ContextMenu menu, int trackIndex, AudioItem item, AudioCacheService cache,
                           AudioService.PlaybackState stateIfCurrent) {
        // Adds nothing unless every condition holds; a null cache service stands for one that is
        // not bound.
        if (item == null || !item.isCacheable() || item.trackType.isLiveStream() || cache == null
                || !CacheSettings.isCacheEnabled()) {
            return;
        }
        CacheItem cached = cache.getItem(item.uri);
        // A queued or downloading track gets only the stop entry from this chain, because this
        // test runs before the inCache check.
        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(GROUP_STOP_CACHE, trackIndex, 0, R.string.audio_context_menu_stop_cache);
        } else if (cached.inCache) {
            // Play is offered when the track is not current (null) or the player is stopped;
            // otherwise the pause, resume and stop entries below take its place.
            if (stateIfCurrent == null || stateIfCurrent == AudioService.PlaybackState.Stopped) {
                menu.add(GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
            }
            menu.add(GROUP_RESET_POSITION, trackIndex, 0, R.string.audio_context_menu_reset_position);
            menu.add(GROUP_DELETE_CACHE, trackIndex, 0, R.string.audio_context_menu_delete_cache);
        } else {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_ADD_TO_CACHE, trackIndex, 0, R.string.audio_context_menu_add_to_cache);
        }
        // These checks run for every cache state, so a current track that is playing gets Pause
        // whether it is cached, downloading or not yet downloaded.
        if (stateIfCurrent == AudioService.PlaybackState.Playing) {
            menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
        } else if (stateIfCurrent == AudioService.PlaybackState.Paused) {
            menu.add(GROUP_RESUME, trackIndex, 0, R.string.audio_context_menu_resume);
        }
        // Stop appears for a current track in any state but Stopped, for example Playing or
        // Paused.
        if (stateIfCurrent != null && stateIfCurrent != AudioService.PlaybackState.Stopped) {
            menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
        }
    }
}
