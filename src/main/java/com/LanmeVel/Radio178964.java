/*
 * Drives a radio screen: a RecyclerView of playlist tracks, a play/pause/stop control panel, and
 * menus for sharing, refreshing, repeat and shuffle, track info, and using a track as a ringtone,
 * notification or alarm sound. Playback runs in AudioService, which the activity binds in onStart
 * and unbinds in onStop. The shared playlist field is either handed to the service or replaced by
 * the service's own instance when isSameAs matches, so both sides see one index and state.
 * Loading, expanding and saving the playlist go through Radio178964_PlaylistManager via service
 * intents; results return as local broadcasts that PlaylistManagerReceiver applies, while
 * AudioServiceReceiver turns playback broadcasts into title, time and button updates. Track info
 * is a two-dialog flow: preparing the progress dialog starts a lookup task, and showTrackInfo
 * fills the fields that the info dialog renders when it is prepared.
 */
package com.LanmeVel;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to clicks on the control buttons and receives row clicks and row context-menu requests
 * from PlaylistAdapter, which refreshList creates with this activity as both listeners.
 */
public class Radio178964 extends AndromoActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  
  /**
   * Ids for the managed dialogs: DIALOG_GETTING_TRACK_INFO is the progress dialog whose
   * preparation starts a lookup, and DIALOG_TRACK_INFO shows the result. onCreateDialog builds
   * each one, and onPrepareDialog runs every time showDialog is called.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * Group ids choose the action in onContextItemSelected, while each menu item's own id carries
   * the row's playlist index. onCreateItemContextMenu adds entries only for the track-info,
   * ringtone, notification, alarm and share groups; the other groups are handled whenever an item
   * with that group reaches onContextItemSelected.
   */
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_PLAY = 14;
  private static final int CONTEXT_MENU_GROUP_ENQUEUE = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_RESET = 18;
  private static final int CONTEXT_MENU_GROUP_RECACHE = 19;
  
  /**
   * Request codes for the storage-permission prompt. They equal the type values 1 to 3 that
   * setAudioAsTypeWithPermission takes and passes as the request code, so
   * onRequestPermissionsResult can map a code straight back to a ringtone, notification or alarm
   * type.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
  
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate. A key renamed on only
   * one side silently loses that value after recreation.
   */
  private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String SAVED_STATUS_TEXT = "StatusText";
  private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  
  private static boolean enabled = true;
  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();
  
  // Data
  
  private int toolbarSwatchColor;
  /**
   * Last text given to setTrackTitle. It is kept even when the title view is missing, so
   * onSaveInstanceState can restore it. The Stopped handling compares it with the no_track string
   * before blanking the title.
   */
  private String statusText;
  /**
   * Bound playback service. It is set in onServiceConnected and cleared in onDestroy. Callers
   * null-check it because it stays null until the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Cache service reference set by cacheServiceConnection. Cache actions in onContextItemSelected
   * call it directly when it is set; otherwise they start AudioCacheService with an action intent.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog fills it
   * and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Content of the track-info dialog: the description's scroll offset and the five text sections.
   * All are saved and restored so the dialog reappears unchanged after recreation; an empty
   * section is hidden.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is in progress, or null. It is saved in the bundle, and when onCreate
   * restores it the playlist is loaded with a max age of 0 instead of one day.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live item whose URI equals this string skips the remote lookup, and its info dialog opens
   * with empty listener stats. Declared volatile, so writes from any thread are visible to the
   * main thread; it is saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources describe an expandable playlist. Only then is the playlist
   * loaded through the manager, saved in onStop and reloaded in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set only for a fresh launch that did not come from a notification. The first of
   * onServiceConnected and refreshList to see both a playlist and a service consumes it, starting
   * track 0 if the service is idle.
   */
  private boolean autoPlayOnStart;
  /**
   * Set while the activity is retained for a configuration change and cleared again in onPause.
   */
  private boolean configurationChanging;
  
  // UI
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh item from the options menu. It is null before the menu exists or when the menu has no
   * refresh action. showRefreshAction and hideRefreshAction expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh spinner requested before the menu existed, so onCreateOptionsMenu can
   * expand it once the item is available. It is also saved across recreation.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh item; set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  
  /**
   * True while the track-info dialog should be shown. onPrepareDialog fills the dialog only when
   * this is set, and the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  /**
   * The list shown on screen. It can be replaced by the service's own instance when the two are
   * isSameAs, so index, mode and state changes made by either side are seen by both.
   */
  private Playlist playlist;
  
  private BackgroundTask pendingConnection;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Views cached on first lookup. trackTitleView and seekBar are reset to null in onStop, and
   * playTrackAt clears trackTitleView so that updateNowPlaying rewrites the title.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * String resource id of the station name, -1 until onCreate resolves it. The share actions fall
   * back to this name when no track text can be built.
   */
  int stationNameRes = -1;
  /**
   * Storage or write-settings request still in flight: the type, 1 to 3, and the playlist index of
   * the track, both -1 when none is pending. They survive recreation through the bundle so the
   * result callbacks can finish the job.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;
  /**
   * Single toast reused by showToast, so each message updates one toast rather than creating
   * another.
   */
  private Toast toast = null; // Re-usable toast
  /**
   * Tint for the control panel icons and texts, and a secondary shade derived from it. Both keep
   * this initial value until applyToolbarColor sets them.
   */
  private int accentColor = 0xdfffffff;
  private int darkColor = 0xdfffffff;
  /**
   * serviceBinding is set when bindService is called, and serviceBound when the connection
   * arrives. onStart binds only when neither is set; onStop unbinds when either is set, then
   * clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches for the context-menu entries and the toolbar share icon. With these initial
   * values, only the share entry and the toolbar share icon are offered.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareInToolbar = true;
  /**
   * Next visibility that the blink runnable applies to the time label; it flips after every tick.
   */
  private boolean textVisible = false;
  
  /**
   * Handler on the looper of the thread that constructs the activity, which is the main thread.
   * showTrackInfo and the lookup failure paths post their UI work through it.
   */
  private final Handler mainHandler = new Handler();
  
  private int displayRotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh create; -1
   * means none. It is consumed and reset to -1 by whichever of onServiceConnected and refreshList
   * first sees both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Builds the share text for one track, wrapped in the listening_to string. Title, artist and
   * year without album give "Song (Artist, 1999)"; only an album gives "Song (Album)"; no metadata
   * gives "Song". When the item has a source URL it is appended after a space. A track with no
   * title falls back to its URL alone; with neither, or a null item, an empty string is returned
   * unwrapped.
   */
  private String buildNowListeningText(AudioItem item) {
    boolean haveArtist, haveAlbum, haveYear;
    String title, artist, album, year;
    
    String text = "";
    
    // The title is assigned inside the condition. A null or empty title falls through to the
    // URI-only branch below.
    if (item != null &&
        (title = item.title) != null &&
        title.length() > 0) {
      artist = item.artist;
      album = item.album;
      year = item.year;
      haveArtist = (artist != null && artist.length() > 0);
      haveAlbum = (album != null && album.length() > 0);
      haveYear = (year != null && year.length() > 0);
      
      if (haveArtist || haveAlbum || haveYear) {
        text = title + " (";
        if (haveArtist) {
          text += artist;
          if (haveAlbum)
            text += ", " + album;
          if (haveYear)
            text += ", " + year;
        } else if (haveAlbum) {
          text += album;
          if (haveYear)
            text += ", " + year;
        } else if (haveYear) {
          text += year;
        }
        text += ")";
      } else {
        text = title;
      }
      
      if (item.isRemote()) {
        if (text.length() > 0)
          text += " ";
        text += item.uri;
      }
      
    } else if (item != null &&
        (title = item.uri) != null &&
        title.length() > 0) {
      text = item.uri;
    }
    
    // Only non-empty text is wrapped in listening_to. The share handlers treat the empty result as
    // a signal to share the station name instead.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";

  }
  
  /**
   * Connection for AudioService. On connect it adopts or hands over the playlist, refreshes the
   * now-playing views and performs any pending auto-play.
   */
  private ServiceConnection playbackServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {

      // The binder is a ServiceBinder whose serviceReference yields the service; the null checks
      // below allow that reference to be empty.
      audioService =
          (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateNowPlaying();
      // A paused service blinks the time label, as the Paused broadcast missed while unbound
      // would have started it.
      if (audioService != null && isServiceOnOurPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkHelper != null)
            blinkHelper.start();
        }
      }

      // Playlist handshake: if the service already holds a non-empty playlist that isSameAs this
      // one, the activity switches to the service's instance and points the adapter at it. If the
      // service holds nothing or an empty list, it receives this screen's list. A service holding
      // an unrelated non-empty playlist is left alone.
      if (playlist != null && audioService != null) {
        Playlist playlistService = audioService.getPlaylist();
        if (playlistService != null && playlistService.size() != 0) {
          if (playlist.isSameAs(playlistService)) {
            playlist = playlistService;
            // Each time the service is given or keeps this screen's playlist, it also gets
            // playerType 3 and auto-play off. playTrackAt and the pause and stop menu actions set
            // the same pair.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistService);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        
        // Auto-play starts only when it would not interrupt anything: the service is stopped, or
        // it is paused on a different playlist. Example: a launch with AutoPlayTrack 2 while the
        // service is stopped plays track 2; if the service is playing, nothing starts, but the
        // request is still cleared.
        boolean idle = audioService.isStopped() || (audioService.isPaused()
            && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrackAt(autoPlayTrack);
          }
          // Both requests are cleared either way, so a later reconnect does not start playback
          // again.
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (idle) {
            playTrackAt(0);
          }
          autoPlayOnStart = false;
        }
      }
      
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      serviceBound = false;
    }
  };
  
  /**
   * Connection for AudioCacheService. Once it is connected, cache actions in onContextItemSelected
   * call the service directly instead of sending intents.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {

      audioCacheService =
          (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadCache("Radio178964_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      // Losing the cache service also drops any pending connection task.
      cacheBound = false;
      pendingConnection = null;
    }
  };
  
  /**
   * Blinks the paused time label: each tick applies textVisible and then flips it, so the label
   * alternates between visible and invisible. It starts when playback pauses on this playlist. It
   * stops, with the label forced visible, on the other states and in onStop.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
        
        textVisible = !textVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time label from the service position once a second. It reposts itself
   * only while the service is playing, so the chain ends by itself after a pause or stop. A
   * position of -1 shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }
          
          // The runnable is posted on the seek bar when one exists, otherwise on the time label;
          // updateNowPlaying always starts it on the label, and onStop removes it from both.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int progress = audioService.getPosition();
          
          if (progress != -1) {
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            setCurrentTimeText("0:00");
          }
          
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  
  
  /**
   * Second permission step for setting a track as ringtone (1), notification sound (2) or alarm
   * sound (3). The type and index are stored first, so the rationale dialog and
   * onRequestPermissionsResult can finish the request later. Without WRITE_EXTERNAL_STORAGE it
   * asks for the permission, through a confirm dialog when a rationale should be shown; with it,
   * it calls setAudioAsType at once and clears the pending pair.
   */
  private void setAudioAsTypeWithPermission(int type, int index) {
    pendingPermissionRequest = type;
    pendingPermissionTrack = index;
    final String permissionRequested = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    
    if (ContextCompat.checkSelfPermission(this, permissionRequested) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionRequested)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored type doubles as the request code, matching the PERMISSION_REQUEST
                    // constants.
                    ActivityCompat.
                        requestPermissions(Radio178964.this, new String[]{permissionRequested},
                            pendingPermissionRequest);
                    break;
                  
                  // Cancel, or any other button, abandons the request.
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
            });
      } else
        ActivityCompat
            .requestPermissions(this, new String[]{permissionRequested}, type);
    } else {
      // A type outside 1 to 3 does nothing here but still clears the pending request.
      switch (type) {
        case 1:
          setAudioAsType(index, RingtoneManager.TYPE_RINGTONE);
          break;
        
        case 2:
          setAudioAsType(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        
        case 3:
          setAudioAsType(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }
  
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the max age in
   * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
   * the latter makes PlaylistManagerReceiver expand the playlist from resources.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    Intent intent = new Intent("com.LanmeVel.Radio178964.PlaylistManager.action.LOAD", null, this,
        Radio178964_PlaylistManager.class);
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
        "Radio178964_playlist.json");
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }
  
  /**
   * The track-info lookup is over: no task or item is pending, and new info starts at the top.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * Ends a lookup and shows its result. It clears the running task and the pending item, then, on
   * the main thread, removes the progress dialog, fills the track-info fields and opens
   * DIALOG_TRACK_INFO.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    // The UI work is posted, so it runs on the main thread no matter which thread calls this
    // method.
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          String text = "";
          Radio178964.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Null stats, or stats that are the ListenerStats.empty() instance, show only the item
          // title and no status section.
          if (stats != null && stats != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            
            // A non-empty song title is placed under the item title after a blank line. For
            // example, "Station" and "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = stats.getSongTitle().length() > 0
                ? item.title + newLine + newLine + stats.getSongTitle() : item.title;

            // The status section is built line by line: online or offline, current and unique
            // listeners, peak, maximum and bitrate, separated by the platform line separator.
            text += getString(stats.online != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + newLine;

            text += getString(R.string.metadata_current_listeners,
                stats.currentListeners, stats.uniqueListeners) + newLine;

            text += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine;

            text += getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine;

            text += getString(R.string.metadata_bitrate, stats.bitrate);

          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = text;
          // Artist, album and year are cleared so onPrepareDialog hides those sections; only the
          // title, status and description remain.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may be
   * the same object, then stores the mode's name under PLAYLIST_MODE. A null or empty message
   * skips the toast; the menu handlers rely on this.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Applies the repeat mode through the service and to this screen's playlist, and stores its name
   * under REPEAT_MODE. A toast appears only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Shows a message with OK and Cancel wired to the same listener, so that listener must switch on
   * which. Dismissing the dialog without a button reaches only the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(android.R.string.ok, listener).
        setNegativeButton(android.R.string.cancel, listener).
        setOnCancelListener(cancelListener).
        create().show();
  }
  
  /**
   * Shows pause only while the service is playing this screen's playlist, and play otherwise.
   * Example: when the service is playing another screen's list, isPlaying is true, yet play stays
   * visible.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    final boolean onOurPlaylist = isPlaying && isServiceOnOurPlaylist();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      if (onOurPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      if (onOurPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
  }
  
  /**
   * False without the cache service or for a null or empty name. Otherwise it checks whether a
   * file exists at the cache service's path for that name.
   */
  private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getCachePath(fileName)).exists();
  }
  
  /**
   * True when the URI is non-null and differs from lastBadHtml. A live item is looked up remotely
   * only when this holds.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }
  
  /**
   * First permission step for the sound actions when the system gates settings writes. It stores
   * the pending type and index; on OK it opens the system write-settings screen for the package
   * with request code 50, and onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    pendingPermissionRequest = type;
    pendingPermissionTrack = index;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.LanmeVel"));
                startActivityForResult(intent, 50);
                break;
              
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
        });
  }
  
  /**
   * Brings the audio service's playlist in line with a freshly loaded playlist
   * and hands the loaded playlist to the service.
   */
  private void syncServicePlaylist(Playlist loaded) {
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        // The current index is carried over only when the service holds a different instance
        // than the loaded list. If the service plays something unrelated to the loaded list, the
        // method returns and the service keeps its own playlist.
        if (servicePlaylist != loaded) {
          if (!servicePlaylist.isSameAs(loaded))
            return;

          // The service's own index is trusted only if it points at the item the service is
          // actually playing. Otherwise the playing item is looked up in the loaded list, first
          // with indexOf and then by URI. Example: the service plays URI x and the loaded list
          // holds x at index 2, so the loaded list's index becomes 2.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if ((trackIndex == -1) ||
              (servicePlaylist.getItem(trackIndex) == null) ||
              (!servicePlaylist.getItem(trackIndex).isSameAs(audioService.getCurrentItem()))) {
            AudioItem serviceTrack = audioService.getCurrentItem();
            if (serviceTrack != null) {
              trackIndex = loaded.indexOf(serviceTrack);
              if (trackIndex == -1)
                trackIndex = loaded.indexOfUri(serviceTrack.uri);
            } else {
              trackIndex = -1;
            }
          }

          // An index of -1, or one out of range, leaves the loaded list's own index unchanged.
          if (loaded.isValidIndex(trackIndex)) {
            loaded.setCurrentIndex(trackIndex);
          }
        }

        // Playback state is copied whenever the service has a playlist, including when it already
        // holds this same instance.
        loaded.playbackState = audioService.getState();
      }

      // Also reached when the service had no playlist at all; the loaded list is then handed over
      // unchanged.
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }
  
  /**
   * Ignores null or empty messages; creates the toast once and reuses it.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Picks the tint for the control panel. A color of -1 means no override: the toolbar theme's
   * text color is used, and if that theme attribute does not resolve, the previous accent stays.
   * darkColor starts equal to the accent and is replaced by the theme's secondary color when the
   * theme resolves. The accent then tints play, pause and stop, and colors the title and time
   * texts.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.accentColor = color;
      }
    } else {
      this.accentColor = color;
    }

    this.darkColor = this.accentColor;

    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.darkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(this.accentColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(this.accentColor);

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
  }
  
  /**
   * Asks the SetRingtoneService to set the selected track as ringtone, notification or alarm sound.
   */
  private void setAudioAsType(int index, int type) {
    // The checks run in this order: storage mounted, playlist present, index valid, item not live,
    // and telephony present when the type is ringtone. Each failure shows its own long toast.
    if (isExternalStorageMounted()) {
      Intent intent;
      if (playlist != null) {
        final AudioItem item =
            playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
          if (item.type.isLive()) {
            Toast
                .makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
          } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type; its outcome is broadcast to SetRingtoneReceiver.
            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
            
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast
          .makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Looks up the time label on first use, and does nothing while the view is absent.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  /**
   * Starts playing the selected item after finding it from the PlaylistAdapter.
   *
   * @param index The item to play.
   */
  private void playTrackAt(final int index) {
    AudioItem item;
  
    if (playlist != null) {
      // The playlist index moves before anything else, even when no adapter or service is
      // available to play the item.
      playlist.setCurrentIndex(index);
    }

    // The item is read from the adapter, so the adapter must already exist. When it returns null,
    // nothing is sent to the service.
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // The play request is a startService intent carrying the index as TRACK_INDEX; binding is
      // handled separately below.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
      startService(intent);
      
      // Clearing the cached title view makes updateNowPlaying, which writes the title only while
      // this view is null, show the new track's title.
      trackTitleView = null;
      // If the service is not bound yet, it is bound with the same intent and onServiceConnected
      // updates the views; otherwise they are updated now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }
  
  /**
   * statusText is set even when the title view is missing, so the title still survives recreation.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int r;
    
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        r = R.string.ringtone;
        break;
      
      case RingtoneManager.TYPE_NOTIFICATION:
        r = R.string.notification_sound;
        break;
      
      case RingtoneManager.TYPE_ALARM:
        r = R.string.alarm_sound;
        break;
      
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    
    return getString(r);
  }
  
  /**
   * Yields "radio_event": "Radio" lower-cased, plus "_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays. Before
   * starting it, a builder playlist with this screen's id, source, current shuffle mode, repeat
   * OFF and owner class is published as the manager's current playlist. SAVE_AFTER_EXPANDING asks
   * for the result to be stored in the JSON file. The refresh spinner runs until a
   * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.LanmeVel.Radio178964.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio178964_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    
    builder.id = "Radio178964/radio_playlist_10";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = this.getClass().getName();
    
    Radio178964_PlaylistManager.setCurrentPlaylist(builder.build());
    
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio178964_track_files);

    intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio178964_track_titles);

    intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio178964_track_descriptions);

    intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio178964_track_types);

    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
        "Radio178964_playlist.json");

    intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    showRefreshAction();
  }
  
  /**
   * Points the list at the current playlist, creating the adapter on first use, and restores the
   * saved scroll position. With both a playlist and a service, it then consumes a pending
   * auto-play request the same way onServiceConnected does; without them, the request waits for
   * the connection.
   */
  private void refreshList() {
    PlaylistAdapter adapter;
    
    if (recyclerView == null)
      return;
    
    if (recyclerView.getAdapter() == null) {
      adapter =
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio178964);
      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    restoreListPosition();
    // Auto-play is skipped unless the service is stopped or paused on another playlist, yet the
    // request is cleared in every case.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean isSameAs =
            playlist.isSameAs(audioService.getPlaylist());
        
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSameAs)) {
          playTrackAt(autoPlayTrack);
        }
        
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        final boolean isSameAs =
            playlist.isSameAs(audioService.getPlaylist());
        
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSameAs)) {
          playTrackAt(0);
        }
      } else {
        // No request is pending, so autoPlayOnStart is left as it is.
        return;
      }
      
      autoPlayOnStart = false;
    }
  }
  
  /**
   * Preferences shared under a fixed name, holding PLAYLIST_MODE and REPEAT_MODE. The list
   * position lives in this activity's own getPreferences file instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Current shuffle mode, taken from this screen's playlist first, then from the service, and
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }
  
  /**
   * Scrolls to the index saved by saveListState, or to the top when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, or 0 when no row is fully visible, into this activity's
   * private preferences. With a playlist, it also saves the playback state name and current index.
   * Nothing is saved before the layout manager exists.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      
      SharedPreferences prefs =
          getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True only when both exist and the service's playlist isSameAs this screen's. Playback
   * broadcasts and the prev and next buttons act on the service only in that case.
   */
  private boolean isServiceOnOurPlaylist() {
    return audioService != null &&
        playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }
  
  /**
   * Before API level M no runtime grant is needed to write system settings, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return (Settings.System.canWrite(this));
    }
    
    return true;
  }
  
  /**
   * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no telephony.
   * That result hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean isTelephonyAvailable() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private static boolean isExternalStorageMounted() {
    final String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }
  
  /**
   * Expands the refresh action view when the menu item exists; otherwise it sets progressPending
   * so onCreateOptionsMenu expands it later.
   */
  private void showRefreshAction() {
    boolean called = true;
    
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
      called = false;
    }
    
    progressPending = called;
  }
  
  /**
   * Collapses the refresh action and drops any pending request to expand it.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }
    
    progressPending = false;
  }
  
  /**
   * Refreshes the title, elapsed time and play/pause buttons from the service, but only when the
   * service is on this screen's playlist. The title is written only while trackTitleView is null,
   * which holds after onStop or playTrackAt clears it.
   */
  private void updateNowPlaying() {
    if (audioService != null && isServiceOnOurPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getCurrentTitle());
        }
        int progress = audioService.getPosition();
        
        if (progress != -1) {
          setCurrentTimeText(TimeFormatter.format(progress));
        } else {
          setCurrentTimeText("0:00");
        }
        
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing before posting keeps a single progress chain when this method runs several
          // times.
          currentTimeView.removeCallbacks(progressRunnable);
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * The playlist is published through setCurrentPlaylist before the SAVE intent is started, so the
   * manager holds this screen's list when the request arrives.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.LanmeVel.Radio178964.PlaylistManager.action.SAVE", null, this,
        Radio178964_PlaylistManager.class);
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
        "Radio178964_playlist.json");
    
    Radio178964_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  // Interface implementations
  
  /**
   * Handle Audio Item Row clicks. Begins playing song specified by
   * the position in its list of Audio Items.
   *
   * @param index the position in the RecyclerView that this song is in.
   */
  @Override
  public final void onItemClick(final int index) {
    // Negative indexes from the adapter are ignored.
    if (index < 0)
      return;
    
    playTrackAt(index);
    
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // An invalid index produces an empty menu. Each entry's item id is the row index, which
    // onContextItemSelected reads back.
    if (playlist == null || !playlist.isValidIndex(index))
      return;
    
    AudioItem item = playlist.getItem(index);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also requires telephony, matching the check in setAudioAsType.
    if (ringtoneEnabled && isTelephonyAvailable()) {
      menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(CONTEXT_MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio178964_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    final String[] parentClassNamesArray =
        getResources().getStringArray(R.array.activity_000_classes);
    
    return parentClassNamesArray;
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Request code 50 comes back from the write-settings screen opened by
   * requestWriteSettingsPermission. If the grant is now present, the stored type and index
   * continue to the storage-permission step; otherwise the pending request is dropped. The base
   * class sees every result afterwards.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
            setAudioAsTypeWithPermission(pendingPermissionRequest, pendingPermissionTrack);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
        break;
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Handles the control panel buttons and the shuffle and repeat indicators.
   */
  @Override
  public void onClick(View v) {
    Intent intent;
    boolean goodToGo = false;

    if (v != null) {
      int id = v.getId();
      
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the service this screen's playlist and starts it at the current index, or
          // at 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int track = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", track);
          intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
          startService(intent);
          
          goodToGo = true;
        }
        
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        
      } else if (id == R.id.prev) {
        // Previous and next go through the service only when it is on this playlist. Otherwise
        // they move the local playlist's index and redraw the list without starting playback.
        if (isServiceOnOurPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
          
        } else if (playlist != null) {
          playlist.previous();
          
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        
      } else if (id == R.id.next) {
        if (isServiceOnOurPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode is read from
        // this playlist, else from the service's playlist, else taken as OFF.
        switch (playlist != null ? playlist.repeatMode
            : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
            : Playlist.RepeatMode.OFF) {

          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          
          default:
            break;
        }
      }

      if (goodToGo) {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
  }
  
  /**
   * The menu item's id is the playlist index and its group is the action. An id of -1 and unknown
   * groups go to the base class. Every handled group returns true, even when its action was
   * skipped.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int index = item.getItemId();
    
    if (index != -1) {
      final int groupId = item.getGroupId();
      Intent intent;
      
      switch (groupId) {
        case CONTEXT_MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            // Setting a sound needs two grants in turn: the write-settings grant first, then
            // storage permission inside setAudioAsTypeWithPermission.
            final boolean canWriteSettings = canWriteSettings();
            
            if (canWriteSettings)
              setAudioAsTypeWithPermission(1, index);
            else
              requestWriteSettingsPermission(1, index);
          }
          break;
        
        case CONTEXT_MENU_GROUP_NOTIFICATION:
          if (notificationEnabled) {
            final boolean canWriteSettings = canWriteSettings();
            
            if (canWriteSettings)
              setAudioAsTypeWithPermission(2, index);
            else
              requestWriteSettingsPermission(2, index);
          }
          break;
        
        case CONTEXT_MENU_GROUP_ALARM:
          if (alarmEnabled) {
            final boolean canWriteSettings = canWriteSettings();
            
            if (canWriteSettings)
              setAudioAsTypeWithPermission(3, index);
            else
              requestWriteSettingsPermission(3, index);
          }
          break;
        
        case CONTEXT_MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Showing the progress dialog is what starts the lookup, because onPrepareDialog
              // reads the pending item.
              pendingTrackInfoItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        
        case CONTEXT_MENU_GROUP_SHARE:
          if (shareEnabled) {
            AudioItem audioItem;
            String shareString;
            Intent shareIntent = null;
            
            if (playlist != null) {
              audioItem = playlist.getItem(index);
              if (audioItem != null) {
                shareString = buildNowListeningText(audioItem);
                // An empty share text falls back to the station name.
                if (shareString.length() == 0)
                  shareString =
                      getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        
        // Download and play: builds a PLAY intent for AudioService carrying the index, player
        // type, playlist id, manager action prefix, title, and a PendingIntent that reloads this
        // screen's playlist. That intent is wrapped in a PendingIntent and passed to the cache
        // service with the download request. Live and non-downloadable items are skipped.
        case CONTEXT_MENU_GROUP_DOWNLOAD:
          AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;

          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // Each PendingIntent gets its own code from RequestCodes.next(), and PendingIntents
            // with different request codes are kept as separate entries by the system.
            final int requestCode = RequestCodes.next();
            final Playlist currentPlaylist = playlist;
            final String audioTitle = audioItem.title;
            Intent resultIntent =
                new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
            
            resultIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
            resultIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null)
              resultIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
            resultIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                Radio178964_PlaylistManager.getActionPrefix());
            if (audioTitle != null && !audioTitle.isEmpty())
              resultIntent.putExtra("com.LanmeVel.extra.TITLE", audioTitle);

            Intent loadIntent = Radio178964_PlaylistManager
                .createLoadIntent(this, "Radio178964_playlist.json");
            resultIntent.putExtra(
                "com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent autoPlay = PendingIntent.getService(this, requestCode, resultIntent, 0);
            if (autoPlay != null) {
              // With the cache service bound, the download is requested directly. Otherwise
              // AudioCacheService is started with a DOWNLOAD intent carrying the same URI and the
              // auto-play PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, autoPlay);
              } else {
                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT",
                    autoPlay);
                startService(cacheIntent);
              }
              
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
          break;
        
        // Queues a download without auto-play; live and non-downloadable items are ignored.
        case CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD:
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        
        // Cancelling needs the bound cache service; without it, the selection does nothing.
        case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        
        case CONTEXT_MENU_GROUP_PLAY:
        case CONTEXT_MENU_GROUP_ENQUEUE:
          playTrackAt(index);
          
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        
        // Pause and stop act only on the row that is the current track of this playlist while the
        // service holds the same playlist.
        case CONTEXT_MENU_GROUP_PAUSE:
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            intent =
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        
        case CONTEXT_MENU_GROUP_STOP:
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        
        // Reset sets the track's cache progress back to 0, stopping playback first if the row is
        // the current track on the service's playlist. The list is redrawn only when something
        // changed.
        case CONTEXT_MENU_GROUP_RESET:
          if (audioService != null && playlist != null) {
            boolean refresh = false;
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stop();
              if (audioCacheService != null) {
                final String url = playlist.getUri(index);
                audioCacheService.setItemProgress(url, 0);
              }
              refresh = true;
              
            } else if (audioCacheService != null) {
              final String url = playlist.getUri(index);
              audioCacheService.setItemProgress(url, 0);
              refresh = true;
            }
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        
        // Recache deletes the cached copy, directly or through a DELETE intent to
        // AudioCacheService.
        case CONTEXT_MENU_GROUP_RECACHE:
          if (playlist != null) {
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                final String url = audioItem.uri;
                audioCacheService.deleteCache(url);
              } else {
                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        
        default:
          return super.onContextItemSelected(item);
      }
      
      return true;
    }
    
    return super.onContextItemSelected(item);
  }
  
  /**
   * Builds the screen, restores saved state, reads the launch extras, and starts loading or builds
   * the playlist. Service binding and the broadcast receivers are left to onStart.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent;
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio178964_activity_title);
    
    // inflate the player control panel
    
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout. If nothing
      // is inflated, the stub is hidden.
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    
    // Wire up the buttons
    
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    // Buttons are looked up once and routed to onClick.
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);
    
    // Wire up the list
    
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (stationNameRes == -1)
      stationNameRes = AppUtils.getStationNameRes(this);
    
    // handle restore state
    boolean isRestoring = false;
    
    // Restores the track-info dialog content, refresh state, title and pending permission request
    // written by onSaveInstanceState. A saved pending lookup item marks this create as restoring.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
      pendingTrackInfoItem =
          savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null)
        isRestoring = true;
      trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
      
      statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      progressPending =
          savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
      
      needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
      
      playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
      pendingPermissionRequest = savedInstanceState.getInt("PermissionRequestCode", -1);
      pendingPermissionTrack = savedInstanceState.getInt("PendingRingtoneTrack", -1);
    }
    
    // handle the launch intent
    
    intent = getIntent();
    boolean fromNotification = false;
    
    if (intent != null) {
      // AutoPlayTrack is honored only on a fresh create, so recreating the activity never restarts
      // playback from the intent.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    
    // A fresh launch that did not come from a notification auto-plays track 0 once the service
    // connects and is idle.
    autoPlayOnStart = (savedInstanceState == null &&
        !fromNotification);

    // handle loading the playlist
    if (!Radio178964_PlaylistManager.isLoadingOrExpanding(this)) {
      // When the manager is idle, an expandable playlist is loaded asynchronously through the
      // manager, with the refresh action enabled. A fixed playlist is built from the resource
      // arrays right away and shown.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio178964_track_types,
          R.array.Radio178964_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours. While the track-info dialog is shown, or a lookup is being
        // restored, the max age is 0 instead.
        long maxAgeMillis = 86400000;
        
        if (showingTrackInfo || isRestoring)
          maxAgeMillis = 0;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178964/radio_playlist_10";
        builder = builder.withResources(this,
            R.array.Radio178964_track_files,
            R.array.Radio178964_track_titles,
            R.array.Radio178964_track_descriptions,
            R.array.Radio178964_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        playlist = builder.build();
        
        refreshList();
      }
    } else {
      // The manager is already working. Expandability is computed only on a fresh create, because
      // a restored bundle already carries it, and the spinner shows while the manager expands. The
      // result reaches the receivers registered in onStart.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio178964_track_types,
            R.array.Radio178964_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      if (Radio178964_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    
    // The hardware volume keys control the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Ad
    
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    
    // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies an override.
    applyToolbarColor(-1);
  }
  
  /**
   * Creates the two managed dialogs once; later showDialog calls reuse them until removeDialog
   * discards them.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }
            ).create();
        break;
      
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
        // request builds it again. Without a running task, nothing happens here.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    
    return dialog;
  }
  
  /**
   * Inflates the options menu. The share item is forced into the toolbar with its icon. The
   * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
   * started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    if (shareInToolbar) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending)
        showRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running lookup and drops the pending item and the service reference before the base
   * class tears down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }
  
  /**
   * Returns true for handled items. Shuffle items, and repeat items without a playlist, leave
   * handled false, so the base class also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        break;
      
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else
          handled = false;
        break;
      
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else
          handled = false;
        break;
      
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else
          handled = false;
        break;
      
      case R.id.share:
        String shareString = "";
        
        // The share text prefers the service's current track: its title, unless empty or equal to
        // no_track, then the URI of a remote item. Otherwise it uses the current playlist item,
        // and the station name when both give nothing.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getCurrentTitle();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track)))
            shareString = getString(R.string.listening_to, title);
          
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (shareString.length() > 0)
              shareString += " ";
            shareString += audioItem.uri;
          }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareString = buildNowListeningText(playlist.getCurrentItem());
        }
        
        if (shareString.length() == 0)
          shareString = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
        startActivity(shareIntent);
        break;
      
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      
      // Refresh saves the scroll position, then rebuilds the playlist from resources.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      
      default:
        handled = false;
    }
    
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * Saves the list position and playback index whenever the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    configurationChanging = false;
  }
  
  /**
   * Fills the managed dialogs each time they are shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section after the title shows its heading, divider line and text only when its
        // value is non-empty, and hides all three otherwise. The title falls back to
        // track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
          View viewLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (viewHeading != null)
              viewHeading.setVisibility(View.VISIBLE);
            if (viewLine != null)
              viewLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (viewHeading != null)
              viewHeading.setVisibility(View.GONE);
            if (viewLine != null)
              viewLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          viewHeading = trackInfoView.findViewById(R.id.album_heading);
          viewLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (viewHeading != null)
              viewHeading.setVisibility(View.VISIBLE);
            if (viewLine != null)
              viewLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (viewHeading != null)
              viewHeading.setVisibility(View.GONE);
            if (viewLine != null)
              viewLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          viewHeading = trackInfoView.findViewById(R.id.year_heading);
          viewLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (viewHeading != null)
              viewHeading.setVisibility(View.VISIBLE);
            if (viewLine != null)
              viewLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (viewHeading != null)
              viewHeading.setVisibility(View.GONE);
            if (viewLine != null)
              viewLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (viewHeading != null)
              viewHeading.setVisibility(View.VISIBLE);
            if (viewLine != null)
              viewLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (viewHeading != null)
              viewHeading.setVisibility(View.GONE);
            if (viewLine != null)
              viewLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          viewHeading = trackInfoView.findViewById(R.id.description_heading);
          viewLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (viewHeading != null)
              viewHeading.setVisibility(View.VISIBLE);
            if (viewLine != null)
              viewLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Scrolling is posted so it runs after the text has been laid out, restoring the
                // saved offset.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (viewHeading != null)
              viewHeading.setVisibility(View.GONE);
            if (viewLine != null)
              viewLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
        }
        break;
      
      case DIALOG_GETTING_TRACK_INFO:
        // Preparing the progress dialog starts the lookup for pendingTrackInfoItem. Live items use
        // RemoteInfoTask on the URI unless it equals lastBadHtml. Other items use AssetInfoTask on
        // an asset file descriptor, or StreamInfoTask on the URI. The task is stored in
        // trackInfoTask so it can be cancelled.
        if (pendingTrackInfoItem != null) {
          final AudioItem audioItem = pendingTrackInfoItem;

          if (audioItem.type.isLive()) {
            if (isNewHtml(audioItem.uri)) {
              String urlString = audioItem.uri;

              pendingTrackInfoItem = audioItem;

              RemoteInfoCallback callback = new RemoteInfoCallback(this, audioItem);

              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(urlString);
            } else {
              // A URI equal to lastBadHtml is not looked up again; the dialog opens with empty
              // listener stats.
              showTrackInfo(audioItem, ListenerStats.empty());
            }
          } else {
            pendingTrackInfoItem = audioItem;

            TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              trackInfoTask = assetInfoTask;

              try {
                String path = audioItem.uri;
                // The asset path is prefixed with the playlist folder when one is set: folder
                // "music" and uri "a.mp3" give "music/a.mp3".
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder))
                  path = folder + '/' + path;
                assetInfoTask.execute(getAssets().openFd(path));
              } catch (IOException e) {
                e.printStackTrace();
                // If the asset cannot be opened, the lookup state is cleared and the failure is
                // reported on the main thread.
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new TrackInfoFailureRunnable(this, audioItem));
                }
              }
            } else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(audioItem.uri);
            }
          }
        } else {
          if (mainHandler != null) {
            // When no item is pending, the missing-item runnable is posted instead.
            mainHandler.post(new TrackInfoMissingRunnable(this));
          }
        }
        break;
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Completes a storage-permission request: when the first result is granted, the matching sound
   * type is set for the stored track. The pending pair is cleared afterwards in every case,
   * including denial and codes handed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        if (grantResults.length > 0)
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAudioAsType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        break;
      
      case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0)
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAudioAsType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        break;
      
      case PERMISSION_REQUEST_ALARM_SOUND:
        if (grantResults.length > 0)
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAudioAsType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        break;
      
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }
  
  /**
   * Runs when the screen returns from being stopped. Expandable playlists are refreshed according
   * to the manager's saved status: EXPANDED re-runs the expansion and SAVED reloads with a one-day
   * max age; other statuses do nothing. Ads resume only on this path.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    
    if (!playlistExpandable)
      return;
    
    AdManager.resume();
    final PlaylistStatus status = Radio178964_PlaylistManager.readStatus(this);

    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
    } else if (status == PlaylistStatus.SAVED) {
      loadPlaylist(86400000);
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  /**
   * Marks a configuration change in progress; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the state that onCreate restores. The pending lookup item is written only when set. The
   * description's scroll offset is read from the live dialog view and written only while the
   * dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
      outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
    outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressPending);
    
    outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    // The pending permission type and track are stored under their own literal keys and read back
    // with a default of -1.
    outState.putInt("PermissionRequestCode", pendingPermissionRequest);
    outState.putInt("PendingRingtoneTrack", pendingPermissionTrack);
    
    outState.putString(SAVED_STATUS_TEXT, statusText);
  }
  
  /**
   * Binds the playback service, registers the three local receivers, then refreshes the
   * now-playing views. Each registration is guarded by a null field, so repeated calls register
   * once; onStop nulls the fields so the next onStart registers again.
   */
  @Override
  public void onStart() {
    super.onStart();
    
    // playerType is re-read from preferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);
    
    // The START intent binds with BIND_AUTO_CREATE, creating the service if needed. serviceBinding
    // prevents a second bind before onServiceConnected arrives.
    if (!serviceBound && !serviceBinding) {
      final Intent intent = new Intent("com.LanmeVel.audio.action.START",
          null, this, AudioService.class);
      serviceBinding = true;
      intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    IntentFilter filter;
    
    if (audioServiceReceiver == null) {
      filter =
          new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    
    if (setRingtoneReceiver == null) {
      filter =
          new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    
    if (playlistManagerReceiver == null) {
      filter =
          new IntentFilter("com.LanmeVel.Radio178964.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.LanmeVel.Radio178964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.LanmeVel.Radio178964.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.LanmeVel.Radio178964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.LanmeVel.Radio178964.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    updateNowPlaying();
  }
  
  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache sync, unbinds, unregisters the receivers, stops blinking and
   * progress updates, drops cached views and hides the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();
    
    if (playlistExpandable &&
        !Radio178964_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // A bind still in progress is unbound as well.
    if (serviceBound || serviceBinding) {
      unbindService(playbackServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // stop blinker if running; it restarts when the service reconnects in a paused state
    if (blinkHelper != null) {
      blinkHelper.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunnable);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressRunnable);
    }
    
    // Forgetting these views makes the next updateNowPlaying rewrite the title, and makes the
    // Stopped state look up the seek bar again.
    trackTitleView = null;
    seekBar = null;
    
    hideRefreshAction();
  }
  
  /**
   * A swatch of -1 leaves the control panel background unchanged. The override color, which may be
   * -1 for the theme default, always goes to applyToolbarColor.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int overrideColor) {
    if (swatchColor != -1) {
      toolbarSwatchColor = swatchColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null)
        linearLayout.setBackgroundColor(toolbarSwatchColor);
    }
    
    applyToolbarColor(overrideColor);
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Background pass that makes cache records agree with the playlist, storage and playback state,
   * returning whether any record changed. The activity field must be set before execute, because
   * doInBackground reads and writes through it on a worker thread. onPostExecute redraws the list
   * on the main thread if something changed and the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio178964 activity;
    
    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      boolean onWifi;
      
      if (playlist == null || activity.audioCacheService == null) {
        if (activity.playlist != null) {
          AudioCacheService audioCacheService = this.activity.audioCacheService;
        }
      } else {
        // The isStorageAvailable result gates the downloaded flag, and isDownloadAllowed gates
        // starting queued downloads.
        onWifi = NetworkState.isStorageAvailable();
        boolean onLine = NetworkState.isDownloadAllowed();

        if (activity.audioService != null) {
          final boolean onRadioPlaylist =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, currentItem is AudioItem.empty(), and the
          // loop compares each row against it.
          final AudioItem currentItem = onRadioPlaylist ? activity.audioService.getCurrentItem() :
              AudioItem.empty();
          
          int count = activity.playlist.size();
          AudioItem item;
          
          // Cancellation is checked before each row, so a cancelled pass stops between items.
          for (int index = 0; index < count; index++) {
            if (isCancelled())
              break;
            
            item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // Flag rule: a flagged record loses its flag unless storage is available and its
                // file exists. An unflagged DOWNLOADED record gains the flag when both hold, and
                // is otherwise reset to NONE. Example: DOWNLOADED, unflagged, storage available,
                // file present gives flag set and changed true.
                if (cacheItem.flagged) {
                  if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                      activity.audioCacheService.setItemFlag(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }
                    
                    changed = true;
                  }
                }

                CacheItem.CacheState itemState = cacheItem.state;

                // QUEUED records are downloaded when downloads are allowed. PLAYING or STREAMING
                // records that are not the service's current item on this playlist become STOPPED.
                if (onLine && itemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                    itemState == CacheItem.CacheState.STREAMING) &&
                    (!onRadioPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item's record mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. Any other state leaves the record untouched.
              if (onRadioPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the service, only the flag rule runs.
          int count = activity.playlist.size();
          AudioItem item;
          
          for (int index = 0; index < count; index++) {
            if (isCancelled())
              break;

            item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;

              if (activity.audioCacheService.containsItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                if (cacheItem.flagged) {
                  if (!(onWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (onWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                      activity.audioCacheService.setItemFlag(url, true);
                    } else {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      
      return changed;
    }
    @Override
    protected final void onCancelled() {
    }
    /**
     * The result is the Boolean returned by doInBackground.
     */
    @Override
    protected final void onPostExecute(Object result) {
      boolean changed = (Boolean) result;
      
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  
  /**
   * Applies playback broadcasts to the control panel, but only while the service is on this
   * screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      AudioService.PlaybackState state;
      int position;

      String action = intent.getAction();
      
      boolean foundOurService = isServiceOnOurPlaylist();
      
      if (!foundOurService) {
        return;
      }

      if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.LanmeVel.extra.STATE");
        intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

        // The extra must name a PlaybackState constant; valueOf throws for a missing or unknown
        // name.
        state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing shows the new title and the pause button, stops blinking and resets progress
          // to 0:00.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getCurrentTitle());
            
            updatePlayPauseButtons(true);
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            
            break;
          
          case Playing:
            // updateNowPlaying starts the once-a-second progress updates.
            updateNowPlaying();
            
            updatePlayPauseButtons(true);
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            
            break;
          
          // Paused shows play and starts the blinking time label.
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkHelper != null)
              blinkHelper.start();

            break;
          
          // Stopped resets the seek bar and time, shows play and stops blinking. It blanks the
          // title unless the title already reads no_track.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            
            break;
        }

        // Every state change redraws the list so the rows reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
      } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
        // The position defaults to 0 when the extra is missing.
        if (seekBar != null) {
          position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
          
        } else {
          position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        
      } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. A non-empty text is blanked when the service is stopped
        // and the title is not already no_track.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          if ((audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped) &&
              ((statusText != null) &&
                  !statusText.equals(getString(R.string.no_track)))) {
            title = "";
          }
        }
        
        setTrackTitle(title);
        
      } else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
        
      } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
        // Error messages replace the title; a missing message leaves the title as it is.
        String errorText = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
        
        if (errorText != null)
          setTrackTitle(errorText);
      }
    }
  }

  /**
   * Applies results from the playlist manager. Loaded and expanded playlists replace this screen's
   * list, a failed load starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
      super();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playlistWasAlreadyPlaying = false;
      
      if ("com.LanmeVel.Radio178964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist, before it is replaced: true when the service has no
        // playlist or holds the same one.
        if ((audioService != null) &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist)))
          playlistWasAlreadyPlaying = true;
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // The shuffle mode is read before the field is replaced, so the new list keeps the old
        // list's mode; repeat is always reset to OFF.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio178964_PlaylistManager.getCurrentPlaylist();
        
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          // make sure playlist and audio service models are in sync
          syncServicePlaylist(playlist);

          refreshList();
          // A loaded list is saved back at once. The expanded branch does not save, because
          // expansion was requested with SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (playlistWasAlreadyPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlaying();

          // Restarts the blinking label when the service is paused on the new list.
          if (audioService != null && isServiceOnOurPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkHelper != null)
                blinkHelper.start();
            }
          }
        }
        
      } else if ("com.LanmeVel.Radio178964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to expanding the playlist from resources.
        expandPlaylist();
        
      } else if ("com.LanmeVel.Radio178964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((audioService != null) &&
            (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSameAs(playlist)))
          playlistWasAlreadyPlaying = true;
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio178964_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // make sure playlist and audio service models are in sync
          syncServicePlaylist(playlist);
          
          refreshList();
          
          if (playlistWasAlreadyPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        
        // The spinner is hidden after an expansion even when no playlist was published.
        hideRefreshAction();
        
      } else if ("com.LanmeVel.Radio178964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        
      } else if ("com.LanmeVel.Radio178964.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
          // on.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
      super();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
        
      } else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {
        
      }
    }
  }
}
