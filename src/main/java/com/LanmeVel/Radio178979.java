/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a play, pause and stop bar, a context menu for each track and a track-info
 * dialog. onCreate either builds the playlist from resource arrays or asks
 * Radio178979_PlaylistManager to load or expand it. The manager answers with local broadcasts,
 * which PlaylistManagerReceiver handles by adopting the manager's current playlist, reconciling it
 * with the service and redrawing the list. onStart binds the audio service and registers three
 * receivers, and onStop undoes both and saves an expandable playlist, so any code that touches
 * audioService must allow for it being null. Playback commands reach the service as intents, and
 * its state broadcasts update the buttons, title and elapsed time, while setting a track as a
 * sound passes through a write-settings check and a storage permission request whose pending state
 * is kept in fields that survive recreation.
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
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so list rows and buttons all route into the methods below.
 */
public class Radio178979 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {
    private static boolean setupDone = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether this
     * activity can reach a parent screen under the "material" theme key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they only
     * hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays -1 until onCreate reads the default display's rotation, and stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * being recreated for a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed; start and stop of the refresh animation expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh animation that came before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved in the instance state so a recreated
     * activity shows the spinner again.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists
     * that the playlist manager expands.
     */
    private boolean needRefreshAction;

    /**
     * 1, 2 or 3 selects ringtone, notification or alarm sound, matching the context menu group
     * ids; -1 means no request is pending. It is cleared together with pendingRingtoneTrack after
     * each attempt, and both are saved so they survive recreation while a permission screen is in
     * front.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound while a permission is requested; -1
     * when none.
     */
    private int pendingRingtoneTrack = -1;

    /**
     * True while the track-info dialog (id 2) is on screen; its OK button and cancel listener
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for id 2 and filled by onPrepareDialog; onSaveInstanceState reads
     * its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text; captured in onSaveInstanceState, applied after
     * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The dialog's contents are held in fields rather than views so onSaveInstanceState can store
     * them and a recreated activity can show the same info again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is saved as a
     * Parcelable, and onCreate treats its presence as pending track info.
     */
    AudioItem trackInfoItem;

    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by each result path.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI that is compared in differsFromLastBadHtml: a live item whose URI equals it skips the
     * remote lookup and shows empty listener stats. volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Radio178979_PlaylistManager must load
     * or expand; it turns on the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; the first point where both the
     * playlist and the service exist plays track 0 if the service is idle, then clears it.
     */
    private boolean autoStartPending;

    // 'File Saving' menu

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    // Toolbar colors

    private int controlsBackgroundColor;
    /**
     * Defaults that applyThemeColors replaces when the toolbar theme or swatch supplies a color.
     */
    private int textColor = 0xdfffffff;
    /**
     * Derived from textColor through the theme's secondary color in applyThemeColors.
     */
    private int tintColor = 0xdfffffff;

    // Controls

    private boolean audioServiceBound;
    private boolean cacheServiceBound;
    /**
     * Marks a bind request that has not connected yet, so onStart does not bind twice and onStop
     * still unbinds a request that never connected.
     */
    private boolean bindPending = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Handle certain broadcasts from Service

    private AudioServiceReceiver audioServiceReceiver;

    // Handle certain broadcasts from SetRingtoneService

    private SetRingtoneReceiver ringtoneReceiver;

    // Handle certain broadcasts from PlaylistManager

    private PlaylistManagerReceiver playlistReceiver;

    // Long-running tasks

    private CacheSyncTask cacheSyncTask;

    // The playlist

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundTask pendingLoader;

    /**
     * Passed to AppUtils.getStationName to build the share text when no track text can be made.
     */
    int stationId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // The AudioService handles actual playback and broadcasts
    // information about playback events

