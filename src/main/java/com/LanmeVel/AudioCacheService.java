package com.LanmeVel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the active AudioCacheMap and its file name. It starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with intents and follows their results
 * through local broadcasts. It reports to the app through com.LanmeVel.AudioCache.broadcast.*
 * actions.
 */
public class AudioCacheService extends Service implements BackgroundTask  {
    /**
     * Every map this service creates gets this capacity, so the active caches all have room for
     * 1024 entries.
     */
    private static final int CACHE_CAPACITY = 1024;
    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }
    /**
     * Number of download starts that still expect a completion broadcast. The notification is
     * removed only when this reaches zero.
     */
    private int foregroundCount;
    /**
     * Each call uses the same notification id, so startForeground replaces the notification and
     * does not add one. The counter records how many completions must arrive before
     * stopForeground.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one showForegroundNotification call for a request that gets no completion broadcast.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     * It maps a cache file name to its in-memory map. AudioCacheSaver is handed only the file
     * name, which is why maps are registered here first.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Null or empty names are ignored. A null cache removes the entry instead of storing it.
     * ConcurrentHashMap rejects null keys and values, so both cases have to be filtered here.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for unknown
     * names.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Stores "notfound_<filename>" = true in the "AudioCacheService" preferences. mergeCache reads
     * the same key and never asks for that file again. apply() writes in the background, so the
     * value is visible in memory at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Forwards the map's delete results. Success becomes a DELETED broadcast and failure becomes
     * an ERROR broadcast with a readable message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The initializer attaches only the delete listener. onCreate adds the status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
    /**
     * An empty name means the active cache has no file yet. switchCache then merges it into the
     * next cache instead of saving it.
     */
    private String currentFileName = "";
    /**
     * Null whenever empty. Every removal sets it back to null after the last entry goes, so always
     * read it through isPending or a null check.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in progress, or "" when idle. A second save under the same name is dropped
     * while this is set. Saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or "" when idle. Used the same way for loader broadcasts.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to end. It is started when the saver reports SAVED,
     * CANCELLED or ERROR.
     */
    private String pendingLoadFileName = "";
    /**
     * Compared with lastSavedTime to decide whether a save is needed. Example: a change at 5000 ms
     * after a save at 4000 ms means unsaved.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private BackgroundTask.StatusListener externalStatusListener;

    /**
     * Every item status change stamps lastModifiedTime, which marks the cache as changed. It then
     * sends STATUS_CHANGE with the enum name and finally calls the external listener, if any.
     */
    private BackgroundTask.StatusListener broadcastStatusListener = new BackgroundTask.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.LanmeVel.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.LanmeVel.extra.STATUS", status.name());
            intent.putExtra("com.LanmeVel.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeVel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeVel.extra.FROM_URI", fromUri);
        intent.putExtra("com.LanmeVel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures not tied to one file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.LanmeVel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeVel.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeVel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeVel.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.LanmeVel.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeVel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeVel.extra.FROM_URI", fromUri);
        intent.putExtra("com.LanmeVel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeVel.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeVel.extra.FROM_URI", fromUri);
        intent.putExtra("com.LanmeVel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeVel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeVel.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeVel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeVel.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * ArraySet is created lazily. Adding a uri twice keeps one entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Saves the cache map under the given file name in the background,
     * unless a save under that name is already running.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        // Registering before starting the saver lets it find the map by name. On Android 8.0 and
        // later, ContextCompat.startForegroundService requires the started service to call
        // startForeground shortly after it starts.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            intent.putExtra("com.LanmeVel.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Loads the cache file with the given name in the background,
     * unless a load of that file is already running.
     */
    final void loadCache(String fileName) {
        // A repeated request for the name already loading is dropped. The result arrives as a
        // loader broadcast handled by AudioCacheLoaderReceiver.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.LanmeVel.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A load that was waiting for a save is no longer waiting once it has been started
            // here.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Makes the registered cache with the given name the active one, optionally
     * merging the current cache into it. If none is registered, a new cache
     * is registered and its file is loaded.
     */
    private void setActiveCache(String fileName, boolean merge) {
        // If no map is registered under the name, a fresh map is registered before its file
        // is loaded. The LOADED handler then finds it through findCache.
        AudioCacheMap map = findCache(fileName);
        if (map == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
            cache.statusListener = broadcastStatusListener;
            if (merge && previous != null) {
                cache.mergeFrom(previous);
            }
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            // A registered map may not carry this service's listeners, so they are attached each
            // time it becomes active.
            map.deleteListener = deleteListener;
            map.statusListener = broadcastStatusListener;
            // The merge is skipped when both are the same map, since merging a map into itself is
            // not needed.
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // The name is switched only after the new map is active.
        currentFileName = fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service instance through the binder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Built once and reused, so each progress update changes the same notification.
     * setOnlyAlertOnce keeps later updates silent. The channel id must match the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // From Android 8.0, notifications need a channel. IMPORTANCE_LOW shows the download
        // without sound. Creating a channel that already exists does not reset the user's settings
        // for it.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY_CACHE, so the listener below is
        // never attached to the shared empty instance.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteListener);
        }
        cache.statusListener  = broadcastStatusListener;

        // Each receiver is registered only once per service instance. The null check stops a
        // second registration of the same broadcasts.
        if (downloaderReceiver == null) {
            // Construim filtrele pentru a ne subscrie la seviciul FileDownloader.
            IntentFilter intentFilter1 = new IntentFilter();
            intentFilter1.addAction("com.LanmeVel.FileDownloader.broadcast.DOWNLOADED");
            intentFilter1.addAction("com.LanmeVel.FileDownloader.broadcast.DOWNLOADING");
            intentFilter1.addAction("com.LanmeVel.FileDownloader.broadcast.PROGRESS");
            intentFilter1.addAction("com.LanmeVel.FileDownloader.broadcast.CANCELLED");
            intentFilter1.addAction("com.LanmeVel.FileDownloader.broadcast.ERROR");
            intentFilter1.addCategory(Intent.CATEGORY_DEFAULT);

            // Receptorul este dezînregistrat în onDestroy().
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter1);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("com.LanmeVel.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.LanmeVel.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.LanmeVel.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter2);
                // Starts with no save in progress so that the first startSaving is not blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter();
            intentFilter3.addAction("com.LanmeVel.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.LanmeVel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.LanmeVel.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.LanmeVel.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter3);
                // Starts with no load in progress so that the first loadCache is not blocked.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter();
            intentFilter4.addAction("com.LanmeVel.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.LanmeVel.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.LanmeVel.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // probably ought to check for valid intent, valid url, etc.
        String requestedFileName;
        String action = intent.getAction();
        if (action.equals("com.LanmeVel.AudioCache.action.START")) {

        } else if (action.equals("com.LanmeVel.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to the active cache's name. If both are
            // empty, startSaving ignores the request.
            requestedFileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");
            if (requestedFileName == null || requestedFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    requestedFileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save happens only when something changed after the
            // last SAVED broadcast.
            if (!intent.getBooleanExtra("com.LanmeVel.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(requestedFileName);
            }
        } else if (action.equals("com.LanmeVel.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the active cache's name as for SAVE_CACHE.
            requestedFileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");
            if (requestedFileName == null || requestedFileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    requestedFileName = currentFileName;
                }
            }
            loadCache(requestedFileName);
        } else if (action.equals("com.LanmeVel.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.LanmeVel.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT may be absent, in which case null is passed and nothing is sent on
            // completion.
            download(intent.getStringExtra("com.LanmeVel.extra.FROM_URI"),
                    intent.getBooleanExtra("com.LanmeVel.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.LanmeVel.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.LanmeVel.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.LanmeVel.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.LanmeVel.extra.FROM_URI"));
        }
        // The system does not recreate the service after killing it. Work in progress stays
        // stopped until a new start command arrives.
        return START_NOT_STICKY;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        /**
         * This method is called whenever the intent filter matches a broadcast
         * and this instance should handle the message.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.LanmeVel.AudioCacheSaver.broadcast.SAVED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");
                // Only the result of the save this service is waiting for counts. Late results for
                // other names are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.LanmeVel.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.LanmeVel.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // The name is cleared before a deferred load starts, so the next save is
                    // allowed again.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.LanmeVel.AudioCacheSaver.broadcast.CANCELLED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.LanmeVel.AudioCacheSaver.broadcast.ERROR".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        /**
         * This method is called whenever the intent filter matches a broadcast
         * and this instance should handle the message.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loaded map is expected in the registry under fileName. Both branches below get
            // it from there.
            if ("com.LanmeVel.AudioCacheLoader.broadcast.LOADED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // Merge the current cache into the loaded one, make the loaded one
                    // active under the current file name and delete the loaded file.
                    if (intent.getBooleanExtra("com.LanmeVel.extra.MERGE_AND_DELETE", false)) {
                        boolean deleteFile = false;
                        // A merge into the cache that is already active is skipped.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap newCache = findCache(fileName);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = broadcastStatusListener;
                                    if (newCache != cache && cache != null) {
                                        // Items of the active cache are copied into the loaded
                                        // map, which then replaces it. Example: with "a" active
                                        // and "b" merged, b's map receives a's items and is
                                        // registered as "a". File b is deleted, "notfound_b" is
                                        // stored and "b" is unregistered.
                                        newCache.mergeFrom(cache);
                                    }
                                    cache = newCache;
                                    // Registering under the active name makes the next save write
                                    // the merged map to the active file.
                                    AudioCacheService.registerCache(currentFileName, cache);
                                    deleteFile = true;
                                }

                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Asynchronously delete file at path.
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onResult(boolean b) {
                                                    // Do nothing.
                                                }
                                            });
                                    deleteTask.execute(path);
                                }

                                // Remember that this cache file is gone so it isn't merged again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }
                                deleteFile = true;
                            }
                        }
                        if (deleteFile) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }

                    // A plain load is applied only if its name is still the active cache. Results
                    // for a cache switched away from are dropped.
                    if (fileName.equals(currentFileName)) {
                        // With merge set, items collected while the load ran are copied into the
                        // loaded map if it is a different object.
                        setActiveCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.LanmeVel.AudioCacheLoader.broadcast.CANCELLED".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            // mergeCache does not set loadingFileName, so merge results are told apart by the
            // MERGE_AND_DELETE extra.
            if ("com.LanmeVel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intent.getAction())) {
                String fileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");

                // A missing file to merge is remembered so that it isn't requested again.
                if (intent.getBooleanExtra("com.LanmeVel.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.LanmeVel.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction())) {
                // Errors from merge loads are ignored. Only the load in progress is reported.
                if (!intent.getBooleanExtra("com.LanmeVel.extra.MERGE_AND_DELETE", false)) {
                    String fileName = intent.getStringExtra("com.LanmeVel.extra.FILENAME");
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves under the active name. With no active name, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // The cache is modified so we should save it.
            long currentTime = System.currentTimeMillis();
            startSaving(currentFileName, cache);
        }

    }

    /**
     * Receives the results of AudioCacheUpdater, which records downloads in a cache file that was
     * not active when they finished. KEY is the source uri and PATH the saved file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        /**
         * This method is called whenever the intent filter matches a broadcast
         * and this instance should handle the message.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.LanmeVel.AudioCacheUpdater.broadcast.SAVED".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.LanmeVel.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.LanmeVel.extra.PATH");

                    if (intent.getBooleanExtra("com.LanmeVel.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent is ignored. The download still counts as
                        // finished below.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.LanmeVel.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only uris tracked in pendingDownloads lower the foreground count. Others are
                    // just reported as downloaded.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // When all pending downloads are completed we should
                        // remove the notification and optionally save the cache.
                        foregroundCount--;
                        // Reset foregroundCount to zero even if it's negative.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        // The download was not started by this service.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            if ("com.LanmeVel.AudioCacheUpdater.broadcast.CANCELLED".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.LanmeVel.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // Unlike SAVED, nothing is broadcast for a cancel.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        // Reset foregroundCount to zero even if it's negative.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.LanmeVel.AudioCacheUpdater.broadcast.ERROR".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.LanmeVel.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        // Reset foregroundCount to zero even if it's negative.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows FileDownloader for this service's downloads and for any uri the active map contains.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        /**
         * This method is called whenever the intent filter matches a broadcast
         * and this instance should handle the message.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The download belongs to the active cache when the broadcast carries
            // the current cache file name.
            String filename = intent.getStringExtra("com.LanmeVel.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with the active file name. A broadcast for a download
            // started under another cache name does not match, even if that cache is active again.
            boolean isActiveCache = (filename != null && filename.equals(currentFileName));

            if ("com.LanmeVel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeVel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.LanmeVel.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Tracking starts here as well, so a download that another caller started
                        // for a uri in the active map is counted.
                        if (!isPending(fromUri)) {
                            foregroundCount++;
                        }
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.LanmeVel.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.LanmeVel.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.LanmeVel.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.LanmeVel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeVel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.LanmeVel.extra.TO_PATH");
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.LanmeVel.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.LanmeVel.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the uri is removed below, because removal makes
                        // isPending false.
                        boolean handledByDownloadService = (isActiveCache || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Remove foreground notification all downloads are finished.
                        if (handledByDownloadService) {
                            foregroundCount--;
                            // Reset foregroundCount to zero even if it's negative.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for a cache that is not active are handed to AudioCacheUpdater to
                    // write into that cache's file. If the active map also holds the uri, it was
                    // updated above as well.
                    if (!isActiveCache) {
                        // Let AudioCacheUpdater record the download in the cache file it belongs to.
                        String key = intent.getStringExtra("com.LanmeVel.extra.AUDIO_CACHE_FILENAME");
                        String from = intent.getStringExtra("com.LanmeVel.extra.FROM_URI");
                        String to = intent.getStringExtra("com.LanmeVel.extra.TO_PATH");

                        // All three values are required. Without them no update is started.
                        if (key != null && !key.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent updateIntent = new Intent("com.LanmeVel.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, including any autoplay
                                // intent. The keys the updater reads are then set on top.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.LanmeVel.extra.AUDIO_CACHE_FILENAME",  key);
                            updateIntent.putExtra("com.LanmeVel.extra.KEY", from);
                            updateIntent.putExtra("com.LanmeVel.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if ("com.LanmeVel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeVel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.containsItem(fromUri)) {
                        // A missing extra reads as 0.
                        long progressBytes = intent.getLongExtra("com.LanmeVel.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.LanmeVel.extra.TOTAL_BYTES", 0);

                        // Update download notification computing a short description
                        // from the full audio file path.
                        String path = intent.getStringExtra("com.LanmeVel.extra.TO_PATH");
                        String description = "";
                        if (path != null) {
                            description = path;
                            // Example: "/x/cache/song.mp3" gives "song.mp3". A backslash is used
                            // only when no '/' is present. A path without a separator is shown
                            // whole.
                            int leftPathIndex = description.lastIndexOf('/');
                            if (leftPathIndex < 0) {
                                leftPathIndex = description.lastIndexOf('\\');
                            }
                            if (leftPathIndex >= 0) {
                                description = description.substring(leftPathIndex + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(description)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Same id as startForeground, so this updates the foreground notification
                        // and does not add one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.LanmeVel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeVel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.containsItem(fromUri)) {
                        // The item is marked CANCELLED even when this service was not tracking the
                        // download.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean handledByDownloadService = (isActiveCache || isPending(fromUri));

                        if (handledByDownloadService) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            // Reset foregroundCount to zero even if it's negative.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.LanmeVel.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeVel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCache || cache.containsItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.LanmeVel.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.LanmeVel.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean handledByDownloadService = (isActiveCache || isPending(fromUri));

                        if (handledByDownloadService) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            // Reset foregroundCount to zero even if it's negative.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set the progress of the cache item with key to the specified value.
     * @param key The file key or download uri.
     * @param progress The download progress.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Set the progress and status of the cache item with key.
     * @param key The cache item key to identify the item.
     * @param progress The item progress value.
     * @param status The item status.
     */
    public final void setItemStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatusWithProgress(key, progress, status);
        }
    }

    /**
     * Set the status of the cache item with key.
     * @param key The file key or download uri.
     * @param status The new download status.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Set the flag of the cache item with key.
     * @param key The file key or download uri.
     * @param flag The new flag value.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Downloads the file at the specified uri into the cache directory in the background,
     * unless it is already pending or, when overwrite is false, already cached on disk.
     * @param fromUri The uri of the remote audio file to download and cache in the background.
     * @param overwrite Set to true to download again even if the file is cached.
     * @param autoplay Set to true to send pendingIntent when the download completes.
     * @param pendingIntent The intent sent on completion when autoplay is set, may be null.
     * @return True if the download is pending, queued or the file is already cached.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A uri already pending returns at once, without another notification or counter
        // increment.
        if (isPending(fromUri)) {
            return true;
        }

        // Keep the service in the foreground while downloads are running.
        showForegroundNotification(getNotificationBuilder()
                // Initial description is empty as we have no description at this point.
                .setContentText("")
                .build());

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone is downloaded again. overwrite forces a new
            // download.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getCachePath(fromUri);
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    releaseForeground();
                    return true;
                }
            }
            // Without a network connection, nothing is queued and false is returned.
            if (NetworkState.isDownloadAllowed()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Create cache directory if it doesn't exist.
                File directory = new File(cache.getCacheDirectory());
                directory.mkdirs();
                // The temporary path is recorded in the map, while the downloader is given the
                // final cache path.
                String path = cache.getTempPath(fromUri);
                cache.setTempPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.LanmeVel.extra.FROM_URI", fromUri);
                intent.putExtra("com.LanmeVel.extra.TO_PATH", cache.getCachePath(fromUri));
                intent.putExtra("com.LanmeVel.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.LanmeVel.extra.AUTOPLAY", autoplay);
                // Tags the request so that its broadcasts can be matched to the cache that was
                // active when it started.
                intent.putExtra("com.LanmeVel.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.LanmeVel.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // Whether to download was decided above, so the downloader never overwrites.
                intent.putExtra("com.LanmeVel.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable to the downloader.
                ArrayList<String> mimeTypesArray = new ArrayList<String>();
                mimeTypesArray.add("text/html");
                intent.putStringArrayListExtra("com.LanmeVel.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesArray);
                startService(intent);
                // Tracked only after the downloader has been started, so a failed start does not
                // leave a pending entry.
                addPending(fromUri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    /**
     * Returns the cache directory of the active cache, or empty if there is none.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Loads the named cache file in the background to merge it into the active cache and
     * delete it, unless it was marked as not found or is the active cache file.
     */
    public final void mergeCache(String fileName) {
        // The request goes straight to AudioCacheLoader, not through loadCache. loadingFileName
        // stays unchanged, so a normal load of another file is not blocked.
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
            // A file marked not found, or the active file itself, is never requested.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.LanmeVel.extra.FILENAME", fileName);
                intent.putExtra("com.LanmeVel.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the named cache the active one. The current cache is saved first when it
     * has a file name, otherwise it is merged into the new one.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                // Switching to the active name does nothing.
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // A cache with no file name cannot be saved, so its items are merged into the new
                // cache instead.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setActiveCache(fileName, true);
                    return;
                }
                registerCache(currentFileName, cache);
                // The old cache is saved under its own name before the name changes.
                saveCache(currentFileName);
            }
            setActiveCache(fileName, false);
        }
    }

    /**
     * Download a file located at the specified uri without overwriting a cached file.
     *
     * @param fromUri The uri of the remote audio file to download and cache in the background.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Asks the downloader to cancel the download of fromUri if it is queued or downloading.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            // Only queued or running downloads are cancelled. Any other state leaves the request
            // unsent.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.LanmeVel.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.LanmeVel.extra.FROM_URI", fromUri);
                intent.putExtra("com.LanmeVel.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.LanmeVel.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
                // The downloader's CANCELLED broadcast removes the notification.
            }
        }
    }

    /**
     * Deletes the cached file for the given key in the background and resets the item.
     * @param cacheKey The cache key to identify the item.
     * @return True if the item was cached, otherwise false.
     */
    public final boolean deleteCache(String cacheKey) {
        // Returns true whenever the item is cached and the network is connected, even if the path
        // is empty or the deletion is still running.
        if (cache != null && cacheKey != null && cacheKey.length() > 0) {
            if (NetworkState.isDownloadAllowed() && cache.isCached(cacheKey)) {
                final String path = cache.getCachePath(cacheKey);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback reads the cache field when the result arrives, so it
                        // applies to whichever map is active at that time.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    if (cache != null) {
                                        cache.setFlag(cacheKey, false);
                                        cache.setStatus(cacheKey, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(cacheKey, path);
                                } else {
                                    broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // A file that is already gone resets the item at once, without a DELETED
                        // broadcast.
                        cache.setFlag(cacheKey, false);
                        cache.setStatus(cacheKey, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Accesses the cache item associated with the key, or an empty item if cache is null.
     *
     * @param key The item key.
     * @return The audio cache item.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Check if an item with the specified key exists in the cache.
     *
     * @param key The key or source uri.
     * @return boolean True if the cached contains the specified key, otherwise false.
     */
    public final boolean containsItem(String key) {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;
    }

    /**
     * Returns whether the uri is cached, or false if cache is null.
     *
     * @param uri The Uri or key.
     * @return boolean True if the URI is in cache, otherwise false.
     */
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Returns the cache path for the uri. If cache is null returns empty.
     * @param uri The Uri to get the cache path for.
     * @return The cache file full path.
     */
    public final String getCachePath(String uri) {
        if (cache != null) {
            return cache.getCachePath(uri);
        }
        return "";
    }

    /**
     * Returns the cache key for the uri or key. If cache is null returns empty.
     * @param uriOrKey The Uri or key to look for.
     * @return The cache key.
     */
    public final String getCacheKey(String uriOrKey) {
        if (cache != null) {
            return cache.getCacheKey(uriOrKey);
        }
        return "";
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first so that no broadcast reaches this instance after the cache
        // is cleared below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saverReceiver is already gone, so this instance never sees the SAVED result of this
        // save.
        saveIfChanged();
        if (cache != null) {
            // The map can stay in the static registry after the service is gone. Detaching the
            // listeners stops it calling back into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
