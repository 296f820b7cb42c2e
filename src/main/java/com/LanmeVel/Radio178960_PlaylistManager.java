/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * with the intent action choosing the path. Each step writes its status both to a volatile field
 * and to shared preferences, so the static helpers can read progress from any component without a
 * service instance. Results and errors go out as local broadcasts. The static currentPlaylist is
 * shared by every path: load and expand replace it, save writes it, and expand needs it set first.
 * Cancel requests act in onStartCommand on the main thread, since the worker may be busy with an
 * earlier intent.
 */
package com.LanmeVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.LanmeVel.Playlist.PlaylistBuilder;
import com.LanmeVel.Playlist.PlaylistLoader;
import com.LanmeVel.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists.
 */
public class Radio178960_PlaylistManager extends IntentService
{
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private static final String TAG_STATUS = "STATUS";

	private static final String PREFIX = "com.LanmeVel.Radio178960.PlaylistManager";
	
	private static final String FMT_BROADCAST_ACTION_PREFIX = PREFIX + ".broadcast.";
	private static final String ACTION_ERROR = FMT_BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String ACTION_PLAYLIST_LOADED = FMT_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = FMT_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = FMT_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = FMT_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * In-memory copy of the persisted status. broadcastError reads it when it builds an error, and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String FMT_ACTION_PREFIX = PREFIX + ".action.";
	private static final String ACTION_LOAD = FMT_ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = FMT_ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = FMT_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = FMT_ACTION_PREFIX + "CANCEL";

