package com.LanmeVel;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache by cache key, least recently used first. Every method takes a
 * source uri or a cache key: a uri is turned into its key by getCacheKey. The key is also the
 * name of the item's file in the cache directory.
 *
 * Each status, flag or progress change is told to statusListener. When a new item goes past the
 * capacity, the least recently used item is dropped and its cached file deleted in the
 * background; deleteListener hears how that went.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map with no room, so it stays empty.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public BackgroundTask.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                deleteCachedFile(eldest.getKey());
                return true;
            }
        };
    }

    /**
     * The directory the cached files are kept in, "audio" in the app's cache directory.
     */
    public String getCacheDirectory() {
        Context context = AppContext.get();
        if (context == null) {
            return "";
        }
        return new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A key (no '/') is returned as it is. A uri gives 16 hex digits of a hash of the whole uri,
     * '_' and its last path segment: "http://host/files/song.mp3?x=1" gives "<hash>_song.mp3".
     */
    public String getCacheKey(String uriOrKey) {
        if (uriOrKey == null || uriOrKey.length() == 0) {
            return "";
        }
        if (uriOrKey.indexOf('/') < 0) {
            return uriOrKey;
        }
        String name = uriOrKey;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        StringBuilder key = new StringBuilder();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uriOrKey.getBytes("UTF-8"));
            for (int i = 0; i < 8; i++) {
                key.append(String.format("%02x", digest[i] & 0xff));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            key.append(String.format("%08x", uriOrKey.hashCode()));
        }
        if (name.length() > 0) {
            key.append('_').append(name);
        }
        return key.toString();
    }

    /**
     * Full path of the cached file for a uri or key, or empty for an empty one.
     */
    public String getCachePath(String uriOrKey) {
        String key = getCacheKey(uriOrKey);
        if (key.length() == 0) {
            return "";
        }
        return new File(getCacheDirectory(), key).getAbsolutePath();
    }

    /**
     * Where FileDownloader writes the file while it downloads: the cache path plus ".tmp".
     */
    public String getTempPath(String uriOrKey) {
        String path = getCachePath(uriOrKey);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(getCacheKey(key));
    }

    /**
     * A copy of the item, or an empty item if there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(getCacheKey(key));
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(getCacheKey(key));
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * True when the item's file is in the cache (its flag is set).
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(getCacheKey(key));
        return item != null && item.flagged;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = edit(key);
        if (item != null && status != null) {
            item.state = status;
            changed(item);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = edit(key);
        if (item != null) {
            item.flagged = flag;
            changed(item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = edit(key);
        if (item != null) {
            item.progress = progress;
            changed(item);
        }
    }

    public synchronized void setStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
        CacheItem item = edit(key);
        if (item != null && status != null) {
            item.progress = progress;
            item.state = status;
            changed(item);
        }
    }

    public synchronized void setTempPath(String key, String path) {
        CacheItem item = edit(key);
        if (item != null) {
            item.tempPath = path != null ? path : "";
        }
    }

    /**
     * Copies the other map's items into this one, replacing items with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> others = other.copies();
        synchronized (this) {
            for (CacheItem item : others) {
                items.put(item.fileName, item);
            }
        }
    }

    /**
     * Writes the items as a JSON array, least recently used first.
     */
    synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                JSONObject object = new JSONObject();
                object.put("fileName", item.fileName);
                object.put("state", item.state.name());
                object.put("flagged", item.flagged);
                object.put("progress", item.progress);
                object.put("tempPath", item.tempPath);
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(array.toString().getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
                item.flagged = object.optBoolean("flagged");
                item.progress = object.optInt("progress");
                item.tempPath = object.optString("tempPath");
                map.items.put(item.fileName, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private CacheItem edit(String key) {
        String cacheKey = getCacheKey(key);
        if (cacheKey.length() == 0) {
            return null;
        }
        CacheItem item = items.get(cacheKey);
        if (item == null) {
            item = new CacheItem();
            item.fileName = cacheKey;
            items.put(cacheKey, item);
        }
        return item;
    }

    private void changed(CacheItem item) {
        BackgroundTask.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.fileName, item.state);
        }
    }

    private synchronized List<CacheItem> copies() {
        List<CacheItem> list = new ArrayList<CacheItem>();
        for (CacheItem item : items.values()) {
            list.add(copy(item));
        }
        return list;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.flagged = item.flagged;
        copy.progress = item.progress;
        copy.tempPath = item.tempPath;
        return copy;
    }

    private void deleteCachedFile(final String key) {
        final String path = getCachePath(key);
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
