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
 * This is the Playlist Manager's implementation class.
 * 
 * It is an IntentService, so it has a worker thread to which the managing
 * functions received in the Intents sent to it are dispatched automatically.
 */
public class Radio178963_PlaylistManager extends IntentService {
	//----------------------------------- data ------------------------------------
	//--< Local Broadcast manager >--
	private LocalBroadcastManager broadcastManager;	/**< the local Broadcast manager used to send
	broadcasts from the Playlist Manager service to parts of the application
	which might register their interest in messages from the Playlist Manager */
	
	//--< cancel flag >--
	private volatile boolean cancelled;	/**< when set to true it indicates
	that the loading or expanding process was cancelled and should stop */
	
	//--< Expander >--
	private volatile Playlist.PlaylistBuilder expander;	/**< the expander helps
	construct a new playlist object with extra track types, starting from an
	old, loaded playlist */
	
	//--< File Store >--
	private volatile Playlist.PlaylistLoader fileStore;	/**< the object which
	reads playlist files and writes them */
	
	//--< Last Playlist>
	private static Playlist lastPlaylist;	/**< every time a playlist is
	loaded or expanded the new playlist instance is kept here so that it can be
	used by the service and its clients */
	
	//--< Status variable >--
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	//----------------------------- main functions --------------------------------
	/**
	 * Function createLoadIntent. Creates an Intent for the service Load action.
	 * 
	 * @param context is the context in which the function executes
	 * @param filename is a String storing the playlist filename
	 * @return an Intent appropriate for the service Load action
	 */
	static Intent createLoadIntent(Context context, String filename)
	{//create and fill the Intent extras to be used for loading from file
		// Same action string that onHandleIntent matches; if the two differ, the Intent is
		// ignored.
		Intent intent = new Intent("com.LanmeVel.Radio178963.PlaylistManager.action.LOAD", null,
			context, Radio178963_PlaylistManager.class);
		
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the age check in loadPlaylist off, so a file of any age is loaded.
		// Leaving the extra out instead gives the 86400000 ms (24 h) default.
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}// end createLoadIntent
	
