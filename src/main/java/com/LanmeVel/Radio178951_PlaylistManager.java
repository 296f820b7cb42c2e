/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome through local broadcasts and through a status saved in SharedPreferences. Load, expand
 * and save requests are handled one at a time by onHandleIntent, while a cancel request is acted
 * on in onStartCommand on the main thread, so it can flag work already running. The last loaded or
 * expanded playlist lives in a static field that outlives each service instance; expand reads and
 * replaces it, and save writes it out. Every status change goes through setStatus, so getStatus
 * and its helpers show the latest step to other components.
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

public class Radio178951_PlaylistManager extends IntentService {

  /**
   * Preferences file holding the status under PREF_STATUS; getStatus reads the same file, so
   * callers can query the status without binding to the service.
   */
  private static final String PREFS_NAME = "com.LanmeVel.Radio178951.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  
  private static final String ACTION_PREFIX = "com.LanmeVel.Radio178951.PlaylistManager.";
  public static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";
  
  /**
   * Request actions: onHandleIntent dispatches load, expand and save, while cancel is handled in
   * onStartCommand.
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  /**
   * Sent only through LocalBroadcastManager; NOT_LOADED and ERROR carry EXTRA_STATUS holding the
   * status name at send time.
   */
  public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
  /**
   * Static so the playlist survives after an IntentService stops on an empty queue; set after a
   * successful load or expand, read by expand and save.
   */
  private static Playlist loadedPlaylist = null;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark these as
   * cancelled while the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Once set by a cancel intent it stays true for this instance, so later load and expand requests
   * queued in the same instance end as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the saved status, used for EXTRA_STATUS in broadcasts and checked by
   * onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio178951_PlaylistManager() {
    
    super("Radio178951_PlaylistManager");
    
  } 
  
  /**
   * A max age of 0 turns off the freshness check, so any file that reads without error is accepted
   * whatever its timestamp; the one-day default in onHandleIntent applies only when the extra is
   * missing.
   */
  static Intent createLoadIntent(Context packageContext,String playlistFile) {
    
    Intent intent = new Intent(ACTION_LOAD,null,packageContext,Radio178951_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,playlistFile);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS,(long)0);
    
