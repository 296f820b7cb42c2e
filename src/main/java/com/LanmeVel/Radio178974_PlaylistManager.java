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
 * An {@link IntentService} subclass that loads, expands and saves the playlist
 * on a separate handler thread.
 */
public class Radio178974_PlaylistManager extends IntentService
{
	/**
	 * The action names share the prefix returned by getActionPrefix; the extra keys below use a
	 * shorter prefix.
	 */
	private static final String ACTION_LOAD =
			"com.LanmeVel.Radio178974.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND =
			"com.LanmeVel.Radio178974.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
			"com.LanmeVel.Radio178974.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
			"com.LanmeVel.Radio178974.PlaylistManager.action.CANCEL";

	/**
	 * An extra parameter containing the playlist file name.
	 */
	private static final String EXTRA_FILENAME = "com.LanmeVel.PlaylistManager.extra.FILENAME";

	/**
	 * An extra parameter containing resource ID of an array of strings which are
	 * the files of the playlist items.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.LanmeVel.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An extra parameter containing resource ID of an array of strings which are
	 * titles of the playlist items.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An extra parameter containing resource ID of an array of strings which are
	 * descriptions of the playlist items.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An extra parameter containing resource ID of an array of strings which are
	 * the playlist track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * An extra parameter containing the maximum age in milliseconds of a saved
	 * playlist; an older one is treated as stale. Zero disables the check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Boolean extra; the expanded playlist is saved only when this is true and the file name is
	 * not empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.LanmeVel.PlaylistManager.extra.STATUS";

	/**
	 * Identifies the playlist a broadcast refers to; error broadcasts leave it out when no id is
	 * known.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An intent action for a broadcast to notify when a playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * An intent action for a broadcast to notify when a playlist has failed to
	 * load.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * An intent action for a broadcast to notify when a playlist has been saved
	 * successfully.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * An intent action for a broadcast to notify when a playlist has been
	 * expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * An intent action for a broadcast to notify when an error occurred.
	 */
	private static final String BROADCAST_ERROR =
			"com.LanmeVel.Radio178974.PlaylistManager.broadcast.ERROR";

	/**
	 * These volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE act on whatever was stored
	 * here last.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Radio178974_PlaylistManager()
	{
		super("Radio178974_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the given
	 * file without checking its age.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio178974_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check; without this extra, onHandleIntent defaults to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
		{
			return null;
		}

		// FileNotFoundException is an IOException, so its catch must come first or a missing file
		// would be reported as ERROR_LOADING.
		try
		{
			// Taken before loading, so the age is measured from when the load started.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled load returns null without changing the status, which the caller then
			// sets; a failed load sets ERROR_LOADING.
			if (playlistFile.isCancelled() || playlistFile.isFailed())
			{
				if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Example: maxAgeMillisecs 86400000 and a file saved 90000000 ms before now gives an
			// age of 90000000, so it is stale. A negative age, meaning a save time later than now,
			// is stale too.
			long loadedAt = playlistFile.timestamp, age = now - loadedAt;
			if (maxAgeMillisecs > 0
					&& (age < 0 || age > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			Playlist result = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
			return result;
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader lets a CANCEL that arrives during the save reach it.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
		{
			return;
		}

		try
		{
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The status is persisted so that the static readers, which have no service instance, can see
	 * it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	/**
	 * Sends a broadcast intent to notify listeners that playlist has been saved
	 * into specific file
	 */
	private void broadcastSaved(String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The first argument is the preference key, not a status value.
	 */
	private void persistStatus(String status, PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.LanmeVel.Radio178974.PlaylistManager", MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}

		editor.putString(status, playlistStatus.name());
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		editor.commit();
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	 * constant. Mode 0 is MODE_PRIVATE, the same file the service writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.LanmeVel.Radio178974.PlaylistManager", 0);
		if (prefs == null)
		{
			return result;
		}

		if (prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns the action name prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.LanmeVel.Radio178974.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These report the last persisted status, which remains after the service has been destroyed.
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
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing resets this flag, so every later LOAD or EXPAND handled by this instance
			// reports cancellation.
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancel the playlist loading if it is in that state.
		// (Releasing it, explicitly).
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning()))
		{
			// Will stop loading or saving the file. 
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the playlist expansion if it is in that state.
		// (Releasing it, explicitly).
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, which handles intents one at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Set before validation, so an empty file name still goes from LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist result = loadPlaylist(filename, maxAgeMillis);
			// Cancellation takes precedence over a successful load, and the result is then
			// discarded.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled())
					|| (playlistBuilder != null && playlistBuilder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (result != null)
			{
				if (result != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Only a successful load replaces the current playlist.
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}

				return;
			}

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion needs a playlist already stored by a load or by setCurrentPlaylist.
			final Playlist playlist = currentPlaylist;
			final String playlistId = (playlist != null ? playlist.id : null);
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// All four resource IDs must be supplied, because getStringArray throws
			// Resources.NotFoundException for ID 0.
			final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (playlistBuilder != null)
					{
						final String[] playlistFiles = 
								resources.getStringArray(files), playlistTitles = 
								resources.getStringArray(titles), playlistDescriptions = 
								resources.getStringArray(descriptions), playlistTypes = 
								resources.getStringArray(types);

						// The builder receives only id and name, so the playlist's settings are
						// carried over from the source playlist.
						playlistBuilder.currentIndex = playlist.getCurrentIndex();
						playlistBuilder.shuffleMode = playlist.shuffleMode;
						playlistBuilder.repeatMode = playlist.repeatMode;
						playlistBuilder.position = playlist.position;
						expanded = playlistBuilder
								.addTracks(playlistFiles, playlistTitles, playlistDescriptions,
										playlistTypes)
								.build();
					}
				}
			}

			if (playlistBuilder != null && playlistBuilder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// From here on, SAVE writes the expanded playlist.
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}

				if (save)
				{
					// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
					// to SAVED or ERROR_SAVING.
					savePlaylist(expanded, filename);
				}

				return;
			}

			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever playlist is current; with none stored, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand.
		}
	}
}
