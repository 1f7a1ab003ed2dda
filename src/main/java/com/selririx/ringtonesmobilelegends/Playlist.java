package com.selririx.ringtonesmobilelegends;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, in the order shown, with its current index and its shuffle and repeat
 * modes. AudioService and the screen share one instance, so the index and the playback state on it
 * are always current.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The track type whose entry names an assets folder, whose audio files become tracks. */
    static final String FOLDER = "folder";

    public String id;
    public String title;
    public String ownerName;
    /** The assets folder that asset items are relative to; "" for the assets root. */
    public String folder = "";
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Descriptive fields that the playlist managers carry over to an expanded list.
    public String description;
    public String author;
    public String artist;
    public String album;
    public String category;
    public String type;
    public String version;
    public String image;
    public String imageUrl;
    public String basePath;
    public String fileSuffix;
    public String artworkPath;
    public String artworkSuffix;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** While shuffling, the positions of the list in play order. */
    private List<Integer> playOrder;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at that index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** -1 when no track is current. */
    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Pause, stop and reset act only on the track that is current. */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the next track: in the list's order, or while shuffling in the random play order.
     * At the end it wraps only when all tracks repeat, and otherwise stays, returning false.
     */
    public boolean advance(AdvanceReason reason) {
        return move(1);
    }

    /** Moves to the previous track, wrapping to the last one only when all tracks repeat. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        if (shuffleMode == ShuffleMode.SHUFFLE && (playOrder == null || playOrder.size() != items.size())) {
            shuffle();
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int next = (shuffled ? playOrder.indexOf(currentIndex) : currentIndex) + step;
        if (next < 0 || next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            next = step > 0 ? 0 : items.size() - 1;
        }
        currentIndex = shuffled ? playOrder.get(next) : next;
        return true;
    }

    /**
     * Makes a random play order; the list keeps the order it shows. The current track stays
     * current and comes first.
     */
    public void shuffle() {
        playOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);
        if (playOrder.remove(Integer.valueOf(currentIndex))) {
            playOrder.add(0, currentIndex);
        }
    }

    /** The same list: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before a list is compared with the service's; every list is complete once built. */
    public static void ensureLoaded() {
    }

    /** A list is expandable when one of its entries is a folder. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        for (String type : types) {
            if (FOLDER.equals(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a list from the four parallel track arrays (files, titles, descriptions, types). A
     * folder entry becomes the audio files of that assets folder. It can be cancelled from another
     * thread.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile Playlist.PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return withResources(context, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander withResources(Context context, String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // The id reads "folder/name": asset entries are relative to that folder.
            folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (!FOLDER.equals(types[i].trim())) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.of(types[i])));
                    continue;
                }
                String path = folder.isEmpty() ? files[i] : folder + "/" + files[i];
                try {
                    String[] names = context.getAssets().list(path);
                    Arrays.sort(names);
                    for (String name : names) {
                        if (isCancelled()) {
                            break;
                        }
                        if (name.indexOf('.') > 0) {
                            String trackTitle = name.substring(0, name.lastIndexOf('.')).replace('_', ' ');
                            items.add(new AudioItem(files[i] + "/" + name, trackTitle, descriptions[i], AudioItem.Source.ASSET));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isFinished() {
            return state == PlaylistLoader.LoaderState.DONE;
        }
    }

    /**
     * Saves a playlist as JSON to an app-private file, and loads it back: open reads the file and
     * its time, read makes the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The opened file's modification time, in ms. */
        public long lastModified;
        private final Playlist playlist;
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                json = bytes.toString("UTF-8");
                lastModified = context.getFileStreamPath(filename).lastModified();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                JSONObject object = new JSONObject(json);
                Playlist loaded = new Playlist();
                loaded.id = object.optString("id", null);
                loaded.folder = object.optString("folder", "");
                loaded.title = object.optString("title", null);
                loaded.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                JSONArray array = object.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                loaded.currentIndex = object.getInt("currentIndex");
                state = LoaderState.DONE;
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("folder", playlist.folder);
                object.put("title", playlist.title);
                object.put("currentIndex", playlist.currentIndex);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                object.put("items", array);
                out.write(object.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
