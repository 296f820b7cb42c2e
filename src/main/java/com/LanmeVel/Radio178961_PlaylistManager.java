/*
 * Runs playlist jobs (load from a file, build an expanded playlist from string-array resources,
 * save to a file) one intent at a time, and reports each outcome to local receivers through
 * LocalBroadcastManager. Load results and expand results replace the static currentPlaylist, which
 * the expand and save actions then read, so a load or setCurrentPlaylist must come before them.
 * Every step goes through setStatus, which keeps the status in this instance and also writes it to
 * shared preferences, where the static is… helpers read it from any context. Cancel requests are
 * caught in onStartCommand and reach the running job through volatile fields.
 */
package com.LanmeVel;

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

/** Manages the loading, expanding and saving of the playlist. */
public class Radio178961_PlaylistManager extends IntentService {

	/**
	 * Action strings and extra keys use two different prefixes, so senders must build intents with
	 * these exact constants.
	 */
	private static final String
		ACTION_PREFIX = "com.LanmeVel.Radio178961.PlaylistManager.",
		EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.",
		PREFERENCES_NAME = "com.LanmeVel.Radio178961.PlaylistManager",
		STATUS_KEY = "STATUS";

	// Broadcasted actions
	private static final String
		PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	// Accepted actions
	private static final String
		LOAD_ACTION = ACTION_PREFIX + "action.LOAD",
		EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND",
		SAVE_ACTION = ACTION_PREFIX + "action.SAVE",
		CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	// General extras
	private static final String
		PLAYLIST_LOCATION_EXTRA  = EXTRA_PREFIX + "extra.FILENAME",
		PLAYLIST_ID_EXTRA        = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		MAX_AGE_MILLIS_EXTRA     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		SAVE_AFTER_EXPAND_EXTRA  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		STATUS_EXTRA             = EXTRA_PREFIX + "extra.STATUS";
	
	// Expander extras
	private static final String
		FILE_NAMES_RES_ID_EXTRA		= EXTRA_PREFIX + "extra.FILES_RES_ID",
		TITLES_RES_ID_EXTRA			= EXTRA_PREFIX + "extra.TITLES_RES_ID",
		DESCRIPTIONS_RES_ID_EXTRA	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID_EXTRA	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Written on the worker thread and read when building broadcasts; its enum name is what
	 * receivers get in STATUS_EXTRA.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread while onHandleIntent may be running on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled; // set when a cancel action arrives

