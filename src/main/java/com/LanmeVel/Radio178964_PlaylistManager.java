/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent's action and moves through statuses with setStatus. setStatus keeps the status in a field
 * and also writes it to private shared preferences, so other components can poll it through
 * readStatus and the is… helpers. A successful load or expand becomes the static current playlist,
 * which later expand and save requests read. Cancel intents are caught in onStartCommand on the
 * main thread, which sets a flag and marks the active loader or builder cancelled for the worker
 * to notice.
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
 * Handles playlists.
 */
public class Radio178964_PlaylistManager extends IntentService {
    /**
     * Preference file holding only the "STATUS" key, whose value is the name of a PlaylistStatus
     * constant.
     */
    private static final String PREFERENCE_FILE = "com.LanmeVel.Radio178964.PlaylistManager";
    /**
     * Extra keys use this prefix, which differs from the action and broadcast prefix returned by
     * getActionPrefix, so senders and receivers must build keys from the matching one.
     */
    private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.";
    /**
     * Default maximum playlist age when a LOAD intent carries no age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000.
     */
    private static final long MILLISECS_IN_A_DAY = 86400000L;

    /**
     * Static, so it outlives any one service instance while the process lives and is shared with
     * callers through the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile so a cancel issued on the main thread reaches the loader the worker thread is
     * using.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only set to true, in onStartCommand; nothing in this class sets it back, so later LOAD or
     * EXPAND intents on the same instance report cancellation.
     */
    private volatile boolean cancelled;

    // -----------------------------------------------------------------------------
     // Constructors
    // -----------------------------------------------------------------------------

    public Radio178964_PlaylistManager() {
        // The name labels the worker thread; this initial UNKNOWN is held only in memory and is
        // not written to preferences.
        super("Radio178964_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    // -----------------------------------------------------------------------------
     // Getters and setters
    // -----------------------------------------------------------------------------

    public static String getActionPrefix() {
        // Shared prefix for actions and broadcasts, e.g. the load action is this prefix followed
        // by "action.LOAD".
        return "com.LanmeVel.Radio178964.PlaylistManager.";
    }

    // -----------------------------------------------------------------------------
     // Class methods
    // -----------------------------------------------------------------------------

    /** Sets the current playlist */
    static void setCurrentPlaylist(Playlist playlist) {
        // Unsynchronized; onHandleIntent writes it on the worker thread after a load or an expand.
        Radio178964_PlaylistManager.currentPlaylist = playlist;
    }

    /** Gets the current playlist */
    static Playlist getCurrentPlaylist() {
        return Radio178964_PlaylistManager.currentPlaylist;
    }

    /** Gets the playlist's status */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name;
            // the contains check means the default is read only as a fallback.
            if (settings.contains("STATUS")) result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Checks if the playlist is being expanded */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored value, which persists after the service stops, so a status left at
        // EXPANDING stays so until the next setStatus.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /** Checks if the playlist is being loaded or expanded */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /** Checks if the playlist is being saved or expanded */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
    }

    /** Creates an intent to load a playlist */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent addressed to this service class, carrying the load action.
        Intent result = new Intent(
            getActionPrefix() + "action.LOAD",
            null,
            context,
            Radio178964_PlaylistManager.class
        );
        result.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        // An age of 0 disables the age check in loadPlaylist, since any maxAgeMilliSecs <= 0
        // accepts the file whatever its age.
        result.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    // -----------------------------------------------------------------------------
     // Private methods
    // -----------------------------------------------------------------------------

    /** Stores the playlist's status */
    private void storeStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so the stored status is in place before the caller goes on
        // to broadcast.
        SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
    	}
    }

    /** Sets the current status */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy; the stored copy feeds readStatus.
        this.status = status;
        storeStatus("STATUS", status);
    }

    /** Broadcast message that error occurred */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status lets receivers tell which operation failed and how.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
        // Null values are left out, so receivers get null from getStringExtra for them.
        if (fileName != null) intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /** Broadcast message that the playlist was saved */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        
    }

    /** Loads a playlist */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;
        // A new loader per call replaces the field, so a cancel always reaches the loader now in
        // use.
        playlistFile = new Playlist.PlaylistLoader(); 
        if (playlistFile != null) {
            try {
                // Taken before the load, so time spent loading is not added to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // If open was cancelled, the status stays as set by the caller (LOADING); if it
                // failed, the status becomes ERROR_LOADING. Either way null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long dateModified = playlistFile.timestamp;
                    long age = now - dateModified;
                    // Example: maxAge 86,400,000 and a file modified two hours ago gives age
                    // 7,200,000, which is FRESH; a timestamp in the future gives a negative age,
                    // which is STALE.
                    if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return result;
    }

    /** Saves the current playlist */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips straight to the error path below.
        if ((playlist != null) && (fileName != null) && !("".equals(fileName))) {
            // SAVING also tells onDestroy to leave the loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;
    		try {
    		    playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps the success path clear of the error report below.
                return;
    		} catch (IOException exc) {
    		    exc.printStackTrace();
    		    // publish error intent
    		}
        }
        // Reached for invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // -----------------------------------------------------------------------------
     // Overrides
    // -----------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; every broadcast in this class goes through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; otherwise a pending or running loader is marked
        // cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expansion is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here because queued intents reach onHandleIntent only after the
            // current one finishes, which would be too late to stop it.
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included, which onHandleIntent then passes over.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the file name is checked, so even an invalid request
                // shows LOADING until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sets 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", MILLISECS_IN_A_DAY);
                if ((fileName != null) && !("".equals(fileName))) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked before the result is used, so a playlist loaded just
                    // before a cancel is discarded.
                    if (cancelled 
                        || ((playlistFile != null) && playlistFile.isCancelled()) 
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }    
                    // A null result carries the status left by loadPlaylist: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if open was cancelled.
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(newPlaylist);
                            playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                            playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name carried here tells receivers why no playlist came back.
                        playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
                        playlistLoadedIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // Null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so a missing
                // playlist still passes through EXPANDING on its way to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;

                Playlist newPlaylist = null;
                final Resources resources;
                Playlist currentPlaylist = getCurrentPlaylist();

                String playlistId = null; 
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Missing resource IDs default to 0.
                    filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A save needs the flag set and a name other than "". A null name passes the
                    // empty check, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
                    // The cancel flag is checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else
                    if (currentPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder takes id and name from the current playlist, so only the
                            // tracks change.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                // Each ID must name a string-array resource; the four arrays go to
                                // addTracks in this order.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                newPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after build, so a cancel during expansion wins over a built playlist.
                if (((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if (newPlaylist != null) {
                    // EXPANDED is stored before AudioService is told and before the broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which replaces the source one
                    // if it plays that. The expanded one becomes current just below.
                    AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes current before the broadcast so receivers read the expanded
                            // playlist.
                            setCurrentPlaylist(newPlaylist);
                            playlistExpandedIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
                            this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                       }
                    // The save runs after the expanded broadcast, moving the status on to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(newPlaylist, fileName);
                } else {
                    // Reached when no playlist was built, for instance when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }    
            } else
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this point; savePlaylist sets SAVING again
                // itself.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
            } else
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
