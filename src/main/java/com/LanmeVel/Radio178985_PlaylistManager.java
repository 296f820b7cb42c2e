/*
 * Runs playlist loading, expansion from resource arrays and saving as queued requests on the
 * IntentService worker thread. Cancel requests are caught earlier, in onStartCommand on the main
 * thread, and flagged through volatile fields that the worker checks after each step. Every status
 * change goes through setStatus, which keeps it in a field and also commits it to private
 * SharedPreferences, so static helpers such as getStatus and isExpanding can read it without a
 * service instance. The static currentPlaylist is shared by all callers: a successful load or
 * expansion replaces it, and expansion and save read it, so a load or setCurrentPlaylist must come
 * before either. Outcomes reach listeners as local broadcasts, and error broadcasts carry the
 * status name set just before them.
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
 * An IntentService that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Radio178985_PlaylistManager extends IntentService
{
    /**
     * Shared across service instances and static callers. It is written only by a successful load
     * or expansion or through setCurrentPlaylist, and it is read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and volatile so that onDestroy and onStartCommand on the main
     * thread see the latest value. It is also copied into broadcasts, so it must be set before
     * broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, whether for a load or a save, so a cancel from the main thread
     * can mark it CANCELLED while the worker is inside load.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Last builder used for an expansion. It stays set after the expansion ends, so its cancelled
     * state is also checked at the end of a later load.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so once set it makes every later
     * load or expansion in the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // Prefix of the intent extras; differs from the action prefix returned by getPrefix()
    private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.LanmeVel.Radio178985.PlaylistManager";

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness test
     * in loadPlaylist, so any file that reads successfully is accepted; leaving the extra out
     * would instead give the handler's one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent;
        intent = new Intent(LOAD_ACTION, null, context, Radio178985_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    public Radio178985_PlaylistManager()
    {
        super("Radio178985_PlaylistManager");
    }

    private static final String LOAD_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.action.LOAD";

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist;
        // Stored in the field before loading starts so that onStartCommand can cancel this load.
        loader = new Playlist.PlaylistLoader();

        playlist = null;

        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured from when the request started rather
                // than from when reading finished.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If the load is cancelled or fails without an exception, no playlist is built. A
                // failure sets ERROR_LOADING; a cancel leaves the status as the caller set it.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = 0l;

                    // Example: with the one-day limit of 86,400,000 ms and a file stamped
                    // 90,000,000 ms ago, the age exceeds the limit, so the result is STALE and no
                    // playlist is returned.
                    age = now - loader.timestamp;

                    // A negative age means the stamp lies in the future, and it is also treated as
                    // stale. A max age of 0 or less skips this test entirely.
                    if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the next one for NOT_FOUND to be reported apart from read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io)
            {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even while no service instance
     * runs, and it returns UNKNOWN if nothing was stored. valueOf throws if the stored text does
     * not name a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Yields com.LanmeVel.Radio178985.PlaylistManager., which is the common start of every action
     * and broadcast name defined in this class.
     */
    public static String getPrefix()
    {
        String prefix = "com.LanmeVel" + "." + "Radio178985" + "." + "PlaylistManager" + ".";
        return prefix;
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio178985_PlaylistManager.currentPlaylist = playlist;
    }

    private static final String SAVE_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.action.SAVE";

    /**
     * A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException io)
                {
                    io.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }

            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Single path for every status change. It keeps the field used by this instance's broadcasts
     * and the preferences copy read by static callers in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());

                // commit writes synchronously on the worker thread, so the stored status is
                // current before the broadcast that follows.
                editor.commit();
            }
        }
    }

    private static final String SAVED_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

        // Relies on broadcastManager being set in onCreate, which Android runs before any intent
        // is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private static final String ERROR_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.broadcast.ERROR";

    private static final String EXPAND_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.action.EXPAND";

    /**
     * Sends the ERROR broadcast with the current status name. Filename and playlistId are added
     * only when non-null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private static final String CANCEL_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.action.CANCEL";

    /**
     * These three checks read the persisted status, not the field, so they reflect the last status
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        boolean isExpanding = (status == PlaylistStatus.EXPANDING) ? true : false;

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;

        return isSavingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set here because onCreate runs before onStartCommand and before the worker thread, so
        // every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked cancelled unless a save is under
        // way, which lets a save finish. An unfinished expansion is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the moment the request is taken.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // When the extra is absent the limit defaults to one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancel overrides the outcome, whether it was flagged, set on the loader
                    // or left on an earlier expander. CANCELLED_LOADING then replaces the status
                    // that loadPlaylist set, and no playlist is stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(LOADED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // receivers are told, so a receiver can call getCurrentPlaylist at
                            // once.
                            Radio178985_PlaylistManager.currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here may be STALE, NOT_FOUND or ERROR_LOADING. A loader that
                        // failed without throwing also gives ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // A missing or empty filename is reported as an error broadcast, not as a
                    // NOT_LOADED result.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works on this snapshot of the shared playlist. Without a prior load or
                // setCurrentPlaylist it ends with ERROR_EXPANDING and a broadcast that has no
                // filename or id.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;

                if (currentPlaylist != null)
                {
                    playlistId = currentPlaylist.id;

                    // The four array IDs default to 0, which is not a valid resource ID, so
                    // callers must supply all of them for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);

                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                    // Saving needs both a non-empty filename and the flag. A null filename passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveOnExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel flagged before the work starts ends the request here, before
                    // anything is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the settings of the snapshot and
                                // takes its tracks from the resource arrays.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.currentIndex = currentPlaylist.getCurrentIndex();
                                builder.shuffleMode = currentPlaylist.shuffleMode;
                                builder.repeatMode = currentPlaylist.repeatMode;
                                builder.position = currentPlaylist.position;

                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the builder while it was building wins over any
                    // result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is stored first; a save that follows moves the stored status on
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which replaces the
                        // snapshot if it plays that.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio178985_PlaylistManager.currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveOnExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when no Resources were available, so no playlist was built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // SAVING is stored before the filename is read. savePlaylist sets it again and
                // switches to ERROR_SAVING when there is no current playlist.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (CANCEL_ACTION.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private static final String LOADED_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String NOT_LOADED_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXPANDED_ACTION = "com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so it can interrupt a request
            // the worker is still processing. The cancel intent is still passed to super and
            // reaches onHandleIntent afterwards.
            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // After the service stops, onDestroy repeats the cancel for any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
