package com.valsavan.quraan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and in saved state, so it is Parcelable.
 * Two items are the same only when they are the same object; see {@link #isSame}.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String detail;
    private final TrackType type;
    private final String artist;
    private final String album;
    private final String year;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * @param uri an asset file name relative to the playlist's folder, or a URL
     * @param detail the track's description
     */
    public AudioItem(String uri, String title, String detail, TrackType type, String artist,
            String album, String year) {
        this.uri = uri;
        this.title = title;
        this.detail = detail;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * A new item that is the same as no other item, for comparisons that need a non-null value.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET, "", "", "");
    }

    /**
     * True when both are the same object; false when either is null.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a == b;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public TrackType getType() {
        return type;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file or a live stream: its uri can be shared.
     */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /**
     * Only a remote file can be downloaded into the cache; a live stream has no end.
     */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(detail);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
