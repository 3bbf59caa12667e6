/*
 * Holds the cache record of one URL: its state, its cached file name, whether the download is
 * complete, and the saved play position. One shared instance stands for every URL the map does not
 * hold.
 */
package com.velroria.lagucinta;

/**
 * One entry of an audio cache map: the cached file of a URL and what is happening to it.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every empty() call returns this one instance, so any change to its fields would show for
     * every missing URL.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file's name in the cache folder; null until a download is queued. */
    public String fileName;
    /** The file has been downloaded completely. */
    public boolean inCache;
    /** Where, in ms, the track was left when it last played from the cache; it starts there next time. */
    public int progress;

    /** The entry of a URL that the map does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
