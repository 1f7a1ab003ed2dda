/*
 * Downloads files over HTTP on IntentService's single worker thread, one queued intent at a time,
 * and reports each stage as a local broadcast. Cancelling works outside that queue. onStartCommand
 * runs on the main thread and records a CANCEL's time for its uri in a concurrent map. The worker
 * compares that time with the download's TIMESTAMP before connecting, after every buffer and after
 * the copy. One reply intent per download carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME into
 * every broadcast.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME. A
 * CANCEL stops the requests for its uri made before it; a cancelled or failed download leaves no
 * file.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.selririx.ringtonesmobilelegends.";

    /** The time of the last CANCEL of each uri. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is taken at once, on the main thread, since the worker may be busy with its uri.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel time is now. A later cancel for the same uri replaces
            // the earlier one.
            cancelled.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // CANCEL intents are still queued, and onHandleIntent drops them because they have an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancel = cancelled.get(uri);
        // For example, a cancel at 1000 stops requests stamped 1000 or earlier, but not one
        // stamped 1001.
        return cancel != null && cancel >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads.
        if (intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        Intent reply = new Intent().putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.TO_PATH", path)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        File file = new File(path);
        try {
            if (isCancelled(uri, timestamp)) {
                send(reply, "CANCELLED");
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status outside 200–299 becomes an IOException, so the ERROR path deletes the
                // file.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String type = connection.getContentType();
                List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before ';' is compared, trimmed and lower-cased; for
                // example, "Audio/MPEG; charset=x" is checked as "audio/mpeg".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Refused content type " + type);
                }
                // DOWNLOADING is sent only after the status and type checks pass.
                send(reply, "DOWNLOADING");
                // A missing length (-1) becomes 0, so PROGRESS reports TOTAL_BYTES 0 when the size
                // is unknown.
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                // Try-with-resources closes the file before any delete below.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled(uri, timestamp)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // One PROGRESS is sent per buffer of up to 16384 bytes. It is built on a
                        // copy of reply, so later broadcasts carry no progress extras.
                        send(new Intent(reply).putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancel during the copy breaks the loop and leaves a partial file, which is deleted
            // here.
            if (isCancelled(uri, timestamp)) {
                file.delete();
                send(reply, "CANCELLED");
                return;
            }
            // AUTOPLAY and AUTOPLAY_INTENT are added only to DOWNLOADED.
            send(reply.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false))
                    .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT")), "DOWNLOADED");
        } catch (IOException e) {
            // Failures while connecting, checking or copying all remove whatever was written.
            file.delete();
            send(reply.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
        }
    }

    private void send(Intent intent, String broadcast) {
        // The stage name becomes the action suffix; the default category is added for receivers
        // that filter on it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.setAction(PREFIX + "FileDownloader.broadcast." + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
