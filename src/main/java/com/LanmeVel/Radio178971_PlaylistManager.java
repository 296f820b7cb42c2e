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
 * An IntentService that handles loading, expanding and saving playlists
 */
public class Radio178971_PlaylistManager extends IntentService
{
    /**
     * Intents carrying ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are queued and handled one at a
     * time on the worker thread. ACTION_CANCEL is acted on at once in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.LanmeVel.Radio178971.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.LanmeVel.Radio178971.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LanmeVel.Radio178971.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LanmeVel.Radio178971.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers inside this app get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.LanmeVel.Radio178971.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.LanmeVel.Radio178971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.LanmeVel.Radio178971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.LanmeVel.Radio178971.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.LanmeVel.Radio178971.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.LanmeVel.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.LanmeVel.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeVel.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the shared preference file. saveStatus writes the status here and the static
     * readStatus reads it back, so both must use this same name.
     */
    private static final String PLAYLIST_MANAGER_ACTIVITY = "com.LanmeVel.Radio178971.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86400000. This is the default maximum age when a load intent carries
     * no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    // The current playlist status
    private volatile Playlist.PlaylistLoader loader;                    // The playlist loader

    private volatile Playlist.PlaylistBuilder expander;                 // The PlaylistBuilder to expand this playlist
    /**
     * Static, so it outlives any single service instance and is read through getCurrentPlaylist
     * and written through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;                            // The current playlist
    private LocalBroadcastManager localBroadcastManager;                // Local broadcast manager

    // When true, cancel loading or expanding operations
    private volatile boolean cancelled;

    public Radio178971_PlaylistManager()
    {
        // Name given to the IntentService worker thread.
        super("Radio178971_PlaylistManager");
    }

    /**
     *
     * @param context Context
     * @param filename The playlist filename
     * @return An Intent that will cause this IntentService to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent, so it is delivered only to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio178971_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, because loadPlaylist only checks positive maximum ages. If
        // this extra were left out, onHandleIntent would fall back to one day.
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);     // Don't check max playlist age

        return intent;
    }

    /**
     * Load the playlist
     * @param filename The filename to use
     * @param maxAgeMillisecs Maximum allowed age in milliseconds
     * @return The loaded Playlist, or null if this operation failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        // Kept in a field so that onStartCommand and onDestroy can cancel a load in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
        {
            return result;
        }
        try
        {
            // Taken before loading, so time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // If the loader was cancelled or failed, return null
            if (!loader.isCancelled() && !loader.isFailed())
            {
                // Check date, return null if too old
                boolean invalidDate = false;
                // Example: now = 1000 and timestamp = 400 give an age of 600 ms. A negative age
                // means the stored timestamp is later than now.
                long ageMillisecs = now - loader.timestamp;

                // A maxAgeMillisecs of zero or less skips the check, so any timestamp is accepted.
                if (maxAgeMillisecs > 0)
                {
                    // Check if we got a valid timestamp
                    if (ageMillisecs < 0
                            || ageMillisecs > maxAgeMillisecs)
                    {
                        invalidDate = true;
                    }
                }

                if (invalidDate)
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Only a playlist that passed the age check is built and returned. A stale
                    // playlist yields null with status STALE.
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            }
            else if (!loader.isCancelled())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }



    /**
     * @param context The activity
     * @return The current status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;      // Default, will be overridden

        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // Reads the name written by saveStatus. If the key is absent, UNKNOWN is returned.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * @return The intent prefix for all actions from the PlaylistManager
     */
    public static String getActionPrefix()
    {
        // Matches the leading part of every ACTION_ constant above. The EXTRA_ keys use a
        // different prefix and do not start with this one.
        return "com.LanmeVel.Radio178971.PlaylistManager.";
    }

    /**
     * Set the current playlist
     * @param playlist The playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to persistent storage
     * @param playlist The playlist
     * @param filename The filename to use
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename is rejected with ERROR_SAVING and an error broadcast, and
        // nothing is written.
        boolean filenameOk = ((filename != null) && !"".equals(filename));

        if ((playlist == null) || !filenameOk)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading loader with one that wraps the playlist to write. onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * @param newStatus The current playlist status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        // Every status change is persisted at once, so the static is... helpers that use
        // readStatus see it from other components.
        saveStatus("STATUS", status);
    }

    /**
     * (Local) broadcast a PLAYLIST_SAVED notification
     * @param filename The filename that was used
     */
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * (Local) broadcast a PLAYLIST_LOADED notification and make the playlist current
     * @param filename The filename that was used
     * @param playlist The loaded playlist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast, so a receiver calling getCurrentPlaylist already
            // gets this playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * (Local) broadcast a PLAYLIST_NOT_LOADED notification
     * @param filename The filename that was used
     */
    private void broadcastPlaylistNotLoaded(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries why the load returned null: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * (Local) broadcast a PLAYLIST_EXPANDED notification and make the playlist current
     * @param playlist The expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before the broadcast, so receivers see the expanded playlist through
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Save the playlist status to a shared preference
     * @param key The key
     * @param value The current PlaylistSatus
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a playlist loading error or expanding error
     * @param filename The filename - can be null
     * @param playlistID A Playlist ID - can be null
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * @return true if currently expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if currently loading or expanding a playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus curStatus = readStatus(context);
        return (curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if currently saving or expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus curStatus = readStatus(context);
        return (curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled. Only a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is one day. createLoadIntent passes 0 instead,
                // which disables the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

                boolean filenameOk = (filename != null) && !"".equals(filename);
                if (filenameOk)
                {
                    final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                    //
                    // Also check if the playlist loader was cancelled or
                    // is trying to cancel.
                    //
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    {
                        if (result != null)
                        {
                            broadcastPlaylistLoaded(filename, result);
                        }
                        else
                        {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // currentPlaylist is static and can be replaced through setCurrentPlaylist. The
                // rest of this branch works on this one reference.
                final Playlist playlist = currentPlaylist;        // Get current local copy for thread safety

                if (playlist != null)
                {
                    // All four resource IDs must be supplied. 0 is never a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // Kept in a field so that onStartCommand and onDestroy can cancel
                                // the build.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResourceID);
                                    final String[] titles = resources.getStringArray(titlesResourceID);
                                    final String[] descriptions = resources.getStringArray(descriptionsResourceID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResourceID);

                                    expandedPlaylist = expander.addTracks(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    //
                    // Also check if the expander was cancelled or is trying to cancel
                    //
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else
                    {
                        if (expandedPlaylist != null)
                        {
                            // The status is set before the broadcast, so receivers that call
                            // isExpanding no longer see EXPANDING. A requested save then moves it
                            // on to SAVING and SAVED.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);

                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Same as base implementation, but make the service stop when the cancel action is invoked
     * @param intent The Intent
     * @param flags Additional data with the Intent
     * @param startId A unique integer representing this specific request to start.
     * @return The start mode
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread as soon as the intent arrives, not after queued
                // work, so it can interrupt a load or expansion that is running.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any pending or running loader and
                // expander again.
                stopSelf();
            }
        }
        // Keeps the base behaviour of queuing the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
