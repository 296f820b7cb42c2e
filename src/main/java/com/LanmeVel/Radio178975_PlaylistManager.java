/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast. CANCEL requests are handled earlier, in
 * onStartCommand on the main thread. Each step writes its status both to a field and to a private
 * SharedPreferences file, so the static getStatus, isLoading, isSaving and isExpanding helpers can
 * read progress from any component. The static lastPlaylist links requests together: a successful
 * LOAD stores it, EXPAND rebuilds and replaces it, and SAVE writes it to a file. The cancel flag,
 * loader and expander fields are shared between the main thread and the worker thread.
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
 * An {@link IntentService} subclass for handling asynchronous Playlist tasks in
 * a background thread. Status is saved in a {@link SharedPreferences} file so
 * other components can find out what this Service is doing.
 */
public class Radio178975_PlaylistManager extends IntentService {

    /**
     * The status is persisted under this file and key so that it outlives a single service
     * instance; saveStatus writes it and getStatus reads it.
     */
    private static final String SHARED_PREFS_FILE_NAME = "com.LanmeVel.Radio178975.PlaylistManager";
    private static final String STATUS_SHARED_PREFS_KEY = "STATUS";

    /**
     * This is static, so it survives across service instances within the process, and it is the
     * only playlist that EXPAND and SAVE operate on.
     */
    private static Playlist lastPlaylist = null;

    /**
     * This is assigned in onCreate, so every broadcast helper depends on onCreate having run
     * first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent works with them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * onStartCommand sets this on CANCEL, and nothing in this class sets it back to false, so it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * This is an in-memory copy of the persisted status, which broadcastError copies into its
     * STATUS extra and onDestroy checks.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio178975_PlaylistManager() {
            // IntentService uses this name for its worker thread.
            super(Radio178975_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the prefix used by the actions of this service.
     */
    public static String getPrefix() {
            // Each action and broadcast string in this class starts with this prefix.
            return "com.LanmeVel.Radio178975.PlaylistManager.";
    }

    /**
     * Returns an Intent for loading a playlist file without checking its age.
     * The results are sent as local broadcasts.
     * 
     * @param context
     *            the parent context
     * @param filename
     *            the playlist file name
     * @return the constructed Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
            // A max age of 0 disables the age check in loadPlaylist; if the extra were left out,
            // onHandleIntent would fall back to 86400000 ms, which is 24 hours.
            Intent intent = new Intent("com.LanmeVel.Radio178975.PlaylistManager.action.LOAD", null, context,
                            Radio178975_PlaylistManager.class);
            intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);

            return intent;
    }

    /**
     * Loads a playlist from a given file.
     * 
     * @param filename
     *            the file name
     * @param maxAgeMS
     *            the maximum age of the file, or 0 for any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {

            // This stays null unless the file loads and passes the age check, and null tells
            // onHandleIntent to broadcast PLAYLIST_NOT_LOADED.
            Playlist playlist = null;

            // The loader is stored in the field, not a local, so that a CANCEL arriving on the
            // main thread or onDestroy can mark this load cancelled.
            loader = new Playlist.PlaylistLoader();
            if (loader == null) {
                    return null;
            }

            try {
                    // The clock is read before the load starts, so the age is measured against the
                    // moment the request began.
                    long millis = System.currentTimeMillis();
                    loader.load(this, filename);
                    // If open ends cancelled without throwing, the caller's status is left in
                    // place and null is returned. A failure without throwing sets ERROR_LOADING.
                    if (!loader.isCancelled() && !loader.isFailed()) {
                            // For example, with maxAgeMS 86400000 and a timestamp 90000000 ms old,
                            // diff is greater than maxAgeMS, so refresh becomes true and the
                            // result is STALE. A negative diff means the timestamp is in the
                            // future, and that also counts as stale.
                            long lastModified = loader.timestamp;
                            long diff = millis - lastModified;
                            boolean refresh = false;
                            // A max age of zero or less accepts a file of any age.
                            if (maxAgeMS <= 0) {

                            } else if (diff < 0) {
                                    refresh = true;
                            } else if (diff > maxAgeMS) {
                                    refresh = true;
                            }

                            if (refresh) {
                                    // In this case null is returned, so the caller sends
                                    // PLAYLIST_NOT_LOADED with STATUS set to STALE.
                                    setStatus(PlaylistStatus.STALE);

                            } else {

                                    // AudioService is notified here, before onHandleIntent sends
                                    // the PLAYLIST_LOADED broadcast.
                                    playlist = this.loader.getPlaylist(this);
                                    this.setStatus(PlaylistStatus.FRESH);
                                    AudioService.onPlaylistLoaded(playlist);
                            }
                    } else if (loader.isFailed()) {
                            this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }

            } catch (FileNotFoundException e) {
                    // FileNotFoundException extends IOException, so it has to be caught first for
                    // NOT_FOUND to be told apart from ERROR_LOADING.
                    playlist = null;
                    this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                    playlist = null;
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    e.printStackTrace();
            }

            return playlist;
    }

    /**
     * This reads the persisted status and returns UNKNOWN when the key is absent. valueOf throws
     * if the stored string is not an enum constant name, but setStatus only ever stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = context.getSharedPreferences(
                            SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
            String key = STATUS_SHARED_PREFS_KEY;
            String defaultStatus = status.name();
            if ((prefs != null) && prefs.contains(key)) {
                    status = PlaylistStatus.valueOf(prefs.getString(key,
                                    defaultStatus));
            }
            return status;
    }

    /**
     * This lets other code set the playlist that the next EXPAND or SAVE request will use.
     */
    static void setLastPlaylist(Playlist playlist) {
            lastPlaylist = playlist;
    }

