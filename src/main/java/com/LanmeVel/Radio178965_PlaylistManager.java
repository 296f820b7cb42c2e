/*
 * Runs playlist work on the IntentService's single worker thread. LOAD reads a saved playlist file
 * and rejects it if it is too old. EXPAND builds a full playlist from four string-array resources
 * on top of the shared playlist. SAVE writes the shared playlist to a file. LOAD and EXPAND hand
 * results on through the static sharedPlaylist, replacing it before announcing it, and each step
 * stores its status in private preferences for readStatus and reports outcomes as local
 * broadcasts, while a CANCEL intent acts in onStartCommand on the main thread.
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

public class Radio178965_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
	 * the main thread; setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the loader of the latest load or save, replaced by each loadPlaylist and savePlaylist
	 * call, and cancelled from the main thread by setting its state directly.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere in this class, so LOAD and EXPAND work
	 * handled later by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a service instance: EXPAND and SAVE use whatever an earlier LOAD,
	 * EXPAND or setSharedPlaylist left here.
	 */
	private static Playlist sharedPlaylist;

	public static String getActionPrefix() {
		return "com.LanmeVel.Radio178965.PlaylistManager.";
	}

	public Radio178965_PlaylistManager() {
		super("Radio178965_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING, playlistFile is the writer made by savePlaylist, so it is not marked
		// cancelled and the write is left to run.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches work already
		// running in onHandleIntent; the intent still goes on to super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.LanmeVel.Radio178965.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.LanmeVel.Radio178965.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String file = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
			// A missing extra defaults to 86400000 ms, one day.
			long maxAgeMillis = intent.getLongExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (file == null || "".equals(file)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
				return;
			}
			Playlist playlist = loadPlaylist(file, maxAgeMillis);
			// Checked before the null result, so a cancelled load reports CANCELLED_LOADING in an
			// ERROR broadcast rather than PLAYLIST_NOT_LOADED.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(file, null);
				return;
			}
			// The status comes from loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING), also when the
			// loader failed without throwing.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", file);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				// Stored before sending, so a receiver can fetch the playlist with
				// getSharedPlaylist when the broadcast arrives.
				sharedPlaylist = playlist;
				broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", file);
				broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}
		if ("com.LanmeVel.Radio178965.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist prototype = Radio178965_PlaylistManager.sharedPlaylist;
			Playlist expanded = null;
			String protoId = null;
			int filesRes = 0;
			int titlesRes = 0;
			int descsRes = 0;
			int typesRes = 0;
			String file = null;
			boolean save = false;
			if (prototype == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			protoId = prototype.id;
			filesRes = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesRes = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", 0);
			descsRes = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			typesRes = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			file = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off; a null filename still reads the flag, and
			// savePlaylist then ends with ERROR_SAVING.
			save = "".equals(file) ? false : intent.getBooleanExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, prototype.id);
				return;
			} else if (prototype != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder gets the prototype's id and name; tracks come from four parallel
					// string arrays looked up by the resource ids in the intent.
					playlistExpander = new Playlist.PlaylistBuilder(prototype.id, prototype.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descriptions = res.getStringArray(descsRes);
						String[] types = res.getStringArray(typesRes);
						expanded = playlistExpander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			// Catches a CANCEL that arrived while addTracks or build ran; the cancelled check
			// above sees only one that arrived before.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, protoId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, which replaces the prototype if it
				// plays that.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					sharedPlaylist = expanded;
					broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs after the EXPANDED broadcast, so listeners hear of the expanded
				// playlist first; the status then moves to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expanded, file);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, protoId);
			}
			return;
		}
		if ("com.LanmeVel.Radio178965.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String file = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
			// Saves whatever sharedPlaylist holds now; with none loaded or expanded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(sharedPlaylist, file);
			return;
		}
		if ("com.LanmeVel.Radio178965.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
	}

	/**
	 * Returns null with STALE, NOT_FOUND or ERROR_LOADING set; a failed loader sets ERROR_LOADING.
	 * If the loader was cancelled, the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return null;
		}
		try {
			// Taken before load, so the age is measured from when loading started.
			long date = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				// a non-positive maximum age accepts a file of any age
				long age = date - playlistFile.timestamp;
				// Example with the one-day default: a file stamped 25 hours ago gives age
				// 90000000, above 86400000, so it is STALE; a timestamp in the future gives a
				// negative age and is STALE too.
				if (maxFileAgeMillis > 0 && (age < 0 || age > maxFileAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist here, before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} else if (!playlistFile.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// A missing file sets NOT_FOUND without printing a stack trace, unlike other IO
			// failures.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so CANCEL and onDestroy now act on this writer.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void setStatus(PlaylistStatus stat) {
		status = stat;
		// commit writes synchronously, so once setStatus returns, readStatus in another component
		// sees the new value.
		writeStatusPref("STATUS", stat);
	}

	private void writeStatusPref(String key, PlaylistStatus stat) {
		SharedPreferences sp = getSharedPreferences("com.LanmeVel.Radio178965.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, stat.name());
				spe.commit();
			}
		}
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; it reads only the persisted value, so callers
	 * need just a Context, not a running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result =  PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.LanmeVel.Radio178965.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		// The status name tells receivers which failure happened, e.g. ERROR_LOADING or
		// CANCELLED_EXPANDING; filename and playlist id are added only when non-null.
		broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit LOAD intent for this service with maximum age 0, which loadPlaylist treats
		// as no age limit, so a file of any age is accepted.
		Intent intent = new Intent("com.LanmeVel.Radio178965.PlaylistManager.action.LOAD", null, context, Radio178965_PlaylistManager.class);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
}
