package com.selririx.ringtonesmobilelegends;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's items by their uri. Safe to use from several threads. It is saved to and
 * loaded from an app-private file.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleted(String uri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile MapListener mapListener;
    public volatile CacheBindingHolder.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The item, or CacheItem.empty() for an untracked uri. */
    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem added = new CacheItem();
            item = items.putIfAbsent(uri, added);
            item = item == null ? added : item;
        }
        return item;
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /** Tracks the uri if it is new, and tells the status listener. */
    public void setState(String uri, CacheItem.CacheState state) {
        item(uri).state = state;
        CacheBindingHolder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public boolean isCached(String uri) {
        return getItem(uri).available;
    }

    public void setCached(String uri, boolean cached) {
        item(uri).available = cached;
    }

    /** The cached file's path, or "" for an untracked uri. */
    public String getPath(String uri) {
        return getItem(uri).fileName;
    }

    public void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** The folder of the cached files, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selririx.ringtonesmobilelegends/cache/audio").getPath();
    }

    /** A path in the cache folder that no other uri gets: the uri's hash, then its file name. */
    public String generatePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Adds the other map's items; where both have one, the other map's wins. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Reads the map that writeTo saved in that app-private file. */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = map.item(uri);
                item.fileName = in.readUTF();
                item.available = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    void writeTo(Context context, String fileName) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().available);
                out.writeUTF(entry.getValue().state.name());
            }
        }
    }
}
