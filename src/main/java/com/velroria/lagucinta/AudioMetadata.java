package com.velroria.lagucinta;

/** The tags of an audio file. */
public class AudioMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
