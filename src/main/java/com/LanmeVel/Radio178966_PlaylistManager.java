/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the last playlist from string-array resources, and SAVE writes
 * the last playlist to a file. Each step records a PlaylistStatus both in the status field and in
 * private SharedPreferences, which is what the static readStatus and is* helpers read from other
 * components. Results go out as local broadcasts, and a successful load or expand is also handed
 * to AudioService. The static lastPlaylist carries a playlist from LOAD to later EXPAND and SAVE
 * requests. A CANCEL intent is handled in onStartCommand on the main thread, so it can flag the
 * loader or expander that the worker is currently running.
 */
package com.LanmeVel;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio178966_PlaylistManager extends IntentService {
	
	// last loaded or expanded playlist
	private static Playlist lastPlaylist;	
	
	// status stuff
	private volatile PlaylistStatus status;	
	/**
	 * Set in onCreate and used by every broadcast, so it is non-null by the time onHandleIntent
	 * runs.
	 */
	private LocalBroadcastManager broadcastManager;

	// cancelling stuff
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// default constructor
	public Radio178966_PlaylistManager() {
		super("Radio178966_PlaylistManager");

		// Only the in-memory value starts as UNKNOWN; preferences keep whatever a previous
		// instance wrote until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	// intent factory functions
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.LanmeVel.Radio178966.PlaylistManager.action.LOAD", null, context, Radio178966_PlaylistManager.class);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so loads from this factory never
		// end as STALE; without the extra, onHandleIntent falls back to one day.
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	// load playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		// Stored in the field before load() so a CANCEL arriving meanwhile can set this loader's
		// state to CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Age is measured from the loader's timestamp to the moment before loading; e.g.
				// with a one-day limit of 86,400,000 ms and a timestamp two days old, age is
				// 172,800,000, so the result stays null and the status becomes STALE.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves the status as the caller set it, usually
				// LOADING. A failed load returns null with ERROR_LOADING.
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					// A non-positive limit accepts any age; otherwise a negative age, meaning a
					// timestamp ahead of the clock, is also treated as stale.
					if((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;		
	}
	
	// *****************************************************************************************************************
	// SHARED STATUS
	// *****************************************************************************************************************
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.LanmeVel.Radio178966.PlaylistManager", MODE_PRIVATE);
		if((preferences != null) && (preferences.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both copies are needed: broadcastError and the not-loaded broadcast read the field,
		// while other components can only see the preference.
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.LanmeVel.Radio178966.PlaylistManager", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because setStatus is
				// called on the worker thread.
				editor.commit();
			}
		}
	}

	// *****************************************************************************************************************
	// GETTERS AND SETTERS
	// *****************************************************************************************************************

	// prefix
	public static String getPrefix() {
		// Matches the start of the action strings and the preference file name, but not the extra
		// keys, which begin with "com.LanmeVel.PlaylistManager.".
		return "com.LanmeVel.Radio178966.PlaylistManager.";
	}

	// last loaded playlist
	static void setLastPlaylist(Playlist lastPlaylist) {
		// Static, so the playlist outlives a single service instance within the process.
		Radio178966_PlaylistManager.lastPlaylist = lastPlaylist;
	}	
	
	// last loaded playlist
	static Playlist getLastPlaylist() {
		return Radio178966_PlaylistManager.lastPlaylist;
	}
	
	// status
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	// status
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so callers checking either one see an
		// expansion in progress.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// status
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// *****************************************************************************************************************
	// LIFECYCLE
	// *****************************************************************************************************************
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any work still running
		if(status != PlaylistStatus.SAVING) {
			if((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	// *****************************************************************************************************************
	// MAIN
	// *****************************************************************************************************************
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here in queue order on the worker thread, after onStartCommand has
		// already seen them.
		if(intent != null) {
			String action = intent.getAction();
			if("com.LanmeVel.Radio178966.PlaylistManager.action.LOAD".equals(action)) {
				// *****************************************************************************************************************
				// LOAD PLAYLIST
				
				// raise flag
				setStatus(PlaylistStatus.LOADING);
	
				// read extra stuff
				String filename = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing.
				long maxAgeMillisecs = intent.getLongExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				
				// filename is mandatory
				if((filename != null) && (!"".equals(filename))) {
	
					Playlist receivedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	
					// broadcast results
					if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !this.expander.isCancelled())) {
						if(receivedPlaylist != null) {
							// *****************************************************************************************************************
							// PLAYLIST LOADED
	
							if(receivedPlaylist != null) {
								Intent receivedIntent = new Intent();
								receivedIntent.setAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_LOADED");
								receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
								// store reference to playlist in file-independent space
								lastPlaylist = receivedPlaylist;
	
								// add playlist ID and file name
								receivedIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
								receivedIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", receivedPlaylist.id);
								broadcastManager.sendBroadcast(receivedIntent);
							}
						} else {
							// *****************************************************************************************************************
							// PLAYLIST NOT LOADED
							
							Intent receivedIntent = new Intent();
							receivedIntent.setAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, the last also when the
							// loader failed without throwing.
							receivedIntent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.name());
							receivedIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(receivedIntent);
						}
					} else {
						// LOAD CANCELLED
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// filename invalid -> LOAD ERROR
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.LanmeVel.Radio178966.PlaylistManager.action.EXPAND".equals(action)) {
				// *****************************************************************************************************************
				// EXPAND PLAYLIST
				
				// raise flag
				setStatus(PlaylistStatus.EXPANDING);
				
				String receivedPlaylistID = null;
				Playlist receivedPlaylist = null;
				// Reads the static once, so the ID and tracks below all come from the same
				// playlist.
				Playlist originalPlaylist = lastPlaylist;
				if(originalPlaylist != null) {
					receivedPlaylistID = originalPlaylist.id;
					// Each ID defaults to 0 when absent; all four are passed unchecked to
					// getStringArray.
					int filesArrayID = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayID = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayID = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesArrayID = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String saveAs = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
					// A missing filename yields null, which passes the empty-string test; if the
					// flag is set, savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					boolean saveAfter = (!"".equals(saveAs)) && intent.getBooleanExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelled) {
						// EXPAND CANCELLED
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if(originalPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// create expander object to interrupt loading later
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if(expander != null) {
	
								String[] files = resources.getStringArray(filesArrayID);
								String[] titles = resources.getStringArray(titlesArrayID);
								String[] descriptions = resources.getStringArray(descriptionsArrayID);
								String[] types = resources.getStringArray(typesArrayID);
								
								receivedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// Matches only the early-cancel branch, which has already broadcast its error,
					// preventing a second report.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// EXPAND CANCELLED, already reported above
					} else if((expander != null) && expander.isCancelled()) {
						// EXPAND CANCELLED
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Checked before the null test, so a cancelled build counts as cancelled
						// even if build() still returned a playlist.
						broadcastError(null, receivedPlaylistID);
					} else 	if(receivedPlaylist == null) {
						// EXPAND ERROR
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, receivedPlaylistID);
					} else {
						// PLAYLIST EXPANDED

						// update status
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which replaces the one it plays if that is
						// this playlist.
						AudioService.onPlaylistExpanded(receivedPlaylist);
						
						if(receivedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// store reference to playlist in file-independent space
							lastPlaylist = receivedPlaylist;
							
							// add playlist ID
							newIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", receivedPlaylist.id);
							
							broadcastManager.sendBroadcast(newIntent);
						}
						
						// SAVE PLAYLIST TOO
						if(saveAfter) {
							savePlaylist(receivedPlaylist, saveAs);
						}						
					}
				} else {
					// last playlist invalid -> EXPAND ERROR
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no last playlist, the error broadcast carries only the status, with no
					// filename or ID.
					broadcastError(null, null);
				}
			} else if("com.LanmeVel.Radio178966.PlaylistManager.action.SAVE".equals(action)) {
				// *****************************************************************************************************************
				// SAVE PLAYLIST
				
				setStatus(PlaylistStatus.SAVING);
				// Status is set to SAVING here and again in savePlaylist; a null lastPlaylist or
				// filename ends as ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME"));
			} else if("com.LanmeVel.Radio178966.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancellation takes effect here on the main thread rather than in the queue, where it
			// would have to wait for the running request to finish first.
			if("com.LanmeVel.Radio178966.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}				
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent later,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// *****************************************************************************************************************
	// UTILITIES
	// *****************************************************************************************************************

	// save playlist
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Any path that does not reach a successful save, including a null playlist or filename or
		// an IOException, falls through to the error report below.
		boolean saved = false;

		// filename is mandatory
		if((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Reuses the loader field, so a CANCEL during the save marks this loader, while
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null) {				
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// broadcast save
	private void broadcastPlaylistSaved(String filename) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_SAVED");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(newIntent);
	}

	// broadcast status
	private void broadcastError(String filename, String playlistID) {
		Intent receivedIntent = new Intent();
		receivedIntent.setAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.ERROR");
		receivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the in-memory status, so each caller calls setStatus before broadcastError, and
		// every call in this class does.
		receivedIntent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			receivedIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistID != null) {
			receivedIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(receivedIntent);
	}
}
