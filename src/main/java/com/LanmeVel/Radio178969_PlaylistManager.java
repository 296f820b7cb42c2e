/*
 * IntentService that loads, expands and saves playlists on its worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. Each step is written by setStatus
 * both to a field and to shared preferences, so the static getStatus helpers can answer from any
 * context, even when the service is not running. The static currentPlaylist links the actions: a
 * LOAD or EXPAND that succeeds replaces it, EXPAND uses it as its source and SAVE writes it to
 * disk. A CANCEL is acted on in onStartCommand on the main thread, through the volatile loader,
 * expander and cancelled fields that the worker checks.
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

public class Radio178969_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix hands it to receivers that
	 * match on it.
	 */
	private static final String ACTIONS_PREFIX =
		"com.LanmeVel.Radio178969" + ".PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRAS_PREFIX =
		"com.LanmeVel" + ".PlaylistManager.";

	public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

	private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		ACTIONS_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		ACTIONS_PREFIX + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		ACTIONS_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
		EXTRAS_PREFIX + "extra.FILENAME";

	/**
	 * When this extra is absent, onHandleIntent uses a default of one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRAS_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		EXTRAS_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRAS_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * The status is stored here under PREFS_NAME_STATUS, which is what getStatus reads.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME =
		"com.LanmeVel.Radio178969" + ".PlaylistManager";
	private static final String PREFS_NAME_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Nothing in this class sets it back to false, so every later LOAD or EXPAND that this
	 * instance handles is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances and callers can reach it through setCurrentPlaylist
	 * and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio178969_PlaylistManager()
	{
		super("Radio178969_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTIONS_PREFIX;
	}

	/**
	 * The intent still has to be passed to startService; with a maximum age of 0, loadPlaylist
	 * never rejects the file as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =	new Intent(ACTION_LOAD, null, context,
			Radio178969_PlaylistManager.class);

		if (intent != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);

			// A maximum age of 0 disables the staleness check.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		}

		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; the stored value is always an enum
	 * name, and valueOf throws IllegalArgumentException on a name the enum does not have.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				Context.MODE_PRIVATE);

		if ((sharedPreferences != null) &&
			sharedPreferences.contains(PREFS_NAME_STATUS))
			result = PlaylistStatus.valueOf(
				sharedPreferences.getString(PREFS_NAME_STATUS,
				PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every helper reads preferences again, so two calls can see different states while the worker
	 * is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING, loader holds the saver built in savePlaylist, so it is not marked cancelled; a
	 * build that is still running is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Each action sets its first status before it does any work, so a getStatus caller sees
	 * LOADING, EXPANDING or SAVING for the whole job.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			Playlist newPlaylist = null;

			if (Radio178969_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
					Radio178969_PlaylistManager.EXTRA_FILENAME);
				// With no extra this is 1000 × 60 × 60 × 24 = 86,400,000 ms; createLoadIntent
				// always sends 0 instead.
				long MAX_AGE =  intent.getLongExtra(
					Radio178969_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					1000L * 60L * 60L * 24L);

				if ((filename != null) && !"".equals(filename))
				{
					newPlaylist = loadPlaylist(filename, MAX_AGE);

					// Any of the three cancel signals wins, even over a playlist that did load; it
					// is then dropped and currentPlaylist is left as it was.
					if ((!cancelled) && ((loader == null) ||
						!loader.isCancelled()) && ((expander == null) ||
						!expander.isCancelled()))
					{
						if (newPlaylist != null)
						{
							// Set before the broadcast, so a receiver calling getCurrentPlaylist
							// already gets the new playlist.
							currentPlaylist = newPlaylist;

							Intent broadcastIntent = new Intent();

							if (broadcastIntent != null)
							{
								broadcastIntent.setAction(
									Radio178969_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(
									Radio178969_PlaylistManager.EXTRA_FILENAME,
									filename);
								broadcastIntent.putExtra(
									Radio178969_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, the last also when the loader failed without an
							// exception.
							Intent broadcastIntent = new Intent();

							if (broadcastIntent != null)
							{
								broadcastIntent
									.setAction(Radio178969_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent
									.putExtra(Radio178969_PlaylistManager.EXTRA_STATUS,
										status.name());
								broadcastIntent
									.putExtra(Radio178969_PlaylistManager.EXTRA_FILENAME,
										filename);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached for a null or empty filename, without any load being tried.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Radio178969_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist is read once, so the build and the reported id use the same
				// playlist even if the static changes later.
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null)
				{
					Resources resources;
					String playlistId = oldPlaylist.id;
					boolean saveAfterExtracting = false;

					// Any resource id extra that is absent becomes 0.
					int filesResIds = intent.getIntExtra(
						Radio178969_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResIds = intent.getIntExtra(
						Radio178969_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResIds = intent.getIntExtra(
						Radio178969_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResIds = intent.getIntExtra(
						Radio178969_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(
						Radio178969_PlaylistManager.EXTRA_FILENAME);
					// A null filename also passes this test, so the flag is read; savePlaylist
					// then rejects the null name and ends with ERROR_SAVING and an error
					// broadcast.
					if (!"".equals(filename))
						saveAfterExtracting = intent.getBooleanExtra(
							Radio178969_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if ((resources = getResources()) != null)
					{
						// Stored in the field so that a CANCEL or onDestroy can cancel the build
						// while addTracks runs.
						expander = new Playlist.PlaylistBuilder(
							oldPlaylist.id, oldPlaylist.name);

						if (expander != null)
						{
							String[] files =
								resources.getStringArray(filesResIds);
							String[] titles =
								resources.getStringArray(titlesResIds);
							String[] descriptions =
								resources.getStringArray(descriptionsResIds);
							String[] trackTypes =
								resources.getStringArray(trackTypesResIds);

							Playlist.PlaylistBuilder builder = expander;

							newPlaylist = builder.addTracks(files, titles,
								descriptions, trackTypes).build();
						}
					}

					// The order matters: a cancel already reported, then a build that was
					// cancelled, then success; anything else (no Resources, or a build that
					// returned null) is reported as ERROR_EXPANDING.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// The cancel was already reported above.
					}
					else if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The service gets the expanded playlist, which replaces the old one if it
						// plays that.
						AudioService.onPlaylistExpanded(newPlaylist);
						currentPlaylist = newPlaylist;

						if (newPlaylist != null)
						{
							Intent broadcastIntent = new Intent();

							if (broadcastIntent != null)
							{
								broadcastIntent
									.setAction(Radio178969_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent
									.putExtra(Radio178969_PlaylistManager.EXTRA_PLAYLIST_ID,
										newPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}

						// Saving comes after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not stay stored.
						if (saveAfterExtracting)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Radio178969_PlaylistManager.ACTION_SAVE
				.equals(action))
			{
				// savePlaylist sets SAVING again for valid input; for a null playlist or an empty
				// filename the status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
					Radio178969_PlaylistManager.EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;

				savePlaylist(playlist, filename);
			}
			else if (Radio178969_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect during the
	 * current job rather than after it; the queued CANCEL later does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load succeeded, was not cancelled and is not stale;
	 * otherwise it returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND, while a
	 * cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long MAX_AGE)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from the start of the
				// load.
				final long currentTime = System.currentTimeMillis();
				boolean isStale = false;

				loader.load(this, filename);

				if (loader.isFailed() && !loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return result;

				// The age is only checked when a positive maximum is given.
				final long FILE_AGE = currentTime - loader.timestamp;
				if ((MAX_AGE > 0) &&
					((FILE_AGE < 0) || (FILE_AGE > MAX_AGE)))
					isStale = true;

				if (!isStale)
				{
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only fresh playlists are passed to the audio service; stale ones are
					// reported but not used.
					AudioService.onPlaylistLoaded(result);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * The saver is put in the loader field, which is why onDestroy checks for SAVING before it
	 * marks loader cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			try
			{
				if (loader != null)
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field supplies EXTRA_STATUS for the broadcasts, while the preference copy serves
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREFS_NAME_STATUS, newStatus);
	}

	/**
	 * The status is read when the broadcast is built, so callers must set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		if (broadcastIntent != null)
		{
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			if (playlistId != null)
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();

		if (broadcastIntent != null)
		{
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that follows
	 * is sent.
	 */
	private void saveStatus(String prefsName, PlaylistStatus anyStatus)
	{
		SharedPreferences sharedPreferences =
			getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString(prefsName, anyStatus.name());
				editor.commit();
			}
		}
	}
}
