package com.selririx.ringtonesmobilelegends;

/**
 * Gets the tags that a tag lookup read, on the main thread; a field is null when
 * the file doesn't have that tag or could not be read.
 */
public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
