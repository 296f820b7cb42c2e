/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued request at a time. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, which the static readStatus and is… helpers
 * read from any context. Each outcome goes out as a local broadcast carrying the filename, the
 * playlist id or the status name. A loaded or expanded playlist becomes the single static current
 * playlist and is handed to AudioService; expand and save act on that current playlist, so
 * something must set it first. Cancel intents act at once in onStartCommand on the main thread,
 * setting flags that the worker checks after its step.
 */
package com.LanmeVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio178948_PlaylistManager extends IntentService {

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Radio178948_PlaylistManager() {
        super(Radio178948_PlaylistManager.class.getSimpleName());
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread and reads or replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; the broadcasts read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    //
    // Constants
    //

    private static final String ACTION_PREFIX = "com.LanmeVel.Radio178948.PlaylistManager.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix than the actions, so receivers must use these constants
     * rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * A maximum age in milliseconds; a value of 0 turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of four string arrays, passed together to the builder's addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    //
    // Statics
    //

    // Notice: only one Playlist is managed at any given time
    private static Playlist currentPlaylist;

    /**
     * A static field with no synchronization, shared by every service instance and by other
     * classes in the package.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    //
    // Private constants
    //

    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String PREFS_KEY_STATUS = "STATUS";

    //
    // Static methods
    //

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusString = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    // Static Intent factories

    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component makes the intent start this service directly.
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio178948_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 makes the load accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    //
    // Overridden Service methods
    //

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(
        final Intent intent,
        final int flags,
        final int startId
    ) {
        // Cancel any running load or expansion right away instead of waiting in the intent queue

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            // Stopping the service quits the IntentService worker loop, so queued requests are
            // dropped; super.onStartCommand still queues this cancel intent, which onHandleIntent
            // ignores.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save in progress, so it is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to 86400000 ms, one day, only when the extra is absent;
                // createLoadIntent always puts 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename);

                    return;
                }

                // Checked after loading, so a playlist that finished loading during a cancel is
                // discarded and reported as CANCELLED_LOADING.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename);

                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so receivers that call getCurrentPlaylist see the new
                        // playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // This is whatever status loadPlaylist() left behind: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // A snapshot, so a concurrent setCurrentPlaylist does not change the playlist
                // being expanded.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    // Each missing resource id extra defaults to 0.
                    final int filesResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources r = getResources();

                        if (r != null) {
                            // Stored in the field before building so a cancel arriving through
                            // onStartCommand can reach it.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                                                   sourcePlaylist.name);
                            if (builder != null) {
                                final String[] files = r.getStringArray(filesResourceId);
                                final String[] titles = r.getStringArray(titlesResourceId);
                                final String[] descriptions = r.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = r.getStringArray(trackTypesResourceId);

                                // Carry the current playlist's settings over to the expanded one
                                builder.currentIndex = sourcePlaylist.getCurrentIndex();
                                builder.shuffleMode = sourcePlaylist.shuffleMode;
                                builder.repeatMode = sourcePlaylist.repeatMode;
                                builder.position = sourcePlaylist.position;
                                builder.ownerClassName = sourcePlaylist.ownerClassName;

                                playlist = builder
                                    .addTracks(files,
                                               titles,
                                               descriptions,
                                               trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Checked after build so a cancel during addTracks or build reports
                    // CANCELLED_EXPANDING instead of publishing a partial playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces the source
                        // one if it plays that.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same call, so the stored status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // With no current playlist there is neither a filename nor an id to report.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at this moment; a null one ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No-op: already handled in onStartCommand()
            }
        }
    }

    //
    // Private methods
    //

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Returns a playlist only when loading succeeds and it is fresh; otherwise it returns null
        // and leaves STALE, NOT_FOUND or ERROR_LOADING as the status.
        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can mark it cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so age is measured from the start of loading.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Cancelled or failed: nothing loaded
                } else {
                    long ageMillis = currentTimeMillis - loader.timestamp;

                    // Example: with a max age of 86400000 and a timestamp 100000000 ms old, age
                    // exceeds the limit and the result is STALE; a timestamp in the future gives a
                    // negative age, also STALE; a max age of 0 skips this test.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                        return playlist;
                    }

                    // getPlaylist runs only after the staleness check has passed.
                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects a missing playlist or a null or empty filename before any file access.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any load loader; onDestroy sees SAVING and leaves this one running.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename);
            }
        }
    }

    /**
     * Call this before any broadcastError or NOT_LOADED broadcast, since those read the status
     * field for their status extra.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String filename) {
        broadcastError(filename, null);
    }

    /**
     * The status extra is always present; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // LocalBroadcastManager delivers only to receivers registered within this app process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
