package com.LanmeVel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given its file descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[] {"", "", "", ""};
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException | RuntimeException e) {
                // already released
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
