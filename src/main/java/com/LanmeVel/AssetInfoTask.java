package com.LanmeVel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given its file descriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        try {
            return super.doInBackground(files);
        } finally {
            try {
                files[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
