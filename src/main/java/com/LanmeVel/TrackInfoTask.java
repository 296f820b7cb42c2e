package com.LanmeVel;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background look-up of a track's information, which a station cancels when its progress
 * dialog is cancelled. The file and asset tasks read the track's tags and hand them to a Listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /** The tags title, artist, album and year, "" where a tag is missing or unreadable. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String tag = null;
            try {
                tag = retriever.extractMetadata(keys[i]);
            } catch (RuntimeException e) {
                // unreadable: left empty
            }
            tags[i] = tag != null ? tag : "";
        }
        return tags;
    }

    static void deliver(Listener listener, String[] tags) {
        if (listener != null) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
