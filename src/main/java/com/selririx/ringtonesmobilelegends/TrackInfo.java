package com.selririx.ringtonesmobilelegends;

/**
 * The tags of an audio file; each one is null when the file doesn't have it.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
