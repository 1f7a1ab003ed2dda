/*
 * Runs a service, both bound and started, that keeps an in-memory map of audio downloads tied to a
 * named cache file, and coordinates the services that download, save, load and update those files.
 * Requests arrive through onStartCommand or through direct calls on the bound instance. Work goes
 * out as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and
 * their results come back as local broadcasts to four inner receivers registered in onCreate.
 * Those receivers update the map, the queued-URI set and the active-download counter, then
 * re-broadcast under this service's own actions. Shared fields hold the current, saving, loading
 * and pending file names to avoid duplicate work, and a static registry maps file names to maps.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBindingHolder, whose StatusListener type serves both as the internal
 * itemListener and as the optional outside listener.
 */
public class AudioCacheService extends Service implements CacheBindingHolder {
    /**
     * Name of the cache file whose entries live in cacheMap. An empty value means no file has been
     * chosen yet, which switchFile treats as the first selection and merges into.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends. Each saver outcome (saved, cancelled or error)
     * starts the loader for it and then resets it to empty.
     */
    private String pendingFileName = "";
    /**
     * Stamped on every item status change and on every completed load, so any change later than
     * lastSaveTime counts as unsaved in hasChangedSinceSave.
     */
    private long lastLoadTime;
    /**
     * Stamped only when a SAVED broadcast for savingFileName arrives, not when the save starts.
     */
    private long lastSaveTime;
    /**
     * File currently handed to AudioCacheLoader, or empty when idle. startLoader skips a request
     * for the same name, and the loader receiver acts on cancel and error results only when their
     * name matches this value.
     */
    private String loadingFileName;
    /**
     * File currently handed to AudioCacheSaver, or empty when idle. startSaver skips a second save
     * of the same name, and the saver receiver ignores results whose name differs.
     */
    private String savingFileName;
    /**
     * URIs counted into activeDownloads that have not yet reported a final result. It is null when
     * empty, created lazily by markQueued and dropped by unmarkQueued when its last entry goes.
     */
    private Set<String> queuedFiles;
    /**
     * Number of downloads started by download() that have not finished. finishDownload lowers it,
     * and at zero the service saves and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so each progress update rewrites the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener. itemListener forwards every status change to it when it is not
     * null.
     */
    private CacheBindingHolder.StatusListener listener;


