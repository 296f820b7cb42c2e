/*
 * Shows a radio playlist in a RecyclerView and drives a bound audio service by start-service
 * intents, mirroring its state in play and pause buttons, a blinking time view and a title. The
 * playlist is built from parallel resource arrays or, when expandable, loaded or expanded by a
 * playlist manager service that returns it through a static shared slot and local broadcasts.
 * onStart binds the service and registers receivers, and onStop undoes both; the connection
 * callback adopts the service's copy of the same playlist and runs any pending auto play. Context
 * menus start track-info lookups, cache downloads and a permission chain that ends in a ringtone
 * service call.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.widget.AbsListView;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for the adapter, which is why refreshList passes this three times when it
 * creates the PlaylistAdapter.
 */
public class Radio178965 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  // Player type passed to the audio service
  private static final int PLAYER_TYPE_RADIO = 3;

  // Dialog ids
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * These ids are passed to showDialog and removeDialog; onCreateDialog builds the dialog for each
   * one, and onPrepareDialog, which runs on every showDialog, starts the metadata lookup when the
   * progress dialog is the one being shown.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Checks whether the parent activity can be reached
  private static ParentChecker parentChecker = new ParentChecker();

  // Return the list of possible parent classes
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  // Test if this activity's parent activity is reachable
  @Override
  protected boolean isParentReachable() {
    // Passes this activity and the literal "material" to the shared static checker; what counts as
    // reachable is decided inside ParentChecker.
    return parentChecker.isReachable(this, "material");
  }

  // Colors
  int stationNameRes = -1;
  /**
   * Set only from onToolbarSwatchReady when the swatch gives a background other than -1, and
   * painted onto the music controls layout there.
   */
  private int toolbarColor;
  /**
   * The start value has every bit set except bit 29; applyToolbarTheme replaces it with the icon
   * color it is given, or with the themed text color when it is given -1 and a toolbar theme
   * resolves, and it then tints play, pause, stop, title and time.
   */
  private int primaryThemeColor = -1 ^ (1 << 29); // Primary toolbar icon color 
  /**
   * Recomputed in applyToolbarTheme from the primary color through the toolbar theme, and set
   * equal to the primary color when no toolbar theme resolves.
   */
  private int secondaryThemeColor = -1 ^ (1 << 29); // Secondary toolbar icon color 

  // Context menu options
  private boolean ringtoneAllowed = false;
  /**
   * These fixed flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
   * checks them again, so a group whose flag is false does nothing even if its id arrives.
   */
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  // Share action in the options menu
  private boolean shareActionAllowed = true;

  /**
   * Runs in this order: inflate the controls, wire the buttons, set up the list, restore the
   * bundle, read the launch intent, then either ask the manager service for the playlist or build
   * it here, and finally set up volume, ads, rotation and control colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Save the local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set up the toolbar title
    setToolbarTitle(R.string.Radio178965_activity_title);

    // Add the radio media controls
    ViewStub contentControls = (ViewStub) findViewById(R.id.music_controls);
    // The controls stub is optional in the layout; when present it is replaced by the radio
    // controls, and NO_ID lets the inflated views keep their own ids, so the findViewById calls
    // for play, pause and stop below can reach them.
    if (contentControls != null) {
      contentControls.setLayoutResource(R.layout.radio_controls);
      contentControls.setInflatedId(View.NO_ID);
      View controlsView = contentControls.inflate();
      // If inflation yields no view, the stub is hidden so that it takes no space.
      if (controlsView == null) {
        contentControls.setVisibility(View.GONE);
      }
    }
    // Set up the control button click listeners
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Set up the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the RecyclerView that its own size does not depend on the adapter contents; the
    // adapter itself is attached later, in refreshList.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // Get the accent color
    if (stationNameRes == -1) {
      // -1 marks the resource as not yet resolved, so it is looked up once per instance; the share
      // actions pass it to AppUtils.getStationName as the fallback text.
      stationNameRes = AppUtils.getStationNameRes(this);
    }

    // Restore values from saved instance state
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      // Restore the track info status
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Restores the value that isNewHtml compares a live stream's uri against before it starts a
      // remote lookup.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // Restore any pending item details
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        // Track info is pending
        trackInfoPending = true;
      }

      // Get the track info
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // Defaults to 0 because onSaveInstanceState writes this key only while the track info dialog
      // is showing.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restore any status text
      statusText = savedInstanceState.getString("StatusText");
      // setTitleText stores the text back into statusText as well, so restoring it here keeps both
      // in step.
      if (statusText != null) {
        setTitleText(statusText);
      }

      // Restore the pending start progress flag
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // Restore the pending refresh flag
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      // Restore the pending playlist expandable flag
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      // -1 in either field means no request is pending; restoring them lets a write-settings or
      // storage request that spans a recreation finish in onActivityResult or
      // onRequestPermissionsResult.
      permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
      permissionItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
    }

    boolean fromNotification = false;
    
    // Process intent
    Intent intent = getIntent();
    if (intent != null) {
      // Auto play track index
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

      // See if we were launched from a notification
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Set the auto play flag
    autoPlayPending =
        ((savedInstanceState == null) &&
            !fromNotification);

    // When the manager is already loading or expanding, its broadcast will deliver the playlist,
    // so this branch only decides what to do when it is idle.
    if (!Radio178965_PlaylistManager.isLoadingOrExpanding(this)) {
      // Check if it is expandable
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio178965_track_types, R.array.Radio178965_track_files);

      if (playlistExpandable) {
        // Show the refresh action
        needRefreshAction = true;

        // Load the playlist if it was saved less than a day ago
        startPlaylistLoad((!showingTrackInfo && !trackInfoPending ?
            86400000L : 0));
      } else {
        // Set up the playlist
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio178965/radio_playlist_45";
        playlistBuilder = playlistBuilder.withResources(this,
            R.array.Radio178965_track_files, R.array.Radio178965_track_titles,
            R.array.Radio178965_track_descriptions, R.array.Radio178965_track_types);
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // In onCreate the playlist and audioService fields are both still null, so getPlaylistMode
        // yields SEQUENTIAL here.
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        playlist = playlistBuilder.build();

        // Refresh the list
        refreshList();
      }
    } else {
      // Check if it is expandable
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio178965_track_types, R.array.Radio178965_track_files);
        needRefreshAction = playlistExpandable;
      }

      // If we're refreshing, start the animation
      if (Radio178965_PlaylistManager.isExpanding(this)) {
        // The menu may not be built yet, in which case startRefreshAnimation only records
        // progressStartPending.
        startRefreshAnimation();
      }
    }

    // Set the volume control stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show any ad slots
    AdManager.loadInto(this, ((LinearLayout) findViewById(
        R.id.contentAdLayout)));

    // Save the display rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // getDefaultDisplay may return null, and the rotation field then keeps its start value of -1.
    if (display != null) {
      displayRotation = display.getRotation();
    }
    
    // Get the toolbar palette
    applyToolbarTheme(-1);
  }

  /**
   * Fixed answers for the base activity: this is not a detail screen, the toolbar is enabled, and
   * the window color is not handled here.
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The analytics title is the same string resource as the toolbar title set in onCreate.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio178965_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * The audio_main layout must provide the ids this class looks up: music_controls, recycler,
   * contentAdLayout and, through the controls, play, pause, stop, track_title and time_current.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * All bundle restoration happens in onCreate, so this override only calls the base class.
   */
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  // Start playlist load
  private void startPlaylistLoad(long milliseconds) {
    // Load the playlist
    Intent intent = new Intent("com.LanmeVel.Radio178965.PlaylistManager.action.LOAD",
        null, this, Radio178965_PlaylistManager.class);
    // The same playlist file name is used for loading, expanding, saving and the load intent built
    // for download-and-play.
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178965_playlist.json");
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
    startService(intent);
  }

  // Expand the playlist on the fly
  private void expandPlaylist() {
    // The playlist built here gets only an id, modes and an owner, with no withResources call; it
    // goes to the manager through the static shared slot before the service starts, and the
    // manager is told where the tracks come from by the four resource ids in the extras.
    Intent intent = new Intent("com.LanmeVel.Radio178965.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio178965_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Radio178965/radio_playlist_45";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.ownerClassName = getClass().getName();
    Radio178965_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio178965_track_files);
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio178965_track_titles);
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio178965_track_descriptions);
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio178965_track_types);
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178965_playlist.json");
    // Asks the manager to write the expanded playlist to the same file, which is why the
    // PLAYLIST_EXPANDED branch of the receiver, unlike the loaded branch, does not call
    // savePlaylist.
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The progress view stays up until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status, or until onStop.
    startRefreshAnimation();
  }

  // Refresh action
  private MenuItem refreshMenuItem;
  /**
   * Records a start request made before the refresh item existed; it is saved in the bundle so the
   * request survives recreation.
   */
  private boolean progressStartPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
   * playlistExpandable.
   */
  private boolean needRefreshAction;
  /**
   * True when the track resource arrays can be expanded; this selects the manager-service path in
   * onCreate, onRestart and onStop.
   */
  private boolean playlistExpandable;

  // Show the refresh progress, or remember to do so once the action exists
  private void startRefreshAnimation() {
    // expandActionView shows the item's action view as progress; if the item does not exist yet,
    // the request is kept as pending instead.
    boolean pending;
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
      pending = false;
    } else {
      pending = true;
    }
    progressStartPending = pending;
  }

  // Stop the refresh progress
  private void stopRefreshAnimation() {
    // Clears the pending flag too, so a start request made before the menu existed is dropped.
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }
    progressStartPending = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The menu is inflated first and the share and refresh items are then kept or removed, so both
    // items must exist in radio_list_options_menu.
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    // With sharing on, the share item is always shown as an action with a share icon; with sharing
    // off it is removed from the menu.
    if (shareActionAllowed) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // The item reference is kept only when the refresh action is wanted; if a start was requested
    // before the menu existed, it starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      // Nulling the reference makes later startRefreshAnimation calls only set the pending flag.
      menu.removeItem(R.id.refresh);
    }
    // Hands the inflater and the menu to the base class's three-argument overload, whose result is
    // returned.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items handled here return true; for all others the base class's onOptionsItemSelected
    // decides.
    int itemId = item.getItemId();
    boolean handled = false;

    switch(itemId) {
      case R.id.share:
        String status = "";
        // The share text prefers what the service is playing; only when the service has no track
        // does it fall back to the playlist's current item.
        if (audioService != null && audioService.hasTrack()) {
          // Get the now playing text
          String nowPlaying = audioService.getCurrentTitle();
          // The no_track placeholder is skipped so that no "listening to" text is built from it.
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            status = getString(R.string.listening_to, nowPlaying);
          }

          // Add the item's link if it has one
          AudioItem audioItem = audioService.getCurrentItem();
          // A remote item's uri is appended after a space, so a title T and a uri U give the
          // listening_to text for T, a space, then U.
          if (audioItem != null && audioItem.isRemote()) {
            if (status.length() > 0) {
              status += " ";
            }
            status += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          status = describeItem(playlist.getCurrentItem());
        }

        // Set a default status if there isn't one
        if (status.length() == 0) {
          status = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
        }

        // Send the text
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, status);
        startActivity(intent);
        handled = true;
        break;

      case R.id.stop:
        // Stop audio playback
        if (audioService != null) {
          // The stop request goes to the service's own stop action and class as a start-service
          // intent rather than a direct method call.
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // Expand the playlist on the fly
        saveScrollPosition();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        // This item only shows a toast and does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        // Turn shuffle off
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled stays false for the two shuffle items, so the base class's onOptionsItemSelected
        // is also called for them.
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        // Use shuffle mode
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        // Turn repeat off
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        // Repeat all tracks
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        // Repeat single track only
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  // Set the shuffle mode
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The activity's playlist and the service's playlist can be different objects, so the mode is
    // set on both.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    // Get any active playlist
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }

    // Set its mode too
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    // Save the mode in preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Display a message if any
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Set the repeat mode
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service is updated first through its own setter, then the activity's playlist field
    // directly.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    // Also copy it to the playlist directly
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Save the mode in preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Display a message if any
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Default repeat mode for loaded playlists
  private static Playlist.RepeatMode getDefaultRepeatMode() {
    // Applied to every playlist the manager delivers, so a loaded or expanded playlist always
    // starts with repeat OFF whatever its file held.
    return Playlist.RepeatMode.OFF;
  }

  // Show toast message
  private Toast toast = null;
  /**
   * A single toast object is reused: it is created once with empty text, and setText plus show
   * replace the visible message instead of queueing new toasts.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // Reuse the previous toast to prevent backlogs
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Show a dialog with a confirmation and a cancel option
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same listener handles OK and Cancel and tells them apart by the button id; the cancel
    // listener covers back or an outside tap, which trigger no button.
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  // Handle click events
  @Override
  public void onClick(View v) {
    if (v != null) {
      // Play, pause and stop go through start-service intents, prev and next either drive the
      // service or move the local index, and the two indicators cycle the modes.
      int id = v.getId();
      if ((id == R.id.play)) {
        // Start playing
        if (audioService != null) {
          // The service gets this playlist and the radio player type before the play intent, whose
          // track index is the playlist's current index, or 0 with no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_RADIO;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          serviceIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
          startService(serviceIntent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
      } else if ((id == R.id.pause)) {
        // Pause playback
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if ((id == R.id.stop)) {
        // Stop playback
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if ((id == R.id.prev)) {
        // Go back a track
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          // Just set the track number directly
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if ((id == R.id.next)) {
        // Advance to the next track
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          // Just set the track number directly
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if ((id == R.id.indicator_shuffle)) {
        // Toggle the shuffle mode
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if ((id == R.id.indicator_repeat)) {
        // Set the repeat mode
        switch (playlist != null ? playlist.repeatMode
            : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
            : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  // Play a track when its list row is clicked
  @Override
  public final void onItemClick(int index) {
    // A negative index, such as -1 for no position, is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  // Create context menu
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Each entry carries the row index as its item id and the action as its group id, which
    // onContextItemSelected reads back; an invalid index gives no entries.
    if ((playlist != null) && playlist.isValidIndex(index)) {
      // Get the current item
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        // Set the title
        menu.setHeaderTitle(audioItem.title);

        // Add track info option
        menu.add(MENU_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add ringtone option if allowed
      if (ringtoneAllowed && isPhone()) {
        menu.add(SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }

      // Add notification sound if allowed
      if (notificationAllowed) {
        menu.add(SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }

      // Add alarm sound if allowed
      if (alarmAllowed) {
        menu.add(SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      // Add share option if allowed
      if (shareAllowed) {
        menu.add(SHARE_TRACK_LINK, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  // Context menu groups
  private static final int SET_AS_RINGTONE = 1;
  /**
   * Each value is a menu group id that selects a branch in onContextItemSelected, while the row
   * index travels separately as the item id.
   */
  private static final int SET_AS_NOTIFICATION = 2;
  private static final int SET_AS_ALARM = 3;
  private static final int SHARE_TRACK_LINK = 4;
  private static final int MENU_GET_TRACK_INFO = 6;
  private static final int DOWNLOAD_AND_PLAY = 11;
  private static final int DOWNLOAD_TRACK = 12;
  private static final int CANCEL_DOWNLOAD = 13;
  private static final int PLAY_ITEM = 14;
  private static final int PLAY_ITEM_NO_DOWNLOAD = 15;
  private static final int PAUSE_AUDIO = 16;
  private static final int STOP_AUDIO = 17;
  private static final int RESET_TRACK = 18;
  private static final int DELETE_TRACK = 19;

  // Permission request codes
  private static final int STORAGE_PERMISSION = 1;
  /**
   * The three permission codes record which sound type a pending request is for;
   * STORAGE_PERMISSION maps to a ringtone in both the direct and the result paths.
   */
  private static final int NOTIFICATION_PERMISSION = 2;
  private static final int ALARM_PERMISSION = 3;
  /**
   * Kept apart from the three permission codes so onActivityResult can recognise the return from
   * the write-settings screen.
   */
  private static final int ACTIVITY_RESULT_WRITE_SETTINGS = 50;

  // Handle context menu item selection
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist row index that onCreateItemContextMenu stored.
    int index = item.getItemId();

    // INVALID_POSITION is -1; such items are passed straight to the base class.
    if (index != AbsListView.INVALID_POSITION) {
      switch (item.getGroupId()) {
        case MENU_GET_TRACK_INFO:
          // Get the item
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Get the track info
              pendingTrackItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case SET_AS_RINGTONE:
          // Set as ringtone
          if (ringtoneAllowed) {
            // Setting a sound is a chain: on API 23 and later, write-settings access must be
            // granted first, then storage permission, and only then does setAsAudio run.
            if (canWriteSettings()) {
              requestStorageAndSetAudio(STORAGE_PERMISSION, index);
            } else {
              requestWriteSettings(STORAGE_PERMISSION, index);
            }
          }
          break;

        case SET_AS_NOTIFICATION:
          // Set as notification tone
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStorageAndSetAudio(NOTIFICATION_PERMISSION, index);
            } else {
              requestWriteSettings(NOTIFICATION_PERMISSION, index);
            }
          }
          break;

        case SET_AS_ALARM:
          // Set as alarm sound
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStorageAndSetAudio(ALARM_PERMISSION, index);
            } else {
              requestWriteSettings(ALARM_PERMISSION, index);
            }
          }
          break;

        case SHARE_TRACK_LINK:
          // Share track link externally
          Intent intent = null;
          if (shareAllowed) {
            // Get the item
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                // describeItem returns an empty string for an item with neither title nor uri, and
                // the station name is used then.
                String status = describeItem(audioItem);
                if (status.length() == 0) {
                  status = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            // Start the intent
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        // Only downloadable items that are not live streams qualify; a PLAY intent for
        // AudioService is wrapped in a PendingIntent that the cache service fires when the
        // download finishes.
        case DOWNLOAD_AND_PLAY:
          // Download the file and play it when done
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(index);
            if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
              // Each PendingIntent gets its own request code from RequestCodes.next(), because
              // PendingIntents that differ only in extras are treated as the same one, and with
              // flags 0 an existing match would be reused with its old extras.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = item2.title;
              Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio178965_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
              }
              Intent loadIntent = Radio178965_PlaylistManager.createLoadIntent(this,
                  "Radio178965_playlist.json");
              // The nested load intent lets the player reload this playlist from its file when the
              // download finishes.
              playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPendingIntent != null) {
                // A bound cache service is called directly; otherwise a DOWNLOAD intent carries
                // the uri, the autoplay flag and the pending play intent.
                if (audioCacheService != null) {
                  audioCacheService.download(item2.uri, false, true, playPendingIntent);
                } else {
                  Intent intent2 = new Intent(
                      "com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
                  intent2.putExtra("com.LanmeVel.extra.FROM_URI", item2.uri);
                  intent2.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                  intent2.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent2);
                }
                buildEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case DOWNLOAD_TRACK:
          // Download the file
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(index);
            // Same eligibility as download-and-play, but the download starts with autoplay off and
            // no pending intent.
            if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(item2.uri);
              } else {
                Intent intent2 = new Intent(
                    "com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                intent2.putExtra("com.LanmeVel.extra.FROM_URI", item2.uri);
                intent2.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                startService(intent2);
              }
            }
          }
          break;

        case CANCEL_DOWNLOAD:
          // Cancel the download
          if (playlist != null) {
            // Cancelling needs the bound cache service; without it the request is dropped
            // silently.
            if (audioCacheService != null) {
              AudioItem item2 = playlist.getItem(index);
              if (item2 != null) {
                audioCacheService.cancelDownload(item2.uri);
              }
            }
          }
          break;

        case DELETE_TRACK:
          // Delete the cached file
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(index);
            if (item2 != null) {
              // Deleting works either through the bound service or through a DELETE intent
              // carrying the item's uri.
              if (audioCacheService != null) {
                audioCacheService.deleteCache(item2.uri);
              } else {
                Intent intent2 = new Intent(
                    "com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(),
                    AudioCacheService.class);
                intent2.putExtra("com.LanmeVel.extra.FROM_URI", item2.uri);
                startService(intent2);
              }
            }
          }
          break;

        // Both play groups lead to playTrack, which starts the service with the row index.
        case PLAY_ITEM:
        case PLAY_ITEM_NO_DOWNLOAD:
          // Play the selected item
          playTrack(index);
          buildEventName();
          getActivityTitleForAnalytics();
          break;

        case PAUSE_AUDIO:
          // Pause playback
          if (audioService != null && playlist != null && isPlayingThisPlaylist()
              && playlist.isCurrentIndex(index)) {
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;

        case STOP_AUDIO:
          // Stop playback
          if (audioService != null && playlist != null && isPlayingThisPlaylist()
              && playlist.isCurrentIndex(index)) {
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;

        case RESET_TRACK:
          // Reset playback and the cached download progress of the track
          if (audioService != null && playlist != null) {
            boolean changed = false;
            // If the row is the playing track, playback stops and its cache progress is reset to
            // 0; for any other row only the progress is reset, and only when the cache service is
            // bound.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = PLAYER_TYPE_RADIO;
              audioService.setAutoPlay(false);
              audioService.stop();
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(index), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
              changed = true;
            }
            // The rows are redrawn only if something was reset.
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Unknown groups go to the base class and skip the return true below.
        default:
          return super.onContextItemSelected(item);
      }
      // Every known group reports the item as handled, even when a guard meant nothing was done.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  // Pending permission request and the item it applies to
  private int permissionRequestCode = -1;
  /**
   * These are saved in the bundle so a request survives recreation while the settings screen or
   * the permission prompt is up.
   */
  private int permissionItemIndex = -1;

  // Set item as an audio file
  private void setAsAudio(int index, int type) {
    // Check the file is ready to write
    if (isExternalStorageMounted()) {
      // Get the currently selected item
      AudioItem selectedItem = null;
      // Each failure along the way ends in a toast: no playlist, no item at the index, a live
      // stream, or a ringtone on a device without phone support.
      if (playlist != null) {
        // Get the item at the specified index
        if (playlist.isValidIndex(index)) {
          selectedItem = playlist.getItem(index);
        }
        if (selectedItem != null) {
          // Check if this is a live stream
          if (selectedItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }

          // A ringtone can only be set on a phone
          else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
            // TYPE_RINGTONE is refused when isPhone is false, while notification and alarm sounds
            // are still allowed.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }

          else {
            // Set up the intent
            Intent intent = new Intent(this, SetRingtoneService.class);
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type; it reports back through the RINGTONE_SET and ERROR broadcasts registered in
            // onStart.
            intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Can't write to external storage
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  // See if we can write system settings
  private boolean canWriteSettings() {
    // Before API 23 (M) no grant is needed, so the check is always true there; from API 23 on,
    // Settings.System.canWrite decides.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  // Ask the user to allow writing system settings
  private void requestWriteSettings(int requestCode, int index) {
    // Save the request code/index for onActivityResult()
    permissionRequestCode = requestCode;
    // The request is remembered so onActivityResult can resume the chain when the settings screen
    // returns.
    permissionItemIndex = index;

    // Request the permission
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        switch (id) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri points the settings screen at this app, so it must match the
            // installed package name.
            intent.setData(Uri.parse("package:com.LanmeVel"));
            startActivityForResult(intent, ACTIVITY_RESULT_WRITE_SETTINGS);
            break;

          // Negative and any other button both clear the pending request, like a back press
          // handled by the cancel listener.
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Cancel
            permissionRequestCode = -1;
            permissionItemIndex = -1;
            break;
        }
      }
    },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel
            permissionRequestCode = -1;
            permissionItemIndex = -1;
          }
        });
  }

  // Check and request external storage permission if necessary
  private void requestStorageAndSetAudio(final int requestCode, final int index) {
    // Save the request code/index for onRequestPermissionsResult()
    permissionRequestCode = requestCode;
    // Stored before any prompt because the result arrives later in onRequestPermissionsResult,
    // which reads the index from this field.
    permissionItemIndex = index;

    // See if we have permission
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Check if we should show the user a rationale
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the field permissionRequestCode at click time rather than the parameter, so
                // a value cleared in the meantime would be sent as -1.
                ActivityCompat.requestPermissions(Radio178965.this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionItemIndex = -1;
                break;

              default:
                // Cancel
                permissionRequestCode = -1;
                permissionItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel
            permissionRequestCode = -1;
            permissionItemIndex = -1;
          }
        });
      } else {
        // Ask for the permission
        ActivityCompat.requestPermissions(this,
            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // We already have permission
      switch (requestCode) {
        // With permission already granted, the request code maps to a RingtoneManager type:
        // storage to TYPE_RINGTONE, notification to TYPE_NOTIFICATION, alarm to TYPE_ALARM.
        case STORAGE_PERMISSION:
          setAsAudio(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case NOTIFICATION_PERMISSION:
          setAsAudio(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case ALARM_PERMISSION:
          setAsAudio(index, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      // Cleared at once because nothing further is pending in this path.
      permissionRequestCode = -1;
      permissionItemIndex = -1;
    }
  }

  // Handle activity results
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Check for the write settings permission return
      case ACTIVITY_RESULT_WRITE_SETTINGS:
        // Back from the settings screen, access is checked again; if it was granted and a request
        // is pending, the chain goes on to the storage step, otherwise the request is dropped.
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && permissionItemIndex != -1) {
            requestStorageAndSetAudio(permissionRequestCode, permissionItemIndex);
          }
        } else {
          // Cancel
          permissionRequestCode = -1;
          permissionItemIndex = -1;
        }
        break;

      default:
        break;
    }
    // The base class sees every result, including the settings one handled here.
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Handle permissions requests
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                              String[] permissions,
                                              int[] grantResults) {
    // Handle the permission results
    switch (requestCode) {
      // An empty grantResults array means the prompt was dismissed, so nothing is set; the index
      // comes from the stored field, not from the callback.
      case STORAGE_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] ==
            PackageManager.PERMISSION_GRANTED) {
          // The user pressed 'allow' so set a ringtone
          setAsAudio(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case NOTIFICATION_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] ==
            PackageManager.PERMISSION_GRANTED) {
          // The user pressed 'allow' so use the audio
          setAsAudio(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case ALARM_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] ==
            PackageManager.PERMISSION_GRANTED) {
          // The user pressed 'allow' so use the audio
          setAsAudio(permissionItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      // Unknown codes go to the base class, and the pending fields below are then cleared for
      // every code, these included.
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear the pending request
    permissionRequestCode = -1;
    permissionItemIndex = -1;
  }

  // Save the playlist
  private void savePlaylist() {
    // The playlist goes through the manager's static shared slot, and the SAVE intent names the
    // file to write.
    Intent intent = new Intent("com.LanmeVel.Radio178965.PlaylistManager.action.SAVE",
        null, this, Radio178965_PlaylistManager.class);
    intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178965_playlist.json");
    Radio178965_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }
  
  // Save the list scroll position and the player state
  private void saveScrollPosition() {
    if (layoutManager != null) {
      // Get the index of the first visible item
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      // Save it
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          // Save the scroll position
          editor.putInt("listIndex", listIndex);

          // Save the playback state
          if (playlist != null) {
            // The playback state is stored by enum name next to the current index.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // Save all preferences
          editor.commit();
        }
      }
    }
  }

  // Restore the saved list scroll position
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // Defaults to row 0 when no position was ever saved.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  // Show the list
  private void refreshList() {
    // Check the list view has been created
    if (recyclerView == null) {
      // Nothing happens before onCreate has found the RecyclerView.
      return;
    }

    // Create the list view
    if (recyclerView.getAdapter() == null) {
      // The first call creates the adapter; later calls only hand the existing adapter the new
      // playlist.
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_radio178965));
    } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
    }

    // Restore the list scroll position
    restoreScrollPosition();

    // Auto play a track
    if (playlist != null && audioService != null) {
      // A requested track takes priority over playing track 0; it plays only when the service is
      // stopped, or paused on another playlist, and the flags are cleared either way so auto play
      // runs once, so a service paused on this same playlist is left alone.
      if (autoPlayTrack >= 0) {
        // Check if this is the same playlist
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          // Play the track
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        // Check if this is the same playlist
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          // Start playing the first track
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  // Hand a loaded playlist to the audio service, keeping the current track where possible
  private void mergePlaylist(Playlist newPlaylist) {
    // Needs both the service and the new playlist; the service's playlist is replaced only when it
    // has none, when it is already the activity's playlist object, or when isSameAs matches the
    // new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (servicePlaylist != playlist) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Keeps the service's index when the item at that index is the one the service reports
          // as current; otherwise the current item is searched for in the new playlist, first as
          // an item and then by uri.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || servicePlaylist.getItem(index) == null
              || !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is not valid in the new playlist, such as -1 when the track is gone,
          // leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service already had a playlist, so rows show
        // the real state after the swap.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE_RADIO;
    }
  }

  // The playlist shown by this activity
  private Playlist playlist;

  // Preferences
  private SharedPreferences getPrefs() {
    // Opened fresh on each call; the mode setters write to this file.
    return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
  }

  // Getters/setters
  private Playlist.ShuffleMode getPlaylistMode() {
    // The mode comes from the activity's playlist, then from the service, and is SEQUENTIAL when
    // neither exists.
    Playlist.ShuffleMode playlistMode = null;

    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  // Track to play once the service is connected
  protected int autoPlayTrack = -1;

  // Auto play the first track when the activity is created
  private boolean autoPlayPending;

  // Set while the activity is being recreated after a configuration change
  private boolean retainingInstance;

  /**
   * Found in onCreate, and read by refreshList, playTrack and the receivers to reach the adapter.
   */
  protected RecyclerView recyclerView;
  
  /**
   * Used both to save the first visible row and to scroll back to it.
   */
  protected LinearLayoutManager layoutManager;

  // Blink the current time while paused
  private boolean blinkVisible = false;
  /**
   * A Handler built with no looper binds to the thread that creates it, the main thread for an
   * activity field, so lookup results posted to it run on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Mirrors the last title set through setTitleText and is saved in the bundle so the title
   * survives recreation.
   */
  private String statusText;
  /**
   * Cached lazily; playTrack and onStop set it to null, and updatePlaybackUi sets the title only
   * while it is null, so a new track refreshes the title once.
   */
  private TextView titleView;
  private TextView currentTimeView;
  /**
   * Each tick toggles the time view between visible and invisible, which makes a paused time
   * blink; the timing belongs to BlinkTimer.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Start blinking the current time
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  // Stop blinking and show the current time
  private void stopBlinking() {
    // After stopping, the time is forced visible so it is not left hidden mid-blink.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Reset the seek bar and the current time
  private void resetProgress() {
    // The seek bar is looked up lazily and may not exist, while the time text is reset to "0:00"
    // either way.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  private SeekBar seekBar;

  // Show or hide the play and pause buttons as necessary
  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown instead of play only when playing and the service is on this playlist; in
    // every other case play is visible and pause is gone.
    boolean alternateButtons = (playing && isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (alternateButtons) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (alternateButtons) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Broadcast receivers
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  // Check if the service is playing this activity's playlist
  private boolean isPlayingThisPlaylist() {
    // False whenever the service is not bound or the activity has no playlist.
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  // Download cache
  private CacheSyncTask cacheTask;
  private PendingIntent pendingCacheRequest;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * On connection the service is taken from the binder's reference, then switched to and loaded
   * with the cache index files; disconnection clears the bound flag and any pending request.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Get the service
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;

      // Read the cache index
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.loadCache("Radio178965_cache.dat");
      isCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingCacheRequest = null;
      isCachingEnabled();
    }
  };

  // Audio service
  private AudioService audioService;
  /**
   * serviceBinding is set when bindService is called and serviceBound once connected; onStop
   * unbinds when either is set, and onStart skips binding when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private ServiceConnection playlistConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Get the service
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      showsElapsedTime();
      updatePlaybackUi();
      
      // Restart the blinker if the audio is paused
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // If the service already has a non-empty playlist that isSameAs this one, the service's
      // object is adopted and given to the adapter; a null or empty service playlist is replaced
      // by this one, and a different non-empty one is left alone.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // Use the service's copy of this playlist
            playlist = servicePlaylist;
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(isCachingEnabled());
            isCachingEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_RADIO;
          audioService.setAutoPlay(isCachingEnabled());
        }
        isCachingEnabled();

        // Idle means stopped, or paused on another playlist; only then may auto play interrupt the
        // service.
        boolean idle = audioService.isStopped() || (audioService.isPaused()
            && !playlist.isSameAs(audioService.getPlaylist()));
        // Autoplay track?
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (idle) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  // Current player type
  private PlayerType playerType = PlayerType.STREAM;

  // Start playing audio
  private void playTrack(int index) {
    // Set the requested index
    if (playlist != null) {
      // The index is set even if nothing plays, so the list highlights the chosen row.
      playlist.setCurrentIndex(index);
    }

    // Make sure the item exists
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Playing needs both an adapter item at the index and a bound service; without either, nothing
    // starts.
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    AudioService service = audioService;
    if (item != null && service != null) {
      // Set up the audio service
      service.setPlaylist(playlist);
      service.playerType = PLAYER_TYPE_RADIO;
      service.setAutoPlay(false);

      // Create and start the service to play this playlist
      Intent serviceIntent = new Intent(service.getPlayAction(),
          null, this, service.getClass());
      // This start-service intent carries only the track index; the playlist and player type were
      // set on the service object just before.
      serviceIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
      startService(serviceIntent);

      // Reset the title view
      titleView = null;

      // Bind to the service
      if (!serviceBound) {
        // If not yet bound, the same play intent is used to bind, and updatePlaybackUi then runs
        // in the connection callback.
        serviceBinding = true;
        bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
      } else {
        // If we're already bound, update the playback UI
        updatePlaybackUi();
      }
    }
  }

  // Update the time, title and buttons from the service
  private void updatePlaybackUi() {
    // Does nothing unless the service is playing this playlist, so another screen's playback does
    // not change this screen.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTitleText(audioService.getCurrentTitle());
        }
        // A position of -1 means none is known and shows as "0:00".
        int milliseconds = audioService.getPosition();
        setTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          // The updater is rescheduled only while playing, and it keeps posting itself every 1000
          // ms until playback stops or the screen stops.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      // The buttons follow isPlaying, and updatePlayPauseButtons checks the playlist match again.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  // Display rotation when the activity was created
  private int displayRotation = -1;
  
  // Update the progress bar
  private Runnable progressUpdater = new Runnable(){
    @Override
    public final void run() {
      // With a seek bar, both the bar and the time are updated and the next run is posted on the
      // bar; otherwise only the time is updated and the run is posted on the time view. Either way
      // it posts again one second later only while playing, and onStop removes the callbacks from
      // both views.
      if (audioService != null) {
        if (seekBar != null) {
          // Get the time elapsed
          int milliseconds = audioService.getPosition();
          if ((milliseconds != -1)) {
            seekBar.setProgress(milliseconds);
            setTimeText(TimeFormatter.format(milliseconds));
          } else {
            seekBar.setProgress(milliseconds);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          showsElapsedTime();
          // Get the time elapsed
          int milliseconds = audioService.getPosition();
          if ((milliseconds != -1)) {
            setTimeText(TimeFormatter.format(milliseconds));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }};

  // Update the current time
  private void setTimeText(String text) {
    // The time view is looked up lazily, and the text is dropped when the layout has none.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  // Update the now playing text
  private void setTitleText(String text) {
    // statusText is stored even when the view is missing, so the bundle still saves the text.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  // Color the player controls from the toolbar theme
  private void applyToolbarTheme(int color) {
    // -1 means resolve the color from the toolbar theme's text color; if no theme resolves, the
    // primary color stays as it was. Any other value is used as given.
    if (color == -1) {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        primaryThemeColor = color;
      }
    } else {
      primaryThemeColor = color;
    }
    // The secondary color starts as the primary and is refined only when a toolbar theme exists.
    secondaryThemeColor = primaryThemeColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryThemeColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, themeId), primaryThemeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(primaryThemeColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryThemeColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  // Return a type name for an audio type
  private String getRingtoneTypeName(int type) {
    // Only the three RingtoneManager types are accepted; any other type throws
    // IllegalArgumentException, and callers in this class pass only those three.
    int resource;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resource = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resource = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resource = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(resource);
  }

  // Build the "listening to" text for an item
  private String describeItem(AudioItem item) {
    // With title T and artist R, album L and year Y, the text is "T (R, L, Y)"; album and year
    // alone give "T (L, Y)", a year alone gives "T (Y)", and a title without details stays "T".
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          // Append the details in parentheses
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A remote item adds a space and its uri after the title; a local item keeps the title
        // alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // Without a title, the uri alone is used; with neither, the result stays empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // A non-empty result is wrapped in the listening_to format; an empty one stays empty.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  // See if the device is a phone
  private boolean isPhone() {
    // A missing telephony service counts as a phone; only PHONE_TYPE_NONE returns false.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // See if external storage is mounted
  private static boolean isExternalStorageMounted() {
    // Only the fully mounted state counts, so read-only or removed storage fails the check.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  // Check that a cached file exists
  private boolean cachedFileExists(String path) {
    // False without a bound cache service or with an empty path; otherwise checks for the file at
    // the cache service's path.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachePath(path)).exists();
  }

  // Whether the page was not already reported as bad
  private boolean isNewHtml(String html) {
    // Null is never new; any other string is new unless it equals lastBadHtml.
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * These four return fixed values for this screen: no seek bar, elapsed time shown, now-playing
   * text shown and caching off.
   */
  private static boolean usesSeekBar() {
    return false;
  }

  private static boolean showsElapsedTime() {
    return true;
  }

  private static boolean showsNowPlayingText() {
    return true;
  }

  private static boolean isCachingEnabled() {
    return false;
  }

  // Event name for analytics
  private static String buildEventName() {
    // Lowercases the literal, giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  // Track info dialog
  private View trackInfoView;
  /**
   * These fields hold what onPrepareDialog shows in the track info dialog; lookup results fill
   * them on the UI thread and the bundle saves them so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * volatile so that a read from another thread sees the latest assignment; isNewHtml compares
   * against it.
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog should show; its OK button and cancel clear it, and
   * onPrepareDialog fills the views only when it is set.
   */
  boolean showingTrackInfo;
  
  /**
   * Builds each managed dialog once; onPrepareDialog fills in the contents each time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case DIALOG_TRACK_INFO:
        // Show the track info
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();

      case DIALOG_GETTING_TRACK_INFO:
        // Show a progress dialog
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Only acts when a task exists; the task is cancelled with interruption and the
            // pending item dropped so nothing restarts it.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;

              // Dismiss this dialog if it is showing
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;

      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Each section's heading, divider line and text share one visibility: a null or empty value
      // hides all three, otherwise the text is set and all three are shown.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows the track_has_no_title text instead.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        // Artist
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        // Album
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        // Year
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        // Shoutcast status
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        // Description
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the dialog lays out; scrolling before layout would
              // have no content height to scroll into.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // Returning here skips the final return, with the same effect; the description is the
            // last section filled.
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // The progress dialog's preparation starts the lookup that fits the item: remote stream
      // status for a live item, asset metadata for a bundled file, and stream metadata for
      // anything else.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.type.isLive()) {
          // Get the stream status
          if (isNewHtml(item.uri)) {
            this.pendingTrackItem = item;
            // The callback object receives this activity and the item, and the task is kept in
            // trackInfoTask so that cancelling the dialog or destroying the activity can stop it.
            RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Radio178965TrackInfoResultCallback(this, item));
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, ListenerStats.empty());
          return;
        }

        // Read the file's metadata
        this.pendingTrackItem = item;
        // The listener clears the task and pending item, then posts to mainHandler so that the
        // dialog switch runs on the main thread whichever thread calls it; an empty metadata title
        // falls back to the item's title.
        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(final String title, final String artist, final String album,
              final String year) {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          }
        };
        // A bundled file is opened from the assets under folder + "/" + uri when the playlist has
        // a folder, for example "audio/a.mp3", and under the bare uri otherwise.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(infoListener);
          trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrackItem = null;
            if (mainHandler != null) {
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        // Items that are neither live nor assets have their metadata read from the uri.
        StreamInfoTask uriTask = new StreamInfoTask(infoListener);
        trackInfoTask = uriTask;
        uriTask.execute(new String[]{item.uri});
        return;
      }
      // With no pending item, for example after a cancelled lookup, the progress dialog is simply
      // removed; the removal is posted so it runs after the current showDialog call returns.
      if (mainHandler != null) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }
  
  // Show the track info
  void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    // Clears the task and the pending item first, then moves all view work onto the main thread.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null) {
      // Post the results back to the main thread
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          // Remove the progress dialog
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // Save the track info
          String shoutcastInfo = "";
          // The empty stats sentinel is compared by identity; for it, only the item's title and
          // description are shown.
          if (stats != null && stats != ListenerStats.empty()) {
            // Set the title
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed below the item title after a blank line, for
            // example "Station" then an empty line then "Song".
            trackInfoTitle = (stats.getSongTitle().length() > 0) ?
                (item.title + lineSeparator + lineSeparator + stats.getSongTitle()) :
                item.title;

            // Add the server status, listeners and bitrate
            shoutcastInfo = getString((stats.online != 0) ?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, stats.bitrate);
          } else {
            // Just set the title
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastInfo;
          // Empty strings hide the artist, album and year sections in onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // Show the dialog
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * After the base class's delayed-load step, ads are loaded again into the same content slot used
   * in onCreate.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The lookup is cancelled with interruption and the pending item dropped, so a later recreation
   * does not restart it; the service reference is released as well.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll position and playback state each time the screen loses focus, not only
    // before an expansion.
    saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are re-fetched on return: an EXPANDED status expands again, and a
    // SAVED status loads the file with a maximum age of one day.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio178965_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending item is written only when a lookup is running, and onCreate treats its presence
    // as a pending lookup.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog only while it is showing; otherwise no
    // value is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putInt("PermissionRequestCode", permissionRequestCode);
    outState.putInt("PendingRingtoneTrack", permissionItemIndex);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type is read from the preferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
      bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
    }

    // Register the receivers
    if (audioServiceReceiver == null) {
      // Each receiver is created and registered only while its field is null, and onStop
      // unregisters it and sets the field back to null, so every start registers each receiver
      // once.
      IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
      filter.addAction("com.LanmeVel.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.LanmeVel.Radio178965.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Brings the buttons, title and time up to date if the service is already bound.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable && !Radio178965_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding is needed whether the bind completed or is still in progress, and both flags are
    // reset so onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playlistConnection);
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
    if (blinker != null) {
      blinker.stop();
      if (currentTimeView != null) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
    // The progress updater may be posted on either view, so it is removed from both.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    // Dropping the cached views makes the next lookups find them again after the restart.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
    // A background of -1 means the swatch gave no color, and the controls keep their background;
    // the icon color is still passed on, where -1 falls back to the toolbar theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(iconColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.LanmeVel.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the manager's broadcasts: loaded and expanded playlists replace the field, "not
   * loaded" starts an expansion, and an expanding error stops the progress view.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean loaded = "com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded) {
        // Only update the service if it has no other playlist
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        // A delivered playlist gets repeat OFF and the current shuffle mode, read before the field
        // is replaced, so the mode comes from the old playlist.
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio178965_PlaylistManager.getSharedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Merge first so the service keeps its track, then refresh the list, then write the
          // playlist back to its file.
          mergePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
          }
          // After the update, the controls are synced, and a service paused on this playlist gets
          // its blinking time back.
          usesSeekBar();
          showsElapsedTime();
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          isCachingEnabled();
        }
        return;
      }
      // With no usable saved file, the playlist is expanded from the resource arrays instead.
      if ("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      // Same as the loaded branch but without saving, since the expand request asked the manager
      // to save; the progress view always stops here.
      if ("com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio178965_PlaylistManager.getSharedPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
          }
          isCachingEnabled();
        }
        stopRefreshAnimation();
        return;
      }
      if (!"com.LanmeVel.Radio178965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.LanmeVel.Radio178965.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is turned into the enum by name, so a name that PlaylistStatus does not
        // define throws IllegalArgumentException; only ERROR_EXPANDING has an effect.
        String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCachingEnabled();
    }
  }

  /**
   * Handles the audio service's broadcasts about state, position, now-playing text and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this playlist, so another
      // screen's playback does not change these views.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
        intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws for a null or unknown
        // name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title and the pause button and resets progress, since no
          // position exists yet.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped clears the title unless it is already the no_track placeholder.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          // Playing restarts the updater through updatePlaybackUi and ends any blinking.
          case Playing:
            usesSeekBar();
            showsElapsedTime();
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows play and blinks the time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // The rows are redrawn after any state change so each row's state matches.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // With a seek bar both bar and time move; otherwise only the time text is updated.
      if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        showsElapsedTime();
        int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
        String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; while stopped with a real title still showing, the
        // incoming text is blanked so the title stays cleared.
        if (text != null && text.length() != 0) {
          // Keep the title cleared while stopped
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTitleText(text);
        return;
      }
      if (!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)
          && "com.LanmeVel.broadcast.ERROR".equals(action)) {
        // A non-null error message replaces the title.
        String message = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitleText(message);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * The task reads the playlist and both services through this reference.
     */
    Radio178965 activity;

    /**
     * Walks the playlist on a background thread and compares each cache entry with its file and
     * the player, returning true if any entry changed; the loop stops early once the task is
     * cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Storage and download availability are read once per run, not per item.
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // The current item is taken only when the service plays this playlist; otherwise
          // AudioItem.empty() is used as the comparison item.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A flagged entry whose file is missing, or whose storage is unavailable, loses
                // its flag; an unflagged DOWNLOADED entry gets the flag if its file exists and is
                // reset to NONE if not.
                if (cacheItem.flagged) {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // A QUEUED entry starts downloading when downloads are allowed and the item
                // qualifies, while PLAYING or STREAMING on any item that is not the current one
                // becomes STOPPED.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    activity.audioCacheService.downloadFile(audioItem.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isCurrent)) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's entry follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused, and unchanged in any other state.
              if (samePlaylist && isCurrent) {
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the file checks run; entries that need no change
          // are skipped, and every other entry counts as changed.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.flagged) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // The result is boxed as a Boolean for onPostExecute.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The rows are redrawn only when the task finished without being cancelled and reported a
      // change.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
