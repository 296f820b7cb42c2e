package com.LanmeVel;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app file of that
 * name. Answers com.LanmeVel.AudioCacheSaver.broadcast.SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends BackgroundService {
    public AudioCacheSaver() {
        super("com.LanmeVel.AudioCacheSaver.broadcast.", true);
    }

    @Override
    void handle(Intent request) throws IOException {
        String fileName = request.getStringExtra("com.LanmeVel.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        if (map == null) {
            throw new IOException("No audio cache registered as " + fileName);
        }
        map.save(getFileStreamPath(fileName));
        send(reply("SAVED", request));
    }
}
