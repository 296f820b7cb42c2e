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

/**
 * Handles requests to load, expand and save playlists.
 */
public class Radio178981_PlaylistManager extends IntentService {


	// --- constants ---

	private static final String ACTION_PREFIX = "com.LanmeVel.Radio178981.PlaylistManager.";

	/**
	 * shared preferences file name
	 */
	private static final String PREFS_NAME = "com.LanmeVel.Radio178981.PlaylistManager";

	/**
	 * load action code
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * save action code
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";


	/**
	 * expand action code
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";


	/**
	 * cancel action code
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	/**
	 * filename extra
	 */
	private static final String IKEY_FILENAME = "com.LanmeVel.PlaylistManager.extra.FILENAME";


	/**
	 * save after expanding extra
	 */
	private static final String IKEY_SAVE_AFTER_EXPANDING = "com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * files res id extra
	 */
	private static final String IKEY_FILES_RES_ID = "com.LanmeVel.PlaylistManager.extra.FILES_RES_ID";


	/**
	 * titles res id extra
	 */
	private static final String IKEY_TITLES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID";


	/**
	 * descriptions res id extra
	 */
	private static final String IKEY_DESCRIPTIONS_RES_ID = "com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";


	/**
	 * track types res id extra
	 */
	private static final String IKEY_TRACK_TYPES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * maximum age of a saved playlist that will still be used
	 */
	private static final String IKEY_MAX_AGE_MILLISECS = "com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS";


	/**
	 * max age extra is missing
	 */
	private static final long IEXTRA_MAX_AGE_MISSING = 86400000; // one day in millisecs


	/**
	 * playlist id extra key
	 */
	public static final String IKEY_PLAYLIST_ID = "com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * playlist loaded broadcast action code
	 */
	public static final String BCACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";


	/**
	 * playlist not loaded broadcast action code
	 */
	public static final String BCACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";


	/**
	 * playlist saved broadcast action code
	 */
	public static final String BCACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


	/**
	 * playlist expanded broadcast action code
	 */
	public static final String BCACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";


	/**
	 * error broadcast action code
	 */
	public static final String BCACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


	/**
	 * error status key
	 */
	private static final String IKEY_STATUS = "com.LanmeVel.PlaylistManager.extra.STATUS";


	// --- properties ---

	private volatile PlaylistLoader playlistLoader;

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile PlaylistBuilder playlistBuilder;

	private volatile boolean cancelled;


	// --- constructors ---
	public Radio178981_PlaylistManager() {
		// Name of the worker thread that runs onHandleIntent.
		super("Radio178981_PlaylistManager");
	}


	// --- methods ---


	/**
	 * Creates an intent that starts this service to load a saved playlist.
	 *
	 * @param context context
	 * @param filename filename to load the playlist from
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio178981_PlaylistManager.class);
		intent.putExtra(IKEY_FILENAME, filename);
		// 0 turns the age check off, because loadPlaylist treats any non-positive limit as
		// unlimited. Without this extra, the default is one day.
		intent.putExtra(IKEY_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}


	/**
	 * Loads a saved playlist into memory from a file in internal storage.
	 *
	 * @param filename filename to load from
	 * @param maxAgeMillisecs maximum allowed age of the saved playlist, no limit if not positive
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from before the load, so time spent reading the file doesn't
				// count. Example: saved at 1,000 and loading starts at 86,401,000, giving an age
				// of 86,400,000. With the one-day default that is accepted, since the bound is
				// inclusive.
				final long millisecsBeforeLoading = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load that throws nothing returns null and leaves the status as the
				// caller set it; a failed one returns null with ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long playlistAge = millisecsBeforeLoading - playlistLoader.timestamp;
					// When a limit is set, a negative age is rejected as STALE. A negative age
					// means the saved time is later than now.
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						// parse the file we've just loaded into a playlist instance
						result = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						// saved file is older than allowed max age
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException ex) {
				// A missing file gets its own status, separate from read errors.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}


	/**
	 * Reads the last stored status in the shared preferences. If no status can be read {@link PlaylistStatus#UNKNOWN} is returned
	 * as default value.
	 *
	 * @param context context
	 * @return status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}


	/**
	 * Returns the action prefix for this service.
	 *
	 * @return action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	// a "cached" instance of the current playlist
	private static Playlist currentPlaylist;

	
	/*
	 * Stores a playlist to be returned by {@link #getCurrentPlaylist()}.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Static, so every service instance and caller shares one cached playlist.
		currentPlaylist = playlist;
	}


	/**
	 * This saves a playlist to a file in internal storage.
	 *
	 * @param playlist playlist to save
	 * @param filename filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename is reported as ERROR_SAVING, with the same broadcast as an I/O
		// failure.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so that cancel and onDestroy act on this save.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException ex) {
					ex.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Stores the last performed action's status to shared preferences.
	 *
	 * @param status status
	 */
	private void updateStatus(final PlaylistStatus status) {
		// The field feeds status extras in broadcasts. The stored copy is what readStatus returns
		// to other components.
		this.status = status;
		storeStatus("STATUS", status);
	}


