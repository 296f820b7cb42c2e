/*
 * Runs playlist work as an IntentService. LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is acted on at once in onStartCommand by
 * flagging the running loader or builder. Each step goes through setStatus, which updates the
 * in-memory field and also private shared preferences under "STATUS", so other components can
 * query it with the static readStatus and is… helpers. Results go out as local broadcasts. A
 * loaded or expanded playlist is kept in the static sharedPlaylist, which EXPAND and SAVE read, so
 * one of those steps, or a setSharedPlaylist call, must come first.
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

public class Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager extends IntentService
{
    /**
     * In-memory copy of the last status. setStatus keeps it matched with the stored preference,
     * and broadcastError and the not-loaded broadcast read it for their STATUS extra. These fields
     * are volatile because the worker thread writes them while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, so CANCEL and onDestroy can flag whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the running EXPAND, held in a field so a cancel from the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set when CANCEL arrives. It is checked after loading and before expanding so that results
     * are dropped.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single intent. It holds the last loaded or expanded playlist, which
     * EXPAND and SAVE read.
     */
    private static Playlist sharedPlaylist;
    
    public Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager()
    {
        super("Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager");
    }

    @SuppressWarnings("unused")
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
        // however old it is.
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    // Attempt to load the Playlist file and return the playlist; returns null when the file is
    // stale, missing or could not be loaded
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if( loader != null )
        {
            try
            {
                // The time is taken before loading, so age is measured from when the load began.
                // With the default max age of 86400000 ms, a timestamp 90000000 ms before now
                // gives STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if( !loader.isFailed() && !loader.isCancelled() )
                {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the age must lie in
                    // 0..maxAgeMillis, so a timestamp later than now (a negative age) also counts
                    // as STALE.
                    if( maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis) )
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus( PlaylistStatus.FRESH );

                        // AudioService is told only if no CANCEL has arrived. The playlist is
                        // still returned, and onHandleIntent checks cancellation itself.
                        if( !cancelled )
                            AudioService.onPlaylistLoaded( playlist );
                    }
                    else
                        setStatus( PlaylistStatus.STALE );
                }
                else if( !loader.isCancelled() )
                {
                    // A cancelled load sets no status here; onHandleIntent records
                    // CANCELLED_LOADING instead.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
            catch( FileNotFoundException ex )
            {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is told apart from other read errors.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Opens the same preferences file that saveStatus writes, so any context in the app sees
        // the worker's progress.
        SharedPreferences prefs = context.getSharedPreferences( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager", Context.MODE_PRIVATE );
        // Without a stored STATUS, UNKNOWN is returned. A stored value must be a PlaylistStatus
        // name or valueOf throws IllegalArgumentException, and saveStatus only ever writes name().
        if( prefs != null && prefs.contains( "STATUS" ) )
            result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        return result;
    }

    public static String getPrefix()
    {
        // Common prefix of this class's action and broadcast strings, including the trailing dot.
        return "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    // Create loader object from Playlist, and then save it to the given file
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, is rejected before the loader is touched,
        // and the error broadcast carries ERROR_SAVING. This is the path a SAVE takes when no
        // shared playlist exists yet.
        if( playlist == null || filename == null || "".equals(filename) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        // SAVING is stored before the write, so isSavingOrExpanding reports it and onDestroy
        // leaves this loader uncancelled.
        setStatus( PlaylistStatus.SAVING );

        // Create loader object from Playlist object
        loader = new Playlist.PlaylistLoader(playlist);
        if( loader == null )
            return;

        try
        {
            // The status moves to SAVED before the PLAYLIST_SAVED broadcast, so receivers that
            // read the status see the finished state.
            loader.save(this, filename);
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();

            setStatus( PlaylistStatus.ERROR_SAVING );

            broadcastError( filename, null );
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the STATUS extra of broadcasts and the preference feeds readStatus, so
        // both are updated together.
        this.status = status;
        saveStatus( "STATUS", status );
    }

    private void broadcastPlaylistSaved( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.LanmeVel.PlaylistManager.extra.FILENAME", filename );
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager", Context.MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( key, status.name() );
                // commit writes synchronously, so readStatus in another component sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Takes the status from the field, so every caller sets its error status first. The
        // filename and playlist id are added only when non-null.
        intent.putExtra( "com.LanmeVel.PlaylistManager.extra.STATUS", status.name() );
        if( filename != null )
            intent.putExtra( "com.LanmeVel.PlaylistManager.extra.FILENAME", filename );
        if( playlistId != null )
            intent.putExtra( "com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method sends through
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is flagged CANCELLED unless the status is SAVING, so a save
        // in progress is left to finish. A running or pending builder is always cancelled.
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( expander != null && (expander.isRunning() || expander.isPending()) )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;

        if( intent != null )
        {
            final String action = intent.getAction();
            if( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.LOAD".equals(action) )
            {
                // LOADING is stored before the filename is checked, so other components see that
                // work has started. It is later overwritten by an error or a result status.
                setStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra( "com.LanmeVel.PlaylistManager.extra.FILENAME" );
                // A missing extra falls back to 86400000 ms; createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra( "com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if( filename == null || "".equals(filename) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                // Load playlist file and build the playlist
                playlist = loadPlaylist( filename, maxAgeMillis );

                // Cancellation counts if the CANCEL flag is set, the loader was flagged, or a
                // builder from an earlier EXPAND in this instance was cancelled.
                if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
                {
                    // Loading was cancelled while in progress, so ignore the results
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                    // On success, broadcastPlaylistLoaded sets the shared playlist before it
                    // sends.
                    if( playlist != null )
                    {
                        broadcastPlaylistLoaded( playlist, filename );
                    }
                    else
                    {
                        // STATUS carries what loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING). Receivers can tell why loading failed.
                        Intent loadErrorIntent = new Intent();
                        loadErrorIntent.setAction( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        loadErrorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        loadErrorIntent.putExtra( "com.LanmeVel.PlaylistManager.extra.STATUS", status.name() );
                        loadErrorIntent.putExtra( "com.LanmeVel.PlaylistManager.extra.FILENAME", filename );
                        broadcaster.sendBroadcast(loadErrorIntent);
                    }
                }
            }
            else if( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.EXPAND".equals(action) )
            {
                // EXPANDING is stored first, so isExpanding and isLoadingOrExpanding report it
                // even when there is no shared playlist.
                setStatus( PlaylistStatus.EXPANDING );

                Playlist shared = getSharedPlaylist();
                if( shared != null )
                {
                    String playlistId = shared.id;
                    // Each of the four ids must name a string-array resource; each defaults to 0
                    // when its extra is absent.
                    int filesResId = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra( "com.LanmeVel.PlaylistManager.extra.FILENAME" );
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not
                    // empty. A null filename passes this test and is then refused by savePlaylist
                    // with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    playlist = null;
                    // A CANCEL that arrived before this point skips building entirely.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, shared.id );
                        return;
                    }
                    else
                    {
                        if( shared != null )
                        {
                            Resources res = getResources();
                            if( res != null )
                            {
                                // The builder takes the shared playlist's id and name, so the
                                // expanded playlist keeps its identity.
                                expander = new Playlist.PlaylistBuilder( shared.id, shared.name );
                                if( expander != null )
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Current index, shuffle, repeat, position and owner are
                                    // copied over so that the expanded playlist resumes where the
                                    // shared one was.
                                    expander.currentIndex = shared.getCurrentIndex();
                                    expander.shuffleMode = shared.shuffleMode;
                                    expander.repeatMode = shared.repeatMode;
                                    expander.position = shared.position;
                                    expander.ownerClassName = shared.ownerClassName;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled from onStartCommand while tracks were being added or
                    // built discards the result.
                    if( expander != null && expander.isCancelled() )
                    {
                        // Expanding was cancelled while in progress, so ignore the results
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    }

                    if( playlist != null )
                    {
                        // Order matters: the status becomes EXPANDED, then AudioService is told,
                        // then the broadcast replaces the shared playlist, then the optional save
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );

                        // Playlist has been successfully expanded
                        AudioService.onPlaylistExpanded( playlist );

                        if( playlist != null )
                        {
                            broadcastPlaylistExpanded( playlist );
                        }

                        if( save )
                            savePlaylist( playlist, filename );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    // With no shared playlist to expand, the error carries neither a filename nor
                    // an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.SAVE".equals(action) )
            {
                setStatus( PlaylistStatus.SAVING );

                // SAVE writes whatever playlist was last shared; null leads to ERROR_SAVING in
                // savePlaylist.
                playlist = getSharedPlaylist();
                String filename = intent.getStringExtra( "com.LanmeVel.PlaylistManager.extra.FILENAME" );

                savePlaylist( playlist, filename );
            }
            else if( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.CANCEL".equals(action) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would queue it behind the running work.
            if( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.CANCEL".equals(action) )
            {
                // Setting the flag and the loader and builder states lets the worker thread drop
                // its result at its next check.
                cancelled = true;
                if( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if( expander != null )
                    expander.cancel();
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if( playlist != null )
        {
            Intent intent = new Intent();
            intent.setAction( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // The shared playlist is set before the broadcast, so receivers that call
            // getSharedPlaylist get this playlist.
            Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.setSharedPlaylist( playlist );
            intent.putExtra( "com.LanmeVel.PlaylistManager.extra.FILENAME", filename );
            intent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if( playlist != null )
        {
            Intent intent = new Intent();
            intent.setAction( "com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // As with loading, the shared playlist is replaced before the broadcast, which carries
            // only the id.
            Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.setSharedPlaylist( playlist );
            intent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
}
