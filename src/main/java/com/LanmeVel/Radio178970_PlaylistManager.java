/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. A cancel request is handled in onStartCommand on the main thread, which flags the
 * running loader or builder; the worker checks those flags once a step ends. Each status change is
 * kept in a volatile field and also written to private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can answer from any context without a service
 * instance. The static currentPlaylist links the jobs: a load sets it, expand builds on it and
 * replaces it, and save writes it, so expand and save need an earlier load or setCurrentPlaylist.
 */
package com.LanmeVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio178970_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix exposes; extras use the
	 * separate prefix below.
	 */
	private static final String mActionPrefix = "com.LanmeVel.Radio178970.PlaylistManager.";
	private static final String mExtraPrefix = "com.LanmeVel.PlaylistManager.";
    private static final String mLoadActionName = mActionPrefix + "action.LOAD";
    private static final String mExpandActionName = mActionPrefix + "action.EXPAND";
    private static final String mSaveActionName = mActionPrefix + "action.SAVE";
    private static final String mCancelActionName = mActionPrefix + "action.CANCEL";
    private static final String mPlaylistLoadedBroadcastName = mActionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String mPlaylistExpandedBroadcastName = mActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String mPlaylistSavedBroadcastName = mActionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String mErrorBroadcastName = mActionPrefix + "broadcast.ERROR";
    private static final String mPlaylistNotLoadedBroadcastName = mActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String mFilenameExtraName = mExtraPrefix + "extra.FILENAME";
    private static final String mFilesResIdExtraName = mExtraPrefix + "extra.FILES_RES_ID";
    private static final String mTitlesResIdExtraName = mExtraPrefix + "extra.TITLES_RES_ID";
    private static final String mDescriptionsResIdExtraName = mExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String mTrackTypesResIdExtraName = mExtraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String mMaxAgeMillisecsExtraName = mExtraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String mSaveAfterExpandingExtraName = mExtraPrefix + "extra.SAVE_AFTER_EXPANDING";
    private static final String mPlaylistIdExtraName = mExtraPrefix + "extra.PLAYLIST_ID";
    private static final String mStatusExtraName = mExtraPrefix + "extra.STATUS";
    private static final String mStatusPrefsKey = "STATUS";
    private static final String mSharedPrefsName = "com.LanmeVel.Radio178970.PlaylistManager";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the load age limit used when a load intent carries no
     * max-age extra.
     */
    private static final long mMillisecsPerDay = 24 * 60 * 60 * 1000; // one day in milliseconds
    
    /**
     * Static so the playlist survives from one service instance to the next, since the service
     * stops once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked by the load and expand branches.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager; 

    public Radio178970_PlaylistManager() {
        super("Radio178970_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(mLoadActionName, null, context, Radio178970_PlaylistManager.class);
        intent.putExtra(mFilenameExtraName, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(mMaxAgeMillisecsExtraName, 0L);
        return intent;
    }

    /**
     * Returns the playlist only if it loaded, was not cancelled, and is young enough. Example:
     * maxAge is one day and the file's timestamp is 25 hours old, so age is 90,000,000 >
     * 86,400,000, which gives STALE and null. A timestamp in the future gives a negative age,
     * which is also STALE unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
	        try {
	            // Taken before load so that the time spent loading is not added to the age.
	            long creationTimestamp = System.currentTimeMillis(); 
	            loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.isFailed()) {
	                long age = creationTimestamp - loader.timestamp;
	                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
	                    Playlist playlist = loader.getPlaylist(this);
	                    newStatus = PlaylistStatus.FRESH;
	                    setStatus(newStatus);
	                    // The audio service is told before the method returns and before the
	                    // loaded broadcast goes out.
	                    AudioService.onPlaylistLoaded(playlist);
	                    return playlist;
	                } else {
	                    newStatus = PlaylistStatus.STALE;
	                }
	            } else {
	                // A cancelled load that did not fail leaves the status at LOADING;
	                // onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
	                if (loader.isFailed()) {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	                return null;
	            }
	        } catch (FileNotFoundException e) {
	            newStatus = PlaylistStatus.NOT_FOUND;
	        } catch (IOException e) {
	            newStatus = PlaylistStatus.ERROR_LOADING;
	            e.printStackTrace();
	        }
	        // Reached only for STALE, NOT_FOUND or ERROR_LOADING.
	        setStatus(newStatus);
        }
        return null;
    }

    /**
     * Reads from preferences, not the field, so a caller outside the service sees the last
     * persisted status; UNKNOWN is returned if nothing was stored yet. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        SharedPreferences prefs = context.getSharedPreferences(mSharedPrefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(mStatusPrefsKey)) {
            String name = prefs.getString(mStatusPrefsKey, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getActionPrefix() {
        return mActionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING plus
     * an error broadcast, as an IOException from save does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both stores are updated together: the field is for this instance's broadcasts, the
     * preference is for the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(mStatusPrefsKey, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(mPlaylistSavedBroadcastName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(mFilenameExtraName, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(mSharedPrefsName, MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a static reader sees the new status as soon as
                // setStatus returns; blocking here is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, which tells receivers which step failed or
     * was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(mErrorBroadcastName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(mStatusExtraName, status.name());
        if (filename != null) {
            intent.putExtra(mFilenameExtraName, filename);
        }
        if (playlistId != null) {
            intent.putExtra(mPlaylistIdExtraName, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so they work only after onCreate, which is the
        // case in onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING so that a save under way can finish when the service
        // is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (mLoadActionName.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(mFilenameExtraName);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(mMaxAgeMillisecsExtraName, mMillisecsPerDay); // one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    /*
                     * if loading was cancelled, the load result is not
                     * processed any further
                     */
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation takes precedence over any result, so a playlist that
                        // finished loading just before the cancel is still discarded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(mPlaylistLoadedBroadcastName);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Becomes the base for any later expand or save.
                        currentPlaylist = playlist;
                        if (playlist != null) {
                            String pid = playlist.id;
                            broadcastIntent.putExtra(mFilenameExtraName, filename);
                            broadcastIntent.putExtra(mPlaylistIdExtraName, pid);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(mPlaylistNotLoadedBroadcastName);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(mStatusExtraName, status.name());
                        broadcastIntent.putExtra(mFilenameExtraName, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }                    
                }
                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (mExpandActionName.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on the playlist left by the last load or expand, not on anything in
                // the intent.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String pid = playlist.id;
                    Playlist expandedPlaylist = null;
                    // A missing resource id extra becomes 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    int filesResId = intent.getIntExtra(mFilesResIdExtraName, 0);
                    int titlesResId = intent.getIntExtra(mTitlesResIdExtraName, 0);
                    int descriptionsResId = intent.getIntExtra(mDescriptionsResIdExtraName, 0);
                    int trackTypesResId = intent.getIntExtra(mTrackTypesResIdExtraName, 0);
                    String filename = intent.getStringExtra(mFilenameExtraName);
                    // A null filename still passes the empty check here, so a save may be tried
                    // with it, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(mSaveAfterExpandingExtraName, false);
                    
                    // Checked before any resources are read, so a cancel that came in earlier
                    // stops the expand at once.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four arrays are passed together to addTracks, which combines
                                // them into tracks added to a new playlist with the same id, name
                                // and owner.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested before the result, so a build that was cancelled is reported as
                    // cancelled even if it returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(mPlaylistExpandedBroadcastName);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        if (expandedPlaylist != null) {
                            broadcastIntent.putExtra(mPlaylistIdExtraName, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (mSaveActionName.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are usable; otherwise it
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(mFilenameExtraName);
                savePlaylist(currentPlaylist, filename);
            } else if (mCancelActionName.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (mCancelActionName.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, which its isCancelled
                    // check in loadPlaylist then picks up.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
