/*
 * Runs the screen for one radio playlist. It builds or loads the station playlist, shows it in a
 * RecyclerView, and passes play, pause, stop, skip, shuffle and repeat requests to a bound
 * AudioService as start-service intents. onStart binds the service and registers three local
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters them, so service updates
 * reach the UI only between those two calls. The playlist field is shared with the service: on
 * connect, on load and on expansion the activity either hands its list to the service or adopts
 * the service's matching list, and isPlayingThisPlaylist gates most UI updates. Expandable
 * playlists are loaded, expanded and saved by a separate playlist manager service, which reports
 * back through broadcasts.
 */
package com.LanmeVel;

import android.Manifest;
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
 * The activity is its own click listener, row click listener and row context-menu listener, which
 * is why refreshPlaylistView passes this to the PlaylistAdapter three times. Row menus are built
 * in onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Radio178970 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog dialog mechanism.
     * GETTING_INFO_DIALOG shows a spinner while a lookup runs. showTrackInfo replaces it with
     * TRACK_INFO_DIALOG once the result is ready.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    // Request codes for the permission screens:
    private static final int REQ_CODE_RINGTONE_PERM = 1;
    /**
     * Each of the three codes maps to one RingtoneManager type in both requestStorageAndSetSound
     * and onRequestPermissionsResult. The code is also stored in pendingRequestCode while a
     * permission screen is open. These share numbers with the dialog ids, but dialog ids and
     * permission request codes are separate namespaces.
     */
    private static final int REQ_CODE_NOTIFICATION_PERM = 2;
    private static final int REQ_CODE_ALARM_PERM = 3;

    /**
     * Overwritten on every onStart from PodcastPreferences.getPlayerType, so this initial value
     * only holds until the first start.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and shown again in
     * onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    // true if the playlist will be an expandable one:
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from the playback notification. Whichever runs
     * first, refreshPlaylistView or the service connection callback, acts on it and then clears
     * it, so playback starts at most once per launch.
     */
    private boolean autoPlayOnStart;    // if true, start playing when service gets ready

    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;    // configuration change check

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getStationNameRes. The station
     * name is the share text used when no track text can be built.
     */
    int stationNameRes = -1;
    private int toolbarColor;           // Toolbar background color
    /**
     * Default colors until applyToolbarColors replaces textColor, and accentColor with it, from
     * the toolbar theme or the palette swatch.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it. While it is null, showRefreshButton only records startProgressWhenReady, and
     * onCreateOptionsMenu shows the progress once the item exists. needRefreshAction decides
     * whether the menu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Package-private, so the track info helpers can read it. The dialog's OK and cancel listeners
     * clear it, and it is saved across recreation so onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;           // The track information dialog is visible
    private Playlist playlist;

    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart from binding
     * twice while a bind is still pending. onStop unbinds when either flag is set, because a bind
     * that has not connected yet must also be released.
     */
    private boolean serviceBound = false;   // Connection state
    private boolean bindRequested = false;  // Set to true once binding to the audio service was requested

    /**
     * A track index of -1 means no track was requested. It is read from the launching intent only
     * when there is no saved state.
     */
    private int autoPlayTrack = -1;     // Set by onCreate() and used to start playback when
                                        // the service becomes ready.
    private AudioService audioService;
    /**
     * Links the activity to the audio service. On connect, the activity reconciles its playlist
     * with the service's and carries out any pending auto-play. Broadcasts are not received while
     * unbound, so this callback also rebuilds UI state such as the paused blinker.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries the service in its serviceReference field; get() returns the
            // AudioService instance used for all later direct calls.
            Radio178970.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio178970.this.serviceBound = true;
            // Refreshes the buttons and time first, so the controls match the service before the
            // playlist handoff below changes anything.
            updatePlaybackUi();

            // Broadcasts sent while unbound were not received, so a reconnect to a paused service
            // that plays this playlist gives the blinker the same start call the Paused broadcast
            // would.
            if ( (Radio178970.this.audioService != null) && Radio178970.this.isPlayingThisPlaylist()
                    && (Radio178970.this.audioService.getState() == AudioService.PlaybackState.Paused) )
            {
                if ( Radio178970.this.titleBlinker != null ) {
                    Radio178970.this.titleBlinker.start();
                }
            }

            // If this activity has a playlist, hand it to the service or take over the
            // service's copy of the same playlist:
            if ( (playlist != null) && (audioService != null) )
            {
                // When the service holds a different, non-empty playlist, neither branch below
                // runs. The activity keeps its own list, the service keeps playing the other one,
                // and isPlayingThisPlaylist stays false for this screen.
                Playlist svcPlaylist = audioService.getPlaylist();

                // A null or empty service playlist means nothing else is queued, so the service
                // takes this activity's list with auto-play off. The explicit play calls below
                // then decide whether anything starts.
                if ( (svcPlaylist == null) || (svcPlaylist.size() == 0) )
                {
                    // AudioService's playlist is empty, so fill it from this activity.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if ( playlist.isSameAs(svcPlaylist) )
                {
                    // They describe the same playlist:
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Repopulate the track selector in case it has changed:
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    // After adopting the service's copy, the activity and the service share one
                    // Playlist object. Index and mode changes made on either side are then seen by
                    // both, and the adapter is pointed at that same object.
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(svcPlaylist);
                    }
                }

                // An explicit track from the launching intent wins over plain auto-start. Both
                // flags are cleared so a later reconnect, for example after onStop and onStart,
                // does not restart playback.
                if ( autoPlayTrack >= 0 ) {
                    // Play the new track:
                    playTrack(Radio178970.this.autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if ( autoPlayOnStart ) {
                    // Track 0 starts only when the service is stopped, or is paused on another
                    // playlist. Example: service paused on this same playlist gives isSame true,
                    // so nothing restarts and the user's pause is kept.
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if ( audioService.isStopped() || (audioService.isPaused() && !isSame) ) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService still points at the old instance, so direct
            // calls made before the next connection go to that instance.
            Radio178970.this.serviceBound = false;
        }
    };

    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as the audio service: the cache service is reached through
            // serviceReference.
            Radio178970.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio178970.this.cacheBound = true;

            // The order matters: the cache is switched to the shared file first, then this
            // screen's own cache file is loaded into it.
            Radio178970.this.audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178970_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Radio178970.this.cacheBound = false;
            // Drops the cache callback together with the connection, so nothing keeps calling into
            // a disconnected cache service.
            Radio178970.this.cacheCallback = null;
        }
    };

    private BackgroundTask cacheCallback;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean titleBlinkVisible = false;
    /**
     * Blinks the time display while paused. TitleBlinkRunner does the toggling. The Paused
     * broadcast and a paused reconnect start it; Preparing, Stopped, Playing and onStop stop it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new TitleBlinkRunner());

    // Updates the seek bar and the time text once a second while playing:
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // With no service there is no position to show, and returning here also ends the
            // once-a-second repost chain.
            if ( audioService == null ) {
                return;
            }

            if ( seekBar != null )
            {
                // A position of -1 means the service has no position. The bar is set to that value
                // and the text falls back to 0:00.
                int position = audioService.getPosition();
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Reposts itself only while playing, so a pause or stop ends the loop.
                // updatePlaybackUi starts it again on the next Playing state.
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(Radio178970.this.progressUpdater, 1000L);
                }
                return;
            }

            // Without a seek bar, only the time text is updated, and the repost goes through
            // currentTimeView instead.
            int position = audioService.getPosition();
            if ( position != -1 ) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            if ( audioService.isPlaying() ) {
                currentTimeView.postDelayed(Radio178970.this.progressUpdater, 1000L);
            }
        }
    };

    // Get Track Info items:
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog. fillTrackInfo fills them, onSaveInstanceState saves
     * them, and onPrepareDialog copies them into trackInfoView, where an empty or null value hides
     * that section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null while GETTING_INFO_DIALOG has a lookup
     * pending, and it is saved as a parcelable so onCreate knows a lookup was in progress.
     * infoTask is the running AsyncTask, kept so the spinner's cancel and onDestroy can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;         // Task for finding info for the current item

    /**
     * Compared with an item URL in differsFromLastBad to decide whether a live stream lookup runs.
     * It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;  // Saved html that failed extraction

    /**
     * Together these remember an unfinished sound request across the write-settings screen and the
     * storage permission prompt. The code is one of the REQ_CODE values; the type actually holds
     * the track index. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Keys in this activity's own getPreferences store, written by saveListState. Only the list
     * index is read back here, in restoreListScroll.
     */
    private static final String LISTVIEW_POSITION_KEY = "listIndex";
    private static final String PLAYBACK_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private Toast toast = null;
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Only non-negative ids start playback. The two calls after playTrack are the analytics
     * lookups used wherever playback is started by hand.
     */
    @Override
    public void onItemClick(int listItemId)
    {
        if ( listItemId >= 0 ) {
            playTrack(listItemId);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu group ids encode the action and item ids carry the track index, which
     * onContextItemSelected reads back. Example: sharing row 5 adds an item with group 4 and id 5,
     * and the Share branch then calls playlist.getItem(5).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int listItemId)
    {
        // Invalid rows get no menu at all, which also keeps the item id valid for the handler.
        if ( (playlist == null) || !playlist.isValidIndex(listItemId) ) {
            return;
        }

        AudioItem item = playlist.getItem(listItemId);
        if (item != null )
        {
            contextMenu.setHeaderTitle( item.title );
            // Track info is offered only when the row resolves to an item. Without one, the header
            // falls back to a generic title.
            contextMenu.add(Menu.NONE + 6, listItemId, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the feature flag and a phone radio. setSoundFromPlaylist
        // checks telephony again, because its request can arrive later, after a permission screen.
        if ( ringtoneEnabled && hasTelephony() ) {
            contextMenu.add(Menu.NONE + 1, listItemId, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(Menu.NONE + 2, listItemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(Menu.NONE + 3, listItemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(Menu.NONE + 4, listItemId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    //********************************************************************************************
    // AndromoActivity methods:
    //********************************************************************************************

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type and title strings used by the superclass for analytics; the title is also fetched
        // after each manual playback action.
        return "Radio";
    }

    // Returns the title of "this" activity:
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio178970_activity_title);
    }

    /**
     * @return true if "this" activity can support a custom window color
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the material argument to decide whether the parent
        // screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // empty function intentionally
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout holds the music_controls ViewStub that onCreate replaces with the
        // radio controls.
        setContentView( R.layout.audio_main );
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means no swatch color was found, so the controls background is left alone. The text
        // color is still applied, and applyToolbarColors treats a -1 text color as a request for
        // the theme's color.
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ( controls != null ) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    //********************************************************************************************
    // Standard Android lifecycle methods:
    //********************************************************************************************

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Returning from the "modify system settings" screen:
        if ( requestCode == 50 )
        {
            // Code 50 is the one requestWriteSettingsPermission passes to startActivityForResult.
            // Access is checked again through canWriteSettings rather than read from resultCode.
            if ( canWriteSettings() )
            {
                // Settings access was granted. Now make sure we have external storage access
                // so we can read the file:
                if ( (pendingRequestCode != -1) && (pendingRequestType != -1) ) {
                    // Resumes the same request that opened the settings screen. It now goes
                    // through the storage permission step with the saved code and track index.
                    requestStorageAndSetSound(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                // Without settings access, the pending request is dropped, so a later permission
                // result cannot act on it.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view )
    {
        if ( view == null ) {
            return;
        }
        int id = view.getId();

        if ( id == R.id.play )
        {
            // The play button does nothing until the service has connected once.
            if ( audioService != null )
            {
                // The play button always plays the current list:
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                // Playback resumes at the playlist's current selection, which prev and next can
                // move while the service plays another list. The service playlist is set first so
                // its own next and previous steps follow this list.
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if ( id == R.id.prev )
        {
            // When the service plays this list, it moves to the previous track itself and reports
            // back by broadcast. Otherwise only the local selection moves, and the rows are
            // redrawn to show it.
            if ( isPlayingThisPlaylist() )
            {
                String action = audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else if ( playlist != null )
            {
                // Change the current selection without changing the playing track:
                playlist.previous();

                // Update the UI:
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.next )
        {
            // Mirrors prev: the service advances when it plays this list; otherwise advance with
            // reason MANUAL moves only the local selection.
            if ( isPlayingThisPlaylist() )
            {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else if ( playlist != null )
            {
                // Change the current selection without changing the playing track:
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Update the UI:
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // The current mode is read from the playlist, else the service, else SEQUENTIAL.
            // SEQUENTIAL turns shuffle on, and any other mode turns it off.
            Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
            if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // The current repeat mode is read in the same order as the shuffle mode, and defaults
            // to OFF when neither list exists.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                    : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                    : Playlist.RepeatMode.OFF;
            // Each tap advances OFF to ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode.
            switch ( repeatMode ) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set by onCreateItemContextMenu. An id of -1 marks a menu
        // item that is not a row action, so it goes to the superclass.
        int title = item.getItemId();
        if ( title == -1 ) {
            return super.onContextItemSelected(item);
        }
        // activityReady triggers the analytics lookups at the end. intent collects a single
        // start-service request that is sent after the switch.
        boolean activityReady = false;
        Intent intent = null;

        switch ( item.getGroupId() )
        {
            case Menu.NONE + 1:
                // Ringtone:
                if ( ringtoneEnabled )
                {
                    // A sound is set in two steps. Write-settings access comes first; if it is
                    // missing, the settings screen is shown and onActivityResult resumes the
                    // request. The storage permission is then checked in
                    // requestStorageAndSetSound.
                    if (canWriteSettings())
                    {
                        // We have permission to write to settings, now make sure we have
                        // permission to access external storage:
                        requestStorageAndSetSound( REQ_CODE_RINGTONE_PERM, title );
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQ_CODE_RINGTONE_PERM, title);
                    }
                }
                break;
            case Menu.NONE + 2:
                // Notification
                if ( notificationEnabled )
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetSound( REQ_CODE_NOTIFICATION_PERM, title );
                    }
                    else
                    {
                        requestWriteSettingsPermission( REQ_CODE_NOTIFICATION_PERM, title );
                    }
                }
                break;
            case Menu.NONE + 3:
                // Alarm
                if ( alarmEnabled )
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSetSound( REQ_CODE_ALARM_PERM, title );
                    }
                    else
                    {
                        requestWriteSettingsPermission( REQ_CODE_ALARM_PERM, title );
                    }
                }
                break;
            case Menu.NONE + 4:
                if ( shareEnabled )
                {
                    // Share the context menu item:
                    Intent shareIntent = null;
                    if ( playlist != null )
                    {
                        AudioItem sharedItem = playlist.getItem(title);
                        if ( sharedItem != null )
                        {
                            String msg = buildListeningText(sharedItem);
                            // buildListeningText returns an empty string when the item has neither
                            // title nor URI. The share text then falls back to the station name.
                            if ( msg.length() == 0 ) {
                                msg = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case Menu.NONE + 6:
                // Track Info:
                if ( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem(title);
                    if (trackItem != null)
                    {
                        // Only the item is recorded and the dialog opened here. onPrepareDialog
                        // for GETTING_INFO_DIALOG reads pendingItem and starts the actual lookup.
                        pendingItem = trackItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
            case Menu.NONE + 11:
                // Download & Play
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(title);
                    // Missing items, items that cannot be downloaded and live streams are skipped
                    // without a message.
                    if ( (downloadItem == null) || !downloadItem.isDownloadable() || downloadItem.type.isLive() ) {
                        break;
                    }

                    // A fresh request code keeps this PendingIntent from matching, and so reusing,
                    // one created earlier with an equal intent.
                    int requestCode = RequestCodes.next();
                    Playlist itemPlaylist = this.playlist;
                    String itemName = downloadItem.title;

                    Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", title);
                    playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);

                    // The audio service needs these in order to restart the playlist:
                    if ( itemPlaylist != null )
                    {
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", itemPlaylist.id);
                    }
                    // The play intent carries the playlist id, the manager action prefix and a
                    // PendingIntent that reloads the saved playlist JSON. With these the audio
                    // service can rebuild this playlist when the download finishes and the intent
                    // fires.
                    playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio178970_PlaylistManager.getActionPrefix());

                    if ( (itemName != null) && !itemName.isEmpty() )
                    {
                        playIntent.putExtra("com.LanmeVel.extra.TITLE", itemName);
                    }

                    Intent loadIntent = Radio178970_PlaylistManager.createLoadIntent(this, "Radio178970_playlist.json");
                    playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent updateIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a PendingIntent the cache service has nothing to fire after the
                    // download, so the request ends with an error toast.
                    if ( updateIntent == null )
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // When the cache service is already reachable it is called directly. Otherwise
                    // the same request is built as a DOWNLOAD intent and started after the switch,
                    // with the PendingIntent passed as an extra.
                    if ( audioCacheService != null )
                    {
                        // Download and play:
                        audioCacheService.download(downloadItem.uri, false, true, updateIntent);
                    }
                    else
                    {
                        // Start the audio cache service and tell it to download and play:
                        intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LanmeVel.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                        intent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", updateIntent);
                    }
                    activityReady = true;
                }
                break;
            case Menu.NONE + 12:
                // Download
                if ( playlist != null )
                {
                    AudioItem downloadItem = playlist.getItem(title);
                    if ( (downloadItem == null) || !downloadItem.isDownloadable() || downloadItem.type.isLive() ) {
                        break;
                    }

                    // Plain download: the same direct-call-or-intent choice as above, but AUTOPLAY
                    // is false and no play intent is attached.
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(downloadItem.uri);
                    }
                    else
                    {
                        // Start the audio cache service and tell it to download:
                        intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LanmeVel.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                    }
                }
                break;
            case Menu.NONE + 13:
                // Cancel Download
                if ( (playlist != null) && (audioCacheService != null) )
                {
                    AudioItem cancelItem = playlist.getItem(title);
                    if (cancelItem != null)
                    {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both play entries start the row's track the same way a row tap does.
            case Menu.NONE + 14:
            case Menu.NONE + 15:
                // Play:
                playTrack(title);
                activityReady = true;
                break;
            case Menu.NONE + 16:
                // Pause:
                if ( audioService != null )
                {
                    // Pause applies only if the service plays this playlist and the row is its
                    // current track. Any other row leaves the intent null, so nothing is sent.
                    boolean playingThis = false;
                    if ( playlist != null )
                    {
                        playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if ( playingThis ) {
                            playingThis = playlist.isCurrentIndex(title);
                        }
                    }
                    if ( playingThis )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                    }
                }
                break;
            case Menu.NONE + 17:
                // Stop:
                if ( audioService != null )
                {
                    boolean playingThis = false;
                    if ( playlist != null )
                    {
                        playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if ( playingThis ) {
                            playingThis = playlist.isCurrentIndex(title);
                        }
                    }
                    if ( playingThis )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        intent = new Intent(action, null, this, audioService.getClass());
                    }
                }
                break;
            // Reset rewinds a track's stored progress to 0. A row that is currently playing is
            // stopped first. Other rows only have their cache record changed, and only when the
            // cache service is connected. Rows are redrawn only when something changed.
            case Menu.NONE + 18:
                // Reset Playing Position:
                if ( audioService != null )
                {
                    boolean updateList = false;
                    if ( playlist != null )
                    {
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if ( playingThis ) {
                            playingThis = playlist.isCurrentIndex(title);
                        }
                        if ( playingThis )
                        {
                            // The playing track is the one we want to reset
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if ( audioCacheService != null ) {
                                audioCacheService.setItemProgress(playlist.getUri(title), 0);
                            }
                            updateList = true;
                        }
                        else
                        {
                            // Not playing the active track, so just update the cache record:
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getUri(title), 0);
                                updateList = true;
                            }
                        }

                        if ( updateList )
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Delete works like download: a direct call when the cache service is reachable,
            // otherwise a DELETE intent started after the switch.
            case Menu.NONE + 19:
                // Delete
                if ( playlist != null )
                {
                    AudioItem deleteItem = playlist.getItem(title);
                    if (deleteItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(deleteItem.uri);
                        }
                        else
                        {
                            // Start the audio cache service and tell it to delete:
                            intent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Sends the single deferred intent built by one of the branches above.
        if (intent != null)
        {
            startService( intent );
        }
        if ( activityReady )
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Must be set before onStart, which registers the three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio178970_activity_title);

        // Set up the layout:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio control row. setInflatedId(View.NO_ID) keeps the
        // inflated layout's own root id, and a null result hides the stub.
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if ( inflatedView == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup local playback buttons:
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if ( stopButton == null ) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // Assign the playlist view
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its size, so
        // adapter updates skip a full relayout of the view.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationNameRes == -1) {
            stationNameRes = AppUtils.getStationNameRes(this);
        }

        // Track info dialog is visible or its lookup is in process:
        boolean showingTrackInfo = false;

        // Restore state:
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingItem != null )
            {
                showingTrackInfo = true;
            }

            // Retrieve saved Track Info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line back into the title view before any service broadcast
            // arrives.
            if ( statusText != null ) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingRequestType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        // See if the caller of this activity provided an initial track index.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if ( intent != null )
        {
            // An explicit track is taken from the intent only on a fresh create. Example:
            // AutoPlayTrack 3 on first launch sets autoPlayTrack to 3; after a rotation the saved
            // state exists, so it stays -1.
            autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Start playing automatically unless the activity is being restored or was
        // opened from the playback notification.
        autoPlayOnStart = ( savedInstanceState == null ) && !fromNotification;

        // While the manager is already loading or expanding, no second request is sent. The loaded
        // or expanded broadcast later delivers the list.
        if ( !Radio178970_PlaylistManager.isLoading(this) )
        {
            // Whether the list needs expanding is decided from the track types and files resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio178970_track_types, R.array.Radio178970_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, or any saved one while track info is shown:
                long maxAgeMillis = ( !this.showingTrackInfo && !showingTrackInfo ) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Keep id, source, modes and ownerClassName in step with expandPlaylist, which
                // builds the playlist for the same list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178970/radio_playlist_26";
                // A non-expandable list is built at once from four parallel resource arrays.
                // refreshPlaylistView then attaches it and may start auto-play if the service is
                // already bound.
                builder = builder.withResources(this,
                        R.array.Radio178970_track_files,
                        R.array.Radio178970_track_titles,
                        R.array.Radio178970_track_descriptions,
                        R.array.Radio178970_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The activity is being started while the playlist is loading or being expanded.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio178970_track_types, R.array.Radio178970_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress gets the refresh progress shown, or recorded until the menu
            // exists.
            if ( Radio178970_PlaylistManager.isExpanding(this) )
            {
                showRefreshButton();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ( display != null )
        {
            // Records the current rotation; if the display is null it stays -1.
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the toolbar theme's text color, until
        // onToolbarSwatchReady supplies a palette color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch ( id )
        {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field. onPrepareDialog fills it, and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Both the OK button and a cancel clear the flag, so the dialog is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GETTING_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling the spinner stops the running lookup. It also drops
                        // pendingItem and removes the cached dialog, so the next request builds a
                        // fresh one.
                        if ( infoTask != null )
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        MenuItem actionItem;
        // When sharing is enabled, the item stays on the action bar with its icon; otherwise it is
        // removed from the menu.
        if ( shareMenuEnabled )
        {
            actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. If an expansion started before the
        // menu was built, its progress is shown now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                showRefreshButton();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running is cancelled, so its callbacks do not reach a destroyed activity.
        // The service reference is dropped as well.
        if ( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle changes return false so the superclass can handle them too.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Stop counts as handled even when there is no service, so the superclass never
                // sees it.
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass gets them.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Building the share text: a title other than the no_track placeholder becomes
            // listening_to text. For a remote item the URI follows after a space. Example: title X
            // with a remote URI u gives the listening_to text for X, a space, then u.
            case R.id.share:
                // If the audio service is active, share the currently playing item.
                // Otherwise share the current playlist item.
                String listeningText = "";
                if ( (audioService != null) && audioService.hasTrack() )
                {
                    String title = audioService.getCurrentTitle();
                    if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) )
                    {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ( (item1 != null) && item1.isRemote() )
                    {
                        if ( listeningText.length() > 0 ) {
                            listeningText += " ";
                        }
                        listeningText += item1.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    // Without a service track, the share text comes from the playlist's current
                    // selection, formatted by buildListeningText.
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                // Falls back to the station name when neither source produced any text.
                if ( listeningText.length() == 0 ) {
                    listeningText = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType( "text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity( intent );

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can scroll
                // back to it through refreshPlaylistView.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the first fully visible row, the playback state and the current index each time
        // the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The dialog is filled only while flagged. Each optional section below toggles its
                // heading, divider line and text together.
                if ( !showingTrackInfo || (trackInfoView == null) ) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( titleText != null ) {
                    // An empty or missing title shows the track_has_no_title string, so the title
                    // row is never blank.
                    titleText.setText( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title) );
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                {
                    if ( artistHeading != null ) artistHeading.setVisibility(View.VISIBLE);
                    if ( artistLine != null ) artistLine.setVisibility(View.VISIBLE);
                    if ( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( artistHeading != null ) artistHeading.setVisibility(View.GONE);
                    if ( artistLine != null ) artistLine.setVisibility(View.GONE);
                    if ( artistText != null ) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                {
                    if ( albumHeading != null ) albumHeading.setVisibility(View.VISIBLE);
                    if ( albumLine != null ) albumLine.setVisibility(View.VISIBLE);
                    if ( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( albumHeading != null ) albumHeading.setVisibility(View.GONE);
                    if ( albumLine != null ) albumLine.setVisibility(View.GONE);
                    if ( albumText != null ) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                {
                    if ( yearHeading != null ) yearHeading.setVisibility(View.VISIBLE);
                    if ( yearLine != null ) yearLine.setVisibility(View.VISIBLE);
                    if ( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( yearHeading != null ) yearHeading.setVisibility(View.GONE);
                    if ( yearLine != null ) yearLine.setVisibility(View.GONE);
                    if ( yearText != null ) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                {
                    if ( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.VISIBLE);
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility(View.VISIBLE);
                    if ( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.GONE);
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility(View.GONE);
                    if ( shoutcastText != null ) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility(View.VISIBLE);
                    if ( descriptionLine != null ) descriptionLine.setVisibility(View.VISIBLE);
                    if ( descriptionText != null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // The saved scroll position is applied in a posted runnable, after the
                            // dialog is laid out. Scrolling before layout would have no content to
                            // move.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio178970.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility(View.GONE);
                    if ( descriptionLine != null ) descriptionLine.setVisibility(View.GONE);
                    if ( descriptionText != null ) descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case GETTING_INFO_DIALOG: {
                final AudioItem activeItem = pendingItem;
                // Without a pending item there is nothing to look up. The dialog is removed in a
                // posted runnable, after onPrepareDialog returns.
                if ( activeItem == null )
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        });
                    }
                }
                else if ( activeItem.type.isLive() )
                {
                    // For shoutcast streams, see if the URL is different from the last one
                    // that failed to contain shoutcast properties:
                    if ( differsFromLastBad(activeItem.uri) )
                    {
                        pendingItem = activeItem;
                        // The listener holds this activity and the item; infoTask keeps the task
                        // so cancel and onDestroy can stop it.
                        RemoteInfoListener remoteCallback = new RemoteInfoListener(this, activeItem);

                        // Download the stream info asynchronously:
                        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteCallback);
                        infoTask = remoteTask;
                        remoteTask.execute(activeItem.uri);
                    }
                    else {
                        showTrackInfo( activeItem, ListenerStats.empty() );
                    }
                }
                else
                {
                    pendingItem = activeItem;

                    TrackInfoLoadListener trackCallback = new TrackInfoLoadListener(this, activeItem);

                    // Assets are handled specially:
                    if ( activeItem.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                        infoTask = assetTask;

                        try
                        {
                            String filePath = activeItem.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // audio and URI a.mp3 open audio/a.mp3; an empty or null folder opens
                            // a.mp3.
                            String folder = ( playlist != null ) ? playlist.folder : null;
                            if ( (folder != null) && !"".equals(folder) )
                            {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetTask.execute(fd);
                        }
                        catch ( IOException x )
                        {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // spinner is removed, so the user sees no dialog.
                            x.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item, neither live nor an asset, is read as a stream from its
                        // URI.
                        StreamInfoTask streamTask = new StreamInfoTask(trackCallback);
                        infoTask = streamTask;
                        streamTask.execute(activeItem.uri);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // If request is cancelled, the result arrays are empty:
        switch ( requestCode )
        {
            case REQ_CODE_RINGTONE_PERM:
                // A cancelled request arrives with empty arrays, so both the length check and the
                // grant check must pass. The stored track index picks the item.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setSoundFromPlaylist(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_CODE_NOTIFICATION_PERM:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setSoundFromPlaylist(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_CODE_ALARM_PERM:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setSoundFromPlaylist(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // Pending state is cleared after every result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are checked here. The manager's saved status decides: EXPANDED
        // builds the list again, SAVED reloads it with the same one-day limit as onCreate, and any
        // other status does nothing.
        if ( playlistExpandable )
        {
            AdManager.resume();
            PlaylistStatus status = Radio178970_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState(savedInstanceState);

        if ( pendingItem != null )
        {
            // A pending lookup is saved so onCreate can see it. onPrepareDialog restarts the
            // lookup when the restored GETTING_INFO_DIALOG is prepared again.
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save the state of the Get Track Info dialog
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read only while the info dialog is showing; otherwise the last
        // stored trackInfoScrollY is kept.
        if ( showingTrackInfo && (trackInfoView != null) )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Permission progress is saved so a result that arrives after recreation still finds its
        // code and track index.
        savedInstanceState.putInt("PermissionRequestCode", pendingRequestCode);
        savedInstanceState.putInt("PendingRingtoneTrack", pendingRequestType);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets retainingConfig before delegating; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service:
        if ( !serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcast messages - if they have not already been registered.
        if ( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178970.PlaylistManager.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop never clears audioService, so this refresh uses the last connected instance until
        // the new connection callback runs.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable lists are written back on stop, unless the manager is already saving.
        if ( playlistExpandable && !Radio178970_PlaylistManager.isSaving(this) )
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ( serviceBound || bindRequested )
        {
            // Unbinding also covers a bind that never connected; both flags are reset so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if ( titleBlinker != null )
        {
            // The blinker may have left the time view INVISIBLE, so the view is made visible
            // again. A paused reconnect restarts the blinker.
            titleBlinker.stop();
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if ( currentTimeView != null )
        {
            // The progress runnable may be queued on either view, so it is removed from both.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if ( seekBar != null )
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Nulling trackTitleView makes updatePlaybackUi reload the title from the service on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    //********************************************************************************************
    // private methods
    //********************************************************************************************

    private void setSoundFromPlaylist( int index, int requestCode )
    {
        // The requestCode parameter here is a RingtoneManager type, not a REQ_CODE value. It also
        // selects the name used in the messages.
        if ( !isExternalStorageMounted() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(requestCode)), Toast.LENGTH_LONG).show();
            return;
        }

        if ( playlist != null )
        {
            // Out-of-range indexes give a null item, which leads to the could-not-get-item toast
            // instead of an exception.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if ( item != null )
            {
                if ( item.type.isLive() )
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(requestCode)), Toast.LENGTH_LONG).show();
                    return;
                }

                // We can't set a ringtone without telephony:
                if ( !hasTelephony() && (requestCode == RingtoneManager.TYPE_RINGTONE) )
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work is handed to SetRingtoneService with the item, the playlist folder and
                // the sound type. Its results come back as broadcasts that SetRingtoneReceiver
                // listens for.
                Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                setSoundIntent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                setSoundIntent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setSoundIntent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", requestCode);
                startService(setSoundIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void showRefreshButton()
    {
        if ( refreshMenuItem != null )
        {
            // Expanding the action view shows the refresh progress; the deferred flag is cleared
            // since the request has been met.
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else
        {
            // The menu may not be ready yet
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton()
    {
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.collapseActionView();
        }
        // Always clears the deferred flag, so a menu built later does not show stale progress.
        startProgressWhenReady = false;
    }

    private boolean differsFromLastBad( String url )
    {
        // A null URL counts as not different, so no remote lookup is started for it.
        return ( url != null ) && ( !url.equals(lastBadHtml) );
    }

    void showTrackInfo( final AudioItem item, final ListenerStats stats )
    {
        // Make sure the info task pointer is released
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog changes are posted to the handler, which was created with the activity
            // and runs on its thread. The spinner is removed before the info dialog is shown, and
            // the scroll position is reset so new info starts at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    // Called by the track info helpers: the finished lookup is no longer pending.
    void clearTrackInfo()
    {
        // Clears the lookup state without showing a dialog.
        infoTask = null;
        pendingItem = null;
    }

    private void fillTrackInfo( AudioItem item, ListenerStats stats )
    {
        String shoutcast;

        // The stats are compared by reference with the shared empty instance, so only real results
        // fill the listener section.
        if ( (stats != null) && (stats != ListenerStats.empty()) )
        {
            String mls = System.getProperty("line.separator");

            if ( stats.getSongTitle().length() > 0 )
            {
                // A known song title follows the item title after a blank line. Example: item A
                // with song B gives A, two line separators, then B.
                trackInfoTitle = item.title + mls + mls + stats.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Listener info
            StringBuilder sb = new StringBuilder();
            // Builds the listener block one line each: online status, current and unique
            // listeners, peak, maximum and bitrate.
            sb.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(mls);
            sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(mls);
            sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(mls);
            sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(mls);
            sb.append(getString(R.string.metadata_bitrate, stats.bitrate));

            shoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set to empty strings, so onPrepareDialog hides those sections
        // for every lookup made here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showMessageDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which value. Dismissing
        // the dialog without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Updates the appearance of only the two buttons that alternate.
    private void updatePlayPauseButtons( boolean isPlaying)
    {
        // Shows the pause state only when the service plays this playlist. Example: a Playing
        // state while another list plays still shows the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            // Exactly one of the two buttons is visible at a time; the stop button is never
            // touched here.
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If no TelephonyManager is available, the device is treated as having telephony; only
        // PHONE_TYPE_NONE counts as no phone.
        return ( tm == null ) || ( tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private void refreshPlaylistView()
    {
        if ( playlistView == null ) {
            return;
        }

        // The adapter is created once. Later calls only swap its playlist, which keeps the
        // listener wiring and row layout.
        if ( playlistView.getAdapter() == null )
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio178970));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if ( playlistAdapter != null ) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved first-visible row is applied after each rebuild.
        restoreListScroll();

        if ( (playlist != null) && ( audioService != null) )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only when the service is preparing, stopped, or is paused on a
                // different playlist; a service playing or paused on this playlist is left alone.
                if ( audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !isSame) )
                {
                    // Example: launched with track 2 while the service is playing this same list;
                    // none of the conditions hold, so playback continues and the index is still
                    // cleared.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending track or auto-start request, nothing changes in playback.
                if ( !autoPlayOnStart ) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if ( audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !isSame) )
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Gives radio_event, lowercase with no spaces.
     */
    private static String getEventName()
    {
        // An event name can have no spaces
        return "Radio".toLowerCase() + "_event";
    }

    private void loadPlaylist( long maxAgeMillis )
    {
        // Asks the manager to load the saved JSON if it is younger than maxAgeMillis. The outcome
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.LanmeVel.Radio178970.PlaylistManager.action.LOAD", null, this,
                Radio178970_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178970_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.LanmeVel.Radio178970.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio178970_PlaylistManager.class);

        // A trackless playlist with the same id and modes is published first. The EXPAND request
        // then carries the four resource array ids the tracks are built from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178970/radio_playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio178970_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178970_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178970_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178970_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178970_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178970_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshButton();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.LanmeVel.Radio178970.PlaylistManager.action.SAVE", null, this,
                Radio178970_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178970_playlist.json");

        // The manager reads the list from setCurrentPlaylist, so it must be published before the
        // SAVE request starts.
        Radio178970_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if the
    // service was playing the same playlist.
    private void syncServicePlaylist( Playlist newList )
    {
        // Nothing is synced without a service or a new list.
        if ( (audioService == null) || (newList == null) ) {
            return;
        }

        Playlist svcList = audioService.getPlaylist();
        if ( svcList != null )
        {
            // When the service already holds this activity's own Playlist object, index matching
            // is skipped and only the playback state is copied.
            if ( svcList != playlist )
            {
                // A service playing another playlist is left untouched.
                if ( !svcList.isSameAs(newList) ) {
                    return;
                }

                // The service's index is kept when it still points at the playing item. Otherwise
                // the playing item is looked up in the new list, first by item, then by URI.
                // Example: new list order C, A, B while A plays gives index 1.
                int associatedIndex = svcList.getCurrentIndex();
                if ( (associatedIndex == -1) || (svcList.getItem(associatedIndex) == null)
                        || !svcList.getItem(associatedIndex).isSameAs(audioService.getCurrentItem()) )
                {
                    AudioItem activeItem = audioService.getCurrentItem();
                    if ( activeItem != null )
                    {
                        associatedIndex = newList.indexOf(activeItem);
                        if ( associatedIndex == -1 )
                        {
                            associatedIndex = newList.indexOfUri(activeItem.uri);
                        }
                    }
                    else
                    {
                        associatedIndex = -1;
                    }
                }

                // An index that cannot be found (-1) leaves the new list's selection unchanged.
                if ( newList.isValidIndex(associatedIndex) )
                {
                    newList.setCurrentIndex(associatedIndex);
                }
            }
            // The new list inherits the service's playback state before the service switches to
            // it.
            newList.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23), write-settings access is part of the install-time grant, so
        // it is treated as present.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int requestType)
    {
        // Stored before the prompt, so onActivityResult can resume the request after the settings
        // screen closes.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens this app's own write-settings page and returns with
                                // request code 50. Cancel or dismiss clears the pending request.
                                intent.setData(Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void requestStorageAndSetSound( final int requestCode, final int requestType )
    {
        // Stored first, so an asynchronous permission result can still find the request.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        // Test for external storage permission
        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
        {
            // Permission exists
            switch ( requestCode )
            {
                // Permission already granted: the REQ_CODE is turned into its RingtoneManager type
                // and the sound is set at once. The pending request is then cleared.
                case REQ_CODE_RINGTONE_PERM:
                    setSoundFromPlaylist(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_CODE_NOTIFICATION_PERM:
                    setSoundFromPlaylist(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_ALARM_PERM:
                    setSoundFromPlaylist(requestType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
        else
        {
            // The platform asks for an explanation first. The request itself then uses
            // pendingRequestCode as it stands when the user taps OK.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showMessageDialog(getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Radio178970.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode );
            }
        }
    }

    private String getSoundTypeName(int requestCode)
    {
        int resourceId;
        switch ( requestCode )
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + requestCode);
        }
        return getString(resourceId);
    }

    /**
     * Builds the share text: the title, then artist, album and year in brackets joined by commas,
     * then the URL after a space. Example: title Song, artist Band, no album, year 1999, url
     * song.mp3 give Song (Band, 1999) song.mp3. Without a title the URL alone is used; with
     * neither, an empty string is returned.
     */
    private String buildListeningText(AudioItem item)
    {
        String title = "";
        if ( item != null )
        {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                String fullTitle = item.title;
                // Brackets are added only when at least one extra field exists. Example: title
                // Song with only album Live gives Song (Live).
                if (haveArtist || haveAlbum || haveYear) {
                    String decorated = item.title + " (";

                    if (haveArtist) {
                        decorated += artist;
                        if (haveAlbum) {
                            decorated += ", " + album;
                        }
                        if (haveYear) {
                            decorated += ", " + year;
                        }
                    } else if (haveAlbum) {
                        decorated += album;
                        if (haveYear) {
                            decorated += ", " + year;
                        }
                    } else if (haveYear) {
                        decorated += year;
                    }
                    fullTitle = decorated + ")";
                }

                if ( item.isRemote() )
                {
                    // Only remote items get their URI appended; local items share just the title
                    // text.
                    title = (fullTitle.length() > 0 ? fullTitle + " " : fullTitle) + item.uri;
                }
                else
                {
                    title = fullTitle;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private void setTimeText( String time )
    {
        // Force lazy loading of the time view
        if ( currentTimeView == null ) {
            // The view is looked up on first use. If it is missing, the text is dropped silently.
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }

    private void playTrack(final int index)
    {
        // The selection moves even when the service is not connected yet, so the row highlight
        // follows the tap.
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        // Make sure a track is selected:
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is read from the adapter at the same index; no item, or no service, means
        // nothing is sent.
        AudioItem currentItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;

        if ( (currentItem != null) && (audioService != null) )
        {
            // The audioService has to have the current playlist so it can decide which track
            // to play next.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
            startService( serviceIntent );

            // Clearing the view reference makes updatePlaybackUi set the title again from the
            // service for the new track.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind. The
            // connection callback then refreshes the UI; when already bound, it is refreshed here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Shows nothing for a service playing another list, so this screen's controls keep their
        // last state.
        if (audioService != null && isPlayingThisPlaylist() )
        {
            if ( audioService.hasTrack() )
            {
                if ( trackTitleView == null )
                {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();

                String timeText = "0:00";
                if ( position != -1 ) {
                    timeText = TimeFormatter.format(position);
                }

                setTimeText(timeText);

                // Any queued updater is removed before posting, so only one once-a-second chain
                // runs.
                if ( audioService.isPlaying() && (currentTimeView != null) ) {
                    currentTimeView.removeCallbacks( progressUpdater );
                    currentTimeView.postDelayed( progressUpdater, 1000L );
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // Update the visual display
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is stored even when the view is missing, so the text is still saved in
        // onSaveInstanceState.
        statusText = trackTitle;

        // Force lazy loading of the track title view
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private Playlist.ShuffleMode getDefaultPlaylistMode()
    {
        // Picks the mode from the activity's playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode requestType = null;
        if ( requestType == null )
        {
            if ( playlist != null )
            {
                requestType = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                requestType = audioService.getShuffleMode();
            }
            else
            {
                requestType = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return requestType;
    }

    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        if ( playlist != null ) {
            // Both the activity's and the service's playlist get the mode; they may be the same
            // object after a handoff.
            playlist.shuffleMode = shuffleMode;
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( svcPlaylist != null ) {
            svcPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                // Stored by enum name under PLAYLIST_MODE in the shared AudioActivity preferences;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        if ( audioService != null ) {
            // The service receives the mode through its setter; the activity's list is set
            // directly. The name is saved under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs()
    {
        // Private preferences file shared by name, separate from this activity's own
        // getPreferences store.
        return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null )
        {
            // With nothing saved yet, the list scrolls to row 0.
            int index = prefs.getInt(LISTVIEW_POSITION_KEY, 0);
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if ( layoutManager != null )
        {
            // -1 means no row is fully visible, so 0 is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == -1 ) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt(LISTVIEW_POSITION_KEY, index);

                    if ( playlist != null ) {
                        // The playback state and current index are written next to the scroll
                        // position, under the keys declared above.
                        editor.putString(PLAYBACK_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast( String message )
    {
        if ( (message != null) && (message.length() > 0) )
        {
            // One Toast is reused, so a new message replaces the text of the one on screen instead
            // of queueing another.
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both exist and the service's list isSameAs this one. Most broadcasts and
        // UI refreshes are gated on it.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void applyToolbarColors(int themeColor)
    {
        // -1 means: use the text color of the toolbar theme, if there is one.
        if ( themeColor == -1 )
        {
            // A -1 color falls back to the theme's text color. If the toolbar_theme attribute does
            // not resolve (id 0), textColor keeps its previous value.
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                textColor = themeColor;
            }
        }
        else
        {
            textColor = themeColor;
        }
        // The accent color starts equal to the text color and is replaced by the theme's secondary
        // color when the attribute resolves.
        accentColor = textColor;

        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), textColor);
        }

        // If these views can't be found, we'll just live with the default colors:
        ImageView button = (ImageView)findViewById(R.id.play);
        if ( button != null ) {
            // Play, pause and stop icons are tinted with SRC_IN, and the title and time texts get
            // the same color.
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if ( button != null ) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);
        if ( txt != null ) {
            txt.setTextColor(textColor);
        }

        txt = (TextView)findViewById(R.id.time_current);
        if ( txt != null ) {
            txt.setTextColor(textColor);
        }

        ImageView img = (ImageView)findViewById(R.id.stop);
        if ( img != null ) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // BroadcastReceiver for receiving status updates from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !"com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                "com.LanmeVel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    // Brings the cache records of the playlist items in line with the cached files and the
    // playback state of the audio service.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads and updates the owner's playlist, cache service and audio service while
         * it runs.
         */
        Radio178970 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if ( (owner.playlist != null) &&
                    (owner.audioCacheService != null) )
            {
                // These two flags are read once per run. connection gates every file-exists check,
                // and onlineAccess gates starting queued downloads.
                boolean connection = NetworkState.isStorageAvailable();
                boolean onlineAccess = NetworkState.isDownloadAllowed();

                if ( owner.audioService != null )
                {
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When this list is not the one playing, an empty item is used, so no row
                    // matches the playing item.
                    AudioItem playingItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for ( int index = 0; index < count; index++ )
                    {
                        if ( isCancelled() ) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if ( item == null) continue;

                        String url = item.uri;
                        boolean playingItem2 = item.isSameAs(playingItem);

                        String localPath;
                        CacheItem playCacheItem;
                        boolean cacheExists;
                        // Only items with a cache record are reconciled; rows without one are
                        // skipped here.
                        if ( owner.audioCacheService.containsItem(url) )
                        {
                            localPath = url;
                            playCacheItem = owner.audioCacheService.getItem(localPath);
                            // A flagged record is kept only if its file name is non-empty and the
                            // file exists. Otherwise the flag is cleared.
                            if ( playCacheItem.flagged )
                            {
                                cacheExists = connection && ( owner.audioCacheService != null ) &&
                                        ( playCacheItem.fileName != null ) &&
                                        ( playCacheItem.fileName.length() > 0 ) &&
                                        ( new File(owner.audioCacheService.getCachePath(playCacheItem.fileName)).exists() );
                                if ( !cacheExists )
                                {
                                    // The cache record is invalid; change to non-persistent:
                                    owner.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                // A DOWNLOADED record is flagged when its file exists and reset to
                                // NONE when it does not. Either way the list is marked for a
                                // redraw.
                                if ( playCacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    cacheExists = ( connection ) && ( owner.audioCacheService != null ) &&
                                            ( playCacheItem.fileName != null ) &&
                                            ( playCacheItem.fileName.length() > 0 ) &&
                                            ( new File(owner.audioCacheService.getCachePath(playCacheItem.fileName)).exists() );

                                    // A DOWNLOADED state can become PERSISTENT
                                    if (cacheExists) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    // or be reset.
                                    else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }

                            CacheItem.CacheState state = playCacheItem.state;
                            // Queued downloads start only when downloads are allowed and the item
                            // is downloadable and not live.
                            if ( onlineAccess && (state == CacheItem.CacheState.QUEUED) )
                            {
                                // As long as we're online, start the queued download
                                if ( item.isDownloadable() && !item.type.isLive() )
                                {
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ( (state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING ) )
                            {
                                // If the playlist or item has changed, reset the STREAMING or
                                // PLAYING state:
                                if ( !playingPlaylist || !playingItem2 )
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Update the state of the active item:
                        if ( playingPlaylist && playingItem2 )
                        {
                            // The playing row gets STREAMING or PLAYING according to the service,
                            // or PAUSED when paused.
                            if ( owner.audioService.isPlaying() )
                            {
                                if ( owner.audioService.isStreaming() )
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            }
                            else if ( owner.audioService.isPaused() )
                            {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the flag and DOWNLOADED checks run; playback
                    // states are left as they are.
                    int count = owner.playlist.size();
                    for ( int index = 0; index < count; index++ )
                    {
                        if ( isCancelled() ) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if ( item == null ) continue;

                        String url = item.uri;
                        String localPath;
                        CacheItem playCacheItem;
                        boolean cacheExists;

                        if (owner.audioCacheService.containsItem(url))
                        {
                            localPath = url;
                            playCacheItem = owner.audioCacheService.getItem(localPath);
                            if ( playCacheItem.flagged )
                            {
                                cacheExists = connection && (owner.audioCacheService != null) &&
                                        (playCacheItem.fileName != null) &&
                                        (playCacheItem.fileName.length() > 0) &&
                                        (new File(owner.audioCacheService.getCachePath(playCacheItem.fileName)).exists());

                                if ( !cacheExists )
                                {
                                    // The cache record is invalid; change to non-persistent:
                                    owner.audioCacheService.setItemFlag(url, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                if ( playCacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    cacheExists = (connection) && (owner.audioCacheService != null) &&
                                            (playCacheItem.fileName != null) &&
                                            (playCacheItem.fileName.length() > 0) &&
                                            (new File(owner.audioCacheService.getCachePath(playCacheItem.fileName)).exists());

                                    if (cacheExists)
                                    {
                                        // A DOWNLOADED state can become PERSISTENT
                                        owner.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        // A DOWNLOADED state can also be reset.
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( owner.playlist != null )
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The result tells onPostExecute whether any record changed.
            return updated;
        }

        @Override
        protected void onPostExecute(Object updated)
        {
            // No redraw when cancelled, when nothing changed, or when the list view is gone.
            if ( isCancelled() || !(Boolean)updated || (owner.playlistView == null) ) {
                return;
            }

            // Signal the recycler view to redraw itself:
            RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // restartAudio is computed before the playlist field is replaced, so it compares the
            // service's list with the old one.
            if ( "com.LanmeVel.Radio178970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Only hand the new playlist to the service if it has none or the same one:
                boolean restartAudio = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(Radio178970.this.playlist) );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the replacement, so the new list keeps the mode
                // currently in use.
                Playlist.ShuffleMode shuffleMode = Radio178970.this.getDefaultPlaylistMode();
                Playlist newList = Radio178970_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    Radio178970.this.playlist = newList;
                    // Always force repeat mode off:
                    Radio178970.this.playlist.repeatMode = repeatMode;
                    Radio178970.this.playlist.shuffleMode = shuffleMode;

                    // The order matters: the service is synced to the new list first, then the
                    // view is rebuilt, which may auto-start playback, and then the loaded list is
                    // saved again.
                    Radio178970.this.syncServicePlaylist(Radio178970.this.playlist);

                    Radio178970.this.refreshPlaylistView();
                    Radio178970.this.savePlaylist();

                    if (restartAudio)
                    {
                        Radio178970.this.audioService.setPlaylist(Radio178970.this.playlist);
                        Radio178970.this.audioService.playerType = 3;
                    }

                    Radio178970.this.updatePlaybackUi();
                    // A service that is paused on this list does not send a fresh Paused
                    // broadcast, so the blinker is started here.
                    if ( (audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused) ) {
                        if (Radio178970.this.titleBlinker != null) {
                            Radio178970.this.titleBlinker.start();
                        }
                    }
                }
            }
            else if ( "com.LanmeVel.Radio178970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // No saved playlist is available, so expand it.
                Radio178970.this.expandPlaylist();
            }
            else if ( "com.LanmeVel.Radio178970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same handoff as a load, but no savePlaylist call, since the expand request
                // already asked the manager to save.
                boolean restartAudio = (audioService != null) &&
                        ( (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(Radio178970.this.playlist) );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio178970.this.getDefaultPlaylistMode();
                Playlist newList = Radio178970_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    Radio178970.this.playlist = newList;
                    // Always force repeat mode off:
                    Radio178970.this.playlist.repeatMode = repeatMode;
                    Radio178970.this.playlist.shuffleMode = shuffleMode;

                    Radio178970.this.syncServicePlaylist(Radio178970.this.playlist);

                    Radio178970.this.refreshPlaylistView();

                    if (restartAudio)
                    {
                        Radio178970.this.audioService.setPlaylist(Radio178970.this.playlist);
                        Radio178970.this.audioService.playerType = 3;
                    }
                }

                // Hides the progress even when no list was delivered.
                Radio178970.this.hideRefreshButton();
            }
            else if ( !"com.LanmeVel.Radio178970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LanmeVel.Radio178970.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String value = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if ( value != null )
                {
                    // The status arrives as an enum name; only ERROR_EXPANDING has an effect,
                    // hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Hide the refresh button
                            Radio178970.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another list.
            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.LanmeVel.broadcast.STATE_CHANGED".equals(action) )
            {
                String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch ( playerState )
                {
                    case Preparing:
                        if ( audioService != null ) {
                            Radio178970.this.setTrackTitle(audioService.getCurrentTitle());
                        }
                        // Preparing counts as playing for the buttons. The blinker is stopped, and
                        // the position resets to 0.
                        Radio178970.this.updatePlayPauseButtons(true);
                        if ( (Radio178970.this.titleBlinker != null) && (Radio178970.this.currentTimeView != null) ) {
                            Radio178970.this.titleBlinker.stop();
                            Radio178970.this.currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        Radio178970.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if ( Radio178970.this.seekBar == null )
                        {
                            // The seek bar is looked up here if still null, and reset to 0 with
                            // the time.
                            Radio178970.this.seekBar = (SeekBar) Radio178970.this.findViewById(R.id.seekbar);
                        }
                        if ( Radio178970.this.seekBar != null )
                        {
                            Radio178970.this.seekBar.setProgress(0);
                        }
                        Radio178970.this.setTimeText("0:00");
                        Radio178970.this.updatePlayPauseButtons(false);
                        if ( (Radio178970.this.titleBlinker != null) && (Radio178970.this.currentTimeView != null) ) {
                            Radio178970.this.titleBlinker.stop();
                            Radio178970.this.currentTimeView.setVisibility( View.VISIBLE );
                        }
                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if ( (statusText != null) && (!statusText.equals( getString(R.string.no_track))) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the title, time and progress loop through
                        // updatePlaybackUi, then forces the pause button to show.
                        Radio178970.this.updatePlaybackUi();
                        Radio178970.this.updatePlayPauseButtons(true);
                        if ( (Radio178970.this.titleBlinker != null) && (Radio178970.this.currentTimeView != null) ) {
                            Radio178970.this.titleBlinker.stop();
                            Radio178970.this.currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time.
                        Radio178970.this.updatePlayPauseButtons(false);
                        if ( Radio178970.this.titleBlinker != null ) {
                            Radio178970.this.titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so row indicators match the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.LanmeVel.broadcast.POSITION_CHANGED".equals(action) )
            {
                if ( seekBar != null )
                {
                    // The position comes from the SEEK_POSITION extra, defaulting to 0, and
                    // updates the bar if present and the time text.
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( seekPosition );
                    Radio178970.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    Radio178970.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ( "com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String trackTitle = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track placeholder.
                if ( (trackTitle == null) || (trackTitle.length() == 0) )
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    // Keep the title cleared while playback is stopped
                    if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) ) {
                        if ( (statusText != null) &&
                                (!statusText.equals( getString(R.string.no_track)) ) ) {
                            trackTitle = "";
                        }
                    }
                }
                Radio178970.this.setTrackTitle(trackTitle);
            }
            else if ( !"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LanmeVel.broadcast.ERROR".equals(action) )
            {
                // Report the error in the status line.
                String errorText = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                // Error text replaces the title; a broadcast without a message changes nothing.
                if ( errorText != null )
                {
                    Radio178970.this.setTrackTitle(errorText);
                }
            }
        }
    }

    // Blinks the time display while playback is paused.
    private class TitleBlinkRunner implements Runnable
    {
        @Override
        public void run()
        {
            // Each call flips the time view between visible and invisible. Example: starting from
            // titleBlinkVisible false, the first call hides it and the second shows it again.
            TextView timeView = Radio178970.this.currentTimeView;
            if ( timeView != null )
            {
                if ( titleBlinkVisible )
                {
                    timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    }
}
