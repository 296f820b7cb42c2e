/*
 * Runs playlist commands (load, expand, save, cancel) one at a time on an IntentService worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in SharedPreferences, so the static helpers can answer isLoading/isSaving from
 * any component, even after the process restarts. A LOAD reads a file through
 * Playlist.PlaylistLoader, may reject it as stale, and then publishes it to AudioService and the
 * static currentPlaylist. An EXPAND rebuilds currentPlaylist from four resource string arrays and
 * may then save it. A CANCEL is acted on in onStartCommand on the main thread, so it reaches a
 * running loader or builder without waiting in the queue.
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

public class Shoutcastradio_1609790398_e1031a8427_PlaylistManager extends IntentService
{
	/**
	 * Prefix of every command and broadcast action; receivers must filter on the full strings
	 * built from it.
	 */
	public static final String ACTION_PREFIX = "com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.";
	
	/**
	 * SharedPreferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager";
	
	private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";
	
	// commands
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// local broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";			
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras sent in broadcasts
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// extras sent in the LOAD Intent
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	
	// extras in the EXPAND Intent (the *_RES_ID ones are Resource IDs) 
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * 86,400,000 ms; used as the max age only when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS
	 * extra.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives a single intent and a single service instance within the process;
	 * LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or read them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by CANCEL and never cleared here, so later LOAD or EXPAND intents handled by the
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;	
	
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
	
	public Shoutcastradio_1609790398_e1031a8427_PlaylistManager()
	{
		super("Shoutcastradio_1609790398_e1031a8427_PlaylistManager");
	}
	
	// call this method to get the Intent used to initiate the
	// loading of this app's playlist.
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Shoutcastradio_1609790398_e1031a8427_PlaylistManager.ACTION_LOAD, null, context, Shoutcastradio_1609790398_e1031a8427_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, so a stored playlist of any
		// age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns the playlist, or null with the reason left in status. On cancellation, status is
	 * left at LOADING and onHandleIntent turns it into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{	
			try
			{
				// Taken before loading, so the age is measured from the start of this call.
				long timestamp = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				// A cancelled load is not reported as an error here. Only a failure without
				// cancellation becomes ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					playlist = null;
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long age = timestamp - playlistLoader.timestamp;
					// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age
					// exceeds maxAge and the result is STALE. A negative age, meaning a stamp in
					// the future, is also STALE. A maxAge of 0 or less skips both tests.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else		
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent decides
						// whether to broadcast it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{				
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to report NOT_FOUND instead of ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				playlist = null;				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}								
		}
		
		return playlist;
	}

	// the status needs to survive process
	// destruction. it is saved in SharedPreferences, 
	// so that it will be available by the next time 
	// this process starts up.
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when nothing has been saved yet. A stored name with no matching
		// enum constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null or empty playlist or filename skips the save and falls through to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
		
			// Replaces the shared loader field, so a CANCEL arriving now targets this saver.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					// Status is set before the broadcast so that listeners querying getStatus
					// already see SAVED.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcastError and onDestroy, and the persisted copy feeds the static
	 * getters.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);				
	}	

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) 
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) 
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next broadcast is sent.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		
		// Reads the status field, so every caller sets the status before calling this.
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

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);								
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, and isSaving counts it as saving too, because an expand may
		// end in a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));								
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));								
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
		// A save in progress is allowed to finish. Otherwise a pending or running loader is marked
		// cancelled, and the expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
			    if (playlistLoader.isPending() || playlistLoader.isRunning())
			    {
			        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			    }			    
			}
		}
	
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}				
					
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before any work starts, so isLoading reports true while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

				if ((filename != null) && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result. A playlist loaded just before a
					// cancel is therefore not broadcast and not stored in currentPlaylist, though
					// AudioService has already received it.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) 
					{
						if (playlist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);				
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, also when the loader
						// reported an error without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);				
					}
				}
				else
				{
					// A null or empty filename is reported as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean ok = false;
				Playlist expandedPlaylist = null;
				
				// Local snapshot, so the static field can be replaced mid-expand without affecting
				// this run.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// A missing resource extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename other than "". A null filename passes
					// this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Captured once, so the result branch below knows this case was already
					// reported.
					final boolean cancelledBeforeExpanding = cancelled;
					
					if (cancelledBeforeExpanding)
					{					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{			
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									Playlist.PlaylistBuilder expander = playlistExpander;
									// Carries the playback state over, so the expanded playlist
									// resumes at the same track and position.
									expander.currentIndex = playlist.getCurrentIndex();
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expander.position = playlist.position;
		
									// A null result from build counts as a failure and leads to
									// ERROR_EXPANDING.
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
									if (expandedPlaylist != null) 
									{
										ok = true;
									}
								}
							}
						}
					}

					if (cancelledBeforeExpanding)
					{
						// already reported as CANCELLED_EXPANDING above
					}
					else if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (ok) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Shoutcastradio_1609790398_e1031a8427_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after AudioService has been told of
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;					
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);							
						}

						if (saveAfterExpanding)
						{
							// Runs in the same intent, so status moves from EXPANDED through
							// SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, savePlaylistFilename);							
						}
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
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last LOAD or EXPAND stored; a null playlist becomes
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do -- onStartCommand() did it all
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another intent is still being handled.
		final String action = (intent != null) ? intent.getAction() : null;
		
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			
			if (playlistLoader != null)
			{
				// The loader state is set directly; loadPlaylist and onHandleIntent then see
				// isCancelled().
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}			
			
			// Stopping the service triggers onDestroy, which repeats the cancellation for a loader
			// or expander that is still pending.
			stopSelf();
		}
		
		// Every intent, CANCEL included, is still queued; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}	
}