    private AudioService audioService;
    /**
     * Connection callbacks for AudioService; on connect, the service's playlist and this
     * activity's playlist are reconciled before any pending auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the code below checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            audioServiceBound = true;

            // Runs before reconciliation; it returns at once unless the service is already on a
            // playlist that isSameAs this one.
            updatePlaybackUi();

            // A paused service playing this playlist makes the elapsed time blink, matching what
            // the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that is the same as ours, its
            // instance is adopted so both sides share one current index and state; if the
            // service's playlist is empty or null, ours is handed over instead. A non-empty,
            // different service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Idle means nothing is playing, or the service is paused on another playlist. For
                // example, paused on this same playlist is not idle, so a pending auto-play does
                // not restart it.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the launch intent takes priority over auto-start; both
                // are cleared here so refreshPlaylistView does not replay them later.
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };
    /**
     * On connect the cache service is first switched to the shared audio cache file and then loads
     * this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            cacheService.switchCache("audio_cache.dat");

            cacheService.loadCache("Radio178979_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A disconnect also drops any pending loader.
            pendingLoader = null;
        }
    };

    // Cache status

    private AudioCacheService cacheService;

    /**
     * Track index from the "AutoPlayTrack" launch extra, read only when there is no saved state;
     * -1 means none. It is consumed by whichever of onServiceConnected or refreshPlaylistView
     * first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;

    // controls and state

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Makes the elapsed time blink while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread's looper; the info callbacks use it to touch dialogs from the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Refreshes the elapsed time and seek bar from the service's position and reschedules itself
     * every 1000 ms only while the service is playing, so the chain ends by itself on pause or
     * stop. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar when it exists, otherwise on the time view,
                        // which is why onStop removes the callback from both views.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int p = audioService.getPosition();
                if (p != -1) {
                    setCurrentTimeText(TimeFormatter.format(p));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sets up the controls and list, restores saved state, works out auto-play, then either starts
     * a playlist load, builds the playlist from resources, or waits for a load already running in
     * the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio178979_activity_title);

        // The stub is replaced by the radio controls layout; with NO_ID the inflated view keeps
        // the id from its own layout, and if inflation yields nothing the stub is hidden.
        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(View.NO_ID);
            View musicControls = audioControls.inflate();
            if (musicControls == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only once and every use checks for null, because the inflated
        // controls need not contain all of them.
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list rows do not change the RecyclerView's own size, so it can skip relayout of
        // itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state shows the info dialog was open or a lookup was in
        // progress; it later forces a fresh playlist load instead of accepting a day-old one.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            // The key must stay the same as the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text through setTrackTitle both redraws it and keeps statusText
            // set for the next save.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            // -1 defaults keep "no pending request" when the bundle predates these keys.
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingRingtoneTrack = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        // Auto-play only on a fresh launch: with saved state the index is -1. A launch from a
        // notification sets no auto-start, so opening the app from playback controls does not
        // restart playback; for example "AutoPlayTrack" 2 on a fresh launch plays track 2.
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrackIndex = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded through it and a plain one is
        // built right here; when it is already loading, the result will arrive as a broadcast once
        // onStart registers the receiver.
        if (!Radio178979_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Radio178979_track_types,
                                                       R.array.Radio178979_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Only accept a day-old playlist when no track info is pending
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A plain playlist comes from four parallel resource arrays and gets the fixed id
                // used elsewhere, so isSameAs can match it with the one the service holds.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178979/radio_playlist_50";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio178979_track_files, R.array.Radio178979_track_titles,
                        R.array.Radio178979_track_descriptions, R.array.Radio178979_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter at once, since no broadcast will follow for a playlist built
                // here.
                refreshPlaylistView();
            }
        }
        else {
            // A recreated activity keeps the restored expandable flag; only a fresh one computes
            // it again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio178979_track_types,
                        R.array.Radio178979_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expansion already in progress; if the menu does not exist
            // yet, progressPending carries the request.
            if (Radio178979_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        // Find the current rotation

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null here, in which case the rotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Works out the text and tint colors and applies the text color to the play, pause and stop
     * icons, the title and the time. With -1 the color is read from the toolbar_theme attribute;
     * if that attribute resolves to 0, textColor keeps its current value.
     */
    private void applyThemeColors(int highlightColor) {
        if (highlightColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = highlightColor;
            }
        }
        else {
            textColor = highlightColor;
        }

