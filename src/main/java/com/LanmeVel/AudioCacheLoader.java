package com.LanmeVel;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map in the app file FILENAME and registers it with AudioCacheService under that
 * name. Answers com.LanmeVel.AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED with the request's extras, so FILENAME and MERGE_AND_DELETE come back as sent.
 */
public class AudioCacheLoader extends BackgroundService {
    public AudioCacheLoader() {
        super("com.LanmeVel.AudioCacheLoader.broadcast.", false);
    }

    @Override
    void handle(Intent request) throws IOException {
        String fileName = request.getStringExtra("com.LanmeVel.extra.FILENAME");
        AudioCacheMap map;
        try {
            map = AudioCacheMap.load(getFileStreamPath(fileName), AudioCacheService.getCacheCapacity());
        } catch (FileNotFoundException e) {
            send(reply("FILE_NOT_FOUND", request));
            return;
        }
        AudioCacheService.registerCache(fileName, map);
        send(reply("LOADED", request));
    }
}
