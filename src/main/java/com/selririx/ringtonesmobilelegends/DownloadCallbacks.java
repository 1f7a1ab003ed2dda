package com.selririx.ringtonesmobilelegends;

/**
 * Callbacks of the lookups that download a page.
 */
public interface DownloadCallbacks {
    /**
     * Gets a stream's info. On failure onError comes first, with the stream's URL and -1 for an
     * I/O error or -3 for a page that is not SHOUTcast's 7.html; onResult then gets
     * ResultItem.empty().
     */
    interface ItemListener {
        void onResult(ResultItem result);

        void onError(String url, int code);
    }
}
