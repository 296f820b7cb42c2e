package com.LanmeVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists (load, expand & save) through an IntentService.
 */
public class Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager extends IntentService {

    // Playlist content-related intent extras
    public static final String EXTRA_PLAYLIST_ID = "com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.LanmeVel.PlaylistManager.extra.FILENAME";
    // Intent extras (only used when loading playlists)
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Intent extras (only used when expanding playlists)
    public static final String EXTRA_FILES_RES_ID = "com.LanmeVel.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Actions for intents that can be broadcasted to clients of this Service
    public static final String BROADCAST_PLAYLIST_LOADED = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.ERROR";
    // Obtains the PlaylistStatus when loading, expanding or saving the playlist doesn't occur as expected
    public static final String EXTRA_STATUS = "com.LanmeVel.PlaylistManager.extra.STATUS";
    // 'Load playlist' action
    private static final String ACTION_LOAD_PLAYLIST = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.action.LOAD";
    // 'Expand playlist' action
    private static final String ACTION_EXPAND_PLAYLIST = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.action.EXPAND";
    // 'Save playlist' action
    private static final String ACTION_SAVE_PLAYLIST = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.action.SAVE";
    // 'Cancel' action
    private static final String ACTION_CANCEL = "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.action.CANCEL";
    // Key under which the last status is persisted in the SharedPreferences
    private static final String PREF_STATUS = "STATUS";
    // PlaylistLoader can be used to save a playlist to, or load one from, (internal) storage
    private volatile Playlist.PlaylistLoader fileHandler;
    // PlaylistBuilder can be used to expand any playlist
    private volatile Playlist.PlaylistBuilder expander;
    // The playlist that has last been loaded or expanded
    private static Playlist loadedPlaylist;
    // The last status, also persisted in the SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // If the playlist should be saved, this indicates whether it should be done after expanding
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Flag set from onStartCommand() to indicate to ongoing operations that they should cancel themselves
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name labels the worker thread. IntentService handles queued intents one at a time on
     * that thread, so load, expand and save never overlap within one instance.
     */
    public Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager() {
        super("Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     *
     * @param context
     * @param filename
     * @return {@link android.content.Intent}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so these loads accept a file of
        // any age. Without this extra, onHandleIntent falls back to one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads the playlist located in the specified file, stored in the application internal storage
     * directory.
     *
     * @param filename Name of the file in which the {@link Playlist} is stored.
     * @return The playlist loaded. If something goes wrong or no playlist is found/loaded, null
     * will be returned instead.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if(fileHandler != null) {
            try {
                long currentMilliseconds = System.currentTimeMillis();
                fileHandler.load(this, filename);
                // A cancelled or failed open returns null. A cancelled open leaves the status at
                // LOADING, as set by onHandleIntent; a failed open sets ERROR_LOADING.
                if(fileHandler.isFailed() && !fileHandler.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(fileHandler.isCancelled() || fileHandler.isFailed())
                    return playlist;
                // Example: with maxAgeMillisecs 86,400,000 (one day), a file written 90,000,000 ms
                // ago is STALE. A timestamp later than now gives a negative age, which is also
                // STALE. A max age of 0 or less skips the check.
                long ageInMilliseconds = currentMilliseconds - fileHandler.timestamp;
                if(maxAgeMillisecs > 0L &&
                        (ageInMilliseconds < 0L || ageInMilliseconds > maxAgeMillisecs)) {
                    // The playlist is too old or from the future.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;    // Return null
                }
                playlist = fileHandler.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or this will not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // fileHandler != null
        return playlist;
    } // loadPlaylist()

    /**
     * Provides the {@link Playlist} last loaded.
     *
     * @return The {@link Playlist} last loaded.
     */
    static Playlist getLoadedPlaylist() {
        // The field is static, so the playlist outlives this service instance and is shared with
        // every caller. It is null until a load, an expand or setLoadedPlaylist sets it.
        return loadedPlaylist;
    }

    /**
     * Saves the playlist specified at the specified location in storage.
     *
     * @param playlist The playlist to save. If null, nothing will happen (and the 'ERROR_SAVING'
     *                 status flag will be set.)
     * @param filename The name of the file in which the playlist should be stored. If null or an
     *                 empty String, nothing will happen (and the 'ERROR_SAVING' status flag will be
     *                 set.)
     * @see PlaylistStatus
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input never reaches the loader. A null filename is left out of the error
        // broadcast.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        } else {
            // SAVING is persisted before writing so that isSavingOrExpanding reports the save
            // while it runs. onDestroy also leaves the loader alone while in this state.
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if(fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String) null);
                }
            }
        }
    } // savePlaylist()

    /**
     * Expands the playlist last loaded with {@link AudioItem} objects that are specified in the
     * Intent that has started this method, broadcasts the result and saves the expanded playlist
     * if requested.
     *
     * @param intent The {@link android.content.Intent} that was used to start this method. It
     *               should contain as extras: <ul>
     *               <li>The resource ID of the String array resource for the files
     *               corresponding to the {@link AudioItem}s</li>
     *               <li>The resource ID of the String array resource for the
     *               {@link AudioItem#title} properties</li>
     *               <li>The resource ID of the String array resource for the
     *               {@link AudioItem#description} properties</li>
     *               <li>The resource ID of the String array resource for the track types</li>
     *               <li>The filename under which the expanded playlist needs to be stored (may be
     *               null or empty to avoid persisting the playlist to storage)</li>
     *               <li>EXTRA_SAVE_AFTER_EXPANDING</li>
     *               </ul>
     * @return The expanded version of the playlist last loaded. If something goes wrong, null
     * will be returned instead.
     */
    private Playlist expandPlaylist(Intent intent) {
        // Expanding always starts from loadedPlaylist. Without one, the error broadcast carries
        // neither a filename nor an ID.
        if(loadedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, (String)null);
            return null;
        }

        // The ID of the playlist before expanding
        String playlistId = loadedPlaylist.id;
        // playlistId keeps the ID from before expansion, because loadedPlaylist is replaced on
        // success. Every error broadcast below uses it.
        Playlist expandedPlaylist = null;

        // Try to resolve all Resources for AudioItems in the playlist.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        // The titles that will be attached to the items in the playlist
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        // The descriptions that will be attached to the items in the playlist
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        // The types for the tracks that will be attached to the items in the playlist
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        // Retrieve the filename where to store the expanded playlist, if specified
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Whether the playlist should be saved after expanding
        boolean saveAfterExpanding = filename != null && !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Regardless of the previous load status, check first if the cancel flag was set
        if(cancelled) {
            // Cancellation is checked before any resources are read, so a cancel received earlier
            // skips the build.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, loadedPlaylist.id);
            return null;
        } else if (loadedPlaylist != null) {
            Resources resources = this.getResources();
            if(resources != null) {
                // Expand the playlist, i.e. transform it into a playlist with AudioItem objects
                expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                        loadedPlaylist.name);
                if(expander != null) {
                    // All four array IDs must be supplied. A missing extra defaults to 0, which
                    // getStringArray cannot resolve, so it throws Resources.NotFoundException.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Carry the settings over
                    expander.currentIndex = loadedPlaylist.getCurrentIndex();
                    expander.shuffleMode = loadedPlaylist.shuffleMode;
                    expander.repeatMode = loadedPlaylist.repeatMode;
                    expander.position = loadedPlaylist.position;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        } // loadedPlaylist != null

        // This is checked after building, so a cancel arriving during addTracks or build throws
        // away the result and returns null even when a playlist was produced.
        if(expander != null && expander.isCancelled()) {  // Allow expanding to be cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, playlistId);
            return null;
        }
        if(expandedPlaylist != null) {
            // EXPANDED is persisted before the broadcast and before the optional save. That save
            // then moves the status on to SAVING, and then to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if(expandedPlaylist != null) {
                // Broadcast the expanded playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // loadedPlaylist is replaced before its ID is read, so the broadcast carries the
                // expanded playlist's ID. Later expand and save intents work on the expanded
                // version.
                loadedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Initiate saving the newly expanded playlist if requested.
            if(saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, playlistId);
        }
        return expandedPlaylist;
    }

    /**
     * Broadcasts that the specified playlist was saved.
     *
     * @param filename The file where the playlist is stored.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Provides the persisted {@link PlaylistStatus}.
     *
     * @param contextWrapper
     * @return {@link PlaylistStatus}
     * @see PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // This reads the persisted value, so it reflects the last setStatus of any instance and
        // survives the process. It is UNKNOWN when nothing is stored. A stored name that matches
        // no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences file name must stay identical to the one in persistStatus.
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager", Context.MODE_PRIVATE);
        if(pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Provides the prefix for the actions and broadcasts of this service.
     *
     * @return The prefix of the action and broadcast names.
     */
    public static String getActionPrefix() {
        // This must match the start of the action and broadcast constants. The EXTRA_ constants
        // use a shorter prefix and do not begin with this one.
        return "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.";
    }

    /**
     * Sets the {@link PlaylistStatus} for this {@link
     * Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager} instance and persists it.
     *
     * @param status The new status.
     * @see PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // The field supplies EXTRA_STATUS in broadcasts. The persisted copy feeds the static
        // status queries.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * Persists the specified {@link PlaylistStatus}.
     *
     * @param key    A nice text key for this status update.
     * @param status The new {@link PlaylistStatus}.
     * @see PlaylistStatus
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
                "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager", Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if(edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the caller goes on
                // to broadcast. setStatus is only called from onHandleIntent paths, which run on
                // the worker thread.
                edit.commit();
            }
        }
    } // persistStatus

    /**
     * Broadcasts some error that occurred while loading, expanding or saving a playlist. Normally,
     * either one of the parameters {@code filename} and {@code playlistId} is empty; {@code filename}
     * indicates a file that can't be handled for some reason (not found, I/O exception, etc.),
     * {@code playlistId} indicates a playlist ID that can't be expanded.
     *
     * @param filename The name of the file that can't be processed for some reason, e.g. "private
     *                 bookmarks.ser".
     * @param playlistId The ID of the playlist that can't be expanded for some reason.
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS takes the current status field, so callers must call setStatus first. A
        // null filename or ID is left out of the intent rather than put as an extra.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Indicates whether a playlist is currently being saved or expanded, to avoid starting another
     * expanding/saving.
     *
     * @param contextWrapper
     * @return True if a playlist is currently being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // This relies on the persisted status. If the process dies mid-operation, SAVING or
        // EXPANDING stays stored until the next setStatus, and this keeps returning true.
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a playlist is currently being loaded or expanded, to avoid starting another
     * expanding/loading.
     *
     * @param contextWrapper
     * @return True if a playlist is currently being loaded or expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a playlist is currently being expanded, to avoid issuing multiple
     * concurrent expanding actions.
     *
     * @param contextWrapper
     * @return True if a playlist is currently being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that later expand and save intents operate on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor, because the service's Context is usable
        // only from onCreate on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the long-running loading or expanding of the playlist, if any, before the instance
     * of this class is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel any ongoing loading (unless saving) or expanding
        if(status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isPending() || fileHandler.isRunning()))
        {
            // A save in progress is never interrupted. A pending or running load is marked
            // cancelled and a pending or running expand is cancelled before the service goes away.
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, after onStartCommand has
        // queued it.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load the playlist stored in the file represented by the supplied filename
                setStatus(PlaylistStatus.LOADING);
                // Retrieve the filename where to fetch the playlist from
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Retrieve the maximum of age acceptable for the playlist (in milliseconds)
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename ends in ERROR_LOADING and an error broadcast without
                // touching the loader.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                } else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Regardless of the load status, check first if the cancel flag was set
                    if(cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
                            expander != null && expander.isCancelled())
                    {
                        // Cancellation wins over any load result, so even a playlist that was read
                        // is not stored in loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    } else if(playlist == null) {
                        // Reaching here without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING. That status goes out as EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if(playlist != null) {
                            // Broadcast the loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the base for later expand and save
                            // intents.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING is persisted before expandPlaylist runs, so isExpanding and
                // isSavingOrExpanding see it.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist last loaded
                expandPlaylist(intent);
            } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds, which may be the expanded version. A null
                // playlist ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    } // onHandleIntent()

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If cancelling was requested, cancel any ongoing loading or expanding
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so the flag
            // reaches a load or expand already running on the worker thread. The CANCEL intent
            // itself later reaches onHandleIntent and does nothing there. Once set, cancelled
            // stays true for this instance.
            cancelled = true;
            if(fileHandler != null)
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stopSelf() takes no start ID, so the service stops even if other intents are still
            // queued. onDestroy then runs its own cancellation.
            stopSelf();
        }
        // super must still be called so IntentService queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
} // class Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager
