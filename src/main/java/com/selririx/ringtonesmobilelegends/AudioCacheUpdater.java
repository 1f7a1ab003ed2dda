/*
 * Records one finished download per intent, on IntentService's worker thread. It gets the cache
 * map for AUDIO_CACHE_FILENAME, marks KEY as cached and DOWNLOADED at PATH, and writes the map
 * back. It then broadcasts SAVED, which carries every incoming extra, or ERROR with only KEY when
 * an I/O step fails.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache map of another cache file
 * (AUDIO_CACHE_FILENAME) and saves that file. Broadcasts SAVED with the download's extras, or
 * ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.selririx.ringtonesmobilelegends.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled; onDestroy's stopForeground(true) is its counterpart.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        // The success broadcast copies every extra of the request, so receivers get KEY, PATH and
        // the rest; the catch below replaces it.
        Intent result = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED").putExtras(intent);
        try {
            // A map that findMap returns is updated in place. The file is read only when findMap
            // gives null, and a FileNotFoundException then starts a new map built with null
            // instead of failing.
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // An IOException from reading or from this write, including a FileNotFoundException
            // here, turns the result into ERROR.
            map.writeTo(this, fileName);
        } catch (IOException e) {
            result = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR").putExtra(PREFIX + "extra.KEY", key);
        }
        // Exactly one broadcast goes out per intent, with the default category added.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
