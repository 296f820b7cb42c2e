/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeps the result
 * in a static field shared with callers, and reports each outcome through local broadcasts. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * static helpers such as readStatus and isExpanding can query progress from other components
 * through a Context. Queued intents run one at a time in onHandleIntent, but a cancel intent is
 * caught first in onStartCommand on the main thread, which sets the cancelled flag and cancels the
 * active loader or builder so the worker stops early. Expansion works on the playlist stored by an
 * earlier load or by setLoadedPlaylist, and can chain into a save.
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

public class Radio178977_PlaylistManager extends IntentService {

	/**
	 * Key for the status name; readStatus and putStatus must use it with PREFS_NAME to see the
	 * same value.
	 */
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.LanmeVel.Radio178977.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * the worker thread assigns them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never reset in this instance, so later intents still queued on
	 * the same instance also see it as true.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Assigned in onCreate; every broadcast sent here goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance; replaced by a successful load, a successful
	 * expansion or setLoadedPlaylist, and read by the expand and save actions.
	 */
	private static Playlist loadedPlaylist;

	
	private static final String ACTION_PREFIX = "com.LanmeVel.Radio178977.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String	ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extras use their own prefix, not ACTION_PREFIX.
	 */
	public static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";
	public static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public Radio178977_PlaylistManager() {
		super("Radio178977_PlaylistManager");
	}	

	/**
	 * Explicit component, so the intent starts this service rather than being resolved by action.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio178977_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILE_NAME, fileName);
		// A max age of 0 disables the staleness check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}		
	
	/**
	 * Returns null when cancelled, failed, stale, not found or on an I/O error. On cancellation the
	 * status is left as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		// Shadows the static field of the same name; only onHandleIntent publishes a loaded
		// playlist to that field.
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the file's timestamp to the moment loading began, not to
				// when it finished.
				long loadStartTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {	// A playlist could be not successfully loaded due to cancellation
					long playlistAgeMilliSecs = loadStartTime - loader.timestamp;
					// Example: with maxAge 86400000 and a file stamped 90000000 ms before the
					// start, age exceeds maxAge, so status becomes STALE and null is returned. A
					// negative age, a timestamp after the start, also counts as stale; a maxAge of
					// zero or less skips the test.
					if ((maxAgeMilliSecs > 0) && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {		
						loadedPlaylist = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}	

	
	/**
	 * Returns UNKNOWN when nothing is stored; a stored name is parsed with valueOf, which throws
	 * IllegalArgumentException for a name not in the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the status of the current or previous playlist maintained by this PlaylistManager
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String strStatus = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		isLoadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
		
		return isLoadingOrExpanding;
	}	
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		isSavingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
		
		return isSavingOrExpanding;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		isExpanding = (status == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}	
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new status before
	 * the next step begins.
	 */
	private void setStatus(PlaylistStatus status) {
		// Set the status of the current or previous playlist maintained by this PlaylistManager
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				preferencesEditor.commit();
			}
		}
	}		
	
	
	/**
	 * The current status names the failure; a null file name or playlist ID is simply left out of
	 * the broadcast.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(intent);			
	}	
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcastManager.sendBroadcast(intent);			
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Interrupt loading or expanding to exit immediately and not in reasonable time
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				// The loader is cancelled by setting its state directly.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}			
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}	
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work, so isLoadingOrExpanding already reports true to other
				// components.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// Defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Cancellation is tested first because a cancelled loader returns null without
					// changing status; otherwise PLAYLIST_NOT_LOADED would go out with status
					// still LOADING. The builder test also catches a cancel left over from an
					// earlier expansion.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Loading or expanding is cancelled 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						// Playlist is loaded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a successful load.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);				
							broadcastManager.sendBroadcast(broadcastIntent);						
						}
					} else {
						// Playlist is not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);		
						broadcastManager.sendBroadcast(broadcastIntent);					
					}
				} else {
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or setLoadedPlaylist; without
				// one it ends in ERROR_EXPANDING with no ID in the broadcast.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Resource IDs default to 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
					// A null file name passes the empty-string test, so with the flag set
					// savePlaylist is still called and then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;	
	
					// Expand given playlist
					Playlist expandedPlaylist = null;				
					if (cancelled) {
						// Expanding has been interrupted externally
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);				
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {					
								String[] filePaths = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] strTrackTypes = resources.getStringArray(trackTypesResId);
								// Index, shuffle, repeat and position are copied so playback state
								// carries over into the expanded playlist.
								expander.currentIndex = playlist.getCurrentIndex();
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.position = playlist.position;
								expandedPlaylist = expander.addTracks(filePaths, titles, descriptions, strTrackTypes).build();
							}	
						}
					}

					// Report the result
					if (cancelled) {
						// Already reported above
					} else if (expander == null || !expander.isCancelled()) {
						// Reached when the builder was not cancelled mid-build; a null result then
						// means the build produced nothing.
						if (expandedPlaylist != null) {
							// Successfully expanded
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the new playlist before the shared field is
							// replaced and the broadcast is sent.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								intent1.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);				
								broadcastManager.sendBroadcast(intent1);							
							}							
						
							// Runs after the EXPANDED broadcast; status then moves on to SAVING
							// and finally SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							// The playlist could not be expanded, so it is not saved
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}	
					} else {
						// Expanding is cancelled 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the shared field holds; a null playlist or file name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Interrupt loading or expanding to exit immediately and not in reasonable time
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}			
				if (expander != null) {
					expander.cancel();
				}	
				// stopSelf without an ID stops the service regardless of queued intents, and
				// onDestroy then repeats the cancellation.
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Wraps the playlist in a new loader and stores it in the field, where onDestroy sees status
	 * SAVING and leaves it running. A null playlist, a null or empty name, or an IOException each
	 * end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean playlistSaved = false;
		
		if (playlist != null) {
			if ((fileName != null) && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						playlistSaved = true;
						broadcastPlaylistSaved(fileName);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}		
	}	
	
	
	/**
	 * Lets other components supply the playlist that expand and save act on without loading a
	 * file.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	/**
	 * Every action and broadcast name here starts with this prefix; extra keys do not.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	
	
}
