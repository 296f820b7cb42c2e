/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one after
 * another. Each stage is recorded as a PlaylistStatus in a volatile field and in
 * SharedPreferences, so the static helpers can report progress without a service instance, and
 * each outcome is announced by a local broadcast. A load reads a saved file through
 * PlaylistLoader, checks its age and makes it the shared lastPlaylist. An expand builds a new
 * playlist from lastPlaylist plus string-array resources through PlaylistBuilder, and can then
 * save it. A cancel is caught in onStartCommand on the main thread, before it is queued, so it can
 * stop the worker's current loader or builder.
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
import com.LanmeVel.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous playlist loading,
 * expanding and saving tasks in a service on a separate handler thread.
 */
public class Radio178962_PlaylistManager extends IntentService {
	
    /**
     * Static so it outlives service instances: set by a successful load or expand and by
     * setLastPlaylist, and read as the source for EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;

    /**
     * Actions are built as this prefix plus "action.X" and broadcasts as this prefix plus
     * "broadcast.X"; senders and receivers must use these exact strings, which differ from
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.LanmeVel.Radio178962.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";
    
    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistLoader loader;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name
     * as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL and never cleared here, so every later load or expand in this instance
     * counts as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio178962_PlaylistManager() {
        super("Radio178962_PlaylistManager");
    }
    
    /**
     * Builds a LOAD request with maximum age 0, which loadPlaylist treats as accepting a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent i = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio178962_PlaylistManager.class);
    	
    	i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    	
    	// The cast stores a long, matching the getLongExtra read in onHandleIntent.
    	i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
    	
    	return i;
    }
    
    /**
     * Returns null when the saved playlist is stale, missing, unreadable, cancelled or failed. A
     * cancelled load leaves the status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds)
    {
    	Playlist loadedPlaylist = null;
    	
    	loader = new PlaylistLoader();
    	
    	if (loader != null)
    	{
    		try
    		{
    			// Taken before loading, so the time the load takes is not counted in the age.
    			long nowTimeMilliseconds = System.currentTimeMillis();
    			
    	    	loader.load(this, filename);
    	    
    			if (!loader.isCancelled() && !loader.isFailed())
    			{
		    		// For example, with a maximum of 86,400,000 ms and an age of 90,000,000 ms the
		    		// playlist is STALE; a negative age (timestamp ahead of the clock) is STALE
		    		// too.
		    		long ageMilliseconds = nowTimeMilliseconds - loader.timestamp;

		    		// A non-positive maximum age accepts the saved playlist regardless of its age
		    		if (maxAgeMilliseconds > 0)
		    		{ 
		    			if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)
		    			{
		    				setStatus(PlaylistStatus.STALE);
		    				
		    				return loadedPlaylist;
		    			}
		    		}
		    		
		        	loadedPlaylist = loader.getPlaylist(this);

		    		setStatus(PlaylistStatus.FRESH);
		    		
		    		AudioService.onPlaylistLoaded(loadedPlaylist);
    			}
    			else if (!loader.isCancelled())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
	    	catch (FileNotFoundException ex) 
	    	{ 
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first
	    		// to get NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND); 
	    	}
	        catch (IOException ex) 
	        { 
	        	ex.printStackTrace();
	        	
	        	setStatus(PlaylistStatus.ERROR_LOADING); 
	        }
    	}
    	
    	return loadedPlaylist;
    }
    
    /**
     * Reads the status that saveStatus persists, from the same preferences file in mode 0, so any
     * component can query progress; it returns UNKNOWN when nothing has been stored, and valueOf
     * throws if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPreferences = context.getSharedPreferences(
    			"com.LanmeVel.Radio178962.PlaylistManager", 0);
		    		    	
		if (sharedPreferences != null)
		{		    		
			if (sharedPreferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work on.
     */
    static void setLastPlaylist(Playlist playlist)
    {
    	Radio178962_PlaylistManager.lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename)
    {
    	// Starts true so that a null playlist or a null or empty filename falls through to
    	// ERROR_SAVING without ever reaching SAVING.
    	boolean error = true;
    	
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		error = false;
    		
    		setStatus(PlaylistStatus.SAVING);    		
    		
    		// Replacing the shared loader field lets a CANCEL reach this loader, but onDestroy
    		// skips the cancel while the status is SAVING.
    		loader = new PlaylistLoader(playlist);
    		
    		if (loader != null)
    		{
    			try
    			{
    		    	loader.save(this, filename);

    		    	setStatus(PlaylistStatus.SAVED);
    		    	
    		    	broadcastPlaylistSaved(filename);
    			}
    			catch (IOException ex) 
    			{ 
    				ex.printStackTrace();

    				error = true;
    			}
    		}
    	}
    	
