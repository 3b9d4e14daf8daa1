/*
 * Value object for one playlist track, carried between components as a Parcelable and created
 * through Builder. The stream type decides whether a track is an asset, can be cached or has a
 * shareable url. areSame matches tracks by normalized uri. equals and hashCode compare uri, title,
 * description and type.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are compared by uri, title, description and stream type.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The constant names are the entries of R.array.Audio453533_track_types.
     */
    public enum Type {
        /** uri is an asset file name inside the playlist's folder. */
        ASSET,
        /** uri is an absolute local path. */
        FILE,
        /** uri is an http(s) file that can be cached. */
        REMOTE,
        /** uri is an http(s) live stream. */
        LIVE;

        /**
         * Only the LIVE constant answers true.
         */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    /** Set by whoever makes the item: the screen and the expander give every track its type. */
    public Type streamType;

    /** Item with no uri, used as "no current item". */
    public static AudioItem empty() {
        // All fields are null, including the type, so the item is neither asset, cacheable nor
        // shareable.
        return new Builder().build();
    }

    public boolean isAsset() {
        return streamType == Type.ASSET;
    }

    /** Only remote files are downloaded to the cache; live streams have no end. */
    public boolean isCacheable() {
        return streamType == Type.REMOTE;
    }

    /** True for remote files and live streams whose uri is an http or https url. */
    public boolean hasShareableUrl() {
        return (streamType == Type.REMOTE || streamType == Type.LIVE) && isHttpUri(uri);
    }

    /** True when both items are non-null and name the same track (normalized uri, ignoring case). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null uri never matches, so two empty items are not the same track.
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Trims the uri and drops a "file://" prefix and a trailing slash; null gives "". */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        if (result.regionMatches(true, 0, "file://", 0, 7)) {
            result = result.substring(7);
        }
        // The length check keeps a lone "/" as it is.
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static boolean isHttpUri(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Artist, album and genre are ignored. Items differing only there are equal, unlike
        // areSame, which looks only at the normalized uri.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && streamType == other.streamType;
    }

    @Override
    public int hashCode() {
        int h = uri != null ? uri.hashCode() : 0;
        h = 31 * h + (title != null ? title.hashCode() : 0);
        h = 31 * h + (description != null ? description.hashCode() : 0);
        // Uses the same four fields as equals, so equal items hash equally.
        return 31 * h + (streamType != null ? streamType.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AudioItem[" + streamType + " " + uri + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
        // The type travels as its constant name, null when unset; createFromParcel turns it back
        // with valueOf.
        dest.writeString(streamType != null ? streamType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields must be read in the exact order writeToParcel writes them.
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            String type = in.readString();
            item.streamType = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Fill the public fields, then call build().
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        /**
         * Artist, album and genre are not set by the builder and stay null.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.streamType = type;
            return item;
        }
    }
}