	/**
	 * Function loadPlaylist. Loads the playlist from the given filename.
	 * 
	 * Creates a playlist from a playlist file and sets the manager status
	 * according to the result.
	 * 
	 * @param filename is a String with the file name
	 * @param maxAgeMillis is a long with the maximum age of the playlist in
	 * milliseconds, for an acceptable result
	 * @return the playlist object if successful and null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{//initialize local variables
		// The caller has already set LOADING. Paths that return null without calling setStatus,
		// such as a cancelled open, leave LOADING as the status.
		Playlist result = null;
		PlaylistStatus error_status = PlaylistStatus.UNKNOWN;
		
		//initialize File Store
		fileStore = new Playlist.PlaylistLoader();
		if(fileStore == null)	return result;
		
		try{
			// The time is taken before open, so a slow open does not add to the measured age.
			long now = System.currentTimeMillis();
			
			fileStore.load(this, filename);
			
			// A cancelled load gives up without changing the status; onHandleIntent then checks for
			// cancellation and reports it. A failed load is reported as ERROR_LOADING.
			if(fileStore.isCancelled())	return result;
			if(fileStore.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			
			// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age
			// 90000000, which is too old, so STALE. A timestamp later than now gives a negative
			// age, which is also STALE.
			long age = now - fileStore.timestamp;
			
			if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return result;
			}//else age is ok, so load the playlist
			
			// FRESH is set only after readPlaylist returns; an IOException from it skips both
			// lines below.
			result = fileStore.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);
			
			//pass the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(result);
			
			return result;
		}
		catch (FileNotFoundException e)
		{
			// This catch must stay ahead of IOException, since FileNotFoundException is a subclass
			// and would otherwise never be reached.
			error_status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			error_status = PlaylistStatus.ERROR_LOADING;
		}
		
		// Only reached from the two catch blocks; every other path has already returned.
		setStatus(error_status);
		return result;
	}// end loadPlaylist
	
	/**
	 * Function readStatus. Get the playlist manager status
	 * 
	 * @param context is the context in which the function executes
	 * @return the latest status, as per the last value saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{//initialize return variable
		// UNKNOWN is returned when no status has been saved yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		//get the saved data
		SharedPreferences appPreferences = 
			context.getSharedPreferences(
				"com.LanmeVel.Radio178963.PlaylistManager"
				, Context.MODE_PRIVATE);
		
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name,
		// so renaming a constant breaks reading statuses already saved.
		if(appPreferences != null && appPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(appPreferences.getString("STATUS"
				, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}// end readStatus
	
	public static String getKeyPrefix() {
		// Ends with a dot so a key name can be appended straight to it.
		return "com.LanmeVel.Radio178963.PlaylistManager.";
	}

	/**
	 * Function setLastPlaylist. Sets last loaded/expanded playlist.
	 * 
	 * @param lastPlaylist is the new value of the last playlist
	 */
	static void setLastPlaylist(Playlist lastPlaylist) {
		// Static, so it lives beyond one service instance and clients can read it without binding.
		Radio178963_PlaylistManager.lastPlaylist = lastPlaylist;
	}
	//--------------------------------- helpers -----------------------------------
	/**
	 * Function savePlaylist. Saves a playlist to file.
	 * 
	 * Saves a playlist to file and sets the manager status according to the
	 * result.
	 * 
	 * @param playlist is the playlist to be saved
	 * @param filename is a String with the file name
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty filename is rejected here, as well as null. Both failures send an ERROR
		// broadcast.
		if(playlist == null || filename == null || "".equals(filename))
		{//invalid data, so abort
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		//mark playlist as "saving"
		setStatus(PlaylistStatus.SAVING);
		
		//initialize File Store with playlist
		fileStore = new Playlist.PlaylistLoader(playlist);
		if(fileStore == null)	return;
		
		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}// end savePlaylist
	//-------------------------- broadcast functions -----------------------------
	/**
	 * Function setStatus. Sets the manager status.
	 * 
	 * @param status is the status to be set
	 * 
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		//-->save current state<--
		this.status = status;
		// The status is written to preferences as well, because the static readers (readStatus,
		// isExpanding and the rest) only see the saved value, not this field.
		saveStatus("STATUS", status);
	}
	
	/**
	 * Function broadcastPlaylistSaved.
	 * 
	 * Sends a broadcast with the PLAYLIST_SAVED action.
	 * 
	 * Uses broadcastManager, the Local manager.
	 * 
	 * @param filename is a String storing the playlist filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction("com.LanmeVel.Radio178963.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}// end broadcastPlaylistSaved
	
	/**
	 * Helper for setStatus;
	 *
	 * @param key is a String identifying the user preference
	 * @param value is the value to which the user preference is set
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		// Must be the same file name readStatus uses, or the static readers never see the saved
		// status.
		SharedPreferences appPreferences = getSharedPreferences(
			"com.LanmeVel.Radio178963.PlaylistManager"
			, Context.MODE_PRIVATE);
		
		if(appPreferences != null)
		{SharedPreferences.Editor prefEdit = appPreferences.edit();
		 
		 if(prefEdit != null)
		 {prefEdit.putString(key, value.name());
		  // commit writes synchronously, so a readStatus right after this sees the new value.
		  prefEdit.commit();
		 }
		}
	}// end saveStatus
	
	/**
	 * Function broadcastError.
	 * 
	 * Sends a broadcast with the ERROR action, carrying the current status.
	 * 
	 * Uses broadcastManager, the Local manager.
	 * 
	 * Parameters which are not known are passed as null and are then left out
	 * of the broadcast.
	 * 
	 * @param filename is a String storing the playlist filename
	 * @param playlistId is a String storing the playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction("com.LanmeVel.Radio178963.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status field, so callers must call setStatus before broadcastError.
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)	intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
			filename);
		if(playlistId != null)	intent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID",
			playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}// end broadcastError
	//---------------------- read manager status helpers -------------------------
	/**
	 * Function getLastPlaylist. Get the last loaded/expanded playlist.
	 * 
	 * @return the last playlist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * Function isExpanding. Check if playlist is expanding.
	 * 
	 * @param context is the context in which the function executes
	 * @return true if the current phase is expanding & false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}// end isExpanding
	
	/**
	 * Function isLoadingOrExpanding. Check if playlist is loading or expanding.
	 * 
	 * @param context is the context in which the function executes
	 * @return true if the current phase is loading or expanding & false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}// end isLoadingOrExpanding
	
	/**
	 * Function isSavingOrExpanding. Check if playlist is saving or expanding.
	 * 
	 * @param context is the context in which the function executes
	 * @return true if the current phase is saving or expanding & false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}// end isSavingOrExpanding
	
	//-------------------------- standard service functions ----------------------
	/**
	 * Default constructor.
	 * 
	 * Calls the parent constructor with the name of the worker thread.
	 */
	public Radio178963_PlaylistManager() {
		super("Radio178963_PlaylistManager");
	}// end Radio178963_PlaylistManager
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		//-->get local broadcast manager<--
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{//cancel loading/expanding if any
		// An ongoing save is deliberately not cancelled, so destroying the service does not
		// interrupt the write of a file.
		if(status != PlaylistStatus.SAVING && fileStore != null &&
			(fileStore.isPending() || fileStore.isRunning()) )
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		
		super.onDestroy();
	}// end onDestroy
	