    /**
     * Saves a playlist into a given file.
     * 
     * @param playlist
     *            the playlist
     * @param filename
     *            the file name
     */
    private void savePlaylist(Playlist playlist, String filename) {
            // If filename is null, broadcastError leaves out the FILENAME extra.
            if (playlist == null || filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                    return;
            }

            // While the status is SAVING, onDestroy does not cancel the loader, so a save that has
            // started is allowed to finish.
            setStatus(PlaylistStatus.SAVING);

            // The loader is wrapped around the given playlist and replaces the field, so any
            // loader left over from a LOAD request is dropped.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                    return;
            }

            try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The broadcast is sent only after save returns without an IOException.
                    broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                    e.printStackTrace();
            }
    }

    static Playlist getLastPlaylist() {
            return lastPlaylist;
    }

    /**
     * Updates the status attribute, and also saves it in a private
     * SharedPreferences file, so the state is not lost in-between Intent
     * launches.
     * 
     * @param status
     *            the status
     */
    private void setStatus(PlaylistStatus status) {
            // The field is set before the write, so broadcastError and onDestroy see the new value
            // even while the preferences write is still in progress.
            this.status = status;
            this.saveStatus(STATUS_SHARED_PREFS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {

            Intent intent = new Intent();

            {
                    // This broadcast carries only the file name, not the playlist id.
                    intent.setAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
            }

            broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, other components calling getStatus
     * see the new value.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME,
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                    SharedPreferences.Editor prefsEd = prefs.edit();
                    if (prefsEd != null) {
                            String value = status.name();
                            prefsEd.putString(statusKey, value);
                            prefsEd.commit();
                    }
            }
    }

    /**
     * STATUS comes from the current field, so every caller sets the status before calling this.
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

            Intent intent = new Intent();

            {
                    intent.setAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", this.status.name());
                    if (filename != null) {
                            intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
                    }

                    if (playlistId != null) {
                            intent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
                    }
            }

            broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
            // This is true only for EXPANDING.
            PlaylistStatus status = getStatus(context);
            return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            // EXPANDING also counts as loading here.
            return status == PlaylistStatus.LOADING
                            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            // EXPANDING also counts as saving here.
            return status == PlaylistStatus.SAVING
                            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
            super.onCreate();
            // This runs before any intent is handled, so broadcastManager is set before
            // onHandleIntent uses it.
            broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
            // Unless a save is under way, a loader that is pending or running is cancelled by
            // setting its state directly. A running expander is always cancelled.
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

    @Override
    protected void onHandleIntent(Intent intent) {
            if (intent == null) {
                    return;
            }
            String action = intent.getAction();
            if ("com.LanmeVel.Radio178975.PlaylistManager.action.LOAD".equals(action)) {
                    // LOADING is set first so that isLoading reports true while the file is being
                    // read.
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent
                                    .getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
                    // When the extra is missing, the default is 86400000 ms, which is one day;
                    // createLoadIntent always passes 0.
                    long maxAgeMS = intent.getLongExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    86400000L);
                    if (filename == null || "".equals(filename)) {
                            this.setStatus(PlaylistStatus.ERROR_LOADING);
                            this.broadcastError(filename, null);
                    } else {
                            // loadPlaylist has already set FRESH, STALE, NOT_FOUND or
                            // ERROR_LOADING, unless it ended cancelled.
                            Playlist playlist = this.loadPlaylist(filename, maxAgeMS);
                            // Cancellation takes priority over the load result and replaces the
                            // status set by loadPlaylist. The expander check can also match a
                            // builder left over from an earlier EXPAND in this same instance.
                            if (cancelled || (loader != null && loader.isCancelled())
                                            || (expander != null && expander.isCancelled())) {
                                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                                    this.broadcastError(filename, null);
                                    return;
                            }
                            if (playlist != null) {
                                    if (playlist != null) {
                                            Intent red = new Intent();
                                            red.setAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                            red.addCategory(Intent.CATEGORY_DEFAULT);

                                            // Storing the playlist here is what gives later EXPAND
                                            // and SAVE requests something to work on.
                                            lastPlaylist = playlist;
                                            red.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
                                                            filename);
                                            red.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID",
                                                            playlist.id);

                                            broadcastManager.sendBroadcast(red);
                                    }
                            } else {
                                    Intent red = new Intent();
                                    red.setAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                    red.addCategory(Intent.CATEGORY_DEFAULT);
                                    // STATUS tells receivers why the playlist was not loaded, for
                                    // example STALE or NOT_FOUND.
                                    red.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", this.status.name());
                                    red.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
                                    broadcastManager.sendBroadcast(red);
                            }
                    }

            } else if ("com.LanmeVel.Radio178975.PlaylistManager.action.EXPAND".equals(action)) {
                    // EXPAND rebuilds lastPlaylist's tracks from four string-array resources whose
                    // ids are passed as extras.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = lastPlaylist;
                    // Without an earlier LOAD or setLastPlaylist there is nothing to expand, so
                    // the error is broadcast with neither a file name nor an id.
                    if (playlist == null) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, null);
                            return;
                    }
                    String playlistId = playlist.id;
                    String[] files, titles, descriptions, trackTypes = null;
                    // Each resource id defaults to 0 when its extra is missing, so callers provide
                    // all four.
                    int filesResId = intent.getIntExtra(
                                    "com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                                    "com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                                    "com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                                    "com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent
                                    .getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
                    // A null filename counts as not empty here, so SAVE_AFTER_EXPANDING alone
                    // decides. savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = !"".equals(filename);
                    save = save
                                    && intent
                                                    .getBooleanExtra(
                                                                    "com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                    false);

                    Playlist expanded = null;
                    // A CANCEL received earlier in this instance stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlist.id);
                            return;
                    } else {

                            Resources res = getResources();
                            if (res != null) {

                                    // The builder keeps the old id and name and copies the current
                                    // index, shuffle mode, repeat mode and position, so playback
                                    // state carries over into the rebuilt playlist.
                                    expander = new Playlist.PlaylistBuilder(playlist.id,
                                                    playlist.name);
                                    if (expander != null) {
                                            files = res.getStringArray(filesResId);
                                            titles = res.getStringArray(titlesResId);
                                            descriptions = res.getStringArray(descriptionsResId);
                                            trackTypes = res.getStringArray(trackTypesResId);

                                            expander.currentIndex = playlist.getCurrentIndex();
                                            expander.shuffleMode = playlist.shuffleMode;
                                            expander.repeatMode = playlist.repeatMode;
                                            expander.position = playlist.position;

                                            expanded = expander.addTracks(files, titles, descriptions,
                                                            trackTypes).build();
                                    }
                            }

                    }

                    // Cancelled while expanding
                    if (expander != null && expander.isCancelled()) {
                            // cancel() on the main thread can set this while addTracks or build is
                            // running.
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                    }

                    if (expanded != null) {

                            // The order is: status EXPANDED, then AudioService is notified, then
                            // lastPlaylist is replaced and the broadcast is sent.
                            this.setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                    Intent red = new Intent();
                                    red.setAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    red.addCategory(Intent.CATEGORY_DEFAULT);

                                    lastPlaylist = expanded;
                                    red.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID",
                                                    expanded.id);

                                    broadcastManager.sendBroadcast(red);
                            }

                            if (save) {
                                    // Saving moves the status through SAVING to SAVED or
                                    // ERROR_SAVING, so after a save the final status is not
                                    // EXPANDED.
                                    this.savePlaylist(expanded, filename);
                            }

                    } else {
                            // expanded stays null when getResources returned null or build
                            // produced nothing.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                    }

            } else if ("com.LanmeVel.Radio178975.PlaylistManager.action.SAVE".equals(action)) {

                    // If lastPlaylist is null, savePlaylist changes this to ERROR_SAVING and
                    // broadcasts an error.
                    setStatus(PlaylistStatus.SAVING);

                    Playlist playlist = lastPlaylist;

                    String filename = intent
                                    .getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");

                    this.savePlaylist(playlist, filename);

            } else if ("com.LanmeVel.Radio178975.PlaylistManager.action.CANCEL".equals(action)) {
                    // Handled in onStartCommand
            }
    }

    /**
     * Handles cancel Intents as soon as they arrive, then lets the superclass
     * handle the {@link Intent}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // onStartCommand runs on the main thread as soon as the intent arrives, before it is
            // queued, so CANCEL can reach work already running on the worker thread. The queued
            // CANCEL then does nothing in onHandleIntent.
            if (intent != null
                            && "com.LanmeVel.Radio178975.PlaylistManager.action.CANCEL".equals(intent
                                            .getAction())) {
                    cancelled = true;
                    if (loader != null) {
                            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                            expander.cancel();
                    }
                    // Stopping the service leads to onDestroy, which cancels a loader or expander
                    // that is still pending or running.
                    stopSelf();
            }
            return super.onStartCommand(intent, flags, startId);
    }

}