    	if (error)
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
    	}
    }
        
    /**
     * Updates both copies so that static readers and this instance agree.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(final String filename)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
    	broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		
    	broadcaster.sendBroadcast(broadcastIntent);
    }
        
    private void saveStatus(final String key, PlaylistStatus status)
    {
    	SharedPreferences sharedPreferences = getSharedPreferences(
    			"com.LanmeVel.Radio178962.PlaylistManager", 0);
		    		    	
		if (sharedPreferences != null)
		{		    		
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    
		    if (editor != null)
		    {
		    	editor.putString(key, status.name());
		    	// commit writes synchronously, so the status is stored before the worker moves to
		    	// its next step.
		    	editor.commit();
		    }
		}
    }
    
    /**
     * Receivers learn the cause from the current status name; the filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
    	broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

    	if (filename != null)
    		broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

    	if (playlistId != null)
    		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		
    	broadcaster.sendBroadcast(broadcastIntent);
    }

	static Playlist getLastPlaylist() { return lastPlaylist; }

	static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	
    	return status == PlaylistStatus.EXPANDING;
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
	public void onCreate() {
		super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = LoaderState.CANCELLED;
        
        if (expander != null)
        	if (expander.isPending() || expander.isRunning())
        		expander.cancel();
          
		super.onDestroy();
	}
			
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) 
            {
	        	// Set before the filename check, so an invalid request shows LOADING briefly and
	        	// then ERROR_LOADING.
	        	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");        		
	        	// Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	        	long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            	if (filename != null && !"".equals(filename))
            	{            		
            		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
            	
            		// A cancel seen through the instance flag, the loader or the builder overrides
            		// whatever status loadPlaylist set with CANCELLED_LOADING.
            		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            		{            		
        	    		if (loadedPlaylist != null)
        	    		{
        	                Intent broadcastIntent = new Intent();
        	                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	                
        	                // Made the shared source so that following EXPAND or SAVE requests use
        	                // this playlist.
        	                lastPlaylist = loadedPlaylist;
        	                
        	                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        	        		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
        	        		
        	        		broadcaster.sendBroadcast(broadcastIntent);

        	        	}
        	    		else
        	    		{
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	    			        	    
	                        // The status gives the reason the playlist was not loaded, such as
	                        // STALE, NOT_FOUND or ERROR_LOADING.
	                        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
	                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

	        	    		broadcaster.sendBroadcast(broadcastIntent);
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
        			setStatus(PlaylistStatus.ERROR_LOADING);

    				broadcastError(filename, null);
            	}
            }
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Read once so that the whole expansion uses one playlist even if lastPlaylist is
            	// replaced meanwhile.
            	final Playlist sourcePlaylist = lastPlaylist;
            			
        		if (sourcePlaylist != null)
        		{
        			String sourcePlaylistId = sourcePlaylist.id;
        			Playlist destinationPlaylist = null;
	        		
        			// A missing extra yields 0, which is not a valid resource id, so callers must
        			// supply all four ids.
        			final int filesResourceId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
        			final int titlesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
        			final int descriptionsResourceId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
        			final int trackTypesResourceId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
        			
        			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        			
        			// A null filename passes this test, and savePlaylist then ends that case in
        			// ERROR_SAVING.
        			final boolean saveAfterExpanding = !"".equals(filename) &&
        					intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
        				          		
	        		// Snapshot of the flag; a cancel that arrives during expansion is detected
	        		// afterwards through expander.isCancelled.
	        		final boolean cancelledBeforeExpanding = cancelled;

	        		if (cancelledBeforeExpanding)
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

        				broadcastError(null, sourcePlaylist.id);
	        		}
	        		else
	        		{
	        			if (sourcePlaylist != null)
	        			{
	        				Resources resources = getResources();
	                		
	                		if (resources != null)
	                		{
	            				expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
	            			
	            				if (expander != null)
	            				{		                		
	            					final String[] files = resources.getStringArray(filesResourceId);
	            					final String[] titles = resources.getStringArray(titlesResourceId);
	            					final String[] descriptions = resources.getStringArray(descriptionsResourceId);;
	            					final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	
		              			    // The four arrays are handed to the builder together, in this
		              			    // order, and the built playlist is the result.
		              			    destinationPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();		                			 	                		
	            				}
	                		}
	        			}
	        		}
	        			        			
	        		// A cancel during expansion gives CANCELLED_EXPANDING, and the error broadcast
	        		// names the source playlist.
	        		if (!cancelledBeforeExpanding && expander != null && expander.isCancelled())
	        		{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
        				broadcastError(null, sourcePlaylistId);
	        		}
	        		else if (!cancelledBeforeExpanding)
	        		{
	        			if (destinationPlaylist != null)
		        		{
		        			setStatus(PlaylistStatus.EXPANDED);

			        		// AudioService receives the expanded playlist, which replaces the
			        		// source one if it plays that.
			        		AudioService.onPlaylistExpanded(destinationPlaylist);
			        		
		                    if (destinationPlaylist != null)
		                    {
		                        Intent broadcastIntent = new Intent();
		                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        
		                        // The expanded playlist replaces the source, so a later SAVE
		                        // writes the expanded version.
		                        lastPlaylist = destinationPlaylist;
		                        
		                		broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", destinationPlaylist.id);
		                		
		                		broadcaster.sendBroadcast(broadcastIntent);
		                    }

		                    // Runs after the EXPANDED broadcast, so SAVING and then SAVED or
		                    // ERROR_SAVING replace EXPANDED in the stored status.
		                    if (saveAfterExpanding)
			        			savePlaylist(destinationPlaylist, filename);		        			
		        		}
			    		else
			    		{
						    setStatus(PlaylistStatus.ERROR_EXPANDING);
						    
	        				broadcastError(null, sourcePlaylistId);
			    		}
	        		}
        		}
        		else
        		{
					// With no source playlist the error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

    				broadcastError(null, null);
        		}
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals(action)) 
            {
            	// savePlaylist sets SAVING again for valid arguments; invalid ones move straight
            	// on to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
        
            	savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) 
            {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
	
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
        	final String action = intent.getAction();
        	
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) 
            { 
            	cancelled = true;
            	
                if (loader != null)
                	loader.state = LoaderState.CANCELLED;
                
                if (expander != null)
                	expander.cancel();

            	stopSelf();
            }
        }
        
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
