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

    /**
     * Reads a track's tags (title, artist, album, year; "" where one is missing or unreadable)
     * with a MediaMetadataRetriever pointed at its source, and hands them to its Listener.
     */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, String[]> {

        private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};

        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Params source);

        @Override
        protected String[] doInBackground(Params... sources) {
            String[] tags = {"", "", "", ""};
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                for (int i = 0; i < KEYS.length; i++) {
                    try {
                        String tag = retriever.extractMetadata(KEYS[i]);
                        tags[i] = tag != null ? tag : "";
                    } catch (RuntimeException e) {
                        // unreadable: left empty
                    }
                }
            } catch (RuntimeException e) {
                // no readable source: all tags stay empty
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // already released
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            if (listener != null) {
                listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
            }
        }
    }
}
