/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand runs on the main thread and
 * handles ACTION_CANCEL at once by flagging the in-flight loader or builder, while onHandleIntent
 * dispatches the other actions. Each status change is kept in the volatile status field and also
 * committed to a private SharedPreferences file, so the static helpers such as isExpanding can
 * read the last status without binding to the service. The current playlist lives in a static
 * field set when a load or expansion is broadcast; expand and save both read it, so it must be set
 * before they run.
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

/**
 * IntentService queues start intents and handles them serially on one worker thread, so a cancel
 * sent through that queue would wait behind the job it should stop; that is why cancel is acted on
 * in onStartCommand.
 */
public class Radio178982_PlaylistManager extends IntentService {
	

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so once true it makes every later load or
	 * expand handled by this instance report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the job in progress so the main thread can cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	
	public Radio178982_PlaylistManager() {
		super("Radio178982_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio178982_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader has no cancel method here; its state is set directly and checked
					// through isCancelled after load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				stopSelf(); // cancel all pending jobs
			}
		}
		// The super call still queues the intent; onHandleIntent ignores ACTION_CANCEL, so queuing
		// it does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		// A loader that is writing a file is left alone while status is SAVING, so a save already
		// under way is not cut off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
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
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 24 * 60 * 60 * 1000 = 86400000 ms. A value of 0
				// or less turns off the staleness check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading returns, so a cancel that arrives mid-load overrides a
					// playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING; the status
						// name in the broadcast lets receivers tell which.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				Playlist source = getCurrentPlaylist();
				if (source == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept in a local so the error broadcasts below can name the playlist.
				String playlistId = source.id;
				// All four resource ids are required; a missing extra leaves 0, which is not a
				// valid resource id, and getStringArray then throws Resources.NotFoundException.
				filesResId = intent.getIntExtra(Radio178982_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(Radio178982_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(Radio178982_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(Radio178982_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save; a null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Radio178982_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before any work starts so a cancel from the main
						// thread can reach this builder.
						this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
						if (expander != null) {
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is tested before the null result, so a cancelled build reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					updateStatus(PlaylistStatus.EXPANDED);
					// broadcastPlaylistExpanded also replaces the current playlist, so the
					// optional save below writes the expanded one.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) broadcastPlaylistExpanded(expanded);
					// Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(expanded, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// A null current playlist ends in ERROR_SAVING with an error broadcast.
				Playlist source = Radio178982_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(source, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 loads the file however old it is.
		return new Intent(ACTION_LOAD, null, context, Radio178982_PlaylistManager.class).putExtra(Radio178982_PlaylistManager.EXTRA_FILENAME, filename)
		 .putExtra(Radio178982_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the last persisted status; a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences manager = context.getSharedPreferences(SAVED_PLAYLIST_MANAGER_STATUS, Context.MODE_PRIVATE);
		if (manager != null && manager.contains(TAG_STATUS)) {
			value = PlaylistStatus.valueOf(manager.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while load runs.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadingStartTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null here without changing status, which stays
				// LOADING until onHandleIntent sets CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Example: loading starts at 100000 and the file timestamp is 40000, so the
					// age is 60000 ms, which is fresh under the one-day default. A timestamp later
					// than the start gives a negative age, which counts as stale unless the limit
					// is off.
					long fileAgeMilisecs = loadingStartTime - loader.timestamp;
					if (maxAgeMilisecs <= 0 || (fileAgeMilisecs >= 0 && fileAgeMilisecs <= maxAgeMilisecs)) { // File isn't stale
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else updateStatus(PlaylistStatus.STALE);
				}
				else if (loader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist to write; onDestroy sees it
			// but does not cancel it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException while writing.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void updateStatus(PlaylistStatus status) {
		// The field is set before persisting because the broadcast methods read it for
		// EXTRA_STATUS.
		this.status = status;
		saveStatus(TAG_STATUS, status);
	}
	
	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences manager = getSharedPreferences(SAVED_PLAYLIST_MANAGER_STATUS, MODE_PRIVATE);
		if (manager != null) {
			SharedPreferences.Editor editor = manager.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				// commit writes synchronously, so the status is on disk before the matching
				// broadcast is sent and readStatus sees it.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so a receiver calling getCurrentPlaylist gets the new playlist.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out rather than sent as null extras.
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Ends in a dot so action names can be built by appending suffixes.
	 */
	private final static String PREFIX = "com.LanmeVel.Radio178982.PlaylistManager.".intern();

	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * The extra keys are spelled out and do not use PREFIX.
	 */
	public final static String EXTRA_FILENAME = "com.LanmeVel.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.LanmeVel.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.LanmeVel.PlaylistManager.extra.STATUS";
	
	public final static String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Key of the single status entry in the preferences file.
	 */
	public final static String TAG_STATUS = "STATUS";
	/**
	 * This is PREFIX without its trailing dot, "com.LanmeVel.Radio178982.PlaylistManager",
	 * and it is the name of the preferences file.
	 */
	public final static String SAVED_PLAYLIST_MANAGER_STATUS = PREFIX.substring(0, PREFIX.length() - 1);
}
