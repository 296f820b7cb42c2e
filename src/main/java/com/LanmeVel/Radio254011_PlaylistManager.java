/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus, both in a
 * field and in a private SharedPreferences file, so the static helpers can check progress from
 * anywhere in the process. A successful load or expand becomes the static current playlist, and it
 * is also handed to AudioService. Expand and save both work on that current playlist, so one must
 * be set first, by a load or by setCurrentPlaylist. A cancel request is handled in onStartCommand,
 * ahead of the queue, by setting volatile flags and loader or builder states that the worker
 * checks after each step.
 */
package com.LanmeVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides actions:
 *
 * - Load a playlist from storage
 * - Expand a loaded playlist
 * - Save an expanded playlist
 *
 * In case of successful or failed completion broadcasts intents
 */

public class Radio254011_PlaylistManager extends IntentService {

    public Radio254011_PlaylistManager() {
        super("Radio254011_PlaylistManager");
    }

    /**
     * There are three groups of strings: actions accepted by onHandleIntent, broadcast actions
     * sent back to receivers, and extra keys for both. Senders and receivers must use these exact
     * strings, so code outside the class obtains them through getActionPrefix or the intent
     * factory.
     */
    private static final String
            ACTION_PREFIX = "com.LanmeVel.Radio254011.PlaylistManager.",
            EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.",

            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",

            ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR",

            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The preferences file name is ACTION_PREFIX with its trailing dot removed, for example
     * "com.LanmeVel.Radio254011.PlaylistManager".
     */
    private static final String
            STATUS_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() -1),
            STATUS_PREFS_KEY = "STATUS";

    /**
     * Holds the last status set by this instance. The broadcast helpers copy it into EXTRA_STATUS,
     * so it must be updated before any error or not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This field is static, so it outlives any single service instance. It is shared with package
     * code through the getter and setter, and it is replaced whenever a loaded or expanded
     * broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request in onStartCommand, and never cleared here. Once set, it makes
     * every later load or expand on this instance report a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Created in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio254011_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        return statusPrefs != null && statusPrefs.contains(STATUS_PREFS_KEY) ? PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    /**
     * EXPANDING satisfies both this check and isSavingOrExpanding, so a caller can see both as
     * true at the same time.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so any saved playlist is
     * accepted. If an intent lacks the extra, onHandleIntent uses its own non-zero default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio254011_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns a playlist only when the load succeeded and passed the age check, and sets FRESH in
     * that case. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load that did not also fail leaves the status at LOADING, and the caller then reports the
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The time is read before the load, so the time spent reading the file is not counted
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // Because && binds tighter than ||, a non-positive max age accepts the playlist
                // outright. Otherwise the age must lie between 0 and the max age. Example: max age
                // 1000 and age 400 gives FRESH. Age 1500, or a negative age from a timestamp in
                // the future, gives STALE.
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent decides
                    // whether to broadcast it. A load that is cancelled afterwards has therefore
                    // already reached AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else {
                playlist = null;
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist, a null filename or an empty filename by setting ERROR_SAVING and
     * sending an error broadcast. Otherwise it wraps the playlist in a PlaylistLoader to write it
     * out. The loader is stored in the field so that a cancel request can reach it, but onDestroy
     * leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends playlist loaded broadcast
     *
     * @param playlist
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // The current playlist is replaced before the broadcast is sent, so receivers that call
        // getCurrentPlaylist see the new one.
        if (playlist == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        Radio254011_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sends playlist expanded broadcast
     *
     * @param playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        Radio254011_PlaylistManager.setCurrentPlaylist(playlist);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sends playlist saved broadcast
     *
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sends playlist loading failure broadcast
     *
     * @param filename
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Sent only when no cancellation was seen. The status extra therefore tells receivers
        // whether the file was STALE, NOT_FOUND or ERROR_LOADING.
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sends loading/expanding/saving error broadcast
     */
    private void broadcastError(String filename, String playlistId) {
        // Extras that are null are left out, so receivers must check for their presence. Every
        // caller sets the status before calling, because the status extra is read from the field.
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * commit writes synchronously. Once this returns, readStatus called from other components sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREFS_KEY, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = statusPrefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops a pending or running load or expansion when the service is destroyed. A loader is left
     * alone while saving, so a save in progress is not cut short.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel from any of three sources wins over a result: the flag, the loader or the
            // builder. In that case even a playlist that did load is reported as CANCELLED_LOADING
            // rather than broadcast.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion rebuilds the current playlist from four string-array resources and keeps
            // its id, name and playback state.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist p = Radio254011_PlaylistManager.getCurrentPlaylist();
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = p.id;
            // All four array ids must name string-array resources. A missing extra yields 0, and
            // that 0 is passed unchanged to getStringArray.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: an empty filename disables the save even when the flag is set. A null
            // filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistBuilder(p.id, p.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The builder copies the current index, shuffle, repeat, position and
                        // owner, so expansion does not reset playback.
                        expander.currentIndex = p.getCurrentIndex();
                        expander.shuffleMode = p.shuffleMode;
                        expander.repeatMode = p.repeatMode;
                        expander.position = p.position;
                        expander.ownerClassName = p.ownerClassName;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Builder cancellation is checked after build and takes priority over a non-null
            // result.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The order is AudioService first, then the broadcast that replaces the current
                // playlist, then the optional save. The save therefore writes the playlist that
                // has just been published.
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the current playlist is. If none is set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Radio254011_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }  else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
