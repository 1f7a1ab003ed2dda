package com.selririx.ringtonesmobilelegends;

/**
 * Gets the tags that a tag lookup read, on the main thread; null when none could be read.
 */
public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
