/*
 * Constant feature switches, read through static methods. canUseCache also needs the shared cache
 * folder that AudioCacheMap sets.
 */
package com.velroria.lagucinta;

/**
 * The audio cache settings the app ships with: caching on, downloads only when asked for.
 */
public final class CacheSettings {
    static final boolean CACHE_ENABLED = true;
    static final boolean AUTO_DOWNLOAD = false;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /** Whether queued tracks start downloading by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }

    /** Caching is on and the cache folder is known (once any cache map was loaded). */
    public static boolean canUseCache() {
        // directory stays null until a cache map sets it, so this is false early on even with
        // caching on.
        return isCacheEnabled() && AudioCacheMap.directory != null;
    }
}
