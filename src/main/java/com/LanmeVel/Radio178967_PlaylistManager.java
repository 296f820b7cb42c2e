/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * outcomes through local broadcasts and a status string kept in shared preferences. A LOAD reads a
 * playlist file, rejects it when it is older than the given age, and stores the result in the
 * static current playlist. An EXPAND builds a new playlist from four string-array resources under
 * the current playlist's id and name, and can then save it. A SAVE writes the current playlist to
 * a file. CANCEL is handled in onStartCommand on the main thread, where it flags the service,
 * cancels the active loader or builder and stops the service; other components poll progress
 * through the static status helpers, which read the persisted status rather than this instance.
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

public class Radio178967_PlaylistManager extends IntentService {
	
	/**
	 * The package name is the class name cut at its last dot, e.g.
	 * "com.LanmeVel.Radio178967_PlaylistManager" gives "com.LanmeVel".
	 */
	static final String PACKAGE = Radio178967_PlaylistManager.class.getName().substring(0, Radio178967_PlaylistManager.class.getName().lastIndexOf("."));
	
	/**
	 * Shared by every instance and by the static accessors. LOAD and EXPAND replace it on success,
	 * EXPAND reads it as input and SAVE writes it out, so it must be set before either of those
	 * runs.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Name of the preferences file that holds the status; getPrefix appends a dot to it.
	 */
	private static final String PREF_PLAYLIST_MANAGER_SHARED_PREF_KEY = PACKAGE + ".Radio178967.PlaylistManager";

	public static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

	public static final String ACTION_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".Radio178967.PlaylistManager.action.";

	public static final String ACTION_PLAYLIST_MANAGER_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "LOAD";

	public static final String ACTION_PLAYLIST_MANAGER_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "EXPAND";

	public static final String ACTION_PLAYLIST_MANAGER_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "SAVE";

	public static final String ACTION_PLAYLIST_MANAGER_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "CANCEL";

	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".PlaylistManager.extra.";

	public static final String EXTRA_PLAYLIST_MANAGER_FILENAME = EXTRA_PLAYLIST_MANAGER_PREFIX + "FILENAME";

	public static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = EXTRA_PLAYLIST_MANAGER_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = EXTRA_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = EXTRA_PLAYLIST_MANAGER_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_MANAGER_STATUS = EXTRA_PLAYLIST_MANAGER_PREFIX + "STATUS";

	public static final String BROADCAST_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".Radio178967.PlaylistManager.broadcast.";

	public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MANAGER_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_MANAGER_PLAYLIST_ERROR = BROADCAST_PLAYLIST_MANAGER_PREFIX + "ERROR";

	/**
	 * Mirror of the persisted status for this instance. broadcastError and the NOT_LOADED
	 * broadcast send its name, so it must be set before those broadcasts go out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread in onHandleIntent and read or changed from the main thread in
	 * onStartCommand and onDestroy, so the field is volatile to make each thread see the latest
	 * reference; the same holds for the two fields below.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL and never cleared, so it stays true for every intent this instance
	 * handles afterwards.
	 */
	private volatile boolean cancelled;
	
	public Radio178967_PlaylistManager() {
		super("Radio178967_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_PLAYLIST_MANAGER_LOAD, null, ctx, Radio178967_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, (long)0);
		return i;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends up
	 * cancelled or failed; in each case the status says which.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A loader that was cancelled without failing falls through both branches, which
				// leaves the status at LOADING until onHandleIntent replaces it.
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if(maxAge > 0){
						// Example: with maxAge 86400000 and a file stamped 90000000 ms before now,
						// age exceeds maxAge and the load ends STALE. A timestamp later than now
						// gives a negative age and is also treated as stale.
						if(age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance, even after the
	 * service has stopped, and gives UNKNOWN when nothing was stored. valueOf throws if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREF_PLAYLIST_MANAGER_SHARED_PREF_KEY, MODE_PRIVATE);
		if(pref != null && pref.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREF_PLAYLIST_MANAGER_SHARED_PREF_KEY + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, falls through to ERROR_SAVING with an error
	 * broadcast, and so does an IOException; only a completed save broadcasts SAVED. The loader
	 * field is replaced with one wrapping the playlist, and onDestroy leaves it alone while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and the preferences, so this instance and the static status helpers
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_PLAYLIST_MANAGER_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREF_PLAYLIST_MANAGER_SHARED_PREF_KEY, MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failing status first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reads the persisted status, so it works without a running
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled. Otherwise a pending or running load is
		// marked CANCELLED, and a pending or running expansion is cancelled, before the service
		// goes away.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins even if a playlist was read. The expander field persists
					// from an earlier EXPAND in this instance.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						// A null playlist without cancellation means STALE, NOT_FOUND or
						// ERROR_LOADING. The broadcast carries that status so receivers can tell
						// these apart.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
						i.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the current playlist, so a later change to the static field
				// does not affect this expansion.
				final Playlist playlist = currentPlaylist;
				if(playlist != null){
					final String currentPlaylistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing. getStringArray
					// throws Resources.NotFoundException for an id it cannot find, so all four
					// extras are needed.
					int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
					// Only an empty filename disables saving here. A missing filename leaves the
					// flag as the extra says, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this point skips the build. Each later branch
					// tests cancelled or finds expandedPlaylist null, so no second result is
					// reported.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder can be cancelled by onStartCommand or onDestroy while it builds;
					// that case reports CANCELLED_EXPANDING even if a playlist came back.
					if(!cancelled && expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which replaces the one it
						// plays if that is this playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only on success, so a later
							// SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
						// then SAVED or an error.
						if(saveAfterExpanding){
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if(!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_PLAYLIST_MANAGER_SAVE.equals(action)){
				// savePlaylist sets SAVING again itself when its inputs are valid; setting it here
				// also covers invalid inputs, which then turn into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME));
			}
			else if(ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)){
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				// Asks the service to stop; onDestroy then cancels whatever is still pending or
				// running.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
