/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can poll it through the static
 * readStatus-based helpers without binding to the service. A load fills the static
 * currentPlaylist, which a later expand request reads, rebuilds from string-array resources and
 * replaces, optionally saving the result; a save request writes whatever currentPlaylist holds. A
 * cancel request is caught in onStartCommand on the main thread, where it sets a shared volatile
 * flag and cancels the active loader or builder so the worker's next checks report a cancelled
 * status.
 */
package com.LanmeVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.LanmeVel.Playlist.PlaylistBuilder;
import com.LanmeVel.Playlist.PlaylistLoader;
import com.LanmeVel.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager extends IntentService {

    /**
     * Base for the broadcast action names below; getPrefix exposes it so receivers can build the
     * same names.
     */
    private static final String prefix = "com.LanmeVel.Shoutcastradio_1611567725_a2815c5b3e.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";
    private static final String ACTION_LOAD = "com.LanmeVel.Shoutcastradio_1611567725_a2815c5b3e.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.LanmeVel.Shoutcastradio_1611567725_a2815c5b3e.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.LanmeVel.Shoutcastradio_1611567725_a2815c5b3e.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.LanmeVel.Shoutcastradio_1611567725_a2815c5b3e.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.LanmeVel.Shoutcastradio_1611567725_a2815c5b3e.PlaylistManager";
    /**
     * Used when a load intent carries no max-age extra: 86400000 ms is 24 hours, so a playlist
     * saved 25 hours earlier would be rejected as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = prefix + "broadcast.ERROR";
    /**
     * Static, so it outlives any one service instance: a load fills it, an expand request reads
     * and replaces it, a save request writes it, and the static accessors let other code set or
     * read it directly.
     */
    private static Playlist currentPlaylist;
    /**
     * Broadcast manager used for broadcasting results.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current playlist status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loads and saves playlists.
     */
    private volatile PlaylistLoader loader;
    /**
     * Builds playlists.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Used to let the loading and expanding threads know that this service has been cancelled.
     */
    private volatile boolean cancelled;

    public Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager() {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super("Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager");
    }

    /**
     * Create the intent to load a playlist, passing it any required arguments.
     * @param filename The name of the file to load the playlist from.
     * @param context A context within which to create the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Naming the component class makes the intent explicit, so startService delivers it to
        // this service, which routes it by the LOAD action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the saved playlist however old it is, instead
        // of the 24-hour default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from a file.
     * Returns the playlist, if successful, or null, if not.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy, which run on the
        // main thread, can mark this loader cancelled while it works.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Attempt to load the playlist
                long currentTimeMillis = System.currentTimeMillis();
                // The clock was read just before this call, so time spent loading does not add to
                // the computed age.
                loader.load(this, filename);

                // If not cancelled...
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For maxAgeMillis 86400000 and a stored timestamp 3600000 ms before the clock
                    // reading, age is 3600000 and the playlist is accepted.
                    long age = currentTimeMillis - loader.timestamp;

                    // A max age of zero or less skips the age check; otherwise a negative age,
                    // meaning a timestamp later than now, counts as stale just as one older than
                    // the limit does.
                    if ((maxAgeMillis <= 0L) ||
                            ((age >= 0) && (age <= maxAgeMillis))) {
                        // Only this branch gives a non-null result; a stale, failed or missing
                        // file sets a status saying why, while a cancelled load leaves the status
                        // at LOADING for the caller's cancellation check.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    // Otherwise, the playlist exists, but is stale
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            // If the playlist file does not exist...
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file is told apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            // If some other error occurs while loading the playlist file...
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the last stored playlist status, or UNKNOWN if there is none.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returned when the preferences hold no status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string is an enum name written by putStatus, and valueOf turns it
                // back into the constant.
                result = PlaylistStatus.valueOf(statusString);
            }
        }

        return result;
    }

    public static String getPrefix() {
        return prefix;
    }

    /**
     * Sets the shared playlist that expand and save requests act on, without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the current playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false unless save returns without an IOException, so each path that skips or fails
        // saving ends in the error report below.
        boolean success = false;

        // Only save if there is a playlist and a filename to save it with
        if ((playlist != null) &&
            (filename != null) &&
            (!"".equals(filename))) {
            // Update status
            setStatus(PlaylistStatus.SAVING);

            // Create a loader to save it
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // Save the playlist to a file
                    loader.save(this, filename);

                    // If saving succeeded...
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    broadcastSaved(filename);
                    success = true;
                }
                // If saving fails...
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // If saving failed, report an error
        if (!success) {
            // A null filename is left out of the error broadcast, since broadcastError adds it
            // only when non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of playlist operations.
     */
    private void setStatus(PlaylistStatus s) {
        // The field feeds broadcast extras and onDestroy's check; the preference copy is what the
        // static helpers read from other components.
        status = s;
        putStatus(KEY_STATUS, s);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast runs.
                prefEdit.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name, which tells receivers which operation
     * failed or was cancelled; callers pass a filename for load and save errors and a uid for
     * expand errors.
     */
    private void broadcastError(String filename, String uid) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (uid != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, uid);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any component
     * with a ContextWrapper, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because a Context is needed; each broadcast helper depends on it, and
        // onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if it is still working
        // (unless a playlist is being saved).
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            // While status is SAVING the loader is left alone, so a file write under way is not
            // marked cancelled; otherwise a pending or running loader is cancelled by setting its
            // state directly.
            loader.state = LoaderState.CANCELLED;
        }

        // Cancel the expander if it is still working.
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            // The builder is stopped through its own cancel method.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; createLoadIntent passes 0, which turns
                // the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An absent or empty filename fails at once, before any loader is created.
                if ((filename == null) || ("".equals(filename))) {
                    // No filename to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // If cancelled,...
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        // Cancellation outranks the result: the onStartCommand flag or a cancelled
                        // loader or builder turns the outcome into CANCELLED_LOADING even if a
                        // playlist was read and FRESH was set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // Otherwise, if not cancelled... 
                    else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a later expand
                            // request works on this one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get the id and filename; the playlist itself is reached
                            // through getCurrentPlaylist.
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist left by the last successful load or expand, or
                // set through setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String uid = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Absent resource-id extras read as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes this check and makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Abort expanding the playlist if this service has been cancelled
                    if (cancelled) {
                        // A cancel that arrived before this request ran stops it before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uid);
                        return;
                    }
                    // Otherwise, if not...
                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder keeps the id and name.
                            expander = new PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // The owner class name is copied separately because the builder is
                                // given only the id and name.
                                expander.ownerClassName = playlist.ownerClassName;

                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // If expansion is aborted by cancellation, broadcast an error
                    if ((expander != null) && expander.isCancelled()) {
                        // A builder cancelled during addTracks or build is reported as cancelled
                        // even if it produced a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, uid);
                    }
                    // Otherwise, if not aborted...
                    else if (!cancelled) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the broadcast and
                            // before it replaces currentPlaylist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            if (saveAfterExpanding) {
                                // Saving runs on the same worker thread after the EXPANDED
                                // broadcast, so receivers see PLAYLIST_EXPANDED followed by
                                // PLAYLIST_SAVED or an error.
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            // A null result, as when getResources returned null, counts as an
                            // expansion error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, uid);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor uid.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If cancelling the service...
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread as soon as the intent arrives, before it is queued, so
            // the flag and the cancellations reach the request the worker is running now.
            cancelled = true;

            // Cancel the loader and the expander, if there are any
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service; IntentService then stops its worker looper in onDestroy,
            // so queued requests not yet started are not handled.
            stopSelf();
        }

        // super still queues the intent, so a cancel intent that reaches onHandleIntent falls
        // through with no action.
        return super.onStartCommand(intent, flags, startId);
    }
}
