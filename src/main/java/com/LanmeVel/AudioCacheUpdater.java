package com.LanmeVel;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started with com.LanmeVel.AudioCacheUpdater.action.SET_DOWNLOADED for a download that finished
 * for a cache which is not active: marks KEY as downloaded in the cache AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file, else a new one) and writes that cache to its file.
 * Answers com.LanmeVel.AudioCacheUpdater.broadcast.SAVED, ERROR or CANCELLED with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends BackgroundService {
    public AudioCacheUpdater() {
        super("com.LanmeVel.AudioCacheUpdater.broadcast.", true);
    }

    @Override
    void handle(Intent request) throws IOException {
        String fileName = request.getStringExtra("com.LanmeVel.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.LanmeVel.extra.KEY");
        File file = getFileStreamPath(fileName);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        if (map == null) {
            try {
                map = AudioCacheMap.load(file, AudioCacheService.getCacheCapacity());
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            }
        }
        map.setFlag(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        map.save(file);
        send(reply("SAVED", request));
    }
}
