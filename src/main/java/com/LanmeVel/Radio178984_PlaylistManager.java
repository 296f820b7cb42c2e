package com.LanmeVel;

import static com.LanmeVel.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.LanmeVel.Playlist.PlaylistBuilder;
import com.LanmeVel.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist on its single worker
 * thread, one intent at a time. It reports each outcome through local broadcasts and a status
 * persisted in shared preferences.
 */
public class Radio178984_PlaylistManager extends IntentService {
	/**
	 * Action indicating that its extras pass a filename String and a max age in milliseconds.
	 */
	public static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	
	/**
	 * Action indicating that it should expand the current playlist
	 * by adding the files listed in some String[] resources.
	 */
	public static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	
	/**
	 * Action indicating that it should save the current playlist
	 * to a file passed in an extra.
	 */
	public static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";
	
	/**
	 * Action indicating that it should stop loading or expanding the playlist.
	 */
	public static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	
	/**
	 * Broadcast indicating that a playlist has been successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast indicating that a playlist has NOT been successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast indicating that a playlist has been successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast indicating that a playlist has been successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast indicating that there was an error loading, expanding or saving the playlist.
	 */
	public static final String BROADCAST_ERROR = 
		getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra containing the filename of a playlist file.
	 */
	public static final String EXTRA_FILENAME = 
		"com.LanmeVel.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra containing the maximum age in milliseconds at which the loaded playlist
	 * is considered fresh.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra containing the resource ID of the string array defining the file names
	 * of the files to be expanded into a playlist.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.LanmeVel.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra containing the resource ID of the string array defining the titles
	 * of the files to be expanded into a playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
		"com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra containing the resource ID of the string array defining the descriptions
	 * of the files to be expanded into a playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra containing the resource ID of the string array defining the track types
	 * of the files to be expanded into a playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra indicating whether the playlist should be saved to filesystem after being expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra containing the ID of the playlist loaded, expanded or saved.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
		"com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra containing a string description of the PlaylistStatus.
	 */
	public static final String EXTRA_STATUS = 
		"com.LanmeVel.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file name is the action prefix without its trailing dot, e.g.
	 * "com.LanmeVel.Radio178984.PlaylistManager." becomes
	 * "com.LanmeVel.Radio178984.PlaylistManager".
	 */
	protected static final String PREFERENCES_FILE = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	protected static final String PREFERENCES_KEY_STATUS = "STATUS";
    	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;
    
    /**
     * Static, so the playlist outlives each service instance, which is stopped once its queue is
     * empty.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Changing this prefix also renames the preferences file, so a previously stored status would
     * no longer be read.
     */
    public static String getActionPrefix() {
    	return "com.LanmeVel.Radio178984.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Radio178984_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * @return true if the PlaylistManager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == EXPANDING;
    }
    