	/**
	 * Broadcasts a PlaylistSaved event to the main activity etc.
	 * 
	 * @param filename filename
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BCACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(IKEY_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Stores a status under the given key in shared prefs.
	 *
	 * @param key key
	 * @param value value
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new status once this
				// returns.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcasts an error so that the main activity can display an appropriate message.
	 * 
	 * @param filename file that has been attempted
	 * @param playlistId playlist id
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BCACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Requires the status field to be set first; every caller calls updateStatus before this.
		intent.putExtra(IKEY_STATUS, status.name());
		if (filename != null)
			intent.putExtra(IKEY_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(IKEY_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}


	/**
	 * Returns the cached current playlist.
	 *
	 * @return playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	// properties


	private LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status, so the result reflects the last updateStatus of any
		// instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	// methods


	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so it exists before any onHandleIntent call uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading/saving the playlist that might still be running for some reason
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel expanding the playlist that might still be running for some reason
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(IKEY_FILENAME);
				// With no max-age extra, a saved playlist older than one day is rejected.
				final long maxAgeMillisecs = intent.getLongExtra(IKEY_MAX_AGE_MILLISECS, IEXTRA_MAX_AGE_MISSING);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading. A cancelled load reports
					// CANCELLED_LOADING even if a playlist was parsed.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent intent2 = new Intent();
								intent2.setAction(BCACTION_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is set before the broadcast is sent, so receivers can
								// read the new playlist through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								intent2.putExtra(IKEY_FILENAME, filename);
								intent2.putExtra(IKEY_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
						} else {
							final Intent intent2 = new Intent();
							intent2.setAction(BCACTION_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING,
							// the last also if the loader failed without an exception.
							intent2.putExtra(IKEY_STATUS, status.name());
							intent2.putExtra(IKEY_FILENAME, filename);
							broadcaster.sendBroadcast(intent2);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Expanding works on the cached playlist, so a load or setCurrentPlaylist must
				// come first.
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four extras must name string-array resources. They supply the tracks
					// that are added.
					final int filesResId = intent.getIntExtra(IKEY_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(IKEY_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(IKEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(IKEY_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(IKEY_FILENAME);
					// An empty filename disables saving. A null filename still passes here, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(IKEY_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (!cancelled) {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The builder keeps the cached playlist's id, name and metadata,
								// and only the tracks come from the resource arrays.
								this.playlistBuilder = new PlaylistBuilder(playlist.id, playlist.name);
								if (playlistBuilder != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									expandedPlaylist = playlistBuilder.addTracks(
											files, // audio file filenames
											titles, // titles
											descriptions, // descriptions
											trackTypes // track types
											).build();
								}
							}
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					// A builder cancelled via onStartCommand or onDestroy ends as
					// CANCELLED_EXPANDING.
					if (cancelled) {
						// already reported as CANCELLED_EXPANDING above
					} else if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent intent2 = new Intent();
								intent2.setAction(BCACTION_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is replaced before the broadcast, as on load.
								setCurrentPlaylist(expandedPlaylist);
								intent2.putExtra(IKEY_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(intent2);
							}
							// Saving starts only after the expanded broadcast has been sent.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is cached when this intent is handled.
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(IKEY_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// cancelling is handled in onStartCommand

			}
		}
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// ensure that any ongoing operation is cancelled
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so cancelling
			// takes effect while earlier work is still running. The flag is never cleared, so
			// later intents on this instance see it too.
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
