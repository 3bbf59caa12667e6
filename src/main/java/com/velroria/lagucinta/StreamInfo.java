/*
 * Holds the counters read from a stream's status page, with one shared empty instance meaning no
 * data.
 */
package com.velroria.lagucinta;

/**
 * What a live stream's Shoutcast status page (7.html) tells: listeners, whether the source is
 * online, the bitrate and the song playing.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** 1 while the stream's source is connected. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as the empty string, so getSongTitle on a new instance returns it rather than null.
     */
    String songTitle = "";

    /** The one instance that stands for "no stream info"; compared by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
