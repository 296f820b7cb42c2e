/*
 * Runs playlist work on a single background worker, handling one queued intent at a time: LOAD
 * reads a playlist file and checks how old its cached copy is, EXPAND builds a fuller playlist
 * from four string-array resources plus the id and name of the last playlist, and SAVE writes the
 * last playlist to a file. Each stage records a PlaylistStatus in a field and in a private
 * SharedPreferences file, so the static query helpers can report progress from any component.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. The static
 * lastPlaylist links the stages: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it.
 * Cancel requests arrive on the main thread through onStartCommand and reach the worker through
 * volatile fields.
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

public class Radio178978_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX =
            "com.LanmeVel.Radio178978.PlaylistManager.";

    public static final String EXTRA_PREFIX =
            "com.LanmeVel.PlaylistManager.extra.";

    public static final String BROADCAST_PREFIX =
            "com.LanmeVel.Radio178978.PlaylistManager.broadcast.";

    /**
     * Name of the preferences file holding the persisted status, so the status outlives this
     * service instance and can be read by readStatus without one.
     */
    private static final String STATUS_SHARED_PREFS_NAME =
            "com.LanmeVel.Radio178978.PlaylistManager";

    /**
     * The only key in that file; its value is a PlaylistStatus constant name that readStatus turns
     * back into the enum with valueOf.
     */
    private static final String STATUS_SHARED_PREFS_KEY = "STATUS";



    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while another
     * intent is still being worked on.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Maximum accepted cache age for LOAD. A value of zero or less turns the staleness check off,
     * and onHandleIntent uses one day (86400000 ms) when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";



    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";



    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    /**
     * Read only by EXPAND, which saves the expanded playlist to EXTRA_FILENAME when this is true
     * and the filename is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";



    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors. It holds the latest loaded or expanded playlist.
     */
    private static Playlist lastPlaylist;



    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel. It is also reused for saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the persisted status. sendError and the NOT_LOADED broadcast send its name, and
     * onDestroy checks it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, in onStartCommand. LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;



    public Radio178978_PlaylistManager() {
        // The name passed to the superclass names its worker thread.
        super("Radio178978_PlaylistManager");
    }




    /**
     * Returns a playlist only when the loader neither fails nor is cancelled and the cache is
     * fresh enough, and then the status becomes FRESH. Otherwise it returns null with the status
     * set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status unchanged so
     * that onHandleIntent can report the cancel.
     */
    private Playlist loadPlaylist(String filename, long cacheValidityMillis) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return result;
        }


        try {

            // Taken before load, so time spent reading the file does not count toward the cache
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                // the user explicitly or implicitly requested to cancel
                // loading, so abort the commit phase
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }

            // Example: with a validity of 86400000 and a timestamp 90000000 ms before now, the age
            // exceeds the validity, so the status is STALE and null is returned. A negative age,
            // meaning a timestamp in the future, is also treated as stale.
            long cacheAge = now - loader.timestamp;

            if ((cacheValidityMillis > 0L) &&
                    ((cacheAge < 0L) || (cacheAge > cacheValidityMillis))) {
                // the cache is stale

                setStatus(PlaylistStatus.STALE);
            }

            else

            {
                // the cache is fresh and valid, use it
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            }

        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }




    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes through a loader wrapping the playlist and broadcasts
     * PLAYLIST_SAVED, or sends ERROR_SAVING if an IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) ||
                ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // an error has occurred, send it immediately
            sendError(filename, null);
            return;
        }


        setStatus(PlaylistStatus.SAVING);
        // Storing the save loader in the shared field makes it visible to onStartCommand's cancel.
        // onDestroy leaves it running because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);
        // send results immediately
        sendPlaylistSaved(filename);
    }




    /**
     * Sets the max age to 0, so a load started from this intent never treats the cache as stale,
     * unlike the one-day default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio178978_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(
                        EXTRA_MAX_AGE_MILLISECS, 0L
                );
        return intent;
    }




    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                STATUS_SHARED_PREFS_NAME, MODE_PRIVATE
        );

        if (prefs != null) {
            if (prefs.contains(STATUS_SHARED_PREFS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                         STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()
                       )
                );
            }
        }

        return status;
    }




    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }




    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setLastPlaylist(Playlist value) {
        lastPlaylist = value;
    }




    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs =
                getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }




    /**
     * The field is updated before the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_SHARED_PREFS_KEY, status);
    }




    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent()
                .setAction(BROADCAST_PLAYLIST_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
        ;
        broadcastManager.sendBroadcast(intent);
    }




    /**
     * The status extra comes from the current field, so every caller sets the status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent()
                .setAction(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name())
        ;
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }




    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }




    /**
     * These helpers read the persisted status, so they work whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }




    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }




    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }




    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside the app process. Every send in this class uses this
        // instance.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);

    }




    /**
     * Runs on the main thread, possibly while onHandleIntent is busy on the worker. A cancel marks
     * the loader CANCELLED, cancels the builder and stops the service. The cancel intent is still
     * passed to the superclass, which queues it, and onHandleIntent later ignores it because no
     * branch matches its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }




    /**
     * Cancels a running or pending loader unless the status is SAVING, so a save is allowed to
     * finish. A running or pending builder is always cancelled.
     */
    @Override
    public void onDestroy() {

        // allow saving playlist to finish
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            ((loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }

        super.onDestroy();
    }




    /**
     * Dispatches on the action to the load, expand or save branch. Each branch sets its own status
     * and sends its own broadcast, and any other action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist list = null;
        boolean error = false;

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so isLoadingOrExpanding reports true as soon
                // as work starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long cacheValidityMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L
                );

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // send results immediately
                    sendError(filename, null);
                    return;
                }

                list = loadPlaylist(filename, cacheValidityMillis);

                // Checked after the load returns, so a cancel that arrived during loading is
                // reported as CANCELLED_LOADING. This check runs before the null-result check.
                if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((this.expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // send results immediately
                    sendError(filename, null);
                    return;
                }

                // A null result at this point means loadPlaylist set STALE, NOT_FOUND or
                // ERROR_LOADING, and that status goes out in the NOT_LOADED broadcast below.
                if (list == null) {
                    error = true;
                }

                if (!error) {
                    // send results immediately
                    if (list != null) {
                        Intent intent2 = new Intent()
                                .setAction(BROADCAST_PLAYLIST_LOADED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Updated before the broadcast, so receivers that call getLastPlaylist get
                        // this playlist.
                        lastPlaylist = list;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, list.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }

                // Carries the status name, so receivers can tell a stale cache from a missing file
                // or a read error.
                Intent intent2 = new Intent()
                        .setAction(BROADCAST_PLAYLIST_NOT_LOADED)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_STATUS, status.name())
                        .putExtra(EXTRA_FILENAME, filename);
                ;
                broadcastManager.sendBroadcast(intent2);
                return;
            } // end loading



            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The expanded playlist keeps this playlist's id and name. Without a prior load or
                // setLastPlaylist call, expansion fails at once.
                Playlist source = lastPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // send results immediately
                    sendError(null, null);
                    return;
                }

                String playlistId = source.id;

                // A missing extra gives 0, which is passed as is to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0
                );
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0
                );

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename still enables saving here.
                // savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
                boolean saveAfterExpanding = ((!"".equals(filename)) &&
                        (intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false
                        )));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // send results immediately
                    sendError(null, source.id);
                    return;
                } else {

                    Resources resources = getResources();

                    if (resources == null)
                    {
                        error = true;
                    }

                    if (!error) {

                        expander = new Playlist.PlaylistBuilder(source.id, source.name);

                        if (expander == null) {
                            error = true;
                        }

                        else
                        {

                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // The four arrays are passed to addTracks in the order files, titles,
                            // descriptions, track types.
                            list = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();

                        }
                    }
                }

                // Catches a builder cancel that arrived during the build. It reports with the id
                // captured before the build.
                if ((this.expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // send results immediately
                    sendError(null, playlistId);
                    return;
                }

                if (list == null)
                {
                    error = true;
                }


                if (!error) {
                    // Order on success: EXPANDED status, AudioService notified, lastPlaylist
                    // replaced, broadcast sent, then the optional save, which moves the status to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(list);
                    // send results immediately
                    if (list != null) {
                        Intent intent2 = new Intent()
                                .setAction(BROADCAST_PLAYLIST_EXPANDED)
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = list;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, list.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(list, filename);
                        return;
                    }
                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // send results immediately
                sendError(null, playlistId);
                return;
            } // end expanding



            // Saves whatever lastPlaylist holds. If it is null, savePlaylist records ERROR_SAVING
            // and sends an error broadcast.
            if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } // end saving

        }
    }
}
