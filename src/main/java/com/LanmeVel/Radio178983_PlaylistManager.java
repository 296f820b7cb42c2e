/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome through local broadcasts, and writes its current status to shared preferences so other
 * components can read it through the static status helpers. Intents reach onStartCommand first,
 * where a cancel action takes effect at once by flagging the loader and the expander; all intents
 * are then queued to onHandleIntent, which sends load, expand and save to their handlers. The last
 * loaded or expanded playlist is kept in a static field that expand and save both read, so a load
 * (or a call to setLoadedPlaylist) must come before them. A loaded file older than the allowed age
 * is reported as stale rather than used.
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

public class Radio178983_PlaylistManager extends IntentService  {
	
	/**
	 * Only ever set to true, by a cancel action in onStartCommand on the main thread, and read by
	 * the worker thread; volatile makes the write visible there. It stays set for the life of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and every save; onDestroy and a cancel action mark it cancelled from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrored to shared preferences by setStatus, which is where the static getters read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance; it is set when a playlist is loaded or
	 * expanded and read by expand and save.
	 */
	private static Playlist loadedPlaylist;

	public Radio178983_PlaylistManager() {
		super(Radio178983_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write is not cut short; only a pending
		// or running load is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	// Loads the specified playlist.
	private void handleLoad(Intent intent) {
		// Set before the filename check so that isLoadingOrExpanding reports true as soon as work
		// starts.
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
		// Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent passes 0,
		// which turns the age check off.
		long maxAgeMillisecs = intent.getLongExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		if ((filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			sendErrorBroadcast(filename, null);
			return;
		}
		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		// Checked after the load returns, so a cancel that arrived during the load still gives
		// CANCELLED_LOADING instead of a result.
		if (cancelled || 
				((playlistLoader != null) &&
				playlistLoader.isCancelled()) ||
				((playlistExpander != null) &&
						playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			sendErrorBroadcast(filename, null);
			return;
		}
		if (playlist != null) {
			sendPlaylistLoadedBroadcast(playlist, filename);
		} else {
		    // Here status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING. A loader
		    // that failed without throwing also gives ERROR_LOADING.
		    sendPlaylistNotLoadedBroadcast(this.status, filename);
		}
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error, and sets the status
	 * that says which; on success it sets FRESH and passes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			long millisecsAncientryStart = System.currentTimeMillis();
			playlistLoader.load(this, playlistFilename);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				playlist = null;
				if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// Age is measured from the start of the load; e.g. start 1,000,000 and timestamp
				// 900,000 give age 100,000, well within one day. A negative age means the
				// timestamp is later than the start, and that is treated as stale too.
				long age = millisecsAncientryStart - playlistLoader.timestamp;
				// A max age of 0 or less skips the check, so any file is accepted.
				if ((maxAgeMillisecs > 0) && 
						((age < 0) || (age  > maxAgeMillisecs))) {
					// The file is older than allowed or of unknown age.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the static field is set; that happens
				// later, in sendPlaylistLoadedBroadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Expands the loaded playlist.
	private void handleExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		// Reads the playlist kept by an earlier load or expansion.
		Playlist playlistToExpand = loadedPlaylist;
		String originalPlaylistID = null;
		if (playlistToExpand != null) {
			originalPlaylistID = playlistToExpand.id;
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, originalPlaylistID);
			return;
		}
		// Missing ids default to 0, which is not a valid resource id, so the caller must supply
		// all four arrays.
		int filesResID = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", 0);
		int titlesResID = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", 0);
		int descriptionsResID = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		int trackTypesResID = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		String outputFilename = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
		// When the filename extra is absent, "".equals(null) is false, so the save flag is still
		// read; savePlaylist then rejects the null name and reports ERROR_SAVING.
		boolean save = (!"".equals(outputFilename)) ? intent.getBooleanExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;		
		
		Playlist expandedPlaylist;
		// Checks for a cancel that arrived before expansion started.
		if (cancelled) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    sendErrorBroadcast(null, playlistToExpand.id);
		    return;
		} else {
			expandedPlaylist = expandPlaylist(playlistToExpand, 
					filesResID, titlesResID, descriptionsResID, trackTypesResID);
		}
		// Checks for a cancel that arrived while the builder was running.
		if ((playlistExpander != null) && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, originalPlaylistID);
			return;
		}

		if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			sendPlaylistExpandedBroadcast(expandedPlaylist, originalPlaylistID);
			// The broadcast above has already replaced loadedPlaylist with the expanded playlist,
			// so this saves the expanded version; calling it before the broadcast would save the
			// original.
			if (save) handleSave(outputFilename);
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, originalPlaylistID);
		}
	}
	
