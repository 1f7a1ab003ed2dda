package com.selririx.ringtonesmobilelegends;

import android.content.Context;

/**
 * The app's player settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Every screen plays its tracks as a stream. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
