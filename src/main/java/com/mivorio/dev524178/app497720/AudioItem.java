/*
 * A value object for one playlist entry that classifies its uri by prefix. http or https means
 * remote, a leading slash means a file, and anything else without a scheme is an asset looked up
 * under the playlist's folder. For playback, two items are the same when their uri and track type
 * match; the display fields are ignored. The item travels between components as a Parcelable,
 * written and read in a fixed field order.
 */
package com.mivorio.dev524178.app497720;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where its audio is (an asset path, a file or a remote uri), what to
 * show for it, and its track type.
 */
public class AudioItem implements Parcelable {

    /** What a playlist entry is; a podcast entry is a feed that expands into its episodes. */
    public enum TrackType {
        AUDIO, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** The type named by a track types array entry, or the fallback for an unknown name. */
        static TrackType parse(String name, TrackType fallback) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return fallback;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType = TrackType.AUDIO;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(uri);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A path inside the app's bundled assets: neither remote, a file path nor another scheme. */
    public boolean isAsset() {
        return !isEmpty() && !uri.startsWith("/") && !uri.contains("://");
    }

    /** The asset's path in the package: inside the playlist's folder when it names one. */
    String assetPath(String folder) {
        // Example: folder "weekend" with uri "a.mp3" gives "weekend/a.mp3". A null or empty folder
        // leaves the uri unchanged.
        return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
    }

    /** Only a remote track has an address that means something to another app. */
    public boolean isShareable() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    /** Two items are the same track when they play the same uri with the same track type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same; one null and one item do not.
            return a == b;
        }
        // Title and metadata are ignored, so a renamed entry still matches its track.
        return TextUtils.equals(a.uri, b.uri) && a.trackType == b.trackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the reads in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor's three reads take uri, title and description in write order. The
            // AUDIO placeholder is then replaced by the type read last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.AUDIO);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a TrackType constant.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