	private Playlist expandPlaylist(final Playlist originalPlaylist, final int filesResID, final int titlesResID, 
			final int descriptionsResID,	final int trackTypesResID) {
		if (originalPlaylist == null) return null;
		Resources res = this.getResources();
		if (res == null) return null;
		// Kept in a field so that onDestroy and a cancel action can reach the running builder.
		playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
		if (playlistExpander == null) return null;
	    String[] files = res.getStringArray(filesResID);
	    String[] titles = res.getStringArray(titlesResID);
	    String[] descriptions = res.getStringArray(descriptionsResID);
	    String[] trackTypeStrings = res.getStringArray(trackTypesResID);
		// The four arrays are passed together to the builder to form the tracks.
		return playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
	}
	
	// Saves the loaded playlist to persistent storage.
	private void handleSave(Intent intent) {
		// Set here so that isSavingOrExpanding is true even before savePlaylist checks its input.
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
		savePlaylist(loadedPlaylist, filename);
	}
	
	/**
	 * Used after an expansion; it sets no status itself and leaves that to savePlaylist.
	 */
	private void handleSave(final String filename) {
		savePlaylist(loadedPlaylist, filename);
	}
	
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		boolean error = true;
		// The loop runs once; each break skips to the error report with error still true.
		do {
			if (playlistToSave == null) {
				break;
			}
			if ((filename == null) || ("".equals(filename))) {
				break;
			}
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; since status is SAVING,
			// onDestroy does not cancel it.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				error = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (false);
		// A null playlist, an empty or null filename, or an IOException all end here with
		// ERROR_SAVING.
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio178983_PlaylistManager.getPackagePrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
		        if (playlistLoader != null) {
		        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (playlistExpander != null) {
		        	playlistExpander.cancel();
		        }
				stopSelf();
			}
		}
		// The cancel intent is also queued here; onHandleIntent then ignores it.
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio178983_PlaylistManager.getPackagePrefix() + "action.LOAD").equals(action)) {
				handleLoad(intent);
			} else if ((Radio178983_PlaylistManager.getPackagePrefix() + "action.EXPAND").equals(action)) {
				handleExpand(intent);
			} else if ((Radio178983_PlaylistManager.getPackagePrefix() + "action.SAVE").equals(action)) {
				handleSave(intent);
			} else if ((Radio178983_PlaylistManager.getPackagePrefix() + "action.CANCEL").equals(action)) {
				// The cancel action is handled in onStartCommand above.
			}
		}

	}

	/**
	 * Prefix for action and broadcast names only; extras use the separate
	 * "com.LanmeVel.PlaylistManager.extra." keys.
	 */
	public static String getPackagePrefix() {
		return "com.LanmeVel.Radio178983.PlaylistManager.";
	}
	
	/**
	 * Each change is written through at once so that other components reading preferences see the
	 * current phase.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", status);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.LanmeVel.Radio178983.PlaylistManager", Context.MODE_PRIVATE);
        if ((settings != null) &&
        		settings.contains("STATUS")) {
                String playlistStatusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
        return playlistStatus;
	}
	
	/**
	 * These helpers read the stored status, so they reflect the last phase recorded even when no
	 * instance of this service exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Carries the status at send time, so receivers can tell a cancel from an error; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistID) {
		final Intent broadcastIntent = new Intent();  
		broadcastIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename); 
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendPlaylistLoadedBroadcast(final Playlist playlist, final String filename) {
		if (playlist == null) return;
		final Intent broadcastIntent = new Intent();  
		broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before the broadcast is sent, so receivers can fetch it with
		// getLoadedPlaylist.
		Radio178983_PlaylistManager.setLoadedPlaylist(playlist);
		broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendPlaylistNotLoadedBroadcast(final PlaylistStatus status, final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendPlaylistExpandedBroadcast(final Playlist playlist, final String originalPlaylistID) {
		if (playlist == null) return;
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers of this broadcast get the expanded playlist from getLoadedPlaylist, and a
		// later save writes this one.
		Radio178983_PlaylistManager.setLoadedPlaylist(playlist);
		broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id); 
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendPlaylistSavedBroadcast(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Builds a load intent with max age 0, so the file is loaded whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getPackagePrefix() + "action.LOAD", // Intent action
        		null, // Intent data Uri
        		context, // Context
        		Radio178983_PlaylistManager.class); // The class that will handle the intent.
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    
    static void setLoadedPlaylist(final Playlist playlist) {
    	loadedPlaylist = playlist;
    }

	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences("com.LanmeVel.Radio178983.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step runs.
				prefsEditor.commit();
			}
		}
	}

}
