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
 * Radio activity: shows the station list, controls playback through AudioService
 * and keeps the playlist in sync with the playlist manager and the audio cache.
 */
public class Radio178967 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstLaunch = true;
    /**
     * A single static checker shared by every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker(); // the parent checker
    /**
     * Holds the last usable toolbar swatch color; onToolbarSwatchReady ignores -1 and only
     * overwrites it with a real color, then paints the music controls background with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and the Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use checks
     * it for null first because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;                         // Receiver for AudioService broadcasts
    /**
     * cacheBound and cacheService are filled by cacheConnection; isCachedFilePresent,
     * CacheSyncTask and the download and cache context actions read cacheService, and most of
     * those actions fall back to an AudioCacheService intent when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;                   // Receiver for PlaylistManager broadcasts
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background reconciliation does not outlive the visible
     * activity.
     */
    private Radio178967.CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description, captured on save and reapplied
     * after layout in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfo or the TrackInfoTask
     * listener fills them, each is saved and restored by key, and an empty or null value hides
     * that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved under
     * "GettingTrackInfo" so the fetch can restart after recreation, and cleared when the result
     * arrives, the fetch fails or the user cancels.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when the result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that hasNewHtml compares against: a live item whose uri equals it skips the remote
     * listener-stats fetch. Marked volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist needs expanding by the playlist manager; it
     * turns on loading, saving on stop, restart reloads and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation not opened from a notification; the first of
     * onServiceConnected or refreshList that sees both a playlist and a service consumes it and
     * clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;                                // RecyclerView for the track list
    protected LinearLayoutManager layoutManager;                        // layout manager of the track list
    /**
     * Refresh action item; it stays null when the menu has not been built or the refresh entry was
     * removed, and the animation helpers check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested before the menu existed;
     * onCreateOptionsMenu starts the animation once the item is available, and it survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is only set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; both ways of closing the dialog clear it, and
     * onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It may become the very object the service holds after
     * onServiceConnected takes over the service's list, so index or mode changes made here can
     * also affect the service.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private BackgroundTask cacheTask;
    /**
     * Looked up lazily in the Stopped handler and cleared in onStop; the progress code falls back
     * to the time view alone whenever it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;        // playback control buttons (play, pause, stop)
    /**
     * -1 means the station name resource has not been resolved yet; onCreate fills it once through
     * AppUtils, and sharing uses it as the fallback message.
     */
    int stationNameRes = -1;
    /**
     * -1 means no request is pending. Codes 1, 2 and 3 stand for ringtone, notification and alarm
     * and become sound types 1, 2 and 4 in setAsSoundForItem.
     */
    private int pendingPermissionRequest = -1;  // request code of the pending permission request
    /**
     * Saved under "PendingRingtoneTrack" so a permission prompt in progress survives recreation,
     * and reset to -1 together with the request code.
     */
    private int pendingPermissionType = -1;     // playlist position the pending request is for
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so a new status message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast statusToast = null;
    /**
     * Starting colors for the control tint; applyToolbarColors replaces primaryColor from the
     * theme or the swatch and derives secondaryColor from it.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;	// main text color.
    /**
     * serviceBound becomes true only on connection, while bindPending is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is on its way;
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The three sound flags start false, so the ringtone, notification and alarm context entries
     * and their handlers stay off unless these fields are changed.
     */
    private boolean ringtoneAllowed = false;	    // control for setting item's audio as ringtone (enabled/disabled)
    private boolean notificationAllowed = false;    // control for notification sound for each item (enabled/disabled)
    private boolean alarmAllowed = false;	        // control for setting item's audio as alarm sound (enabled/disabled)
    private boolean shareAllowed = true;            // share entry in the context menu
    private boolean shareMenuAllowed = true;        // share entry in the options menu
    private boolean titleVisible = false;
    /**
     * Created with the no-argument constructor during field initialization, so it posts to the
     * looper of the thread that builds the activity; showTrackInfo and the info listener use it to
     * get dialog work onto that thread.
     */
    private final Handler mainHandler = new Handler(); // For UI updates
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track to start on a fresh launch, read from the "AutoPlayTrack" extra; -1 means none. It
     * takes precedence over autoPlayOnStart, and both are cleared once consumed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binds to AudioService and reconciles the activity's playlist with the one the service
     * already holds before any auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist sync below, so it only changes the UI if the service
            // already holds a playlist that isSameAs the activity's.
            updatePlaybackUi();

            // blink the time display while paused
            if (audioService != null && isPlaylistInService()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // sync with the service
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Taking over the service's instance keeps the current index and playback
                    // state the service is using, so the row indicator matches what is playing.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // take over the service's playlist
                        playlist = audioServicePlaylist;
                        // Every hand-off to the service sets playerType to 3 and turns auto-play
                        // off, the same pair used in onClick, playTrackAt and the context actions.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Update RecyclerView
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Service has no effective playlist (empty or no playlist)
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Idle means nothing will be interrupted: the service is stopped, or it is paused
                // on a different list. Pausing this same list counts as busy, so returning to a
                // paused station does not restart it.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // Handle auto-play request
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // A fresh launch without a requested track starts from index 0, but only when the
                // service is idle as computed above.
                if (autoPlayOnStart) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once bound it selects the shared cache file and then loads
     * this screen's own cache data into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The switchCache call comes before loadCache, so the per-screen data is loaded into
            // the selected cache file.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Radio178967_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache task is dropped together with the connection it depended on.
            cacheTask = null;
        }
    };

    /**
     * Each tick shows or hides the time text and flips titleVisible, so the text alternates on and
     * off while the service is paused; whatever stops the blinker also forces the text visible so
     * it is not left hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the elapsed time once a second while playing: it writes the service position to the
     * seek bar and the time text, then reposts itself only while isPlaying is true, so the loop
     * ends by itself on pause or stop. onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() { // for updating playback time
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the text shows "0:00"
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // repost update if playing
                    if (audioService.isPlaying()) {
                        // The repost goes to the view that exists: the seek bar when present,
                        // otherwise the time text view below.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                // repost if playing
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Get human-readable description of item.
     */
    private String describeItem(final AudioItem item) {
        // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". A
        // stream item that shows its URL appends a space and the path. With no title the path
        // alone is used. A non-empty result goes through the listening_to string; an empty one
        // stays empty.
        String desc = "";
        String tmp;

        // A null item gives an empty description, which makes the method return an empty string
        // instead of the listening_to message.
        if (item != null) {
            final String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Album without artist gives "Song (Album, 1999)"; year alone gives "Song (1999)";
                // with none of the three the parentheses are left out.
                tmp = name;

                // add track artist, album and year to description (if present)
                if (haveArtist || haveAlbum || haveYear) {
                    tmp += " (";
                    if (haveArtist) {
                        tmp += artist;
                        if (haveAlbum) tmp += ", " + album;
                        if (haveYear) tmp += ", " + year;
                    } else if (haveAlbum) {
                        tmp += album;
                        if (haveYear) tmp += ", " + year;
                    } else if (haveYear) {
                        tmp += year;
                    }

                    tmp += ")";
                }

                // add path / URL if a web radio stream
                if (item.isRemote()) {
                    if (tmp.length() > 0) tmp += " ";
                    tmp += item.uri;
                }
                desc = tmp;
            } else { // no title
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // Callers treat an empty result as "nothing to describe" and substitute the station name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators; each playback command
     * goes to the service as an intent action the service itself supplies.
     */
    @Override
    public void onClick(View v) {
        // Play hands the activity's playlist to the service first, so pressing play always
        // switches the service to this station list, starting at the list's current index or 0
        // when there is no list.
        if (v == null) return;

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);                // Track index as extra data
                intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);      // Player type as extra data
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop send the service's own actions and do nothing until the service is
            // bound.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Check if the service is playing this playlist
            if (isPlaylistInService()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Check if the service is playing this playlist
            if (isPlaylistInService()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle between shuffle on/off
            Playlist.ShuffleMode mode = resolvePlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Cycle through repeat modes
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
                    : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                    : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Screen title used for analytics; it is the same string resource set as the toolbar title in
     * onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the request code requestWriteSettingsPermission uses for the system settings
     * screen. On return the permission is checked again rather than trusting resultCode; if
     * granted and a request is pending, the flow continues to the storage permission step with the
     * same code and position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle WRITE_SETTINGS permission result for Android 6.0+
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission granted, retry the ringtone action
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // Permission denied, reset pending state
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here: the broadcast manager, views and list must exist before onStart
     * registers receivers and binds the service, and the auto-play flags must be set before the
     * service connects.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers and onStop unregisters all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title
        setToolbarTitle(R.string.Radio178967_activity_title);

        // Initialize controls from the layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls); // Set the layout resource
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Inflation failed, hide the element
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are only looked up when not already held and get this activity as their click
        // listener; missing buttons are skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Setup RecyclerView for the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station name resource is resolved once; -1 marks it as not yet known.
        if (stationNameRes == -1) {
            stationNameRes = AppUtils.getStationNameRes(this);
        }

        // haveTrackInfo records whether a track-info dialog was visible or being fetched before
        // recreation; it changes the max age passed to loadPlaylist.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match the key written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back on screen at once, before the service reconnects
            // and sends fresher text.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Get auto-play track position and check for fromNotification
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true, while a launch from the
        // notification or any recreation gives false.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Check if loading or expansion is in progress from a previous instance
        if (!Radio178967_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio178967_track_types,
                    R.array.Radio178967_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved playlist; refresh it only if older than a day
                loadPlaylist(haveTrackInfo ? 0L : 86400000L);
            } else {
                // A non-expandable list is built at once from four parallel resource arrays under
                // the same id expandPlaylist uses, with repeat OFF and the resolved shuffle mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178967/radio_playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio178967_track_files,
                        R.array.Radio178967_track_titles,
                        R.array.Radio178967_track_descriptions,
                        R.array.Radio178967_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolvePlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // With the list ready, refreshList sets the adapter and, if the service is already
                // bound, runs the auto-play checks.
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh creation recomputes the flags from the resources,
            // and a recreation keeps the ones restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio178967_track_types,
                        R.array.Radio178967_track_files);
            }
            // An expansion still running from an earlier instance restarts the refresh animation,
            // or remembers it until the menu exists.
            if (Radio178967_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Initialize AdView for ad content
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
        // The rotation is recorded; getDefaultDisplay can return null, which leaves lastRotation
        // at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // Passing -1 makes applyToolbarColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies a real one.
        applyToolbarColors(-1);
    }

    // Show track info dialog
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // ListenerStats.empty() is compared by reference, so only that exact instance
                    // counts as "no stats"; other stats objects are formatted.
                    if (info != null && info != ListenerStats.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // The status line is online or offline by whether online is non-zero,
                        // followed by current/unique, peak and max listener counts and the
                        // bitrate, one per line.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = ""; // not known
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a live item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // showDialog(2) runs onPrepareDialog, which reads the fields set above, so
                    // they must be assigned first.
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while the info is
     * fetched; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Both the OK button and the cancel path clear showingTrackInfo, so a
                            // closed dialog is not rebuilt after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Allow the user to cancel the task by pressing Back
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // user cancelled dialog; stop the current trackInfoTask if possible
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Builds the options menu: the share entry stays as an always-visible action only when
     * shareMenuAllowed, and the refresh entry only when needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Conditionally show share item
        if (shareMenuAllowed) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Handle refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The overload receives false, so the superclass does not inflate the menu a second time.
        return super.onCreateOptionsMenu(inflater, menu, false); // already inflated
    }

    /**
     * When the delayed ad load fires, the ad is loaded into the same content layout used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * The info fetch is cancelled before teardown so its result cannot post dialog work to a
     * finished activity.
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
     * Each handled case sets handled; cases that leave it false, including both shuffle entries,
     * also pass the item to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll state is saved before the list is replaced by the expansion result.
            case R.id.refresh:
                saveListState();                    // Save scroll position and state
                expandPlaylist();                   // Expand or refresh the playlist
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;                     // Mark item as handled
                break;

            // Repeat mode switching (mutually exclusive)
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The share text comes from the service's current track when it has one, then from the
            // playlist's current item, and finally from the station name, so it is never empty.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String track = audioService.getCurrentTitle();
                    // A service title equal to the no_track placeholder is not quoted as a track.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                    // include URL if a stream
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items append their uri, as in describeItem.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // fallback when the service has no track
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // Shuffle mode switching (mutually exclusive)
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * onPause saves the scroll position and the playlist state to preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch that will produce
     * them.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections has a heading, a rule line and a text view, all shown
                // when its string is non-empty and all hidden otherwise; the title has no such
                // rule and falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView contentTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (contentTitleText != null) {
                        contentTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The restore scroll is posted so it runs after the dialog lays out
                            // its text; scrolling before layout would have no content height to
                            // scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Chooses the fetch for pendingTrackInfoItem: live streams ask a remote server for
            // listener stats, assets read metadata from the packaged file, and other items read it
            // from the stream.
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live item whose uri equals lastBadHtml skips the remote request and shows
                    // the dialog with empty stats.
                    if (item.type.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // The result reaches this activity through
                            // Radio178967TrackInfoResultCallback, which is given the item.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio178967TrackInfoResultCallback(this, item));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    // regular asset or non-ICY stream; get static metadata
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final String title, final String artist,
                                final String album, final String year) {
                            trackInfoTask = null;
                            { // show track info
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                // Null, not empty, but both hide the stats section the same way.
                                trackInfoShoutcast = null; // not known
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                            pendingTrackInfoItem = null;
                        }
                    };

                    // Assets are opened from the playlist's folder when it has one; folder "audio"
                    // and uri "a.mp3" give "audio/a.mp3", and an empty folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            final String name = item.uri;
                            final String folder = playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset, non-live items read their metadata from the uri.
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // pendingTrackInfoItem is null
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds nothing to the superclass behavior.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Request codes 1, 2 and 3 retry with sound types 1, 2 and 4 for the stored position. The
     * pending state is reset afterwards for every code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, retry the ringtone action
                    setAsSoundForItem(pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, retry the notification action
                    setAsSoundForItem(pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, retry the alarm action
                    setAsSoundForItem(pendingPermissionType, 4);
                }
                break;
            default:
                // not my request codes
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset pending state
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return from the stopped state an expandable playlist is brought up to date from the
     * manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio178967_PlaylistManager.getStatus(this);
            // A list expanded while the activity was stopped leads to expandPlaylist, and the
            // early return skips the load below.
            if (status == PlaylistStatus.EXPANDED) { // playlist was expanded while stopped
                expandPlaylist();
                return;
            }
            // A saved list is reloaded with the same one-day age used in onCreate.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
     * Marks that the instance is being retained for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every value written here is read back by onCreate under the same key.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // remember any pending track info request, in case of screen rotation, etc
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is only refreshed while it is showing; otherwise the last
        // known offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PermissionRequestCode", pendingPermissionRequest);
        outState.putInt("PendingRingtoneTrack", pendingPermissionType);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers the three receivers; onStop undoes each, so every start
     * pairs with one stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The start action and player type extra go in the bind intent; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so a receiver is never registered twice.
        if (audioReceiver == null) {
            // Register receiver for playback updates
            IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // The ringtone receiver listens for the success and error results of SetRingtoneService.
        if (ringtoneReceiver == null) {
            // Register ringtone receiver
            IntentFilter ringtoneFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Action strings here must match the ones the playlist manager broadcasts and the ones
        // PlaylistManagerReceiver compares against.
        if (playlistReceiver == null) {
            // Register PlaylistManagerReceiver to receive playlist broadcasts
            IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI based on current state
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves the playlist, stops background work, unbinds, unregisters receivers
     * and halts the timers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, so a save
        // does not overlap a save or expansion in progress.
        if (playlistExpandable && (!Radio178967_PlaylistManager.isSavingOrExpanding(this))) savePlaylist();

        // Cancel any running tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, so a connection arriving later cannot
        // reach a stopped activity.
        if (serviceBound || bindPending) {
            // Unbind from AudioService
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // Pending progress updates are removed from both views that could hold them.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clear transient UI references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The swatch gives a background color and a text color; -1 for the background means no swatch
     * color, and the current background is left as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int detailsTextColor) {
        // Update music_controls background color
        if (defaultColor != -1) { // -1 is fallback
            this.toolbarColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply foreground color to controls and text
        applyToolbarColors(detailsTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the foreground color comes from the toolbar theme; when the theme attribute is
     * missing, primaryColor keeps its previous value. Play, pause, stop, the track title and the
     * time text are then tinted with it.
     */
    private void applyToolbarColors(int textForegroundColor) {
        // Set primaryColor to textForegroundColor or theme resolution
        if (textForegroundColor == -1) {
            int menuResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (menuResId != 0) {
                Context foregroundTextColor = ThemeUtils.getThemedContext(this, menuResId);
                primaryColor = ThemeUtils.getTextColor(foregroundTextColor);
            }
        } else primaryColor = textForegroundColor;

        secondaryColor = primaryColor; // fallback
        int menuResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (menuResId != 0) {
            Context textColor = ThemeUtils.getThemedContext(this, menuResId);
            secondaryColor = ThemeUtils.getSecondaryColor(textColor, primaryColor);
        }

        // Apply primary text color to controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timecodeCurrentTime = (TextView) findViewById(R.id.time_current);
        if (timecodeCurrentTime != null) {
            timecodeCurrentTime.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Second step of the sound chain, after WRITE_SETTINGS. The request code and position are
     * stored first because the permission result arrives in a separate callback; if the permission
     * is already held the action runs now.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        // Store pending request details for later processing
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        // Check if WRITE_EXTERNAL_STORAGE permission is already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted, request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission rationale to user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE: // Ok
                                    ActivityCompat.requestPermissions(Radio178967.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE: // Cancel
                                default:
                                    // User canceled, reset pending request
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface arg0) {
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                        }
                    });
            } else {
                // Directly request permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted, proceed with the action
            switch (requestCode) {
                case 1:
                    setAsSoundForItem(position, 1);
                    break;
                case 2:
                    setAsSoundForItem(position, 2);
                    break;
                case 3:
                    setAsSoundForItem(position, 4);
                    break;
                default:
                    break;
            }
            // Reset pending request
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given max age; the result
     * arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.LanmeVel.Radio178967.PlaylistManager.action.LOAD",
                null,
                this,
                Radio178967_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178967_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be
     * separate objects, and stores the mode name, e.g. "SHUFFLE", under PLAYLIST_MODE with a
     * synchronous commit.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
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
        // A null or empty message changes the mode without a toast, as the options-menu entries
        // do.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and on the local list, then stores its name under
     * REPEAT_MODE with a synchronous commit.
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
     * Show confirmation dialog with Ok and Cancel buttons.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)         // Set Ok button
                .setNegativeButton(android.R.string.cancel, clickListener)     // Set Cancel button
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update UI visibility of play and pause buttons based on playback state.
     * @param playing true if media is playing, false if paused or stopped
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistInService();
        // play button not showing while playing
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        // pause button only showing while playing
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the cache service gives for it exists.
     */
    private boolean isCachedFilePresent(String cachePath) {
        return cacheService != null && cachePath != null && cachePath.length() > 0
                && new File(cacheService.getCachePath(cachePath)).exists();
    }

    /**
     * A null url never counts as new, so live items without a uri skip the remote fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of the sound chain on newer Android versions. After OK, the system settings
     * screen opens with request code 50, and onActivityResult continues the chain.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Store pending request details
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        // Show confirmation dialog
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // User chose Ok, launch settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.LanmeVel"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User canceled
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            }
        );
    }

    /**
     * Hand the service the new playlist, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist(); // the one the service plays
            if (audioPlaylist != null) {
                // When the service already holds newPlaylist itself, the index mapping is skipped
                // and only the player state is copied.
                if (audioPlaylist != newPlaylist) {
                    // A list that is not the same as the service's current one leaves the service
                    // untouched.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri, e.g. a track that moved from index 2 to 5 is
                    // found at 5.
                    int serviceIndex = audioPlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                            || audioPlaylist.getItem(serviceIndex) == null
                            || !audioPlaylist.getItem(serviceIndex).isSameAs(audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // try to find the item in the new playlist
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        } else serviceIndex = -1;
                    }
                    // An index that is not valid in the new list leaves that list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(serviceIndex)) newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The playback state is copied even when the service already holds the same
                // object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the single reused toast just receives new text.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Save the selected item as the ringtone, notification or alarm sound.
     * @param position Position of the selected item in the playlist
     * @param type 1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setAsSoundForItem(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream can't be set
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // set as ringtone, only if not using a "Wi-Fi only" device.
        if (!hasTelephony() && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Let the service do the saving
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item); // parcelable
        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The time view is looked up on first use and kept.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Start playback of the track at the given position.
     * @param position Position of the track in the playlist
     */
    private void playTrackAt(int position) {
        // Update playlist position
        if (playlist != null) playlist.setCurrentIndex(position);

        // Validate track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Start AudioService
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
            startService(intent);

            // onStop or a track change may leave a stale title view, so the next title update
            // looks it up again.
            trackTitleView = null; // ensure setTrackTitle() looks the view up again
            // If the service is not bound, the play intent is also used to bind;
            // onServiceConnected then updates the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is always stored in statusText, even when the view is missing, so it is saved and
     * can be shown later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only 1, 2 and 4 are valid, matching the types setAsSoundForItem receives; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeRes;
        if (soundType != 4) {
            switch (soundType) {
                case 1: typeRes = R.string.ringtone; break;
                case 2: typeRes = R.string.notification_sound; break;
                default: throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            typeRes = R.string.alarm_sound;
        }
        return getString(typeRes);
    }

    /*
     * Build a name for events from the lower-cased activity type.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Start the playlist manager service to expand the playlist in the background.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.LanmeVel.Radio178967.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio178967_PlaylistManager.class);

        Playlist.PlaylistBuilder unifiedBuilder = new Playlist.PlaylistBuilder(this);
        unifiedBuilder.id = "Radio178967/radio_playlist_12";
        unifiedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        unifiedBuilder.shuffleMode = resolvePlaylistMode();
        unifiedBuilder.repeatMode = Playlist.RepeatMode.OFF;
        unifiedBuilder.ownerClassName = getClass().getName();
        // This must run before startService, because the manager takes its playlist from this
        // static slot.
        Radio178967_PlaylistManager.setCurrentPlaylist(unifiedBuilder.build());

        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178967_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178967_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178967_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178967_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178967_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Refresh and optionally reinitialize the track list in the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // Initialize adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio178967));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) a.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Handle auto-play request
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service has a pending track, is stopped, or is
                // paused on a different list. The flags are cleared either way.
                if (audioService.isPreparing() || audioService.getState() == AudioService.PlaybackState.Stopped
                        || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;

            } else if (autoPlayOnStart) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.getState() == AudioService.PlaybackState.Stopped
                        || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }

                autoPlayOnStart = false;
            }

        }
    }

    /**
     * @return music player preferences
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolve the shuffle mode; defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Restore the list scroll position from SharedPreferences.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Save the list scroll position and playlist state to SharedPreferences.
     */
    private void saveListState() {
        if (layoutManager == null) return;
        // Get first visible item index
        final int index0 = layoutManager.findFirstCompletelyVisibleItemPosition();
        // No completely visible item
        boolean atTop = (index0 == RecyclerView.NO_POSITION);

        // Save scroll position to preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", atTop ? 0 : index0);
                // Save playlist state
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit(); // synchronous write
            }
        }
    }

    /**
     * Check if AudioService is connected and holds this activity's playlist.
     * @return true if the service is connected and its playlist matches
     */
    private boolean isPlaylistInService() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Check if the device can write system settings (required for ringtones).
     * @return true if permission is granted or not needed (Android <6.0)
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Check if the device has telephony (phone calls).
     * @return true if telephony exists
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Check if external storage is mounted.
     * @return true if external storage is available
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start the refresh animation while the playlist is loading.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the title, time and play/pause buttons from the service state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistInService()) {
            if (audioService.hasTrack()) {
                // The title is only set here when the title view has not been cached yet, i.e. on
                // first use or after onStop or playTrackAt dropped it; otherwise broadcasts keep
                // it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                // Removing before posting keeps at most one pending progress update.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Save the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                        "com.LanmeVel.Radio178967.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio178967_PlaylistManager.class);
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178967_playlist.json");

        Radio178967_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Builds the per-track menu: the group id names the action and the item id carries the
     * playlist position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // prepare context menu for the track
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // group ID identifies the action, item ID is the position
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setAsSoundForItem makes
            // later.
            if (ringtoneAllowed && hasTelephony())     // not for wifi-only devices
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) return;
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the playlist
     * position.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // -1 means the header was clicked
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // The item is stored and progress dialog 3 is shown; onPrepareDialog starts the fetch for
        // it.
        if (groupId == 6) { // Track info display
            if (playlist != null) {
                AudioItem item0 = playlist.getItem(position);
                if (item0 != null) {
                    pendingTrackInfoItem = item0;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 run the sound chain: WRITE_SETTINGS first when it is missing, then the
            // storage permission, then setAsSoundForItem.
            case 1:
                if (ringtoneAllowed) {
                    // Check WRITE_SETTINGS permission for Android 6.0+
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    // Check WRITE_SETTINGS permission for Android 6.0+
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    // Check WRITE_SETTINGS permission for Android 6.0+
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            // Shares the row's description, or the station name when the description is empty;
            // missing playlists or items give a toast instead.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // prepare a message with the track of the context menu item
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }
                break;

            // Downloads the item and then plays it: a PLAY PendingIntent, carrying the playlist id
            // and a LOAD PendingIntent to rebuild the list if the process was restarted, is handed
            // to the cache download. Each PendingIntent gets its own request code from
            // RequestCodes.next.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item0 = playlist.getItem(position);
                    if (item0 != null && item0.isDownloadable() && !item0.type.isLive()) {
                        int playbackRequestCodeNext = RequestCodes.next();
                        Playlist playlist0 = playlist;
                        String trackTitle = item0.title;
                        Intent playIntent = new Intent(
                                "com.LanmeVel.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (playlist0 != null) playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlist0.id);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178967_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", trackTitle);
                        }
                        // For reloading the playlist if the process was killed:
                        Intent loadIntent =
                                Radio178967_PlaylistManager.createLoadIntent(this, "Radio178967_playlist.json");
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playAction = PendingIntent.getService(
                            this,
                            playbackRequestCodeNext,
                            playIntent,
                            0);

                        if (playAction != null) {
                            // download the audio file and play it
                            if (cacheService != null) {
                                cacheService.download(item0.uri, false, true, playAction);
                            } else {
                                Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", item0.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", playAction);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; live and non-downloadable items are ignored.
            case 12: // download only
                if (playlist != null) {
                    AudioItem item0 = playlist.getItem(position);
                    if (item0 != null && item0.isDownloadable() && !item0.type.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", item0.uri);
                            intent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(item0.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item0 = playlist.getItem(position);
                    if (item0 != null) cacheService.cancelDownload(item0.uri);
                }
                break;
            // Both groups start playback at the position.
            case 14:
            case 15:
                playTrackAt(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this list and the row is its current
            // track.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resetting the current track first stops the service; any other track has its stored
            // progress zeroed in the cache. The rows are redrawn only when a reset happened.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    } else if (cacheService != null) {
                        // progress is stored even if not playing
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem item0 = playlist.getItem(position);
                    if (item0 != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", item0.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item0.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Reconciles cache entries with the playlist on a background thread and reports whether
     * anything changed; the rows are redrawn afterwards. It reads the activity through radio.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio178967 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist list = radio.playlist;
            boolean changed = false;
            if (list != null && radio.cacheService != null) {
                // keep says whether storage can hold kept files; download says whether queued
                // downloads may start now.
                final boolean keep = NetworkState.isStorageAvailable();
                final boolean download = NetworkState.isDownloadAllowed();
                // With a bound service, playing-state statuses are also kept in line with what the
                // service plays.
                if (radio.audioService != null) {
                    boolean matches = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no row of this list counts as current.
                    AudioItem currentItem = matches ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (radio.cacheService.containsItem(path)) {
                                CacheItem cacheItem = radio.cacheService.getItem(path);
                                // A kept file loses its flag when storage is unavailable or the
                                // file is gone.
                                if (cacheItem.flagged) {
                                    // kept file missing or not to be kept
                                    if (!(keep && radio.isCachedFilePresent(cacheItem.fileName))) {
                                        radio.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(path, true);
                                    } else {
                                        radio.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when allowed and only for
                                // downloadable, non-live items.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!matches || !current)) {
                                    radio.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state its status is left alone.
                            if (matches && current) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    newState = radio.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.cacheService.setItemStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (radio.cacheService.containsItem(path)) {
                                CacheItem cacheItem = radio.cacheService.getItem(path);
                                if (cacheItem.flagged) {
                                    if (keep && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keep && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(path, true);
                                    } else {
                                        radio.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result decides in onPostExecute whether the list is redrawn.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache does not redraw the rows.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                final RecyclerView.Adapter<?> adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls; any broadcast arriving while the service
     * plays a different list is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistInService()) return;

            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title, switches to the pause button, stops the
                    // blinker and resets the time to 0:00.
                    case Preparing:
                        // Update track title when preparing
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true); // Hide play, show pause
                        // Stop blinking and show time text
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and time, shows play and blanks the title unless
                    // it is already the no_track text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                        // Reset seek bar
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false); // Show play, hide pause
                        // Stop blinking and show time text
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes from the service, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true); // Hide play, show pause
                        // Stop blinking and show time text
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false); // Show play, hide pause
                        // Start blinking
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Notify adapter to update playback indicator
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                       statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and is synced to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handle PlaylistManager broadcasts (e.g., playlist loaded or expanded).
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();

            if ("com.LanmeVel.Radio178967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matches is true when there is no service, the service has no list, or its list
                // isSameAs the activity's list before the swap; e.g. a service playing another
                // station gives false.
                boolean matches = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                // The rebuilt list gets repeat OFF and the resolved shuffle mode, and a null
                // result leaves everything unchanged.
                Playlist rebuiltPlaylist = Radio178967_PlaylistManager.getCurrentPlaylist();
                if (rebuiltPlaylist != null) {
                    playlist = rebuiltPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved right away through the manager.
                    savePlaylist();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A service paused on this list starts the blink, as in onServiceConnected.
                    if (audioService != null && isPlaylistInService()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start(); // blink while paused
                        }
                    }
                }

            } else if ("com.LanmeVel.Radio178967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.LanmeVel.Radio178967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist rebuiltPlaylist = Radio178967_PlaylistManager.getCurrentPlaylist();
                if (rebuiltPlaylist != null) {
                    playlist = rebuiltPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.LanmeVel.Radio178967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.LanmeVel.Radio178967.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status is acted on, by stopping the refresh animation;
                // the status string must name a PlaylistStatus constant or valueOf throws.
                String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Ignore other statuses
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the success and error results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Handle SetRingtoneService broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set successfully
            } else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
