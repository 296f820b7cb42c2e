package com.LanmeVel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. A station's _track_types array gives each track's type as "stream"
 * (a live stream), "file" (a file, downloadable when it is an http(s) address) or "asset" (a file
 * bundled in the app's assets, under the playlist's folder). A stream or file whose address ends
 * in .pls or .m3u is a playlist file, which the playlist builder expands into live streams.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        LIVE_STREAM, FILE, ASSET, PLAYLIST_FILE;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * The type of a station's resource track from its _track_types code and its file.
         */
        static TrackType of(String code, String file) {
            if ("asset".equalsIgnoreCase(code)) {
                return ASSET;
            }
            String path = file == null ? "" : file.toLowerCase(Locale.US);
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            if (path.endsWith(".pls") || path.endsWith(".m3u")) {
                return PLAYLIST_FILE;
            }
            return "stream".equalsIgnoreCase(code) ? LIVE_STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(TrackType.FILE, "", "", "", "", "", "");

    public final TrackType type;
    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(TrackType type, String uri, String title, String description,
              String artist, String album, String year) {
        this.type = type;
        this.uri = text(uri);
        this.title = text(title);
        this.description = text(description);
        this.artist = text(artist);
        this.album = text(album);
        this.year = text(year);
    }

    /**
     * The item that stands for "no track": no playlist item is the same track as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * An http(s) address, which share texts show.
     */
    public boolean isRemote() {
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A file on a web server, which the audio cache can download.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    /**
     * The same track: same type, address and title, also when the two are different objects
     * (for example one read back from a saved playlist).
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.length() > 0 && type == other.type
                && uri.equals(other.uri) && title.equals(other.title);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
