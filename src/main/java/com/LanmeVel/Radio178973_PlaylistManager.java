/*
 * An IntentService that loads a playlist from a file, builds an expanded copy of the current
 * playlist from string-array resources, and saves playlists. It reports every outcome through
 * local broadcasts. Load, expand and save requests run one at a time in onHandleIntent on the
 * worker thread. A cancel request is acted on earlier, in onStartCommand, where it raises flags
 * and cancels the active loader or builder. The status is written both to a volatile field and to
 * shared preferences, so the static helpers can read it from any ContextWrapper. The loaded or
 * expanded playlist is kept in a static field that other classes reach through getCurrentPlaylist
 * and setCurrentPlaylist.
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

/** Loads, expands and saves playlists in the background. */
public class Radio178973_PlaylistManager extends IntentService {
    
    /**
     * Action and broadcast names share ACTION_PREFIX, while the extras use their own
     * EXTRAS_PREFIX. PREFS_PREFIX names the shared-preferences file that holds the single
     * KEY_STATUS entry.
     */
    static final String
        ACTION_PREFIX = "com.LanmeVel.Radio178973.PlaylistManager.",
        ACTIONS_PREFIX = ACTION_PREFIX + "action.",
        BROADCASTS_PREFIX = ACTION_PREFIX + "broadcast.",
        ACTION_LOAD = ACTIONS_PREFIX + "LOAD",
        ACTION_SAVE = ACTIONS_PREFIX + "SAVE",
        ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND",
        ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL",
        ERROR = BROADCASTS_PREFIX + "ERROR",
        PLAYLIST_LOADED = BROADCASTS_PREFIX + "PLAYLIST_LOADED",
        PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED",
        PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED",
        PLAYLIST_SAVED = BROADCASTS_PREFIX + "PLAYLIST_SAVED",
        EXTRAS_PREFIX = "com.LanmeVel.PlaylistManager.extra.",
        EXTRA_STATUS = EXTRAS_PREFIX + "STATUS",
        EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME",
        EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID",
        EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING",
        
        PREFS_PREFIX = "com.LanmeVel.Radio178973.PlaylistManager",
        KEY_STATUS = "STATUS";
    
    /**
     * Holds the last status passed to setStatus, which also copies it to preferences. The fields
     * here are volatile because onStartCommand runs on the main thread while onHandleIntent runs
     * on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader did the latest load or save, so a cancel request or onDestroy can
     * stop it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the latest expansion, so a cancel request or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist outlives this service instance. It is replaced after a successful
     * load, after a successful expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Radio178973_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip its age check, so a file of any age is
        // accepted. When the extra is absent, onHandleIntent uses one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads the preferences rather than the field, so callers need no running instance of the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio178973_PlaylistManager() {
        super("Radio178973_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel reaches an operation
        // already running on the worker thread instead of waiting behind it. The intent is still
        // passed to super, which queues it, and onHandleIntent then does nothing with it.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;

                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from any source wins over a result, so a playlist that finished loading
                // is discarded in that case.
                boolean loadStopped = cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled());
                
                if (loadStopped) {
                    // loadPlaylist returns null on cancellation without touching the status, so
                    // CANCELLED_LOADING is set only here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    //Success
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(i);
                    }
                } else {
                    //Fail
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Takes a local copy, so a setCurrentPlaylist call made during the expansion does
                // not change the source playlist.
                Playlist savedPlaylist = currentPlaylist;
                
                if (savedPlaylist != null) {
                    String playlistId = savedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename with the flag set
                    // still attempts a save, which savePlaylist rejects with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist newPlaylist;
                    Resources resources;
                    // Starts from the cancel flag, so a cancel that arrived before this request
                    // skips building entirely and is reported at once.
                    boolean error = cancelled;

                    if (error) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        newPlaylist = null;
                    } else if ((savedPlaylist != null)
                            && ((resources = getResources()) != null)) {
                        expander = new Playlist.PlaylistBuilder(
                            savedPlaylist.id, savedPlaylist.name);
                        
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The builder only takes id and name, so the remaining settings are
                            // carried over from the loaded playlist.
                            expander.currentIndex = savedPlaylist.getCurrentIndex();
                            expander.shuffleMode = savedPlaylist.shuffleMode;
                            expander.repeatMode = savedPlaylist.repeatMode;
                            expander.position = savedPlaylist.position;
                            newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // reported records that the early cancel was already broadcast. error is then
                    // recomputed from the builder's own cancellation during addTracks or build.
                    // For example, with cancelled true, reported is true, error becomes false and
                    // newPlaylist is null, so nothing further is sent. The last branch uses the
                    // same flag to skip a second error broadcast.
                    boolean reported = error;
                    error = !reported && expander != null && expander.isCancelled();

                    if (error) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set before the optional save. If the save runs, the status
                        // moves on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Receives the expanded playlist, which replaces the source one if it
                        // plays that.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent i;

                        //Success
                        if (newPlaylist != null) {
                            i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            
                            localBroadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, savePlaylistFilename);
                        }
                    } else if (!reported) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static playlist holds when this request runs. With nothing
                // loaded, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    private void savePlaylist(Playlist newPlaylist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // creating a loader.
        if ((newPlaylist == null) || ((filename == null) || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy can see that a save is in progress.
        loader = new Playlist.PlaylistLoader(newPlaylist);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable or loading was stopped.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader per call means each load starts without any cancellation left over from
        // an earlier loader.
        loader = new Playlist.PlaylistLoader();
        long i;
        
        if (loader != null) {
            try {
                // now is taken before loading, and the age is measured from it. For example, with
                // maxAgeMillis 86400000 and a file timestamp 90000000 ms earlier, i is 90000000,
                // which exceeds the limit, so the result is STALE. A timestamp later than now
                // makes i negative, which also counts as STALE.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                // Cancellation or failure without an exception returns null. A failure sets
                // ERROR_LOADING; a cancellation leaves the status unchanged.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                i = now - loader.timestamp;
                if ((maxAgeMillis > 0)
                    && ((i < 0) || (i > maxAgeMillis))
                ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is told about the playlist before the caller
                // broadcasts PLAYLIST_LOADED.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus called from another component sees the new
        // value once this returns.
        putStatusPreference(KEY_STATUS, status);
    }
    
    private void putStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so each caller sets the status first. The filename and
        // playlist id are added only when they are non-null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the preferences file does not yet hold a status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX, MODE_PRIVATE);
        
        if ((prefs != null)
            && prefs.contains(KEY_STATUS)
        ) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled on destruction, but a loader left in place by a save is
        // not cancelled while the status is SAVING, so the save can finish. An unfinished builder
        // is always cancelled.
        if (    status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
