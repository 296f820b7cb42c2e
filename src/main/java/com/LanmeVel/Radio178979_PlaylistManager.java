/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request records a PlaylistStatus both in a field and
 * in private shared preferences. Other components can therefore poll progress through the static
 * readStatus, isLoading, isSaving and isExpanding helpers without binding to the service. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read, so a load or setCurrentPlaylist must come first. Cancel requests are caught in
 * onStartCommand on the main thread, which sets flags and loader or builder state that the worker
 * checks after each step.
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

public class Radio178979_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file holding the status; readStatus and writeStatus both use
	 * it, so changing it stops earlier stored status from being found.
	 */
	private static final String PREFS_NAME = "com.LanmeVel.Radio178979.PlaylistManager";
	private static final String ACTION_PREFIX = "com.LanmeVel.Radio178979.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.LanmeVel.Radio178979.PlaylistManager.broadcast.";
	/**
	 * LOAD, SAVE and EXPAND are acted on in onHandleIntent, while CANCEL is acted on in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers in this app's
	 * process get them, each with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent a load uses MILLISECS_PER_DAY, and a value of 0 turns the age
	 * check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREFS_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic, which stays under the int
	 * maximum of 2,147,483,647, then widened to long.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; expand reads and replaces it, and save writes it to a file.
     */
    private static Playlist currentPlaylist;
    /**
     * Set to true only in onStartCommand and not reset anywhere in this class, so after a cancel
     * every later load or expand handled by the same instance reports cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the job the worker is running so the main thread can cancel it; savePlaylist also
     * stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio178979_PlaylistManager() {
        super("Radio178979_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * regardless of the playlist's age.
     */
    static Intent createLoadIntent(Context context, String filename) {
      	// The explicit component makes the intent reach this service, and 0L overrides the one-day
      	// default read in onHandleIntent.
      	Intent intent = new Intent(ACTION_LOAD, null, context, Radio178979_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

    	return intent;
    }

    /**
     * Attempt to load the playlist from a local file and record the outcome in the status.
     *
     * @param filename the name of the file containing the playlist
     * @param maxAge maximum age of the playlist to load in milliseconds (use 0 to indicate max age doesn't matter)
     * @return the loaded playlist if any
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	// Returns null in every outcome except FRESH: STALE, NOT_FOUND, ERROR_LOADING, or a
    	// cancelled load, which leaves the status at LOADING for onHandleIntent to change.
    	Playlist playlist = null;

        loader = new Playlist.PlaylistLoader( );
        if(loader != null) {
			try {
				// The time is taken before reading the file, so the time spent loading does not
				// add to the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed( )) {
					long age = currentTime - loader.timestamp;
					// Example: maxAge 86,400,000 with a timestamp written 25 hours earlier gives
					// age 90,000,000, so the result is STALE and nothing is returned; a timestamp
					// later than now gives a negative age and is STALE too.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
                   	} else {
                   		playlist = loader.getPlaylist(this);
                   		setStatus(PlaylistStatus.FRESH);
                   		// AudioService is told here, before onHandleIntent checks the cancelled
                   		// flag, so it can receive a playlist that is then reported as
                   		// CANCELLED_LOADING.
                   		AudioService.onPlaylistLoaded(playlist);
                   	}
                 } else if(!loader.isCancelled()) {
					// A loader that fails without throwing ends as ERROR_LOADING; a cancelled one
					// falls through both branches.
					setStatus(PlaylistStatus.ERROR_LOADING);
                 }
            } catch (FileNotFoundException ex) {
            	// FileNotFoundException subclasses IOException, so this catch has to come first;
            	// it gives the separate NOT_FOUND status.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
            	ex.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws
        // IllegalArgumentException if the stored name is not a constant of the enum.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
            String statusName = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name( ));
            status = PlaylistStatus.valueOf(statusName);
		}

        return status;
    }

    public static String getPrefix() {
    	return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	// Lets other code supply the playlist that the next expand or save request works on.
    	currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING
    	// with an error broadcast; only a successful save gives SAVED and
    	// BROADCAST_PLAYLIST_SAVED.
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Storing the saving loader in the field lets a cancel request mark it cancelled,
    		// while onDestroy skips it during SAVING.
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
		broadcastError(filename,  null);
    }

    private void setStatus(PlaylistStatus status) {
    	// Field and preferences are updated together, and commit writes synchronously, so a static
    	// reader sees the new value once this returns; broadcastError reads the field, so this
    	// must run before it.
    	this.status = status;
    	writeStatus(PREFS_STATUS, status);
    }

    /**
     * Broadcast to indicate a playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio178979_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio178979_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
	   			editor.putString(key, status.name());
	   			editor.commit();
			}
    	}
    }
    
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field tells receivers which failure happened, so every caller sets the status
		// before calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(originalPlaylistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a value indicating whether a playlist is being loaded or expanded,
     * according to the status stored in the shared preferences.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Radio178979_PlaylistManager.readStatus(contextWrapper);
    	return  status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a value indicating whether a playlist is being saved or expanded,
     * according to the status stored in the shared preferences.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = Radio178979_PlaylistManager.readStatus(contextWrapper);
    	return  status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate( ) {
       	super.onCreate( );
        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy( ) {
    	// A loader that is saving is left alone, so teardown does not mark an ongoing save
    	// cancelled; a load loader or builder that is still pending or running is cancelled.
    	if(status != PlaylistStatus.SAVING && loader != null) {
        	if(loader.isPending() || loader.isRunning()) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if(expander != null) {
        	if(expander.isPending( ) || expander.isRunning( )) {
        		expander.cancel( );
        	}
    	}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so a request queued behind
        // a long load waits for it to finish.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra a load rejects playlists older than one day; createLoadIntent
                // passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
        		if(filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
        		} else {
            		Playlist playlist = loadPlaylist(filename, maxAge);
            		
                    // Cancellation is checked before the result, so a cancel that arrives after
                    // the file has loaded still reports CANCELLED_LOADING.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    } else if(playlist != null) {
                    	if(playlist != null) {
 	                        Intent newIntent = new Intent();
 	                        newIntent.setAction(Radio178979_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
 	                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Set before the broadcast so receivers calling getCurrentPlaylist get
                    		// the newly loaded playlist.
                    		currentPlaylist = playlist;
                    		newIntent.putExtra(Radio178979_PlaylistManager.EXTRA_FILENAME, filename);
                    		newIntent.putExtra(Radio178979_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    		localBroadcastManager.sendBroadcast(newIntent);
                    	}
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING. It also covers a loader that
                        // reported failure without throwing; the status is ERROR_LOADING in that
                        // case. EXTRA_STATUS tells them apart.
                        Intent newIntent = new Intent();
                        newIntent.setAction(Radio178979_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
             			newIntent.putExtra(EXTRA_STATUS, status.name());
        				newIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(newIntent);
                    }
        		}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion needs a playlist loaded or set earlier; without one the request ends
            	// as ERROR_EXPANDING with no playlist id.
            	Playlist originalPlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	String originPlaylistId = null;

            	if (originalPlaylist != null) {
            		originPlaylistId = originalPlaylist.id;
	                // Each resource ID defaults to 0 when absent, and getStringArray throws
	                // Resources.NotFoundException for an ID that does not exist, so callers send
	                // all four.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename still reads the flag, and savePlaylist then reports
                	// ERROR_SAVING; only an empty string turns saving off.
                	final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(Radio178979_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                	
	            	if(cancelled) {
	            		expandedPlaylist = null;
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, originalPlaylist.id);
	            		// Returns after reporting CANCELLED_EXPANDING with the original id,
	            		// skipping the result handling below.
	            		return;
	            	} else if (originalPlaylist != null) {
 	                	Resources resources = getResources();
 	                	if (resources != null) {
    	                	// Stored in the field before the arrays are read, so a cancel request
    	                	// can reach the builder while tracks are added.
    	                	expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
    	                	if(expander != null) {
    	                		final String[] files = resources.getStringArray(filesResId);
    	                		final String[] titles = resources.getStringArray(titlesResId);
    	                		final String[] descriptions = resources.getStringArray(descriptionsResId);
    	                		final String[] trackTypes = resources.getStringArray(trackTypesResId);

    	                		// Only the tracks come from the resource arrays.

    	                    	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build(); 
    	                	}
 	                	}
	            	}

	            	// A builder cancelled during addTracks or build is reported as cancelled even
	            	// if it produced a playlist.
	            	if(expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, originPlaylistId);
	            	} else if(expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService receives the expanded playlist, which replaces the original
	                	// one if it plays that.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
     	                    Intent newIntent = new Intent();
     	                    newIntent.setAction(Radio178979_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
     	                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Replaces the original playlist before the broadcast, so receivers
                        	// and later save requests see the expanded one.
                        	currentPlaylist = expandedPlaylist;
                        	newIntent.putExtra(Radio178979_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        	localBroadcastManager.sendBroadcast(newIntent);
                        }
	                	// Saving runs after the EXPANDED broadcast, so the status then moves on to
	                	// SAVED or ERROR_SAVING, each with its own broadcast.
	                	if(saveAfterExpanding) {
	                		savePlaylist(expandedPlaylist, filename);
	                	}
                   } else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, originPlaylistId);
                   }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
        	} else if (ACTION_SAVE.equals(action)) {
           		setStatus(PlaylistStatus.SAVING);
        		final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        		// This saves the static currentPlaylist, so a save with no playlist loaded or set
        		// ends as ERROR_SAVING.
        		savePlaylist(currentPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction( ) : null;
        // Runs on the main thread for every start, even while the worker is busy, so a cancel
        // takes effect during a running load or expansion; the cancel intent is still passed to
        // super and queued, where onHandleIntent does nothing with it.
        if (ACTION_CANCEL.equals(action)) {
        	cancelled = true;
    		if(loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if(expander != null) {
            	expander.cancel( );
    		}
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
