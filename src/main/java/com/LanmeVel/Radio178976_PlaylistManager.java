/*
 * Runs playlist work (loading, expanding and saving) one request at a time on an IntentService
 * worker thread, and reports each outcome through local broadcasts. Cancel requests are handled as
 * soon as they arrive in onStartCommand, which flips the cancelled flag and the loader and
 * expander states, while onHandleIntent checks those states after each step. The last playlist
 * loaded or expanded is kept in a static field, so other classes can read it without a broadcast.
 * Every status change is mirrored into SharedPreferences, which lets the static
 * isLoadingOrExpanding-style helpers answer without a service instance.
 */
package com.LanmeVel;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio178976_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.LanmeVel.Radio178976.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.";
  /**
   * SharedPreferences file holding the single "STATUS" key written by saveStatus and read by
   * getStatus.
   */
  private static final String PREFS_NAME = "com.LanmeVel.Radio178976.PlaylistManager";

  // onHandleIntent actions
  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * Results are reported under these actions; each broadcast also carries CATEGORY_DEFAULT, so
   * receivers can filter on either.
   */
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
  private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

  // onHandleIntent extra parameters and ACTION_PLAYLIST_LOADED broadcast parameters
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  /**
   * A value of 0 or less disables the age check in loadPlaylist; if the extra is absent,
   * onHandleIntent falls back to one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  // ACTION_ERROR extra parameters
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  // onHandleIntent action params
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Set in onCreate; every broadcast helper depends on it, and the framework calls onCreate before
   * any intent is handled.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Volatile because the main thread (onStartCommand, onDestroy) writes the loader's state while
   * the worker thread is running it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Once set by a cancel intent, nothing in the class clears it, so later loads or expands on the
   * same instance also report cancellation.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
   * so callers must call setStatus before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio178976_PlaylistManager() {
    super("Radio178976_PlaylistManager");
  }

  /**
   * Builds a load request with a max age of 0L, so the file is loaded however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio178976_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * @param filename       Name of the playlist file.
   * @param maxAgeMillisec Maximum age in milliseconds for the file to load.
   *                       Files older than maxAgeMillisec are considered out of date
   *                       and not loaded. If maxAgeMillisec &lt;= 0, no time boundary is set.
   * @return Parsed playlist or null if the file is stale or doesn't exist
   *         or can't be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
    Playlist playlist = null;
    // Each load replaces the shared loader, so a later cancel or onDestroy acts on this load and
    // not on an earlier one.
    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {
      try {
        // The time is taken before load() runs, so the age is measured against the moment the
        // request started.
        long currentTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        // A cancelled load returns null and leaves the status as the caller set it (LOADING); a
        // failed load returns null with ERROR_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          long fileAge = currentTime - playlistLoader.timestamp;
          // Example: with a max age of 86400000 (one day) and a file timestamp 90000000 ms in the
          // past, fileAge is over the limit and the result is STALE with a null playlist. A
          // timestamp in the future gives a negative age and is also treated as stale.
          if (maxAgeMillisec > 0 && (fileAge < 0 || fileAge > maxAgeMillisec)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the newly parsed playlist before the caller broadcasts
            // it.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (!playlistLoader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first for
        // NOT_FOUND to be reported apart from other I/O errors.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        // Just catch the IOException and log it.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any Context without the service running. If the
   * key is absent it returns UNKNOWN, and valueOf throws if the stored string is not an enum
   * constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(strStatus);
    }

    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist through a loader that wraps it. On success it reports SAVED and a saved
   * broadcast. A null playlist, a null or empty filename, or an IOException all end in
   * ERROR_SAVING and an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Check parameters
    boolean paramRecived = (playlist != null) && (filename != null) && !("".equals(filename));
    if (paramRecived) {
      setStatus(PlaylistStatus.SAVING);
      // Setting SAVING before the loader is created makes onDestroy skip cancelling this loader,
      // so a save in progress is not cut short.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
    }

    if (paramRecived && playlistLoader != null) {
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // The early return skips the shared error path below, which is reached only on bad
        // parameters or an exception.
        return;
      } catch (IOException e) {
        // Just catch the IOException, and set status to error_saving
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the volatile field and the preference in step; commit() writes synchronously, so the
   * stored status is already visible when the next broadcast goes out.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcast error message.
   * At most one of {@code filename}, or {@code playlistId}, may be nonnull.
   *
   * @param filename   Filename of playlist being loaded or saved
   * @param playlistId Id of playlist being expanded
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);

    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Static, so every instance and caller in the process sees the same playlist; it is replaced on
   * each successful load or expansion.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Like the other static checks, this reads the persisted status, so it reflects the last
   * setStatus call, even from a service instance that has since been destroyed.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel playlistLoader if it's going on, unless a playlist is being saved
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // Cancel playlistExpander as well if it's going on
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Type of intent decides the action performed.
   *
   * @param intent Decides action performed.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // LOADING is stored first so isLoadingOrExpanding reports true during the whole load,
        // including while the filename is checked.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

        Playlist playlist = null;
        if (filename != null && (!"".equals(filename))) {
          playlist = loadPlaylist(filename, maxAgeMillisec);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // Check if cancelled
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent internal = new Intent();
            internal.setAction(ACTION_PLAYLIST_LOADED);
            internal.addCategory(CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist get the new one.
            currentPlaylist = playlist;
            internal.putExtra(EXTRA_FILENAME, filename);
            internal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(internal);
          }
        } else {
          Intent internal = new Intent();
          internal.setAction(ACTION_PLAYLIST_NOT_LOADED);
          internal.addCategory(CATEGORY_DEFAULT);
          // Status is set in loadPlaylist(..)
          internal.putExtra(EXTRA_STATUS, status.name());
          internal.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(internal);
        }
      }

      else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the static playlist; without one it ends in ERROR_EXPANDING with
        // neither filename nor id in the broadcast.
        Playlist originalPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (originalPlaylist != null) {
          // Resource ids of the string arrays holding the tracks to add
          String playlistId = originalPlaylist.id;
          // Each id must name a string array resource; with the default 0, getStringArray throws.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Example: a null filename makes "".equals(filename) false, so the flag alone decides;
          // if it is true, savePlaylist then rejects the null name and reports ERROR_SAVING.
          boolean saveAfterExpanding = !("".equals(filename))
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          } else if (originalPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                // Carry the original playlist's settings over to the expanded playlist
                playlistExpander.currentIndex = originalPlaylist.getCurrentIndex();
                playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                playlistExpander.repeatMode = originalPlaylist.repeatMode;
                playlistExpander.position = originalPlaylist.position;

                // Add the tracks from the resources and build the expanded playlist
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Check if cancelled or error
          if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) { // success
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, which replaces the original one if it
            // plays that.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              Intent internal = new Intent();
              internal.setAction(ACTION_PLAYLIST_EXPANDED);
              internal.addCategory(CATEGORY_DEFAULT);
              // The static playlist is swapped before the broadcast so receivers read the expanded
              // version.
              currentPlaylist = expandedPlaylist;
              internal.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(internal);
            }

            // Continue with save
            if (saveAfterExpanding) {
              // Saving runs after the expanded broadcast, so the status moves from EXPANDED to
              // SAVING and then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist; if nothing has been loaded, savePlaylist gets null
        // and reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Handle the calling intent, in general.
   * {@code super.onStartCommand} queues the intent for onHandleIntent(),
   * which will choose what to do, depending on the action parameter.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as each intent arrives, while the worker may still be busy with
    // an earlier one, so a cancel takes effect right away instead of waiting in the queue.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Set the cancelled flag and cancel any running load or expansion.
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // The cancel intent is still passed to super below, so it is queued too and reaches
        // onHandleIntent, where it does nothing.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
