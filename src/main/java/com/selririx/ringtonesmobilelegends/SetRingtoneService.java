/*
 * Reads the track, its asset folder and the sound type from the intent, and picks the matching
 * public directory. It then builds a MediaStore row that flags only that type, inserts the row and
 * opens a stream for the copy: through MediaStore on Android 10 and later, or to a file in the
 * public directory before that. It copies the bytes from the app's assets or from the URL, makes
 * the new entry the default for that type and broadcasts locally. An IOException or
 * RuntimeException at any step, a missing track included, ends in the ERROR broadcast.
 */
package com.selririx.ringtonesmobilelegends;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the public folder for
 * that type, enters it in MediaStore and makes it the default. Broadcasts RINGTONE_SET, or ERROR
 * with the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.selririx.ringtonesmobilelegends.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER");
        // Without the extra, the type is the ringtone. Any value other than ringtone or
        // notification goes to the Alarms folder.
        int type = intent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file name's extension. An unknown extension gives null, and then
            // audio/ogg is stored.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/ogg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the public folder and gives the stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File folderFile = Environment.getExternalStoragePublicDirectory(directory);
                // An existing folder is used as it is. mkdirs() is only tried when the folder is
                // missing, and failing to create it ends in ERROR.
                if (!folderFile.isDirectory() && !folderFile.mkdirs()) {
                    throw new IOException("Cannot create " + folderFile);
                }
                File file = new File(folderFile, name);
                // Before Android 10, MediaStore learns where the file is from this absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // Both streams are closed here, even when the copy fails. This happens before the
            // default is set, so the default only ever names a file that was fully written.
            try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder)) : new URL(item.url).openStream(); OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, n);
                }
            }
            // Runs only after the whole copy has succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(new Intent(PREFIX + "SetRingtoneService.RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // The message is the exception's toString(), e.g. "java.io.IOException: Cannot create
            // " followed by the folder.
            send(new Intent(PREFIX + "SetRingtoneService.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString()));
        }
    }

    private void send(Intent intent) {
        // Each broadcast gets the default category before it is sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
