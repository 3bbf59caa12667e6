package com.velroria.lagucinta;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is (trackType) and the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /** The names used in the AudioNNN_track_types arrays. */
    public enum TrackType {
        /** A file bundled in the app's assets. */
        ASSET,
        /** An audio file on a server. */
        REMOTE,
        /** A live stream with a Shoutcast status page. */
        LIVE,
        /** A playlist file (.m3u) that expansion replaces with its entries. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The one item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Remote files can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /** True when the uri is a web address that can be shared. */
    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: the same uri and type. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && trackType == other.trackType
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