        // tintColor starts as textColor and is replaced by the theme's secondary color when a
        // toolbar theme exists.
        tintColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        // Apply toolbar text color to selected controls

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls to the index stored by saveListPosition in this activity's private preferences; 0
     * when nothing has been stored.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, for example mid-scroll on
     * a tall row), plus the playlist's playback state name and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeInMillis; 0 is passed when track info is pending. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadPlaylistIntent = new Intent("com.LanmeVel.Radio178979.PlaylistManager.action.LOAD",
                null, this, Radio178979_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178979_playlist.json");
        loadPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * Moves the playlist cursor to index, then, only if the adapter has an item there and the
     * service exists, hands the playlist to the service and sends a play intent. Without an
     * adapter item or a service, only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent message = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            message.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
            // startService delivers the play action with the track index; binding alone would not
            // send the action.
            startService(message);

            // Clearing the cached view makes updatePlaybackUi set the title from the service
            // again, because it only sets the title when this reference is null.
            trackTitleView = null;

            // When not yet bound, a bind is started and the UI is refreshed later by
            // onServiceConnected instead of here.
            if (!audioServiceBound) {
                bindPending = true;
                bindService(message, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The view is looked up on first use; onStop does not clear it, so later calls reuse it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is kept even when no view exists, so onSaveInstanceState can restore the text
     * after recreation.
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
     * Builds "title (artist, album, year)" using only the non-empty parts, adds the URI for remote
     * items, and falls back to the bare URI when there is no title. For example title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)"; a remote item also gets a space and its URI
     * appended.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        title += hasAlbum ? ", " + album : "";
                        title += hasYear ? ", " + year : "";
                    } else if (hasAlbum) {
                        title += album;
                        title += hasYear ? ", " + year : "";
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty one stays empty.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * One Toast is kept and its text replaced, so a quick series of messages updates one toast
     * instead of queueing many.
     */
    private Toast toast = null;
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A named preferences store, separate from the activity's own preferences used for the list
     * position; the shuffle and repeat modes are written here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The mode is set on both the local playlist and the service's playlist because they can be
     * different objects; it is then persisted under "PLAYLIST_MODE" and, when a message is given,
     * shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same precedence as the shuffle mode: local playlist, then the service's playlist, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode
                : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                : Playlist.RepeatMode.OFF;
    }

    /**
     * The service is told through its setter while the local playlist field is set directly, then
     * the mode is persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts the manager's EXPAND action from the resource arrays and asks it to save the result
     * to the playlist file. The manager's current playlist is first set to an empty playlist with
     * this playlist's id and modes. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.LanmeVel.Radio178979.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio178979_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id must match the one used in onCreate so the expanded playlist isSameAs the one the
        // service may be playing.
        builder.id = "Radio178979/radio_playlist_50";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio178979_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio178979_track_files);
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio178979_track_titles);
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio178979_track_descriptions);
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio178979_track_types);

        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178979_playlist.json");
        expandPlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter and restores the scroll position, then starts any pending
     * auto-play. Here a track is played only when the service is preparing, or paused on another
     * playlist; a stopped service does not qualify, unlike in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio178979));
        } else {
            PlaylistAdapter a = ( (PlaylistAdapter) recyclerView.getAdapter() );
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // The position is restored after the adapter is set, so scrollToPosition applies to the
        // new rows.
        restoreListPosition();

        // Auto-play is handled only once both the playlist and the service exist; otherwise the
        // flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (  audioService.isPaused()
                           && !isSame )
                ) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoStartPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing()
                        || (audioService.isPaused()
                        && !isSame)
                    ) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whatever the playback state;
     * the name does not require actual playback.
     */
    private boolean isPlayingThisPlaylist() {
        return    audioService != null
               && playlist != null
               && playlist.isSameAs(audioService.getPlaylist())
        ;
    }

    /**
     * From API 23 writing system settings needs a separate grant; older versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * No telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, then, if storage permission is missing, either explains first or asks
     * directly; the answer arrives in onRequestPermissionsResult with permCode as the request
     * code. With permission already granted the sound is set at once and the pending fields are
     * cleared.
     */
    private void requestStoragePermissionThenSet(int permCode, int trIdx) {
        permissionRequestCode = permCode;
        pendingRingtoneTrack = trIdx;
        if (    ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
        ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored field as request code, which still holds
                                        // permCode unless the user dismissed an earlier dialog.
                                        ActivityCompat.requestPermissions(Radio178979.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permCode);
            }
        }
        else {
            // Codes map to sound types: 1 ringtone, 2 notification, 3 alarm; any other code sets
            // nothing.
            switch (permCode) {
                case 1:
                    setTrackAsSound(trIdx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trIdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trIdx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Records the request and offers to open the system write-settings screen with request code
     * 50; onActivityResult then checks the grant and moves on to the storage step.
     */
    private void requestWriteSettingsPermission(int permCode, int trIdx) {
        permissionRequestCode = permCode;
        pendingRingtoneTrack = trIdx;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package named in this URI.
                                intent.setData(Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside touches.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the index is valid,
     * the item is not live, and, for a ringtone, the device has telephony. Then SetRingtoneService
     * gets the item, the playlist folder and the type. Each failed check shows a long toast and
     * stops.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException, and every caller here passes one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Without a menu item yet, the request is parked in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also drops any parked request so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Forces the time visible after stopping, so blinking never leaves it hidden; it does nothing
     * while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily and reset to 0 along with the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play in
     * every other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs title, time and buttons with the service, but only when it is on this playlist. The
     * title is set only when no title view is cached, which happens after onStop or playTrack
     * clear it, so a title set by a broadcast is not overwritten.
     */
    private void updatePlaybackUi() {
        if (audioService == null || ! isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getCurrentTitle());
            }
            int p = audioService.getPosition();
            setCurrentTimeText(p != -1 ? TimeFormatter.format(p) : "0:00");

            // Removing the callback before posting keeps a single ticker chain even when this
            // method runs several times.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager takes the playlist through its static current-playlist slot, which must be set
     * before the SAVE action is started.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.LanmeVel.Radio178979.PlaylistManager.action.SAVE",
                null, this, Radio178979_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178979_playlist.json");

        Radio178979_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    // Brings the service's current track over to the freshly loaded playlist
    private void syncPlaylist(Playlist upd) {
        // When the service holds another instance of the same playlist, its current track is
        // carried into upd, first by index and, if that index does not match the service's current
        // item, by finding that item by identity and then by URI. For example, a current item
        // moved from index 4 to 2 ends up as upd's current index 2. A different playlist makes the
        // method return without changing the service.
        if (audioService != null && upd != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (svcPlaylist != playlist) {
                    if (! svcPlaylist.isSameAs(upd)) {
                        return;
                    }
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    if (    svcIndex == -1
                        ||  svcPlaylist.getItem(svcIndex) == null
                        ||  ! svcPlaylist.getItem(svcIndex).isSameAs(audioService.getCurrentItem()) ) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            svcIndex = upd.indexOf(selectedItem);
                            if (svcIndex == -1) {
                                svcIndex = upd.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }

                    if (upd.isValidIndex(svcIndex)) {
                        upd.setCurrentIndex(svcIndex);
                    }
                }
                // The playback state is copied even when the service holds our own instance, so
                // the new playlist reports the same state.
                upd.playbackState = audioService.getState();
            }
            // The updated playlist becomes the service's playlist from here on.
            audioService.setPlaylist(upd);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or a non-empty key; otherwise checks that the file at
     * the cache path for the key exists on disk.
     */
    private boolean cacheFileExists(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getCachePath(key)).exists();
    }

    /**
     * Loads the content ad again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    // PlaylistAdapter.ItemClickListener methods

    @Override
    public final void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Routes control clicks by view id. Play sends the playlist's current index (0 without a
     * playlist); prev and next go to the service when it is on this playlist, otherwise they only
     * move the local cursor and redraw the list; shuffle toggles and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play intent so the service plays from
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click turns it to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

// CONTEXT MENU

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Menu entries use the group id as the action and the item id as the track index, which
        // onContextItemSelected reads back. The track-info entry appears only when the item
        // exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an entry not added by this class and goes
        // to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Each group id selects an action on the track at index; the cases cover cache downloads,
        // playback of one track, sound setting, sharing and track info.
        switch (item.getGroupId()) {
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (   audioItem != null
                            && audioItem.isDownloadable()
                            && ! audioItem.type.isLive()
                            ) {
                        // Without a bound cache service, an intent starts AudioCacheService to
                        // download; with one, the call goes to it directly.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (   audioItem != null ) {
                            cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ( audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (   audioItem != null
                        && audioItem.isDownloadable()
                        && ! audioItem.type.isLive()
                        ) {

                        // Separate request codes from RequestCodes.next() keep the two
                        // PendingIntents below distinct, since intents that differ only in extras
                        // would otherwise match the same PendingIntent.
                        int requestCodePlay = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playCachedFileIntent = new Intent("com.LanmeVel.audio.action.PLAY", null,
                                this, AudioService.class);
                        playCachedFileIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
                        playCachedFileIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playCachedFileIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playCachedFileIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio178979_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playCachedFileIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that loads this playlist file,
                        // so the playback side can load the playlist by itself.
                        Intent loadPlaylistIntent = Radio178979_PlaylistManager.createLoadIntent(this,
                                "Radio178979_playlist.json");
                        playCachedFileIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playCachedFile = PendingIntent.getService(this,
                                requestCodePlay,
                                playCachedFileIntent,
                                0);

                        // The download is asked to run the play PendingIntent when done; if no
                        // PendingIntent could be made, an error toast is shown instead.
                        if (playCachedFile != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playCachedFile);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", playCachedFile);
                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 18:
                // If the index is the current track of this playlist on the service, playback
                // stops and the cached progress resets to 0; for any other track only the progress
                // resets, and only with a cache service. The list is redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isSame =   playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);
                    if (isSame) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the track the service is currently on in this
                    // playlist; other rows are ignored.
                    boolean isSame =   playlist.isSameAs(audioService.getPlaylist())
                                       && playlist.isCurrentIndex(index);
                    if (isSame) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSame =   playlist.isSameAs(audioService.getPlaylist())
                                       && playlist.isCurrentIndex(index);
                    if (isSame) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 1:
                // Sound setting first checks the write-settings grant; without it the settings
                // screen is offered, and the storage permission step follows in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An empty text from formatNowPlaying is replaced by the station name
                            // so the shared text is never empty.
                            String nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getStationName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Showing the progress dialog starts the lookup, because onPrepareDialog
                        // for id 3 launches the task.
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // OPTIONS MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Configures the share and refresh items and then defers to the base activity's own menu
        // handling.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a spinner request made before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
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
     * Handles the options menu. Shuffle items change the mode but leave handled false, so the
     * superclass also sees them; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // With a track on the service, the text uses its title unless that title is the
                // no_track text, and appends the URI for remote items; otherwise the playlist's
                // current item is formatted. Either way an empty result falls back to the station
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null
                            && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))
                            ) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled
                ? handled
                : super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen; when the grant now exists and a request is
        // pending, it moves on to the storage permission, otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneTrack != -1) {
                    requestStoragePermissionThenSet(permissionRequestCode, pendingRingtoneTrack);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the pending track as a sound when the first result is a grant; the
        // pending fields are cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back; the scroll offset is captured only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Storing the item being looked up lets onCreate see that a lookup was in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingRingtoneTrack);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Remember UI position

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        configChanging = false;
    }

    /**
     * Binds the audio service unless bound or already binding, and registers each receiver only
     * when its field is null, so a repeated onStart does not register twice; onStop clears the
     * fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (! audioServiceBound && ! bindPending) {
            bindPending = true;
            Intent getPlaybackStateIntent = new Intent("com.LanmeVel.audio.action.START",
                    null, this, AudioService.class);
            getPlaybackStateIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection then
            // reconciles playlists in onServiceConnected.
            bindService(getPlaybackStateIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.Radio178979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio178979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio178979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LanmeVel.Radio178979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LanmeVel.Radio178979.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually returns at once, because the service only connects later.
        updatePlaybackUi();
    }

    /**
     * After coming back, an expandable playlist is expanded again if the manager's status says
     * EXPANDED, or reloaded with a one-day age limit if it says SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio178979_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers and stops the ticker, so no callback reaches views while
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio178979_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService was already called for it.
        if (audioServiceBound || bindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            // The ticker may be posted on either view, so it is removed from both.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cleared so the next updatePlaybackUi resets the title from the service and the seek bar
        // is looked up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup and stops the blinker before the base class tears down; the
     * service reference is dropped so no later callback uses it.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * A background of -1 leaves the controls bar color unchanged; the text color is passed on,
     * where -1 again means taking it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            controlsBackgroundColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(text);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178979_activity_title);
    }

    /**
     * Gives "radio_event" from the lower-cased type name.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * For id 2, fills the info dialog from the trackInfo fields; for id 3, starts the lookup for
     * trackInfoItem that will later close the progress dialog and open id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a line and a text; all three are hidden together
                // when the field is null or empty, so empty sections leave no gaps.
                View separator = trackInfoView.findViewById(R.id.artist_heading);
                View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.album_heading);
                horizontalLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.year_heading);
                horizontalLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.description_heading);
                horizontalLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the text is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers the scroll until the new text is laid out; scrolling at
                        // once would be clamped to the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The item is copied into a final local so the callbacks below keep it even after the
            // field is cleared.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live items use the remote lookup unless their URI equals lastBadHtml, in which
                // case empty listener stats are shown at once.
                if (audioItem.type.isLive()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        RemoteInfoTask.ResultCallback remoteInfoListener = new Radio178979TrackInfoResultCallback(this, audioItem);
                        RemoteInfoTask task = new RemoteInfoTask(remoteInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                // Shared by the asset and stream lookups; it clears the task and item first, then
                // posts the dialog swap to the UI thread, since it may be called off that thread.
                TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist,
                                                       final String album, final String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // An empty title from the lookup falls back to the item's own
                                    // title; the description always comes from the item.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(streamInfoListener);
                    trackInfoTask = task;

                    try {
                        String assetName = audioItem.uri;
                        String assetFolder = playlist.folder;
                        // The asset path joins the playlist folder and the item URI: folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3", while a null or empty folder
                        // gives "a.mp3".
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + assetName : assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // A missing or unreadable asset shows the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Radio178979ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are looked up from their URI as a stream.
                StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed on the next UI loop instead
            // of staying on screen.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the lookup state at once, then on the UI thread replaces the progress dialog with the
     * filled info dialog, starting at the top of the text.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Radio178979.this.showDialog(2);
                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from the item and, when stats exist, appends the song title after a
     * blank line and builds a status, listeners, peak, max and bitrate block. Stats are compared
     * by identity with ListenerStats.empty(), so only that exact instance counts as none. Artist,
     * album and year are always cleared so values from an earlier track do not show.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {
        String shoutcast;
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = listenerStats.getSongTitle().length() > 0 ?
                    audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle() :
                    audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(listenerStats.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(listenerStats.currentListeners),
                            Integer.valueOf(listenerStats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * A null URI gives false, which makes a live item skip the remote lookup and show empty stats.
     */
    private boolean differsFromLastBadHtml(String currentUri) {
        return currentUri != null && ! currentUri.equals(lastBadHtml);
    }

    /**
     * Id 2 is the track-info dialog and id 3 an indeterminate progress dialog shown during the
     * lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running task and removes the dialog so the next
                        // showDialog(3) builds a fresh one; without a task, cancel only dismisses
                        // the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Listens for the ringtone service's result and error broadcasts; it reads the action but
     * changes no state.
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
     * keeping the old repeat and shuffle modes; a NOT_LOADED answer starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeVel.Radio178979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: false without a service or when the
                // service holds a different playlist, true when it holds the same one or none.
                boolean playlistIsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist latest = Radio178979_PlaylistManager.getCurrentPlaylist();
                if (latest != null) {
                    playlist = latest;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    // A loaded playlist is saved back at once; the expanded one is not, since the
                    // expansion request already asked the manager to save.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restores blinking when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.LanmeVel.Radio178979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.LanmeVel.Radio178979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist latest = Radio178979_PlaylistManager.getCurrentPlaylist();
                if (latest != null) {
                    playlist = latest;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            }
            else if ("com.LanmeVel.Radio178979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.LanmeVel.Radio178979.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING leads to any action, stopping the spinner.
                String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring every event while the service is
     * not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant for valueOf
                // below.
                String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        // Preparing already shows pause and a zero position, before playback
                        // begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row state indicators follow playback.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track text; a non-empty text arriving while the
                // service is stopped and a real title is showing is blanked instead. For example,
                // text "Song" after a stop with title "Old" gives an empty title.
                String t = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                if (t != null && t.length() != 0) {
                    if (    audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))
                    ) {
                        t = "";
                    }
                }
                else {
                    t = getString(R.string.no_track);
                }
                setTrackTitle(t);
            }
            else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used here
            }
            else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with files and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Radio178979 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * Walks the playlist and brings each cached item's flag and state in line with the files
         * and playback, returning whether anything changed. With a service, tracks that are not
         * current lose PLAYING or STREAMING and the current track takes the service's state;
         * without one, only flags and DOWNLOADED states are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (    currentPlaylist != null
                    && activity.cacheService != null ) {
                boolean onWifi = NetworkState.isStorageAvailable();
                boolean onMobile = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isSame ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A flagged item stays flagged only when the onWifi check holds
                                // and its file exists; a DOWNLOADED item is flagged under the same
                                // check or otherwise reset to NONE.
                                if (cacheItem.flagged) {
                                    if (!(onWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are downloaded only when the onMobile check holds
                                // and the item is downloadable and not live.
                                if (onMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLive()
                                            ) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (
                                        (state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isSameTrack)
                                ) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isSame && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // The same flag and DOWNLOADED checks as above; items that need no
                                // change are skipped with continue, so changed is set only after
                                // an update.
                                if (cacheItem.flagged) {
                                    if (onWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a completed run that changed something and while the
            // RecyclerView exists.
            if (    ! isCancelled()
                    && changed
                    && activity.recyclerView != null
                    ) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
