/*
 * Runs a radio-station list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService. Loading and expanding the playlist go to
 * Radio178985_PlaylistManager as service intents, and the results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, carries the player state over and
 * redraws the list. AudioServiceReceiver turns playback broadcasts into title, time, button and
 * blink updates. The binding and receivers are set up in onStart and undone in onStop, so UI paths
 * must cope with audioService being null. Choosing a ringtone, notification or alarm sound passes
 * through a write-settings check and a storage-permission request, and pendingRequestCode and
 * pendingTrackIndex carry that choice across the asynchronous steps.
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
import android.graphics.PorterDuff;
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
 * Serves as the click target for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshList passes this activity to the adapter for all three roles.
 */
public class Radio178985 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for the per-track context menu. Each entry is added with the track position as its
     * item id, and onContextItemSelected switches on the group. The three sound groups also serve
     * as permission request codes, so onRequestPermissionsResult and requestSoundWithPermission
     * map a result straight back to a RingtoneManager type.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the stored sound request.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;
    /**
     * Cancelled and cleared in onStop; its onPostExecute redraws only when it was not cancelled.
     */
    private Radio178985.CacheRefreshTask cacheRefreshTask;
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Set in onServiceConnected and nulled in onDestroy; it is null until the first connection, so
     * uses are guarded by null checks or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * created and registered in onStart, unregistered and nulled in onStop.
     */
    private Radio178985.AudioServiceReceiver audioServiceReceiver;
    private Radio178985.SetRingtoneReceiver setRingtoneReceiver;
    private Radio178985.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Content view of dialog 2, kept when onCreateDialog inflates it so onPrepareDialog and
     * onSaveInstanceState can reach its rows; null until that dialog is first built.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog. showTrackInfo sets them, onSaveInstanceState saves
     * them, and onCreate restores them so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved with the
     * instance state, and a restored non-null value makes onCreate treat track info as showing.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel handler and by
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;                // last bad HTML entry from a remote URL
    private boolean playlistExpandable;         // true when playlist can be expanded from a resource
    private boolean autoPlayOnStart;            // starts playing automatically when true
    private boolean retainingInstance;          // set to true when retaining the instance across a configuration change
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;           // null unless options menu is created
    private boolean startProgressWhenReady;     // if a refresh is requested before options menu is created
    /**
     * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only
     * while this is set, and the value is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be showing. Its OK and cancel handlers clear it, and
     * on recreation it makes onCreate send a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private BackgroundTask pendingLoadTask;
    /**
     * Only read as the index passed to AppUtils.getStationName for the fallback share text.
     */
    int selectedIndex = -1;
    /**
     * Sound type (a MENU_GROUP_SET_AS_* value) and track position waiting on a permission step; -1
     * in both means nothing is pending. They are set before any permission dialog appears, saved
     * across recreation, and reset to -1 on denial, cancel or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so each mode toggle updates one Toast rather than creating a new one
     * per call.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls with -1.
     */
    private int playingColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested marks a bindService call that
     * may not have connected yet. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which selections
     * onContextItemSelected acts on; with the values set here only the share and track-info
     * entries appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Holds the visibility the next blink tick will apply. Starting from false, the first tick
     * hides the time text.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips timeCurrentView between VISIBLE and INVISIBLE. stopBlinking and onStop force
     * the view back to VISIBLE after stopping the timer, so a stop never leaves the time hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it (dialog
     * removal, showing track info) run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, and only on a fresh start;
     * -1 means none. Whichever of onServiceConnected or refreshList first sees both a playlist and
     * the service uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, adopts the service's playlist when it matches this screen's own, so the list
     * reflects the service's live index and state. Otherwise it pushes this playlist to a service
     * that has none, then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder obj) {
            ServiceBinder serviceBinder = (ServiceBinder) obj;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist starts the blinking time right away,
            // matching what a Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one gets this screen's playlist. A
                // service holding a different non-empty playlist is left alone, so connecting does
                // not take over other playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's own instance means the activity, adapter and service
                    // share one Playlist object, so index changes made by the service show up in
                    // the list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Example: a service paused on this same playlist gives idle false, so
                // nothing is restarted.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent takes priority over autoPlayOnStart. Both are
                // cleared either way, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };
    /**
     * On connect, switches the cache service to the shared index file and then loads this screen's
     * own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder obj) {
            ServiceBinder serviceBinder = (ServiceBinder) obj;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            final String indexFile = "audio_cache.dat";
            audioCacheService.switchCache(indexFile);
            final String mediaFile = "Radio178985_cache.dat";
            audioCacheService.loadCache(mediaFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };
    /**
     * Reschedules itself every 1000 ms while the service reports playing, posting on seekBar when
     * it exists and otherwise on timeCurrentView. When playback stops it does not repost, so the
     * chain ends on its own. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body, so the base class's leave-hint handling does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Resumes a sound request when the user returns from the write-settings screen. If access is
     * now granted and a request is pending, it moves on to the storage-permission step; otherwise
     * the pending request is discarded. Only canWriteSettings decides, and the result code is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls, restores the track-info and refresh state, then takes one of three
     * playlist paths: wait for a load or expansion already running in the manager, ask the manager
     * to load a saved copy when the resources describe an expandable playlist, or build the
     * playlist directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio178985_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the radio controls layout; with setInflatedId(View.NO_ID) the
        // inflated view keeps the id from its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View viewStubControls = viewStub.inflate();
            if (viewStubControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if still unset. A button the layout lacks stays null and
        // gets no listener.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoredShowingTrackInfo = false;
        // The saved values let onPrepareDialog refill dialog 2 after recreation.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still in flight counts as showing track info, which later selects
            // max age 0 for the playlist load.
            if (gettingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTitleText also writes the text back into statusText, so the restored value
                // and the field stay equal.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start. After recreation the value is -1,
            // so a rotation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is armed only on a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
        // While the manager is busy, a fresh start only works out whether the playlist is
        // expandable, and the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist
        // later. After recreation the saved flags are kept. The refresh spinner starts only for an
        // expansion.
        if (Radio178985_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio178985_track_types,
                        R.array.Radio178985_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Radio178985_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio178985_track_types,
                    R.array.Radio178985_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400 seconds times 1000 gives 86,400,000 ms, which is sent as
                // MAX_AGE_MILLISECS with the load request.
                long maxAgeMillis = 86400 * 1000;       // one day (24 hours)
                // With track info showing or being fetched, a max age of 0 is sent instead of one
                // day.
                if (showingTrackInfo || restoredShowingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The id, source, modes and owner here are the same values expandPlaylist
                // uses for its playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178985/radio_playlist_54";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio178985_track_files,
                        R.array.Radio178985_track_titles,
                        R.array.Radio178985_track_descriptions,
                        R.array.Radio178985_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // refreshList then creates the adapter. With no service bound yet it only fills
                // the list, and onServiceConnected takes care of auto-play once the binding
                // arrives.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into the content slot here and again from onDelayedAdLoad.
        AdManager.loadInto(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the text color from the toolbar theme, because no
        // palette swatch exists yet.
        applyToolbarColors(-1);
    }

    /**
     * The share item is pinned to the toolbar with a share icon when shareMenuVisible is set, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set. Capturing
     * refreshMenuItem here lets a refresh requested earlier, remembered in startProgressWhenReady,
     * start its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without needRefreshAction, refreshMenuItem is set to null, so startRefreshAnimation only
        // records a deferred request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set done so the base class is consulted only for the rest. The shuffle items
     * apply the mode but leave done false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        Intent intent;

        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved before expanding; refreshList restores it when the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            done = true;
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            if (audioService != null) {
                // Stop goes to the bound service's class as a start-service command carrying the
                // service's own stop action.
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            done = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Always reports that there is no current track, whatever is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            done = true;
            break;
        // Share text is chosen in order: the service's current title plus its url when the item is
        // remote, then the playlist's current item through buildNowPlayingText, then the station
        // name. Example: a service titled no_track playing a local item gives empty text, so the
        // station-name fallback is used.
        case R.id.share:
            String artist;
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                artist = audioService.getCurrentTitle();
                // The no_track placeholder title is left out of the shared text.
                if (artist != null && artist.length() > 0 &&
                        !artist.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, artist);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                // Only remote items add their uri, separated by a space when a title was already
                // written.
                if (playingItem != null && playingItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += playingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getStationName(this, selectedIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            done = true;
            break;
        default :
            break;
        }
        // A handled item short-circuits the call to the base class.
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause and clears the flag that
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the info view from the trackInfo
     * fields, hiding the heading, divider and text of each empty field. For id 3 it starts a
     * background task that fetches info for gettingTrackInfoItem and hands the result to a
     * callback bound to this activity and that item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        // An empty title shows a fixed placeholder rather than hiding the title
                        // row.
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description rows all follow one rule: all
                // three views are shown with the text when it is non-empty, and all three are set
                // to GONE otherwise.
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
                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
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
                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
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
                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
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
                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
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
                        // The scroll is posted so it runs after this text change has had a chance
                        // to lay out. trackInfoScrollY restores the offset saved in
                        // onSaveInstanceState, or 0 for newly fetched info.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams use the remote-info task only when the url differs from
                // lastBadHtml. A url already recorded there skips the fetch and shows the dialog
                // with empty listener stats.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio178985TrackInfoResultCallback(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Radio178985TrackInfoLoadCallback callback = new Radio178985TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "radio" with uri "a.mp3" opens "radio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio178985ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }

            } else {
                // With no item to fetch, removal of the progress dialog is posted to the handler
                // instead of happening inside this prepare callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView, and both its OK and cancel paths clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * running info task. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialog = dialogBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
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
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // removeDialog drops the managed dialog, so it is not restored with the
                    // activity state. Cancelling with no task running leaves everything as it is.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * On return from stopped, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED starts a new expansion, SAVED reloads with the one-day limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio178985_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400 * 1000;       // one day (24 hours)
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads. The scroll offset is written only
     * while the info dialog is showing; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The current scroll offset is read from the live dialog view, so it is copied into
        // trackInfoScrollY as well as into the bundle.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PermissionRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three local receivers, each only if not already
     * done, then refreshes the playback UI from any service that is already connected. onStop
     * undoes every step, so the two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. Binding alone does not deliver this
            // START intent to the service's onStartCommand.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio178985.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio178985.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache refresh, unbinds, unregisters the receivers, stops the blinking and the progress
     * updater, and drops cached views so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy keeps two save or expand jobs from running
        // for the same file at once.
        if (playlistExpandable && !Radio178985_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding also covers a bind that was requested but has not connected yet; both flags
        // are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // With these views nulled, setTitleText and resetProgress look them up again. Because
        // updatePlaybackUi sets the title only when trackTitleView is null, this also makes the
        // next start read the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none: the controls keep their background, but the text and icon colors
     * are still applied again.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Play hands this playlist to the service and starts at the playlist's current index, or 0
     * with no playlist. Prev and next go through the service only when it is on this playlist;
     * otherwise they move the local current index and redraw. The shuffle indicator toggles the
     * mode, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
     * toast for each change.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    int trackIndex;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // getCurrentIndex can be -1 when nothing is selected; the value is passed to
                    // the service unchanged.
                    trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is false whenever audioService is null, so the service
                // branch never runs without a bound service.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                // The next mode is the opposite of the current one as read by getShuffleMode: the
                // playlist's mode, then the service's, then SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat mode is read from this playlist, else from the service's playlist,
                // else taken as OFF.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode
                        : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id and a MENU_GROUP_* value as its group,
     * which is how onContextItemSelected recovers the track. Nothing is added for a missing
     * playlist or an invalid position. A null item still gets a generic header and the sound and
     * share entries, but no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        int offset = 0;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, offset,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires isNotPhone to return true; notification and
                // alarm entries depend only on their own flags.
                if (ringtoneAllowed && isNotPhone()) {
                    menu.add(MENU_GROUP_SET_AS_RINGTONE, position, offset,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_SET_AS_NOTIFICATION, position, offset,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_SET_AS_ALARM, position, offset,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, position, offset,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The menu item id is the track position. The sound groups first pass the write-settings
     * check, share builds text from the chosen item, and track info opens the progress dialog
     * whose prepare step fetches the data. Groups 11 to 19 run download, cache, playback and
     * delete actions for the track. Any other group, or an id of -1, goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = true;
        if (position != -1) {
            AudioItem audioItem;
            String title;
            Intent shareIntent = null;

            switch (item.getGroupId()) {
            case MENU_GROUP_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access comes before any sound can be set. Without it the user
                    // is sent to the system screen, and onActivityResult resumes from the pending
                    // fields.
                    if (canWriteSettings()) {
                        requestSoundWithPermission(MENU_GROUP_SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_AS_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(MENU_GROUP_SET_AS_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_AS_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundWithPermission(MENU_GROUP_SET_AS_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_AS_ALARM, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getStationName(this, selectedIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case MENU_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // showDialog(3) triggers onPrepareDialog, which reads
                        // gettingTrackInfoItem, so the field has to be set first.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Queues a download of a non-live, downloadable track together with a PendingIntent
            // that plays it afterwards. The play intent carries the track index, the playlist id,
            // the manager prefix, the title when present, and a second PendingIntent that reloads
            // the saved playlist.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own RequestCodes.next() value, so the play
                        // and load intents are kept as separate PendingIntents rather than matched
                        // to one another.
                        final int requestCode = RequestCodes.next();
                        Playlist _playlist = playlist;
                        title = audioItem.title;
                        // Set up intent to play track after being downloaded
                        Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (_playlist != null) {
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", _playlist.id);
                        }
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio178985_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio178985_PlaylistManager
                                .createLoadIntent(this, "Radio178985_playlist.json");
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent to
                            // AudioCacheService with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here, and stop in group 17, act only when the service is on this playlist and
            // the chosen position is its current track; any other track is ignored. Auto-play is
            // switched off before the command is sent.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Resets the saved progress of the track to 0. When it is the service's current track,
            // playback is stopped first. Both paths need a bound audio service, and the list
            // redraws only if a reset was made.
            case 18:
                boolean done = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            done = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                done = true;
                            }
                        }

                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached file for the track, directly through the bound cache service or
            // through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Request codes are the MENU_GROUP_SET_AS_* values, so a grant maps straight to a
     * RingtoneManager type applied to pendingTrackIndex. A denial, or an empty result when the
     * request was interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case MENU_GROUP_SET_AS_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MENU_GROUP_SET_AS_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MENU_GROUP_SET_AS_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending fields are cleared whatever the outcome, including for codes handled by the
        // base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
     * remote item gets " " plus its url appended. With no title, the url alone is used. A non-empty
     * result is wrapped in listening_to; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String audioItemDescription1 = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Fields that are present are joined inside the parentheses with ", " in artist,
                // album, year order; with none present, the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                audioItemDescription1 = title;
                if (item.isRemote()) {
                    if (audioItemDescription1.length() > 0) {
                        audioItemDescription1 += " ";
                    }
                    audioItemDescription1 += item.uri;
                }
            } else {
                // With no title, the uri is used alone, so a remote item does not get its url
                // appended a second time.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    audioItemDescription1 = item.uri;
                }
            }
        }
        return audioItemDescription1.length() > 0 ? getString(R.string.listening_to, audioItemDescription1) : "";
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE; it returns false only on a device reporting PHONE_TYPE_NONE.
     */
    private boolean isNotPhone() {
        boolean notPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        notPhone = telephonyManager == null ||
                   telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return notPhone;
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean can = false;
        if (state != null && Environment.MEDIA_MOUNTED.equals(state)) {
            can = true;
        }
        return can;
    }

    /**
     * Takes the info fetched for an item. It clears the in-flight task right away, then on the UI
     * thread replaces progress dialog 3 with dialog 2 filled from the item and the stats. Artist,
     * album and year are set to empty here, so only the title, stream and description rows can
     * appear.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    String ls = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // A null stats object or the ListenerStats.empty() object gives just the item
                    // title, with no stream section.
                    if (stats != null && stats != ListenerStats.empty()) {
                        if (stats.getSongTitle().length() > 0) {
                            // A song title reported by the stream goes below the station title
                            // after a blank line, for example "Station", two line separators, then
                            // "Song".
                            title = item.title + ls + ls + stats.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        String status;
                        // Any non-zero online value shows the online status.
                        if (stats.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcastText = status + ls +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + ls +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + ls +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before a newly loaded or expanded playlist replaces the old one, copies the service's
     * current track and state into it. If the service holds some other playlist that is not the
     * same as newPlaylist, nothing changes. Example: the service is at index 4 and the item there
     * matches the playing item, so index 4 is set in the new list; if it does not match and the
     * playing item is found at 6 by uri, index 6 is used.
     */
    private void transferPlayerState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this screen's own old Playlist object, the index
                // lookup is skipped and only the playback state is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is set and its item matches what
                    // the service is playing; otherwise the playing item is looked up in the new
                    // list, first as an item and then by uri.
                    if (index == -1 || servicePlaylist.getItem(index) == null || !servicePlaylist.getItem(index).isSameAs(
                            audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached when the service's playlist is this screen's old object or is the same
                // as newPlaylist; a service with no playlist skips this copy but still receives
                // newPlaylist below.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the cached file for it
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when onStop has cleared it; the time text resets to 0:00
     * even when there is no seek bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * If the options menu has not been built yet, the request is kept in startProgressWhenReady
     * and carried out by onCreateOptionsMenu.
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
     * The deferred request is always cleared, so a later menu creation does not start an animation
     * for a refresh that is already over.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, restores the saved
     * scroll position, then runs the pending auto-play once both a playlist and a service exist.
     * autoPlayTrack is cleared only when it was set, while autoPlayOnStart is cleared every time
     * this point is reached, even if no track started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio178985));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                // playing is true here when the service is paused on another playlist; together
                // with stopped it forms the same idle test as onServiceConnected.
                boolean playing = audioService.isPaused() && !samePlaylist;
                if (stopped || playing) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean playing = audioService.isPaused() && !samePlaylist;
                if (stopped || playing) {
                    playTrack(0);
                }
            }
            // Clearing the flag here means only the first refresh with a bound service can
            // auto-play; later playlist reloads never start playback on their own.
            autoPlayOnStart = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * JSON afterwards. The result comes back as PLAYLIST_EXPANDED, or as ERROR with status
     * ERROR_EXPANDING; both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178985.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio178985_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178985/radio_playlist_54";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template playlist with id, source, modes and owner goes to the manager through this
        // static setter, not through the intent.
        Radio178985_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio178985_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio178985_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio178985_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio178985_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178985_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * Cancels an unfinished info fetch, so AsyncTask does not run its completion step on this
     * destroyed activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.LanmeVel.Radio178985.PlaylistManager.action.LOAD",
                null, this, Radio178985_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178985_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through the static setter before the service starts; the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178985.PlaylistManager.action.SAVE",
                null, this, Radio178985_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178985_playlist.json");
        Radio178985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The mode is applied to both this playlist and the service's playlist, which may be different
     * objects, and stored under PLAYLIST_MODE with a synchronous commit. A toast is shown only for
     * a non-empty prompt, so menu selections change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * The service is updated through its own setter and the local playlist directly, and the mode
     * is stored under REPEAT_MODE. A null prompt, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Named preferences file shared by the shuffle and repeat settings, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saveListPosition stored, or 0 when none was saved. An index beyond a
     * shorter new list is left to the layout manager.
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
     * A -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
     * as 0. The playback state name and current track index are stored with it when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * Sets the playlist's current index before looking up the item, then, only for a real item and
     * a bound service, hands the playlist to the service and starts playback at that position.
     * trackTitleView is cleared so updatePlaybackUi reads the new title from the service.
     */
    private void playTrack(int position) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter's item at the position decides whether to play; a position with no item does
        // nothing beyond moving the current index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the connection has not been reported yet, the same play intent is also used
                // to bind, and onServiceConnected refreshes the UI when it arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as this one according to Playlist.isSameAs,
     * whether or not anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null) {
            samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return samePlaylist;
    }

    /**
     * True for any non-null url that differs from lastBadHtml; a null url is never new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so access is taken as given.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Records the pending request first. With WRITE_EXTERNAL_STORAGE already granted it sets the
     * sound at once and clears the pending fields. Otherwise it asks for the permission, showing a
     * rationale dialog first when the system says one is due, and the grant comes back in
     * onRequestPermissionsResult under the same request code.
     */
    private void requestSoundWithPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    String []permissions = new String[1];
                                    permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    ActivityCompat.requestPermissions(Radio178985.this,
                                            permissions, pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                String []permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            switch (requestCode) {
            case MENU_GROUP_SET_AS_RINGTONE:
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION:
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_SET_AS_ALARM:
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, explains why write-settings access is needed, and on OK opens the system
     * screen for this package so onActivityResult can resume. The other button or a cancel
     * discards the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.LanmeVel"));
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, there is no playlist, the
     * position has no item, or the item is a live stream. An accepted request goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setSoundFromItem(int position, int type) {
        Intent intent;
        AudioItem audioItem;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (isNotPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Playlist _playlist = playlist;
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this playlist,
     * so playback of another playlist leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean samePlaylist = false;
        if (playing && isPlayingThisPlaylist()) {
            samePlaylist = true;
        }
        int visibility;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            visibility = (samePlaylist ? View.GONE : View.VISIBLE);
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            visibility = (samePlaylist ? View.VISIBLE : View.GONE);
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * with no_track when playback stops.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Does nothing unless the service is bound and on this playlist. While it is playing, any
     * pending progress post is removed before a new one is added, so only one update chain runs on
     * timeCurrentView.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is read from the service only when trackTitleView is null, which
                    // happens after onStop or playTrack has cleared it.
                    if (trackTitleView == null) {
                        setTitleText(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * With -1 the playing color comes from the toolbar theme's text color, and stays as it was
     * when the theme attribute is missing; otherwise the given color is used. The play, pause and
     * stop icons are tinted with it, and the title and time texts get the theme's secondary color
     * derived from it.
     */
    private void applyToolbarColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                playingColor = titleTextColor;
            }
        } else {
            playingColor = titleTextColor;
        }
        toolbarTextColor = playingColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), playingColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178985_activity_title);
    }

    /**
     * Its onReceive leaves every broadcast without effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; onReceive
     * only compares the action and changes no state.
     */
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
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the current shuffle mode, carry the player state over, redraw,
     * and point the service at the new playlist when it was on the old one or had none. LOADED
     * also saves and refreshes the playback UI; EXPANDED stops the refresh animation. NOT_LOADED
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist _playlist;
                // playing is worked out before the playlist field is replaced, so it compares the
                // service against the old playlist.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                _playlist = Radio178985_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlayerState(playlist);
                    refreshList();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                Playlist _playlist;
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                _playlist = Radio178985_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlayerState(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.LanmeVel.Radio178985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeVel.Radio178985.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * STATE_CHANGED updates the buttons, blinking, title and progress for each state and then
     * redraws the list. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before anything else, so broadcasts about another playlist's playback, or
            // any broadcast while unbound, never touch this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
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
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked on stop unless it currently shows the no_track
                    // placeholder.
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeVel.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped is blanked unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.LanmeVel.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist off the UI thread, matching each item's cache record against file
     * availability and playback, and reports whether anything changed so onPostExecute can redraw.
     * It reads the activity's fields directly, so activity must be set before execute.
     */
    final class CacheRefreshTask
            extends AsyncTask<Void, Void, Boolean> {

        Radio178985 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemLoaded = false;
            CacheItem.CacheState state;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // wifiNetwork comes from NetworkState.isStorageAvailable and decides whether a
                // cached file may stay flagged; networkAvailable comes from isDownloadAllowed and
                // decides whether queued downloads start.
                boolean wifiNetwork = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service, items are compared against
                    // AudioItem.empty() instead of a playing item.
                    AudioItem playingAudioItem = samePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String verifiedUrl = audioItem.uri;
                            boolean samePlaylistItem = audioItem.isSameAs(playingAudioItem);
                            if (activity.audioCacheService.containsItem(verifiedUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(verifiedUrl);
                                // A flagged item loses its flag when storage is not available or
                                // its file is gone. An unflagged DOWNLOADED item is flagged when
                                // its file exists and reset to NONE otherwise. Either change marks
                                // the list for redraw.
                                if (cacheItem.flagged) {
                                    if (!wifiNetwork ||
                                            !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(verifiedUrl, false);
                                        itemLoaded = true;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifiNetwork &&
                                                activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(verifiedUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(verifiedUrl,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        itemLoaded = true;
                                    }
                                }
                                state = cacheItem.state;
                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !samePlaylistItem) {
                                        activity.audioCacheService.setItemStatus(verifiedUrl,
                                                CacheItem.CacheState.STOPPED);
                                        itemLoaded = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves its record
                            // unchanged.
                            if (samePlaylist) {
                                if (samePlaylistItem) {
                                    CacheItem.CacheState cacheState = null;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            cacheState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        cacheState = CacheItem.CacheState.PAUSED;
                                    }
                                    if (cacheState != null) {
                                        activity.audioCacheService.setItemStatus(verifiedUrl, cacheState);
                                        itemLoaded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the flag and DOWNLOADED checks run;
                    // playing states and queued downloads are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String verifiedUrl = audioItem.uri;
                            if (activity.audioCacheService.containsItem(verifiedUrl)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(verifiedUrl);
                                if (cacheItem.flagged) {
                                    if (!wifiNetwork ||
                                            !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(verifiedUrl, false);
                                        itemLoaded = true;
                                    }
                                } else {
                                    CacheItem.CacheState audioCacheState = cacheItem.state;
                                    if (audioCacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifiNetwork &&
                                                activity.isCachedFileAvailable(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(verifiedUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(verifiedUrl,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        itemLoaded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return itemLoaded;
        }

        @Override
        protected final void onPostExecute(Boolean boolarg) {
            // Redraws only when the task finished without being cancelled, reported a change, and
            // the list view still exists.
            if (!isCancelled() && boolarg && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
