package com.selririx.ringtonesmobilelegends;

/**
 * A live stream's figures from its SHOUTcast 7.html page.
 */
public class ResultItem {
    private static final ResultItem EMPTY = new ResultItem();

    /** 1 while the stream is up, 0 when it is down. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String title = "";

    /** No figures: what a stream that could not be read gives. */
    public static ResultItem empty() {
        return EMPTY;
    }

    /** The song now playing. */
    public String getTitle() {
        return title;
    }
}
