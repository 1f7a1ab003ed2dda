package com.selririx.ringtonesmobilelegends;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under FILENAME to that app-private file,
 * then broadcasts SAVED or ERROR with FILENAME. It runs in the foreground while it saves.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.selririx.ringtonesmobilelegends.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    /** A started foreground service shows its notification at once. */
    static void startInForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No map for " + fileName);
            }
            map.writeTo(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", fileName));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
