package com.selririx.ringtonesmobilelegends;

/**
 * Something that holds the offline cache's items and reports their states.
 */
public interface CacheBindingHolder {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
