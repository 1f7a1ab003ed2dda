package com.selririx.ringtonesmobilelegends;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its location is an asset path (relative to the playlist's folder), a
 * remote audio file's URL or a live stream's URL, as its source says.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from; the names are the values of the _track_types arrays.
     */
    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        static Source of(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.URL);

    public final String url;
    public final String title;
    public final String description;
    public final Source source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** The asset's path: its location in the playlist's folder, or alone when there is no folder. */
    public String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    /** Whether the track comes from the network, so that its URL means something to others. */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /** Remote audio files can be kept in the offline cache; assets and live streams can't. */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {url, title, description, source.name(), artist, album, year});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], Source.valueOf(fields[3]));
            item.artist = fields[4];
            item.album = fields[5];
            item.year = fields[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
