package com.LanmeVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands or saves playlists. A PlaylistManager
 * invokes PlaylistLoader and PlaylistBuilder methods on a separate thread.
 */
public class Radio178972_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand() runs on the main thread and cancels whatever loader or
     * expander the worker thread in onHandleIntent() last assigned here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /** Status of the playlist the PlaylistManager is currently working on. */
    private volatile PlaylistStatus status;
    /** Used to broadcast playlist events locally. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /** The last loaded or expanded playlist. */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent in onStartCommand() and never cleared in this class. Once true,
     * a LOAD on this instance reports CANCELLED_LOADING and an EXPAND skips building.
     */
    private volatile boolean cancelled;

    public Radio178972_PlaylistManager() {
        super("Radio178972_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads a playlist file. Loading can be canceled explicitly by sending an
     * intent with the CANCEL action.
     *
     * @return An Intent for invoking startService(). Its maximum age is 0, so
     *         the playlist is never considered stale.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent serviceIntent = new Intent("com.LanmeVel.Radio178972.PlaylistManager.action.LOAD",
                                          null,
                                          context,
                                          Radio178972_PlaylistManager.class);
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", fileName);
        // Pass 0 explicitly: without the extra, onHandleIntent() falls back to one day.
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return serviceIntent;
    }

    /**
     * Loads and resolves the playlist identified by fileName, if it is not stale.
     *
     * @param fileName      The internal file name of the playlist.
     * @param maxAgeMillis  If the playlist is older than this many milliseconds, it's considered stale.
     * @return              The loaded Playlist, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL arriving meanwhile can mark this loader
        // as cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before loading, so the time spent reading the file does not add to the age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, fileName);

            // On a loader error status becomes ERROR_LOADING. On cancel no status is set here, so
            // it stays LOADING. Both return null.
            if (!loader.isCancelled() && loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!loader.isCancelled() && !loader.isFailed()) {
                // If not stale, instantiate and build Playlist objects.
                long ageMillis = currentTimeMillis - loader.timestamp;
                // A negative age (timestamp later than now) also counts as stale. Example:
                // maxAgeMillis 86,400,000 and age 90,000,000 gives STALE. maxAgeMillis 0 skips the
                // check entirely.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.getPlaylist(this); // resolve
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent() updates currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // The playlist file does not exist.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null for stale, not found, I/O error, cancel or loader error. Callers tell these apart
        // through status.
        return playlist;
    }

    /**
     * Retrieves the current status of the PlaylistManager.
     *
     * @return The status of the PlaylistManager. If, for some reason,
     *         SharedPreferences is null, UNKNOWN is returned.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.LanmeVel.Radio178972.PlaylistManager",
                                                    Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The default is never used because contains() was checked first.
                String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf() throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.LanmeVel.Radio178972.PlaylistManager.";
    }

    /**
     * Sets the PlaylistManager's current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given internal file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Status is set before broadcasting because broadcastError() reads it into the STATUS
        // extra.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        // Also reached from EXPAND with SAVE_AFTER_EXPANDING. onDestroy() does not cancel the
        // loader while this status holds.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so a CANCEL during the save targets this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is what broadcastError() reads. The persisted copy is what the static getStatus()
     * helpers read, so both must change together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves a playlist status as a SharedPreferences name/value pair.
     */
    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.LanmeVel.Radio178972.PlaylistManager",
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously on the worker thread, so a getStatus() call made
                // right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that a playlist operation failed or was cancelled.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Every caller runs setStatus() first, so this reports the failure or cancel state.
        broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Retrieves the current Playlist loaded. If no playlist has been loaded
     * yet, null is returned.
     *
     * @return The Playlist corresponding to the last loaded playlist or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether a playlist is being expanded.
     *
     * @return True if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * Checks whether a playlist is being loaded or expanded.
     *
     * @return True if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    /**
     * Checks whether a playlist is being saved or expanded.
     *
     * @return True if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSaving = false;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }

        return isSaving;
    }

    /*
     * Lifecycle methods.
     */

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone so a save is not interrupted by destruction. The
        // expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles service commands sent through Intents to startService(). This
     * method is invoked on a separate worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if ("com.LanmeVel.Radio178972.PlaylistManager.action.LOAD".equals(action)) {
            // Loads a playlist file.

            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
            // Defaults to one day in milliseconds.
            long maxAgeMillis = intent.getLongExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);

                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // Notify that the playlist has been loaded.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers calling getCurrentPlaylist()
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // If playlist is null, then PlaylistLoader has not been able to load it.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
        } else if ("com.LanmeVel.Radio178972.PlaylistManager.action.EXPAND".equals(action)) {
            // Expands the current playlist.

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist currentPlaylist = Radio178972_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                String playlistId = currentPlaylist.id;
                // Data array identifiers.
                int filesRes = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesRes = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsRes = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesRes = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
                boolean saveChanges = intent.getBooleanExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // An empty name disables saving. A null name does not, and savePlaylist() then
                // reports ERROR_SAVING.
                if ("".equals(saveFileName)) {
                    saveChanges = false;
                }

                // Checked only before building. A cancel during the build is seen through
                // expander.isCancelled() below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so onStartCommand() can cancel
                            // it mid-build.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypesCodes = resources.getStringArray(trackTypesRes); // Compact codes.
                                // The current playlist's settings are carried over. The tracks
                                // come only from the resource arrays.
                                expander.currentIndex = currentPlaylist.getCurrentIndex();
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.position = currentPlaylist.position;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypesCodes).build();
                            }
                        }
                    }
                }

                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The cancel has already been reported above.
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces the source
                        // one if it plays that.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio178972_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast and moves status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveChanges) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // Nothing to expand until a playlist has been loaded or set.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.LanmeVel.Radio178972.PlaylistManager.action.SAVE".equals(action)) {
            // Saves the current playlist.

            setStatus(PlaylistStatus.SAVING);

            // With no current playlist, savePlaylist() reports ERROR_SAVING.
            savePlaylist(Radio178972_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME"));
        } else if ("com.LanmeVel.Radio178972.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Differs from other onStartCommand() implementations in that it captures CANCEL
     * actions and signals the current loader and expander to cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread while onHandleIntent() may be busy on the
        // worker thread. Catching CANCEL here lets it take effect at once instead of waiting
        // behind the queued work.
        if (intent != null && "com.LanmeVel.Radio178972.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            // Cancel current operation.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stops the service after the current intent. onDestroy() then also cancels a running
            // loader or expander.
            stopSelf();
        }

        // Keep this call even for CANCEL. IntentService queues the intent here, and
        // onHandleIntent() then ignores a CANCEL action.
        return super.onStartCommand(intent, flags, startId);
    }

}
