/*
 * Reads a track's tags with MediaMetadataRetriever in the background and passes them to the
 * callback on the main thread. Paths starting with http: or https: use the URL overload with no
 * extra headers; other strings are opened as local paths.
 */
package com.selririx.ringtonesmobilelegends;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its path or its http(s) URL.
 */
public class PathInfoTask extends InfoLoadTask<String, TrackInfo> {
    private final ResultCallback callback;

    public PathInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (paths[0].startsWith("http:") || paths[0].startsWith("https:")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return AssetInfoTask.read(retriever);
        } catch (RuntimeException e) {
            // A source the retriever can't open gives a new TrackInfo instead of failing the task.
            return new TrackInfo();
        } finally {
            // Runs on success and on failure, so the retriever is always released.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onResult(trackInfo);
    }
}