    /**
     * @return true if the PlaylistManager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == LOADING 
    		|| status == EXPANDING;
    }
    
    /**
     * @return true if the PlaylistManager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == SAVING 
    		|| status == EXPANDING;
    }
    
    /**
     * @return a PlaylistStatus describing the status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// Falls back to UNKNOWN when nothing has been stored yet. A stored value must be a
    	// PlaylistStatus name, as written by saveStatus, or valueOf throws.
    	PlaylistStatus status = UNKNOWN;
    	
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFERENCES_KEY_STATUS, UNKNOWN.name()));
		}
		return status;
	}
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, 
        		null, 
        		context, 
        		Radio178984_PlaylistManager.class);
        intent.putExtra(Radio178984_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so any readable file is
        // accepted.
        intent.putExtra(Radio178984_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Radio178984_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Radio178984_PlaylistManager");
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
    	// Obtained here rather than in the constructor because the service context is only
    	// attached by onCreate.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, because savePlaylist reuses the loader field
		// for the write.
		if (status != SAVING 
			&& loader != null
			&& (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null
			&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                handleActionLoad(filename, maxAgeMillis);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(EXPANDING);
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the flag. A null filename passes here
				// but is rejected later by savePlaylist.
				final boolean save
					= !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
                handleActionExpand(filesResID, titlesResID, descriptionsResID, trackTypesResID, filename, save);
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                handleActionSave(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
            	// onDestroy repeats the cancellation of any loader or expander that is still
            	// active.
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * Handle load action in the provided background thread.
     */
    private void handleActionLoad(String filename, long maxAgeMillis) {
    	// A null or empty filename is reported as ERROR_LOADING without touching the file system.
    	if (filename == null || "".equals(filename)) {
    		setStatus(ERROR_LOADING);
    		broadcastError(filename, null);
    		return;
    	}
    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		// Cancellation takes priority over the result, so a playlist loaded after a cancel is
		// discarded and the status becomes CANCELLED_LOADING.
		if (cancelled 
			|| (loader != null && loader.isCancelled())
			|| (expander != null && expander.isCancelled())) {
			setStatus(CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (playlist != null) {
			broadcastPlaylistLoaded(playlist, filename);
		} else {
			// EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
			broadcastPlaylistNotLoaded(filename);
		}
    }
    
    /**
     * Handle expand action in the provided background thread.
     */
    private void handleActionExpand(int filesResID, 
    		int titlesResID,
    		int descriptionsResID,
    		int trackTypesResID, 
    		String filename,
    		boolean save) {
    	// A local snapshot of the static playlist, so the work uses one playlist even if the field
    	// is replaced meanwhile.
    	Playlist currentPlaylist = Radio178984_PlaylistManager.getCurrentPlaylist();
    	if (currentPlaylist == null) {
    		setStatus(ERROR_EXPANDING);
    		broadcastError(null, null);
    		return;
    	}
    	// The ID is captured so every error broadcast below can name the playlist.
    	final String playlistID = currentPlaylist.id;
    	Playlist playlist = null;
    	if (cancelled) {
			setStatus(CANCELLED_EXPANDING);
			broadcastError(null, playlistID);
			return;
    	} else {
	    	Resources resources = getResources();
	    	if (resources != null) {
	    	    expander = new PlaylistBuilder(playlistID, currentPlaylist.name);
	    	    if (expander != null) {
		    		// Each of the four resource IDs must name a string array. Their default of 0
		    		// makes getStringArray throw Resources.NotFoundException.
		    		final String[] files = resources.getStringArray(filesResID);
		    		final String[] titles = resources.getStringArray(titlesResID);
		    		final String[] descriptions = resources.getStringArray(descriptionsResID);
		    		final String[] trackTypes = resources.getStringArray(trackTypesResID);
		    	    // These fields are copied so the rebuilt playlist keeps the settings of the
		    	    // current one.
		    	    expander.currentIndex = currentPlaylist.getCurrentIndex();
		    		expander.shuffleMode = currentPlaylist.shuffleMode;
		    		expander.repeatMode = currentPlaylist.repeatMode;
		    	    expander.position = currentPlaylist.position;
		    	    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    	    }
	    	}
    	}
		// A builder cancelled during addTracks is reported as cancelled even if a playlist was
		// built.
		if (expander != null && expander.isCancelled()) {
			setStatus(CANCELLED_EXPANDING);
			broadcastError(null, playlistID);
		} else if (playlist != null) {
			setStatus(EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			broadcastPlaylistExpanded(playlist);
			// The save runs after the expanded broadcast, so its SAVED or ERROR_SAVING status
			// replaces EXPANDED.
			if (save) {
				savePlaylist(playlist, filename);
			}
		} else {
			setStatus(ERROR_EXPANDING);
			broadcastError(null, playlistID);
		}
    }
    
    /**
     * Handle save action in the provided background thread.
     */
    private void handleActionSave(Playlist playlist, String filename) {
    	// Saves the static current playlist. If none is set, savePlaylist reports ERROR_SAVING.
    	savePlaylist(playlist, filename);
    }
    
    /**
     * Returns null unless the file opens, is fresh, and reads without an IOException. Example:
     * with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
    	Playlist retval = null;
    	loader = new PlaylistLoader();
    	if (loader != null) {
	        try {
	        	final long now = System.currentTimeMillis();
				loader.load(this, filename);
	            // A cancelled or failed open leaves the result null; a failed open sets ERROR_LOADING.
	            if (loader.isCancelled() || loader.isFailed()) {
	            	if (loader.isFailed()) {
	            		setStatus(ERROR_LOADING);
	            	}
	            } else {
		            final long playlistAge = now - loader.timestamp;
		            if (maxAgeMillis > 0
		            	&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
		            	setStatus(STALE);
		            } else {
		            	retval = loader.getPlaylist(this);
		            	setStatus(FRESH);
		    			AudioService.onPlaylistLoaded(retval);
		            }
	            }
	        } catch (FileNotFoundException x) {
	        	setStatus(NOT_FOUND);
	        } catch (IOException x) {
	        	x.printStackTrace();
	        	setStatus(ERROR_LOADING);
	        } 
    	}
        return retval;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Starts as true so that every path that does not finish writing, including a null
    	// playlist or filename, is reported as ERROR_SAVING.
    	boolean error = true;
    	if (playlist != null 
    		&& filename != null 
    		&& !"".equals(filename)) {
			setStatus(SAVING);
			// Replaces the loader field with a writer for this playlist. onDestroy checks for
			// SAVING so it does not cancel it.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
    	} 
    	
		if (error) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }
    
    /**
     * Persisted so the static is* and readStatus checks can see the state from other components
     * without a service instance.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		saveStatus(PREFERENCES_KEY_STATUS, status);
    }
    
    /**
     * Broadcast that a given playlist has been loaded.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist already see the new
        // playlist.
        Radio178984_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

	/**
     * Broadcast that a playlist has NOT been loaded.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
    }

	/**
     * Broadcast that a playlist has been expanded.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Radio178984_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
	
    /**
     * Broadcast an error.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// A null filename or ID is left out of the extras rather than sent as null.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
        localBroadcastManager.sendBroadcast(intent);
    }
	
	private void saveStatus(String key, PlaylistStatus value) {
		final String file = PREFERENCES_FILE;
		SharedPreferences preferences = getSharedPreferences(file, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
}