    /**
     * Turns the map's delete results into a DELETED or an ERROR broadcast. setCurrentFile and
     * mergeAndDelete reattach it to maps taken from the registry, so those maps report here too.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleted(String uri, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, filePath);
            } else {
                // The uri goes into the FILE extra, and the message is a formatted resource string
                // naming the file path that could not be removed.
                AudioCacheService.this.broadcastErrorMessage((uri), getString(R.string.unable_to_delete_file, filePath));
            }

        }
    };
    /**
     * Map for currentFileName. setCurrentFile and mergeAndDelete replace it, and onDestroy sets it
     * to null, which is why every public accessor below checks it first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Handles each status change in three steps: it stamps lastLoadTime so the change counts as
     * unsaved, broadcasts STATUS_CHANGE with the enum name of the state and the uri, and then
     * forwards the change to listener.
     */
    private CacheBindingHolder.StatusListener itemListener = new CacheBindingHolder.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            AudioCacheService.this.lastLoadTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.selririx.ringtonesmobilelegends.extra.STATUS", state.name());
            intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILE", uri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(uri, state);
            }
        }
    };
    /**
     * Assigned in onCreate. Every registration and broadcast in this service goes through it, so
     * all of this traffic stays inside the app's own process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance in a new LocalBinder on every bind, so in-process clients can call
        // its public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned first, because the receivers registered below and all the broadcast
        // helpers depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The "audio_cache" id must match the one
        // given to the builder in getNotificationBuilder, or notifications on those versions have
        // no channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the EMPTY sentinel, then attaches itemListener so that status
        // changes are stamped and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.ERROR");
            // An intent matches only if all of its categories appear in the filter, so this filter
            // accepts senders that add DEFAULT, as this service's own broadcasts do.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets the in-flight save name so that the first startSaver call is not skipped
                // as a duplicate.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resets the in-flight load name for the same reason: startLoader compares against
                // it.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selririx.ringtonesmobilelegends.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no results arrive during teardown. The
        // in-flight names are reset as each receiver goes.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is nulled, because startSaver needs a non-null map to register and
        // save. The final save happens only if there was a change after the last save.
        saveCurrent();
        if (cacheMap != null) {
            // Detaches both listeners so that a map still held in the static registry no longer
            // calls back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName;
        // Dispatches on the intent action. START and SET_ITEM only make sure the service is
        // running.
        if (action.equals("com.selririx.ringtonesmobilelegends.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.selririx.ringtonesmobilelegends.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. With ONLY_IF_CHANGED
            // set, the save runs only when hasChangedSinceSave is true; for example, lastLoadTime
            // 2000 and lastSaveTime 1500 gives a save, while 1000 and 1500 gives none.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.selririx.ringtonesmobilelegends.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback as the save branch. startLoader then ignores an empty name
            // and any name it is already loading.
            fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.selririx.ringtonesmobilelegends.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.selririx.ringtonesmobilelegends.AudioCache.action.DOWNLOAD")) {
            // Passes the request extras through to download(). Its boolean result is not used
            // here, since failures show up only as missing broadcasts.
            String uri = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", false);
            PendingIntent intentToRunWhenCached = intent.getParcelableExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY_INTENT");
            this.download(uri, overwrite, autoplay, intentToRunWhenCached);
        } else if (action.equals("com.selririx.ringtonesmobilelegends.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI");
            this.deleteCachedFile(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it. Work comes back only through new start requests or bindings.
        return START_NOT_STICKY;
    }

    /**
     * Generic error with an empty FILE extra and no message. It is used when a loader, saver or
     * downloader failure carries no text to show.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Re-announces a finished download under this service's action, carrying the source uri and
     * the local path.
     */
    final void broadcastDownloaded(String uri, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", uri);
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH", targetPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file or a successful merge load.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or a plain load of the tracked file is cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the file or uri it concerns.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a cached audio file has been removed, either by deleteCachedFile's callback or
     * through mapListener.
     */
    final void broadcastDeleted(String uri, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", uri);
        intent.putExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH", targetPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These stay null until onCreate and become null again in onDestroy, and the registration code
     * relies on that null test.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Returns false for a null uri or when no set exists, so callers need no null checks of their
     * own.
     */
    final boolean isQueued(String uri) {
        return queuedFiles != null && uri != null && queuedFiles.contains(uri);
    }

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing, because
     * it is a set.
     */
    private void markQueued(String uri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<String>();
        }
        queuedFiles.add(uri);
    }

    /**
     * Dropping the set once it is empty keeps isQueued's null test equivalent to "nothing queued".
     */
    private void unmarkQueued(String uri) {
        if (queuedFiles != null) {
            queuedFiles.remove(uri);
            if (queuedFiles.isEmpty()) {
                queuedFiles = null;
            }
        }
    }

    /**
     * Called once for each download that leaves the queue. The clamp keeps extra calls from
     * driving the count negative. When the count reaches zero, it saves the map if it changed and
     * removes the foreground notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last backslash when there is no '/'. For
     * example, "/sdcard/a/b.mp3" gives "b.mp3", "x\\y.ogg" gives "y.ogg", "name" is returned as
     * is, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Builds the notification once: ongoing, alerting only on the first show, and without a
     * timestamp. The same builder is then reused by download for the foreground notification and
     * by progress updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(
                        getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Receives results from AudioCacheUpdater, which startUpdater launches to record a download in
     * a cache file other than the current one. The KEY extra is the download uri, and PATH is its
     * local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.ringtonesmobilelegends.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                // Results without a key are ignored, because the key is what links them to a
                // queued download.
                String key = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.KEY");
                if (key != null && key.length() > 0) {
                    String targetPath = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent came through startUpdater's copy of the
                    // downloader extras. It is sent only when AUTOPLAY is true, and a cancelled
                    // target is ignored.
                    if (autoplay) {
                        PendingIntent intentToRunWhenCached =
                                intent.getParcelableExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY_INTENT");
                        if (intentToRunWhenCached != null) {
                            try {
                                intentToRunWhenCached.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to play
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both cases. Only a still-queued key lowers the
                    // counter, so a uri already finished by FileDownloaderReceiver is not counted
                    // twice.
                    if (isQueued(key)) {
                        unmarkQueued(key);
                        broadcastDownloaded(key, targetPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, targetPath);
                    }
                }
            } else if ("com.selririx.ringtonesmobilelegends.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                // A cancelled or failed update only releases the download if it is still queued.
                // No status broadcast is sent.
                String key = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    unmarkQueued(key);
                    finishDownload();
                }
            } else if ("com.selririx.ringtonesmobilelegends.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String key = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    unmarkQueued(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Receives FileDownloader results. Each event is acted on only when it was requested for the
     * current file or when the current map already tracks its uri, so downloads unrelated to this
     * map leave it untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME");
            // The file name is what download() stamped, which is currentFileName at request time.
            // After a switchFile, a running download therefore stops counting as current.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI");
                // Sets the state, marks the uri queued even when the download was not started
                // here, and re-announces the download under this service's DOWNLOADING action.
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    String targetPath = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH");
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    markQueued(uri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH", targetPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A DOWNLOADED result for a non-empty uri does two independent things. It updates the
            // current map when the download is relevant here, and it hands the download to the
            // updater whenever it belongs to another file.
            if ("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(uri)) {
                        String targetPath = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH");
                        // The entry is flagged as cached before its state changes, so a listener
                        // reacting to DOWNLOADED already sees it as cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentToRunWhenCached =
                                    intent.getParcelableExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY_INTENT");
                            if (intentToRunWhenCached != null) {
                                try {
                                    intentToRunWhenCached.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to play
                                }
                            }
                        }
                        // wasPending is read before unmarkQueued removes the uri. For example, a
                        // queued uri gives true and one finishDownload call. A current-file
                        // download also counts as pending on isCurrent alone.
                        boolean wasPending = isCurrent || isQueued(uri);
                        unmarkQueued(uri);
                        broadcastDownloaded(uri, targetPath);
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    // downloads for another cache file are recorded in that file
                    if (!isCurrent) {
                        String targetPath = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH");
                        // startUpdater rejects a null or empty file name, so a download stamped
                        // with no file name stops here.
                        startUpdater(fileName, uri, targetPath, intent);
                    }
                }

            } else if ("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the same notification id that startForeground uses in download, so
                // progress replaces the foreground notification. For example, 512000 of 1024000
                // bytes shows the bar half full, with the file's last path segment as the text.
                String uri = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    long progressBytes = intent.getLongExtra("com.selririx.ringtonesmobilelegends.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selririx.ringtonesmobilelegends.extra.TOTAL_BYTES", 0);
                    String targetPath = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH");
                    String contentText = targetPath != null ? fileNameOf(targetPath) : "";
                    NotificationCompat.Builder builder = getNotificationBuilder().setContentText(contentText);
                    Notification notification = builder.setProgress(
                            (int) totalBytes,
                            (int) progressBytes,
                            false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    // The counter is released here, when the downloader confirms the cancel,
                    // rather than in cancelDownload.
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    boolean wasPending = isCurrent || isQueued(uri);
                    if (wasPending) {
                        unmarkQueued(uri);
                        finishDownload();
                    }
                }
            } else if ("com.selririx.ringtonesmobilelegends.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.hasItem(uri))) {
                    // The ERROR state is set first, so that status listeners see it before the
                    // error broadcast.
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on as is, without a FILE extra. With
                    // no message, the generic broadcastError goes out instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = isCurrent || isQueued(uri);
                    if (wasPending) {
                        unmarkQueued(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFileName, so stale results from an earlier save are dropped.
     * Every outcome clears savingFileName, so a later save of the same name is not skipped, and
     * then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.ringtonesmobilelegends.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamps the save time, so that hasChangedSinceSave stays false until the next
                    // status change. For example, a load at 1000 and a save at 1500 give no
                    // further save.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.selririx.ringtonesmobilelegends.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.selririx.ringtonesmobilelegends.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. They come from two kinds of request: plain loads started
     * by startLoader, and merge loads started by loadAndMerge, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selririx.ringtonesmobilelegends.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeThenDelete = intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.extra.MERGE_AND_DELETE", false);
                    // A merge load counts as loaded only when mergeAndDelete finds a registered
                    // map for the file. Otherwise nothing is stamped or broadcast.
                    if (mergeThenDelete) {
                        if (mergeAndDelete(fileName)) {
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only to the file that is current at the moment
                        // it finishes; results for a file switched away from are dropped, and that
                        // file can be loaded again.
                        if (fileName.equals(currentFileName)) {
                            // loadingFileName is cleared only after this call. So if no map is
                            // registered, the startLoader inside setCurrentFile sees the same name
                            // and does not start the loader a second time. If a map is registered,
                            // setCurrentFile merges into it and adopts it.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.selririx.ringtonesmobilelegends.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.selririx.ringtonesmobilelegends.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
                boolean mergeThenDelete = intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.extra.MERGE_AND_DELETE", false);
                // A missing merge file is remembered in preferences so that loadAndMerge skips it
                // next time. A missing plain-load file only produces an error broadcast.
                if (mergeThenDelete) {
                    markNotFound(AudioCacheService.this, fileName);

                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.selririx.ringtonesmobilelegends.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME");
                boolean mergeThenDelete = intent.getBooleanExtra("com.selririx.ringtonesmobilelegends.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are ignored. A failed plain load of the tracked file
                // broadcasts a generic error and frees the loader slot.
                if (!mergeThenDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater only when the file name, key and path are all non-empty. It copies
     * every extra of the downloader intent, so AUTOPLAY and AUTOPLAY_INTENT come back in the
     * updater's SAVED broadcast, and then overrides the file name, key and path.
     */
    private void startUpdater(String fileName, String key, String path, Intent originalIntent) {
        if (fileName != null && (!fileName.isEmpty())) {
            if (key != null && (!key.isEmpty())) {
                if (path != null && (!path.isEmpty())) {
                    Intent intent = new Intent("com.selririx.ringtonesmobilelegends.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (originalIntent != null) {
                        intent.putExtras(originalIntent.getExtras());
                    }
                    intent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME", fileName);
                    intent.putExtra("com.selririx.ringtonesmobilelegends.extra.KEY", key);
                    intent.putExtra("com.selririx.ringtonesmobilelegends.extra.PATH", path);
                    // ContextCompat uses startForegroundService from API 26 and plain startService
                    // on older versions.
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null map, and a save of a name already being saved. The map is
     * registered under the name before the saver starts, so findMap returns it for that name.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.registerMap(fileName, cacheMap);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME", fileName);
                // Set before the service starts, so the saver's result broadcasts are matched by
                // the saver receiver.
                savingFileName = fileName;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Skips an empty name and a name already loading. A started load clears pendingFileName when
     * the names match, so the saver receiver does not start the same load again.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME", fileName);
                loadingFileName = fileName;
                AudioCacheService.this.startService(intent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Returns true when the uri is already queued, when it is already cached with its file
     * present, or when a download was started. It returns false when there is no map, the uri is
     * empty, or CacheSettings.isAvailable is false.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent intentToRunWhenCached) {
        if (isQueued(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, an entry marked cached whose file is still on disk is reported as
            // READY and ALREADY_IN_CACHE. If the file is gone, execution falls through and the
            // file is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();

                    intent.setAction("com.selririx.ringtonesmobilelegends.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", uri);
                    intent.putExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (CacheSettings.isAvailable()) {
                // The entry becomes QUEUED before the download starts, and the target directory is
                // created, with any missing parents, before the path is generated and stored.
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String targetPath = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, targetPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", uri);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.TO_PATH",
                        cacheMap.getPath(uri));
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY", autoplay);
                // Stamps the current file name so that FileDownloaderReceiver can tell whether a
                // result belongs to the current map or must be routed to the updater.
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentToRunWhenCached != null) {
                    intent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUTOPLAY_INTENT", intentToRunWhenCached);
                }
                // The downloader always receives false here. The overwrite argument only decides
                // above whether an existing cached copy is bypassed.
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.selririx.ringtonesmobilelegends.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                AudioCacheService.this.startService(intent);

                // The counter goes up and the service enters the foreground only for a download
                // that starts, since only that one reaches finishDownload.
                Notification notification = getNotificationBuilder().setContentText("")
                        .build();
                activeDownloads++;
                AudioCacheService.this.startForeground(R.id.audio_download_notification, notification);

                // Marked last, so that a repeated request for the same uri returns true at the top
                // of download instead of starting a second download.
                markQueued(uri);

                return true;
            }
        }
        return false;
    }

    /**
     * Shortcut for download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Sends CANCEL only for entries that are QUEUED or DOWNLOADING. The counter and the queued set
     * are released later, when FileDownloader reports CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.selririx.ringtonesmobilelegends.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FROM_URI", uri);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.AUDIO_CACHE_FILENAME", currentFileName);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    // remembers cache files that no longer exist so they are not loaded for merging again
    private static void markNotFound(Context context, String uri) {
        // Stores a true flag under "notfound_" plus the name in the private "AudioCacheService"
        // preferences. apply writes it in the background. loadAndMerge reads the same key.
        if (uri != null && uri.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + uri, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a merge load for a file other than the current one, unless it was flagged as not
     * found earlier. It leaves loadingFileName unchanged, so merge loads do not block or
     * cancel-match plain loads.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {

                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.FILENAME", fileName);
                intent.putExtra("com.selririx.ringtonesmobilelegends.extra.MERGE_AND_DELETE", true);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Static registry shared by every instance. It is created lazily as a ConcurrentHashMap and
     * outlives onDestroy, so maps stay reachable by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for that name. A null or empty name is ignored.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, and for an unknown name.
     */
    public static AudioCacheMap findMap(String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Returns true when a status change or load came after the last completed save. For example,
     * 2000 against 1500 gives true. With both values still 0, it gives false.
     */
    private boolean hasChangedSinceSave() {
        return lastLoadTime > lastSaveTime;
    }

    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Saves the current file only if it changed. onDestroy and finishDownload call it when the
     * last download ends.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            long time = System.currentTimeMillis();
            saveFile(currentFileName);
        }
    }

    /**
     * If no map is registered for the name, it creates an empty map, registers it and starts
     * loading it. Otherwise it takes the registered map, reattaches both listeners, optionally
     * merges it with the present map, and adopts it. In both cases the name becomes current.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap existingMap = AudioCacheService.findMap(fileName);
        if (existingMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            AudioCacheService.registerMap(fileName, cacheMap);
            startLoader(fileName);
        } else  {
            existingMap.mapListener = mapListener;
            existingMap.statusListener = itemListener;
            if (merge && cacheMap != null && existingMap != cacheMap) {
                existingMap.merge(cacheMap);
            }
            cacheMap = existingMap;
        }
        currentFileName = fileName;
    }

    /**
     * Leaves the state alone for the same name. With no current name yet, it adopts the new file
     * with merging, so entries made before any file join that file's map. Otherwise it registers
     * and saves the old map under the old name, then adopts the new file without merging.
     */
    public final void switchFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                AudioCacheService.registerMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Acts only for a file other than the current one that has a registered map, and returns true
     * in that case alone. It merges the maps, adopts the file's map as current and registers it
     * under the current name. It then deletes the file's stored copy, flags it as not found and
     * drops its registry entry.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean merged = false;
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap existingMap = AudioCacheService.findMap(fileName);
                if (existingMap != null) {
                    merged = true;
                    if (existingMap != null) {
                        existingMap.mapListener = mapListener;
                        existingMap.statusListener = itemListener;
                        if (existingMap != cacheMap && cacheMap != null) {
                            existingMap.merge(cacheMap);
                        }
                        cacheMap = existingMap;
                        AudioCacheService.registerMap(currentFileName, cacheMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The deletion runs asynchronously, and the file is flagged as not
                    // found whether or not the deletion succeeds.
                    File mapFile = AudioCacheService.this.getFileStreamPath(fileName);
                    String mapPath = mapFile.getAbsolutePath();
                    if (mapFile.exists()) {
                        FileDeleteTask.Callback callback = new FileDeleteTask.Callback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                // the merged file is removed; the result is not needed
                            }
                        };

                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(mapPath);
                    }
                    markNotFound(AudioCacheService.this, fileName);
                    AudioCacheService.registerMap(fileName, null);
                }
            }
        }
        return merged;
    }

    /**
     * Returns true whenever the uri is marked cached, even if its path is empty or its file is
     * already gone. It returns false when there is no map, the uri is empty, settings are
     * unavailable, or the entry is not cached.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isAvailable()) {
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs after the asynchronous delete. On success, it clears
                        // the cached flag, returns the entry to READY and broadcasts DELETED. On
                        // failure, it broadcasts an error naming the path.
                        FileDeleteTask.Callback callback = new FileDeleteTask.Callback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };

                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(path);
                    } else {
                        // The file is already missing, so the entry is reset at once, without a
                        // task or a broadcast.
                        cacheMap.setCached(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * After onDestroy, or whenever there is no map, it returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when there is no map.
     */
    public final boolean isTracked(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(uri);
        }
        return result;
    }

    /**
     * Reports the map's cached flag, which deleteCachedFile and the DOWNLOADED result keep
     * current. It is false when there is no map.
     */
    public final boolean isCached(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(uri);
        }
        return result;
    }

    /**
     * Returns an empty string when there is no map. Otherwise it returns the path stored for the
     * uri, which download sets before starting.
     */
    public final String getFilePath(String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(uri);
        }
        return result;
    }

    /**
     * Goes through the map, so a change triggers itemListener and counts as unsaved. It does
     * nothing when there is no map.
     */
    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    /**
     * Passes the value straight to the map, and does nothing when there is no map.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Sets the map's cached flag directly, without touching the file on disk. It does nothing when
     * there is no map.
     */
    public final void setAvailable(String uri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, available);
        }
    }
}