    return intent;
    
  }
  
  /**
   * The loader is kept in playlistLoader so cancel and onDestroy can reach it. Returns a playlist
   * only if the load succeeds and is fresh enough; otherwise returns null with the status set to
   * STALE, ERROR_LOADING or NOT_FOUND. A fresh result is also passed to AudioService.
   */
  private Playlist loadPlaylist(final String filename,long maxAgeMillis) {
    
    Playlist playlist = null;
    
    playlistLoader = new Playlist.PlaylistLoader();
    
    if (playlistLoader != null) {
      
      PlaylistStatus messages;
      
      try {
        
        // Taken before reading, so the age is measured against the moment the load began.
        long msTimeNow = System.currentTimeMillis();
        
        playlistLoader.load(this,filename);
        
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
            
          // Example: maxAgeMillis 86400000 (one day) and a timestamp two days old give diff
          // 172800000, which is over the limit, so the result is STALE. A timestamp in the future
          // gives a negative diff and is also stale.
          long diff = msTimeNow - playlistLoader.timestamp;
          boolean sufficientlyFresh = true;
          if ((maxAgeMillis > 0L) && (diff < 0L || diff > maxAgeMillis)) {
            sufficientlyFresh = false;
          }
          if (sufficientlyFresh) {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;  
          }
          else {
            // playlist is still null here, so the caller broadcasts NOT_LOADED carrying status
            // STALE.
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          
        }
        else {
          // Cancelled loads leave the status as the caller set it; failed loads report ERROR_LOADING.
          if (!playlistLoader.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        
      } 
      catch (FileNotFoundException e) {
        // Caught before IOException because FileNotFoundException is a subclass; a missing file
        // reports NOT_FOUND rather than a general load error.
        messages = PlaylistStatus.NOT_FOUND;
      } 
      catch (IOException e) {
        messages = PlaylistStatus.ERROR_LOADING;
        e.printStackTrace();
      }
      
      setStatus(messages);
      
    }
    
    return playlist;
    
  }
  
  /**
   * Returns UNKNOWN when nothing is stored yet. The stored string must be a PlaylistStatus
   * constant name, which saveStatus always writes.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences(Radio178951_PlaylistManager.PREFS_NAME,Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        String sStatus = prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(sStatus);
      }
    }
    
    return status;
    
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts for both isLoading and isSaving, because an expand replaces the loaded
    // playlist and may end with a save.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast without
   * touching storage. Otherwise the save runs through a loader wrapping the playlist, held in
   * playlistLoader; onDestroy leaves it alone while the status is SAVING.
   */
  private void savePlaylist(final Playlist playlist,final String filename) {
    
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,null);
    } 
    else {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(Radio178951_PlaylistManager.this,filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } 
        catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename,null);
        }
      }
    }
   
  }
  
  private void setStatus(PlaylistStatus newStatus) {
    // The field and the preference are updated together, so broadcasts and getStatus agree.
    status = newStatus;
    saveStatus(PREF_STATUS,newStatus);
  }

  private void broadcastError(String filename,String playlistId) {
    
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the field, so the broadcast carries whatever setStatus stored last; filename and
    // playlist id are added only when non-null.
    broadcastIntent.putExtra(EXTRA_STATUS,status.name());
    if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME,filename);
    if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
    
  }
  
  private void broadcastPlaylistSaved(String filename) {
    
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME,filename);
    broadcastManager.sendBroadcast(broadcastIntent);
   
  }
  
  private void saveStatus(String key,PlaylistStatus status) {
    
    SharedPreferences prefs = getSharedPreferences(Radio178951_PlaylistManager.PREFS_NAME,Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key,status.name());
        // commit writes synchronously, so the status is saved before any broadcast that follows,
        // and a receiver calling getStatus sees the new value.
        editor.commit();
      }
    }
    
  }
  
  @Override
  public void onCreate() {
    
    super.onCreate();
    // Every broadcast goes through this instance; onCreate runs before any intent reaches
    // onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
  }

  @Override
  public void onDestroy() {
    
    // A save in progress is left to finish. A pending or running load is cancelled by setting its
    // state directly, and a pending or running expander through cancel().
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isPending() || playlistLoader.isRunning()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
  public int onStartCommand(Intent intent,int flags,int startId) {
    
    if (intent != null) {
      
      String action = intent.getAction();
      // Handled here rather than in onHandleIntent, which runs queued intents one at a time, so a
      // cancel would otherwise wait behind the work it is meant to stop. The intent still goes to
      // super and is queued, but no branch in onHandleIntent matches it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      } 
      
    }
    
    return super.onStartCommand(intent,flags,startId);
    
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    
    if (intent != null) {
      
      final String action = intent.getAction();
      
      if (ACTION_LOAD.equals(action)) {
        
        /* Load a playlist from the given file */
        
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 ms applies only when the extra is missing; createLoadIntent
        // always sends 0.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,(long)(1 * 1000 * 60 * 60 * 24)); // 1 day
        
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        } 
        else {
          
          Playlist playlist = loadPlaylist(filename,maxAgeMillis);
          // Cancellation outranks the result: a playlist already read is dropped. This covers both
          // the cancel flag and a loader or expander marked cancelled by onDestroy.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          } 
          else if ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          }
          else {
            // Set the "loadedPlaylist" static member and broadcast that a playlist was loaded
            if (playlist == null) {
              // Reached when loadPlaylist returned null; EXTRA_STATUS tells receivers whether the
              // file was stale, missing or unreadable.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS,status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME,filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            else {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
                // gets the new playlist.
                setLoadedPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_FILENAME,filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
          }
        }
        
      } 
      else if (ACTION_EXPAND.equals(action)) {
        
        /* Read files, titles, descriptions and track types from the resources to expand the current playlist with.
         * The result is stored in the static member loadedPlaylist.
         */
        
        setStatus(PlaylistStatus.EXPANDING);
        
        final Playlist currentPlaylist = getLoadedPlaylist();
        Playlist newPlaylist = null;
        
        // Expanding needs a playlist from an earlier load or expand.
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
        else {
          
          // A missing resource id arrives as 0, which is not a valid resource, so all four id
          // extras must be supplied.
          int filesResId = intent.getIntExtra(Radio178951_PlaylistManager.EXTRA_FILES_RES_ID,0);
          int titlesResId = intent.getIntExtra(Radio178951_PlaylistManager.EXTRA_TITLES_RES_ID,0);
          int descrResId = intent.getIntExtra(Radio178951_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
          int tracktypesResId = intent.getIntExtra(Radio178951_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
          String filename = intent.getStringExtra(Radio178951_PlaylistManager.EXTRA_FILENAME);
          // An empty filename turns off saving; a null filename passes this check, and if saving
          // was requested savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpand = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) : false);
          
          // Checked before any resources are read, so a cancel that came earlier skips the build
          // entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expanded playlist is built with the current playlist's id and name.
              playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,currentPlaylist.name);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descrResId);
                String[] tracktypes = resources.getStringArray(tracktypesResId);
                newPlaylist = playlistExpander.addTracks(files,titles,descriptions,tracktypes).build();
              }
            }
          }
          
          // As with loading, a cancelled expander discards any playlist it built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,currentPlaylist.id);
          } 
          else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            // Set the "loadedPlaylist" static member and broadcast that a playlist was expanded
            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setLoadedPlaylist(newPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs in the same handling on the worker thread, so the status moves from
            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and a second broadcast follows.
            if (saveAfterExpand) {
              savePlaylist(newPlaylist,filename);
            }
          } 
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,currentPlaylist.id);
          }
          
        }
        
      } 
      else if (ACTION_SAVE.equals(action)) {
        
        /* Save the loaded playlist to the given file */
        
        setStatus(PlaylistStatus.SAVING);
        
        // Saves the static playlist; if nothing was loaded, savePlaylist reports ERROR_SAVING.
        final Playlist playlist = getLoadedPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        savePlaylist(playlist,filename);
        
      } 
      
    }
    
  }
  
}
