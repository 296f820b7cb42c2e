/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept in a volatile field and also written under the "STATUS" key
 * of a private SharedPreferences file, which the static readStatus helpers read from any context.
 * A load reads a file through a PlaylistLoader, rejects it when older than the requested max age,
 * stores it in the static loadedPlaylist and notifies AudioService and local broadcast receivers.
 * An expand needs a playlist already stored: it rebuilds it from four string-array resources with
 * a PlaylistBuilder, replaces the stored playlist and can then save it. A CANCEL intent is caught
 * in onStartCommand before it is queued, so it can stop the loader or builder while they run.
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

public class Radio178980_PlaylistManager extends IntentService
{
	/**
	 * Set only by a CANCEL and never cleared, so afterwards every load on this instance ends as
	 * CANCELLED_LOADING and every expand stops before building.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status passed to setStatus; onDestroy reads it so that a save in progress is not
	 * cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; loads and expands set it, and expands and
	 * saves read it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0; a LOAD
	 * intent without this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent("com.LanmeVel.Radio178980.PlaylistManager.action.LOAD", null, context, Radio178980_PlaylistManager.class);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
	 * or failed. Status is set for all but a cancel, which leaves it as it was; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist result = null;
		
		long age = 0L;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!(this.loader.isCancelled() || this.loader.isFailed()))
				{
					age = now - this.loader.timestamp;
					// Example: timestamp 1,000,000 and now 1,050,000 give an age of 50,000, which
					// is within a maxAge of 86,400,000, so the playlist counts as FRESH. A
					// negative age, meaning a timestamp in the future, counts as STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						this.setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = this.loader.getPlaylist(Radio178980_PlaylistManager.this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it and sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
				else if (!this.loader.isCancelled())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return result;
	}
	
	/**
	 * Reads the persisted value, so the answer reflects the last write made by any instance, even
	 * one already stopped; it returns UNKNOWN when nothing has been written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.LanmeVel.Radio178980.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final String key = "STATUS";
			if (prefs.contains(key))
			{
				final String name = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
				// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(name);
			}
		}
		
		return status;
	}
	
	public static String getPrefix()
	{
		return "com.LanmeVel.Radio178980.PlaylistManager.";
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * The name is given to IntentService for its worker thread.
	 */
	public Radio178980_PlaylistManager()
	{
		super("Radio178980_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
		// every broadcast sent there.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written, so it is left running; the
		// expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isRunning() || this.loader.isPending())
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null)
		{
			if (this.expander.isRunning() || this.expander.isPending())
			{
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Null or empty arguments give ERROR_SAVING and an error broadcast. Success gives SAVED and
	 * PLAYLIST_SAVED; an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader also makes the saving loader the one a CANCEL would mark.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
		{
			return;
		}
		
		try
		{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			this.broadcastPlaylistSaved(filename);
			
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so once setStatus returns, readStatus on another thread sees
	 * the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.LanmeVel.Radio178980.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		this.saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The STATUS extra carries the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null)
		{
			broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Handles queued Intents
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IMPORTANT: onHandleIntent is not running in the UI thread
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.LanmeVel.Radio178980.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is recorded before the filename is checked, so an empty request still
				// passes through LOADING before ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than 86,400,000 ms (one day) are treated as
				// stale.
				final long maxAge = intent.getLongExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					
					return;
				}
				
				final Playlist playlist = this.loadPlaylist(filename, maxAge);
				// The cancel check covers the flag, the loader, and also an expander left
				// cancelled by an earlier expand.
				if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is stored before the broadcast, so receivers calling
							// getLoadedPlaylist see it.
							setLoadedPlaylist(playlist);
							
							broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							this.broadcastManager.sendBroadcast(broadcast);
						}
						
						return;
					}
					
					// Reached when no cancel happened but loadPlaylist returned null.
					final Intent broadcast = new Intent();
					broadcast.setAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Tells why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING, the last also
					// when the loader failed without throwing.
					broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", this.status.name());
					
					broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
					
					this.broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					// CANCELLED_LOADING overwrites whatever status loadPlaylist left.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if ("com.LanmeVel.Radio178980.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist loadedPlaylist = getLoadedPlaylist();
				
				if (loadedPlaylist != null)
				{
					final String loadedPlaylistId = loadedPlaylist.id;
					
					// A missing resource extra leaves 0, which Resources.getStringArray rejects
					// with NotFoundException.
					final int filesResId = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set to true and a non-empty filename; a
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					
					if (this.cancelled)
					{
						// a cancel request has arrived, so don't expand
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylist.id);
						
						return;
					}
					else if (loadedPlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// The builder reuses the stored playlist's id and name, so the
							// expanded playlist replaces it under the same id.
							this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.ownerClassName = loadedPlaylist.ownerClassName;
								
								
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The builder's cancel state is checked before its result, so a cancelled
					// build reports CANCELLED_EXPANDING even if build returned a playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						// the builder was cancelled while expanding
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist, which replaces the one held before
						// expansion if the service plays that.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Later expands and saves use the expanded playlist.
							setLoadedPlaylist(expandedPlaylist);
							
							broadcast.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							this.broadcastManager.sendBroadcast(broadcast);
						}
						
						if (save)
						{
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so the final status comes from the save.
							this.savePlaylist(expandedPlaylist, filename);
						}	
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					}
				}
				else {
					// No playlist has been loaded yet, so the error broadcast carries neither a
					// filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				
				
			}
			else if ("com.LanmeVel.Radio178980.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				
				// savePlaylist checks the stored playlist and filename itself and sets SAVING
				// again.
				this.savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.LanmeVel.Radio178980.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so it can reach work that is
	 * already running; the CANCEL intent is still passed to super and reaches onHandleIntent,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.LanmeVel.Radio178980.PlaylistManager.action.CANCEL".equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				// stopSelf ends the service once the current intent returns.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
