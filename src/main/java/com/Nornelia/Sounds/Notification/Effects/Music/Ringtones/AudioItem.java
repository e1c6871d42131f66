/*
 * Holds one track's address, type and display texts, and carries them between components as a
 * Parcelable. equals compares all seven fields while hashCode uses only the url, which stays
 * consistent because equal items share a url. The static helpers compare items without null checks
 * at the call site, trim addresses and classify them by scheme.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path (under the playlist's folder), a file path or
 * an http(s) address, as its type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types that the track-types array names, in lower case.
     */
    public enum Type {
        /**
         * Parcels store the constant's name, not its ordinal, so reordering these constants does
         * not break parcels already written.
         */
        ASSET, FILE, AUDIO, STREAM;

        public boolean isLiveStream() {
            // AUDIO is also played from a network address in AudioService, but it does not count
            // as live.
            return this == STREAM;
        }

        static Type fromName(String name) {
            // A null or empty name gives ASSET. Otherwise " audio " is trimmed and upper-cased to
            // AUDIO, and an unknown name makes valueOf throw IllegalArgumentException.
            return name == null || name.length() == 0 ? ASSET : valueOf(name.trim().toUpperCase());
        }
    }

    /**
     * Every empty() call returns this one instance, so changing its public fields changes them for
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    public boolean isDownloadable() {
        // Only an http or https address can be downloaded, which is the same test as for sharing.
        return this.hasShareableUrl();
    }

    /**
     * Only a network address means something outside this device.
     */
    public boolean hasShareableUrl() {
        return this.url != null && (this.url.startsWith("http://") || this.url.startsWith("https://"));
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, and a null against an item does not.
        return a == b || a != null && a.equals(b);
    }

    /**
     * Example: " HTTP://Host/a.mp3/ " gives "HTTP://Host/a.mp3"; callers compare without regard to
     * case.
     */
    public static String normalizeUrl(String url) {
        // Trimming comes first, so trailing spaces cannot hide a trailing slash.
        String normalized = url.trim();
        // Every trailing slash goes, so "a//" gives "a" and "/" gives "".
        while(normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem)o;
        return ObjectUtils.equal(this.url, other.url) && ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.artist, other.artist) && ObjectUtils.equal(this.album, other.album)
                && ObjectUtils.equal(this.year, other.year) && ObjectUtils.equal(this.description, other.description)
                && this.type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the url is hashed, and equal items always share a url, so they share a hash as
        // well.
        return this.url != null ? this.url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match createFromParcel: url, title, description, type name, then
        // artist, album and year.
        out.writeString(this.url);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.type.name());
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first three reads give url, title
            // and description, in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