	/**
	 * Replaced on every load and save, so a cancel only reaches the loader created most recently.
	 */
	private volatile PlaylistLoader storage; // loads the playlist or saves the playlist to save
	private volatile PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio178961_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio178961_PlaylistManager");
	}

	/** Returns the action prefix used for playlist manager intents. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any stored copy is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(LOAD_ACTION, null,
				context, Radio178961_PlaylistManager.class);
		result.putExtra(PLAYLIST_LOCATION_EXTRA, filename);
		result.putExtra(MAX_AGE_MILLIS_EXTRA, 0L);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the single IntentService worker thread, so queued load, expand and save intents
	 * never overlap one another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(PLAYLIST_LOCATION_EXTRA);
				// The fallback of 86400000 ms (24 hours) applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA,
						86400000L);
				Playlist p = null;

				// A null or empty file name ends the job with ERROR_LOADING and an error broadcast
				// carrying no file name.
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillis);
				} else {
					// signal filename cannot be used
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// stop if loading or expanding was cancelled
				if (cancelled || (storage != null && storage.isCancelled() || (expander != null && expander.isCancelled()))) {
					// The loader or builder may have been cancelled from the main thread, so their
					// flags are checked after the load returns.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The NOT_LOADED broadcast carries the status that loadPlaylist set, such as
				// NOT_FOUND, STALE or ERROR_LOADING.
				if (p == null) {
					// signal if load failed
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(PLAYLIST_LOCATION_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// broadcast intended behaviour
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a failed load keeps
						// the previous one.
						currentPlaylist = p;
						broadcastIntent.putExtra(PLAYLIST_LOCATION_EXTRA, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist kept by the last successful load or expand, or
				// by setCurrentPlaylist.
				Playlist p = currentPlaylist;
				Playlist result = null;

				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept so the cancel and error broadcasts below can still name the playlist.
				final String id = p.id; // broadcast this when cancelled

				// A missing extra gives 0, which is not a valid resource id, so every one of the
				// four arrays must be supplied.
				final int filesResId = intent.getIntExtra(FILE_NAMES_RES_ID_EXTRA, 0),
						titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0),
						descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0),
						trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				
				final String filename = intent.getStringExtra(PLAYLIST_LOCATION_EXTRA);
				// Saving happens only if the flag is set and the file name is not empty; a null
				// name with the flag set still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean save = ("".equals(filename) ? false
						: intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false));

				if (!cancelled)
				{
					if (p != null) {
						final Resources res  = getResources();
						
						if (res != null) {
							// A fresh builder with the source playlist's id and name, so the
							// expanded result keeps the same id.
							expander = new PlaylistBuilder(p.id, p.name);

							if (expander != null) {
								final String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										types = res.getStringArray(trackTypesResId);

								// The four arrays are passed in parallel, with entry i of each
								// describing the same track.
								result = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
				} else {
					// no result is built, so stop here
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}

				// A cancel can arrive while addTracks or build is running, so the builder flag is
				// checked once more before the result is published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else {
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast goes out and before the
						// shared playlist is replaced.
						AudioService.onPlaylistExpanded(result);
						
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (save) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(PLAYLIST_LOCATION_EXTRA);
				// Saves whatever the shared playlist is at this moment; a null playlist or file
				// name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Loads and returns the stored playlist if it is fresh enough.
	 * @param filename File name to load
	 * @param maxAgeMillis Maximum age in milliseconds that a stored playlist is allowed to have to get loaded
	 * (no limit when not positive).
	 * @return The loaded playlist if up to date, null otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Builds a new loader, reads the file and returns null for every outcome except a fresh
		// playlist, leaving the reason in the status.
		Playlist result = null;

		storage = new PlaylistLoader();
		if (storage != null) {
				try {
					// The time is taken before reading, so the time spent reading does not count
					// toward the age.
					long startLoadTime = System.currentTimeMillis();
					storage.load(this, filename);

					/* Pointless to continue if this operation was stopped. */
					if (storage.isCancelled()) return result;
					if (storage.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						return result;
					}

					// check freshness
					long age = startLoadTime - storage.timestamp;
					// With start 10000 and stored timestamp 4000 the age is 6000, so a max age of
					// 5000 gives STALE; a timestamp later than the start also gives STALE.
					if ((maxAgeMillis > 0) &&
							(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					// Only here does the status become FRESH, and the audio service gets the
					// playlist before the caller broadcasts it.
					result = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} catch (FileNotFoundException e) {
					// Must come before the IOException catch, because FileNotFoundException is a
					// subclass of it.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		}
	
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param p The playlist to save.
	 * @param fileName The file name to save the playlist to.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		// On bad input the error broadcast carries the file name, which may be null or empty, and
		// no playlist id.
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist so that the loader type handles both reading and
		// writing.
		storage = new PlaylistLoader(p);

		/* Ensure loader was created successfully. */
		if (storage == null) return;

		try {
			storage.save(this, fileName);
			// the playlist is actually saved, broadcast intended behaviour
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress is not
		// cancelled when the service stops.
		if (status != PlaylistStatus.SAVING
				&& storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = PlaylistLoader.LoaderState.CANCELLED;
				}
		}
		
		if (expander != null  
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier job is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null  
				&& CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;

			if (storage != null) {
				
				storage.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Both copies must change together, because broadcasts read the field while other components
	 * read the stored value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/* Broadcasts the status relative to the file name/id of the playlist (optional). */
	private void broadcastError(String fileName, String id) {
		// The status name is read at send time, so callers set the status before calling this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(STATUS_EXTRA, status.name());

		if (fileName != null) {
			broadcastIntent.putExtra(PLAYLIST_LOCATION_EXTRA, fileName);
		}

		if (id != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, id);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_LOCATION_EXTRA, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// Get the additional settings for our package.
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values come from saveStatus, which
	 * writes enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Get the additional settings for our package.
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Based on the last stored status, which stays LOADING or EXPANDING if the service ends
	 * mid-job without setting another status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Lets other components set the playlist that expand and save will use without running a load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
}