	private static final String FMT_EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = FMT_EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = FMT_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = FMT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = FMT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = FMT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = FMT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = FMT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = FMT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = FMT_EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * These three are volatile because onStartCommand and onDestroy change them on the main thread
	 * while onHandleIntent uses them on the worker thread. Once cancelled is set it stays true for
	 * this instance, so later loads and expands in the same instance also end as cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Radio178960_PlaylistManager()
	{
		super("Radio178960_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * doLoad uses when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Radio178960_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, with the reason left in status.
	 * On a cancelled or failed load, status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loader = new PlaylistLoader();
		if (loader == null)
		{
			return null;
		}

		Playlist result = null;

		try
		{
			// Taken before loading, so the time spent reading the file does not add to the
			// playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.isFailed())
			{
				// nothing usable was loaded
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else
			{
				long ageMillisecs = now - loader.timestamp;
				// For example, with maxAge at 86,400,000 (a day) and a timestamp 90,000,000 ms
				// old, the file is STALE. A timestamp in the future gives a negative age and is
				// also STALE.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before doLoad sets currentPlaylist.
					AudioService.onPlaylistLoaded(result);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch must stay before the IOException one, because FileNotFoundException is
			// its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws if the stored name matches
	 * no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Uses the same preferences name and mode as writeStatus, so both see one store.
		SharedPreferences prefs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(TAG_STATUS))
		{
			String statusName = prefs.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	public static String getPrefix()
	{
		return PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio178960_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(Playlist currentPlaylist, String filename)
	{
		// A null or empty name gives ERROR_SAVING and an error broadcast, with no filename extra
		// when the name is null.
		if (currentPlaylist ==  null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Kept in the field so onDestroy can see it. onDestroy leaves it running while the status
		// is SAVING.
		loader = new PlaylistLoader(currentPlaylist);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers must set the status before calling broadcastError, because the error intent carries
	 * whatever status is current.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(TAG_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String tag, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}

		editor.putString(tag, status.name());
		// commit writes synchronously on the worker thread, so the static readers see the new
		// status as soon as setStatus returns.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This helper and the two below read persisted preferences, not the instance field, so they
	 * work from other components.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled on destroy, but the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			doLoad(intent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			doExpand(intent);
		}
		else if (ACTION_SAVE.equals(action))
		{
			doSave(intent);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// nothing to do, onStartCommand() already handled the cancel request
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it waits in the queue. A
	 * CANCEL can therefore stop work in progress, and then reaches onHandleIntent later as a
	 * no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// handle cancel requests
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// pass intent to default implementation, let it stack it in the queue
		return super.onStartCommand(intent, flags, startId);
	}

	private void doLoad(final Intent intent)
	{
		setStatus(PlaylistStatus.LOADING);

		// read intent extras
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The default applies only to callers that omit the extra, because createLoadIntent always
		// puts 0.
		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

		// error check
		if (filename == null || "".equals(filename))
		{
			// Status goes from LOADING to ERROR_LOADING, and the error broadcast has no filename
			// extra.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		// load
		final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
		// A cancel discards even a successfully loaded playlist. The expander is checked too
		// because the cancel path marks both.
		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		if (newPlaylist != null)
		{
			if (newPlaylist != null)
			{
				Intent newIntent = new Intent();
				newIntent.setAction(ACTION_PLAYLIST_LOADED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only on this success path.
				currentPlaylist = newPlaylist;
				newIntent.putExtra(EXTRA_FILENAME, filename);
				newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(newIntent);
			}
			return;
		}

		Intent newIntent = new Intent();
		newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason: STALE, NOT_FOUND, or ERROR_LOADING, also when the loader was
		// cancelled or failed.
		newIntent.putExtra(EXTRA_STATUS, status.name());
		newIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(newIntent);
		return;
	}

	private void doSave(final Intent intent)
	{
		// savePlaylist sets SAVING again after validating, or sets ERROR_SAVING if validation
		// fails.
		setStatus(PlaylistStatus.SAVING);

		// read intent extras
		String filename = intent.getStringExtra(EXTRA_FILENAME);

		// save
		savePlaylist(currentPlaylist, filename);
	}
	
	private void doExpand(final Intent intent)
	{
		// Written first, so isExpanding and the combined checks return true for the whole run.
		setStatus(PlaylistStatus.EXPANDING);

		// work on a snapshot, the current playlist is replaced once expanding succeeds
		final Playlist originalPlaylist = currentPlaylist;
		String originalPlaylistId = null;
		int fileResId = 0;
		int titleResId = 0;
		int descriptionResId = 0;
		int trackTypeResId = 0;
		String filename = null;
		boolean saveAfterExpanding = false;

		// read intent extras
		if (originalPlaylist != null)
		{
			originalPlaylistId = originalPlaylist.id;
			// Each resource id must be supplied. A missing one stays 0, and getStringArray cannot
			// resolve 0.
			fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename still enables it, and
			// savePlaylist then rejects it with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		// load files
		Playlist newPlaylist = null;
		// Checked before reading resources, so a cancel that arrived earlier skips the build.
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, originalPlaylistId);
			return;
		}
		else
		{
			if (originalPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// Kept in the field so onStartCommand and onDestroy can cancel it while tracks
					// are added.
					expander = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
					if (expander != null)
					{
						String[] files = resources.getStringArray(fileResId);
						String[] titles = resources.getStringArray(titleResId);
						String[] descriptions = resources.getStringArray(descriptionResId);
						String[] trackTypes = resources.getStringArray(trackTypeResId);
						// The expanded playlist keeps the original's id and name; only the tracks
						// come from resources.
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
		}

		// A cancel during the build discards its result.
		if (expander != null && expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, originalPlaylistId);
			return;
		}

		// expanding done
		if (newPlaylist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			// Receives the expanded playlist, which replaces the original one if it plays that.
			AudioService.onPlaylistExpanded(newPlaylist);

			// notify the world that a new playlist is available
			if (newPlaylist != null)
			{
				Intent newIntent = new Intent();
				newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is replaced after AudioService has already received it.
				currentPlaylist = newPlaylist;
				newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(newIntent);
			}

			if (saveAfterExpanding)
			{
				// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, with
				// that step's own broadcast.
				savePlaylist(newPlaylist, filename);
				// this will change the status and broadcast an error if something goes wrong
			}

			return;
		}

		// Reached when the resources are null or the build produced no playlist.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, originalPlaylistId);
	}
}