	/**
	 * Function onHandleIntent.
	 * 
	 * This function is the core function of the service, this is where
	 * situations are evaluated according to the Intent action and a specific set
	 * of actions and broadcasts are completed.
	 * 
	 * The possible results and how they are dealt with:
	 * - a failed operation leaves the result playlist null, and the failure is
	 *   broadcast to any interested parties;
	 * - if the operation runs alright then a broadcast is made, to indicate this.
	 * 
	 * @param intent is the Intent received
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{//correctness check for the simple case of a null Intent
		// IntentService handles one Intent at a time on its worker thread, so these branches never
		// run concurrently with each other.
		if(intent == null)
			return;
		
		/******************* begin evaluation of possible actions *****************/
		
		//initialize local variables
		String action = intent.getAction();
		
		if("com.LanmeVel.Radio178963.PlaylistManager.action.LOAD".equals(action))
		{//STEP 1 - obtain filename & set status
			setStatus(PlaylistStatus.LOADING);
			
			//get the filename for the playlist
			String filename = intent.getStringExtra(
				"com.LanmeVel.PlaylistManager.extra.FILENAME");
			
			// A missing extra means a 24 h age limit. createLoadIntent always passes 0, which
			// means no limit.
			long maxAgeMillis = intent.getLongExtra(
				"com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			//valid filename? if not then error!
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}//else filename is valid so load the playlist
			
			//STEP 2 - load the playlist from file
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after the load returns, so a cancel that arrives during the load overrides
			// any result, even a loaded playlist.
			if(cancelled || (fileStore != null && fileStore.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{//this load operation has been cancelled, so leave
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}//else this load operation did not get cancelled, so proceed to
			//check its result
			
			//STEP 3 - prepare and send broadcast message
			if(playlist != null)
			{//playlist is ready; set static variable for future reference
			 //signal to the application that it can continue with it
				if(playlist != null)
				{Intent loadBroadcastIntent = new Intent();
				 
				 loadBroadcastIntent.setAction(
					"com.LanmeVel.Radio178963.PlaylistManager.broadcast.PLAYLIST_LOADED");
				 loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				 // Stored before the broadcast goes out, so a receiver calling getLastPlaylist
				 // gets this playlist.
				 setLastPlaylist(playlist);
				 loadBroadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
					 filename);
				 loadBroadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID",
					 playlist.id);
				 broadcastManager.sendBroadcast(loadBroadcastIntent);
				}
				
				return;
			}//end if !is.playlist == null else
			
			//the playlist was not loaded => send not-loaded signal with the status
			Intent loadBroadcastIntent = new Intent();
			
			loadBroadcastIntent.setAction(
				"com.LanmeVel.Radio178963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status may be STALE, NOT_FOUND or ERROR_LOADING.
			loadBroadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.STATUS", status.
				name());
			loadBroadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(loadBroadcastIntent);
			
			return;
		}
		else if("com.LanmeVel.Radio178963.PlaylistManager.action.EXPAND".equals(action))
		{Playlist playlist = null;
		
		 setStatus(PlaylistStatus.EXPANDING);
		 
		 //STEP 1 - get the old playlist & prepare the new playlist component
		 //which needs to be added
		 Playlist oldPlaylist = getLastPlaylist();
		 // Expanding builds on the playlist kept by the last load or expand; without one the
		 // branch ends with ERROR_EXPANDING.
		 boolean saveAfter = false;
		 if(oldPlaylist != null)
		 {String oldPlaylistId = oldPlaylist.id;
		 
		  // Each resource id defaults to 0 when missing, and getStringArray throws
		  // Resources.NotFoundException for an id that does not exist.
		  int files_id = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", 0);
		  int titles_id = intent.getIntExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", 0);
		  int descriptions_id = intent.getIntExtra(
			  "com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		  int track_types_id = intent.getIntExtra(
			  "com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		  
		  //extract the filename & determine if the playlist should be saved
		  //after expanding
		  String filename = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
 
		  // A null filename passes this test, because "".equals(null) is false. savePlaylist then
		  // rejects it with ERROR_SAVING.
		  if(!"".equals(filename) && intent.getBooleanExtra(
			  "com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
			  saveAfter = true;
		  
		  if(cancelled)
		  {setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   broadcastError(null, oldPlaylist.id);
		   return;
		  }//the playlist stays null
		  
		  //STEP 2 - add the new playlist component to the old one, creating
		  //a new one
		  else if(oldPlaylist != null)
		  {Resources resources = getResources();
		  
		   if(resources != null)
		   {//the resources handle is initialized; construct a new object, which
			//is created from the old one & it adds extra track types
			expander = new Playlist.PlaylistBuilder(
				oldPlaylist.id, oldPlaylist.name);
			
			if(expander != null)
			{//the resources are ready and the playlist builder was created using
			 //the old playlist, so build the new playlist component and the new
			 //playlist
			 String[] files = resources.getStringArray(files_id);
			 String[] titles = resources.getStringArray(titles_id);
			 String[] descriptions = resources.getStringArray(descriptions_id);
			 String[] track_types = resources.getStringArray(track_types_id);
			 
			 // The source is carried over from the old playlist so the expanded one keeps it.
			 expander.source = oldPlaylist.source;
			 expander.ownerClassName = oldPlaylist.ownerClassName;
			 
			 playlist = expander.addTracks(files, titles, descriptions, track_types).build();
			}//else this operation failed, so continue without constructing the
			//playlist (which will have no value == null)
		   }//else this operation failed, so continue without constructing the
		   //playlist (which will have no value == null)
		  }//else this operation failed, so continue
		  //without constructing the playlist (which will have no value == null)
		 
		  if(expander != null && expander.isCancelled())
		  {setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		   broadcastError(null, oldPlaylistId);
		   
		   return;
		  }//else this expand operation has not been cancelled, so continue
		 
		  //STEP 3 - prepare and send broadcast message; also set status
		  if(playlist != null)
		  {setStatus(PlaylistStatus.EXPANDED);
		 
		   //pass the expanded playlist to the audio service
		   AudioService.onPlaylistExpanded(playlist);
		  
		   //signal to the application that it can continue with it
		   if(playlist != null)
		   {Intent expandBroadcastIntent = new Intent();
		    
		    expandBroadcastIntent.setAction(
			    "com.LanmeVel.Radio178963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Replaces the old playlist before the broadcast, so the next EXPAND or SAVE works on
		    // the expanded one.
		    setLastPlaylist(playlist);
		    expandBroadcastIntent.putExtra("com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID",
			    playlist.id);
		    broadcastManager.sendBroadcast(expandBroadcastIntent);
		   }
		  
		   //save playlist
		   if(saveAfter)	savePlaylist(playlist, filename);
		  }//end if !is.playlist
		  else
		  {setStatus(PlaylistStatus.ERROR_EXPANDING);
		   broadcastError(null, oldPlaylistId);
		  }
		 
		  return;
		 }//else old playlist is null, so abort
		 setStatus(PlaylistStatus.ERROR_EXPANDING);
		 broadcastError(null, null);
		 
		 return;
		}
		else if("com.LanmeVel.Radio178963.PlaylistManager.action.SAVE".equals(action))
		{setStatus(PlaylistStatus.SAVING);
		
		 //STEP 1 - get playlist which needs to be saved
		 Playlist playlist = getLastPlaylist();
		 
		 //STEP 2 - get filename for the playlist
		 String filename = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.FILENAME");
		 
		 // savePlaylist sets SAVING again and handles a null playlist, which is the case when
		 // nothing was loaded yet.
		 savePlaylist(playlist, filename);
		 
		 return;
		}
		else if("com.LanmeVel.Radio178963.PlaylistManager.action.CANCEL".equals(action))
		{//cancelling is handled in onStartCommand
		}
		
		/******************* finished evaluation of possible actions **************/
	}// end onHandleIntent
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//the CANCEL command is handled here rather than in the worker thread
		if(intent != null && "com.LanmeVel.Radio178963.PlaylistManager.action.CANCEL".equals(
			intent.getAction()))
		{//raise the cancelled flag & cancel loading/expanding if any
		 // Runs on the main thread while the worker may be busy, which is why cancelled, fileStore
		 // and expander are volatile.
		 cancelled = true;
			 if(fileStore != null)
			 fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			 
			 if(expander != null)
			 expander.cancel();
			 
			 //...and stop the service
			 stopSelf();
		}
		
		// The CANCEL Intent still goes to super and is queued; onHandleIntent receives it later
		// and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}// end onStartCommand
}
