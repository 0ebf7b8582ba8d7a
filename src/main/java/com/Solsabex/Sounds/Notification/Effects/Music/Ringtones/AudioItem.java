/*
 * A track as a value with public fields. In AudioService, type decides through isAsset whether uri
 * is opened from the app's assets or passed to the player as a path or URL. Two kinds of sameness
 * exist: equals compares every field, while isSame compares only normalized URIs, ignoring case.
 * The parcel form writes the fields in a fixed order that the parcel constructor reads back in the
 * same order.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable, so it can be kept in the instance state and sent to
 * SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as named in the Audio522787_track_types array.
     */
    public enum Type {
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Case-insensitive constant name. An unknown or missing name gives ASSET.
         */
        public static Type fromString(String s) {
            // Surrounding spaces are trimmed, so " remote " gives REMOTE, while "video" or null
            // gives ASSET.
            if (s != null) {
                for (Type t : values()) {
                    if (t.name().equalsIgnoreCase(s.trim())) {
                        return t;
                    }
                }
            }
            return ASSET;
        }
    }

    /**
     * empty() returns this same object on every call, with null uri, title and description.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, so this constructor never leaves type null.
        this.type = (type != null) ? type : Type.ASSET;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // The fields must be read in writeToParcel's order. type travels as its constant name and
        // is rebuilt with valueOf.
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        String u = (uri != null) ? uri.toLowerCase() : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isDownloadable() {
        // For example an http uri of type REMOTE is downloadable, while the same uri as
        // LIVE_STREAM is not.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * For example " http://host/a.mp3/ " gives "http://host/a.mp3". null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        // Trimming comes first, then every trailing slash is removed: " a// " gives "a".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when their normalized URIs match, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a != null) && (b != null)
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        // Every field takes part, so two items can be isSame yet not equal when, for example,
        // their titles differ.
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Only uri is hashed. This stays consistent with equals, because equal items always have
        // equal URIs.
        return (uri != null) ? uri.hashCode() : 0;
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
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    /**
     * Android rebuilds parcelled items through this static field, which must be named CREATOR.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
