package com.selririx.ringtonesmobilelegends;

import android.os.Environment;

/**
 * The offline cache's settings.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** The cache lives on external storage, so it is there only while that is mounted. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept. */
    public static boolean keepCached() {
        return true;
    }

    /** Queued downloads that did not finish are started again. */
    public static boolean autoDownload() {
        return true;
    }
}
