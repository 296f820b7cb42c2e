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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own listener three times over: it handles the control buttons through
 * View.OnClickListener, and refreshList passes this to PlaylistAdapter for both row clicks and row
 * context menus.
 */
public class Radio178973 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // GENERAL CONSTANTS
    private static boolean initialized = true;

    // STATE CONSTANTS
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    // KEYS FOR SAVED INSTANCE DATA
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key under which lastBadHtml is saved and restored, so the remembered value outlives
     * activity recreation.
     */
    private static final String LAST_BAD_7_TRACK_INFO_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * These TRACK_INFO keys store the contents of the track-info dialog in onSaveInstanceState,
     * and onCreate reads them back, so an open dialog shows the same text after a rotation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * The following three keys keep the refresh-menu state across recreation: whether the menu
     * needs a refresh item, whether the playlist comes from expandable resources, and whether a
     * progress spinner must be shown once the menu exists.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";

    // DIALOG IDS
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the showDialog/removeDialog pair. onCreateDialog builds each dialog once and
     * onPrepareDialog fills it every time it is shown; the progress dialog is removed rather than
     * dismissed so it is rebuilt on the next lookup.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // PLAYER TYPE
    private PlayerType playerType = PlayerType.STREAM;

    // POPUP MESSAGE
    private Toast toast = null;

    /**
     * Content view inflated in onCreateDialog and kept so that onPrepareDialog can fill its
     * children and onSaveInstanceState can read the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track-info dialog displays. fillTrackInfo or the TrackInfoTask
     * listener writes them and onPrepareDialog reads them; an empty or null value hides the
     * matching section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // ACCENT COLORS
    private int toolbarColor; // background
    /**
     * Start values for the tint of the control icons and the accent; updateControlColors replaces
     * both once the toolbar theme or swatch colors are known.
     */
    private int toolbarIconColor = -536870913; // controls
    private int toolbarAccentColor = -536870913; // accent

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * serviceBound becomes true only in onServiceConnected, while bindingInProgress is set before
     * each bindService call. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a connection still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; with the values set here, only the share entry and the
     * track-info entry appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Toggled on every blinker tick so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Last text passed to setTitleText. It is saved in the bundle and compared with the no_track
     * string, so a stop clears the title unless it already says there is no track.
     */
    private String statusText;

    /**
     * The receivers are created and registered in onStart and unregistered and set back to null in
     * onStop; the null check in onStart keeps a receiver from being registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Playlist on screen. When the service already holds an equal playlist, onServiceConnected
     * replaces this with the service's instance, so both share one current index and playback
     * state.
     */
    private Playlist playlist;

    /**
     * View references are looked up lazily by findViewById. onStop sets trackTitleView and seekBar
     * back to null so they are looked up again, and playTrack also clears trackTitleView to make
     * updatePlayerUi reset the title.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    // CONTROLS
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * audioCacheService stays null until cacheServiceConnection connects. Every use in this class
     * checks for null and falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private BackgroundTask cacheConnection;
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created on the main thread together with the activity, so Runnables that background-task
     * callbacks post here run their dialog and view work on the main thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private AudioService audioService;
    /**
     * A value of -1 means no explicit track. Whichever of onServiceConnected and refreshList first
     * sees both a playlist and a service uses the index and then resets it, so autoplay happens at
     * most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True on a fresh start that did not come from a notification; it asks for the first track to
     * be played when no explicit index was given, and it is cleared the same way as
     * autoPlayTrackIndex.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * The refresh action item, or null when the menu has not been created yet or the refresh item
     * was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is set.
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    // TRACK CONTEXT MENU
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Builds the string "radio_event" from the literal; callers in this class call it and discard
     * the result.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; title "Song" with only an album "B" gives "Song (B)". The text is
     * passed to the listening_to format string, and an empty text yields "" so callers can
     * substitute the station name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is present;
                // otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    nowText = title + " (";
                    if (hasArtist) {
                        nowText += artist;
                        if (hasAlbum) {
                            nowText += ", " + album;
                        }
                        if (hasYear) {
                            nowText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowText += album;
                            if (hasYear) {
                                nowText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowText += year;
                        }
                    }
                    nowText += ")";
                } else {
                    nowText = title;
                }

                // For remote items the uri follows the text after a single space, so the shared
                // message includes the stream address.
                if (audioItem.isRemote()) {
                    if (nowText.length() > 0) {
                        nowText = nowText + " ";
                    }
                    nowText = nowText + audioItem.uri;
                }
            } else {
                // Without a title, the uri alone is used. With neither, the result is an empty
                // string.
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    nowText = audioItem.uri;
                }
            }
        }

        return nowText.length() > 0 ? getString(R.string.listening_to, nowText) : "";
    }

    /**
     * Receives the AudioService from its binder and reconciles it with this activity: it refreshes
     * the controls, resumes the blink when paused, gives the service this playlist or adopts the
     * service's equal one, and finally performs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // serviceReference.get() can yield null, so later steps check audioService before
            // using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled; updatePlayerUi does nothing unless the
            // service is already playing an equal playlist.
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service holds no tracks, it receives this playlist, with autoplay
                    // turned off so it does not start on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // An equal playlist in the service replaces the local one, so the list,
                        // its highlighted row and the service work on one object; the adapter is
                        // pointed at that instance too.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Autoplay may start only when the service is stopped or is paused on a
                    // different playlist, so opening the screen never interrupts playback of this
                    // same playlist.
                    boolean mayAutoPlay = audioService.getState() == AudioService.PlaybackState.Stopped
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit index wins over autoPlayPending. Both flags are cleared whether
                    // or not playback started, so a later reconnect does not play again.
                    if (autoPlayTrackIndex >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it switches to the shared cache file and loads this
     * screen's own cache file. A disconnect clears cacheBound and cacheConnection, but
     * audioCacheService keeps its last value.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178973_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnection = null;
        }
    };


    /**
     * Receiver with an empty onReceive; the shown code does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the service's local broadcasts. Every action is ignored unless the service is
     * playing a playlist equal to this screen's, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries the name of a PlaybackState; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String stateCode = intent.getStringExtra("com.LanmeVel.extra.STATE");
                // The player-type extra is read here, but its value is not used.
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateCode);
                switch (state) {

                    // Preparing: shows the title of the new track, switches to the pause button,
                    // stops any blink with the time view left visible, and resets the seek bar and
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }

                        updatePlaybackButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Playing: updatePlayerUi restarts the once-a-second progressUpdater, and the
                    // blink stops with the time view left visible.
                    case Playing:
                        updatePlayerUi();
                        updatePlaybackButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: the play button returns and the time view starts blinking until the
                    // next state change or onStop.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped: the position resets to 0:00 and the title is cleared, unless it
                    // already shows the no_track string, which stays as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlaybackButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list rows, so the row that marks the current
                // track and its state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !(statusText.equals(
                                getString(R.string.no_track)))) {
                            titleText = "";
                        }
                    }
                }
                setTitleText(titleText);
            }

            else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitleText(errorMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * are empty, so no feedback is shown here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A load or an expansion installs the playlist it
     * produced, a failed load triggers an expansion from the resource arrays, and an expansion
     * error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeVel.Radio178973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. It is false when there is no service and true when the service
                // has no playlist yet.
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                // Repeat mode is reset to OFF for each loaded playlist, while the shuffle mode is
                // taken from getPlaylistMode, which still reads the old playlist at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager keeps the result in a static slot that is read here; a null result
                // leaves the current playlist and screen unchanged.
                Playlist newPlaylist = Radio178973_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service gets the playlist first so the current index can
                    // be carried over, then the list is redrawn from the updated object, then the
                    // playlist is written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // samePlaylist can only be true when audioService is non-null, so this call
                    // cannot reach a null service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // As in onServiceConnected, the controls and the blink are brought in line
                    // with the service for the new playlist object.
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getState() ==
                                        AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.LanmeVel.Radio178973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so it is rebuilt from the resource
                // arrays; the expansion replies with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }

            else if ("com.LanmeVel.Radio178973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded playlist, except that nothing is saved here
                // because expandPlaylist asks the manager to save after expanding; the refresh
                // spinner is hidden either way.
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio178973_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }

            else if ("com.LanmeVel.Radio178973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.LanmeVel.Radio178973.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue =
                        intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The STATUS extra is the name of a PlaylistStatus; only ERROR_EXPANDING acts,
                    // by hiding the spinner started in expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers assign the playlist field before calling, so here the field and
                // newPlaylist are the same object. Reaching the index carry-over needs the service
                // playlist to be another object but pass isSameAs().
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the track the service is on. Example: the service index points at item
                    // X but the service is playing Y; Y is at index 5 of the new playlist, so
                    // index becomes 5. indexOfUri is the fallback when indexOf finds no equal
                    // item, and an index still at -1 fails isValidIndex and leaves the new
                    // playlist's index unchanged.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so list rows show the
                // right state straight away.
                newPlaylist.playbackState = audioService.getState();
            }
            // Whenever both the service and the playlist exist, the service receives the new
            // playlist, including when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Second step of setting a sound, after write-settings access is in place. Without storage
     * permission it asks for it (through an explanation dialog when Android recommends one) and
     * onRequestPermissionsResult finishes the job. With the permission it calls setAsSound at
     * once, mapping request codes 1, 2, 3 to sound types 1, 2, 4.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        // The pending fields are stored before any dialog opens, since the permission answer
        // arrives in a separate callback that only has the request code.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time;
                                        // the dialog's negative button and a cancel both clear the
                                        // pending request.
                                        ActivityCompat.requestPermissions(
                                                Radio178973.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: request code 3 (alarm) calls setAsSound with type 4, the value
            // getSoundTypeName maps to alarm_sound.
            switch (requestCode) {
                case 1: // ringtone
                    setAsSound(index, 1);
                    break;
                case 2: // notification sound
                    setAsSound(index, 2);
                    break;
                case 3: // alarm sound
                    setAsSound(index, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. maxAgeMillisecs is passed
     * through as an extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent(
                "com.LanmeVel.Radio178973.PlaylistManager.action.LOAD",
                null,
                this,
                Radio178973_PlaylistManager.class);
        loadIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178973_playlist.json");
        loadIntent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The running track-info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so that reads see the latest write from any thread; in the shown code it
     * is restored from and saved to the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Returns false for a null uri or one equal to lastBadHtml; for live items onPrepareDialog
     * then skips the remote lookup and shows the dialog without listener statistics.
     */
    private boolean isDifferentFromLastHtml(String website) {
        // Only attempt if the url is different from the last bad one
        return website != null && !website.equals(lastBadHtml);
    }

    /**
     * Completion path for a listener-statistics lookup. It clears the task fields at once, then
     * posts to the main thread the removal of the progress dialog, the filling of the dialog
     * fields and the showing of the info dialog with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        // task is done
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Stats are compared by reference with
     * ListenerStats.empty(), and only other stats add the status text. Example: title "Station"
     * with song "Tune" becomes "Station", two line separators, then "Tune"; a non-zero online
     * value picks the online string. Artist, album and year are set to "" so those sections stay
     * hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ListenerStats stats) {
        String shoutcastText;

        if (stats != null && stats != ListenerStats.empty()) {
            String CRLF = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? audioItem.title + CRLF + CRLF + stats.getSongTitle()
                    : audioItem.title;

            shoutcastText =
                getString(stats.online != 0 ?
                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                CRLF +
                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                CRLF +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                CRLF +
                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                CRLF +
                getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity can
     * show the progress dialog again and restart the lookup; onPrepareDialog removes the dialog if
     * it is null.
     */
    AudioItem gettingTrackInfoItem;

    int currentTrackIndex = -1;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK button and cancel set it
     * false, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Builds an OK/Cancel dialog that passes one listener to both buttons, so the listener must
     * switch on the button it receives; back or an outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(String question,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, then stores its name under PLAYLIST_MODE in the shared preferences file;
     * commit writes synchronously before the toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getAppPreferences();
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
     * The service gets the repeat mode through its own setter, the local playlist through its
     * field, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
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
     * Expands the refresh action view to show progress. When the menu does not exist yet,
     * progressWhenReady records the request and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean upcoming = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            upcoming = false;
        }

        progressWhenReady = upcoming;
    }

    /**
     * Collapses the action view and drops any request recorded for a menu not yet created.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        progressWhenReady = false;
    }

    /**
     * Finishes a storage-permission request started by setSoundWithPermission, mapping codes 1, 2,
     * 3 to sound types 1, 2, 4 and using the index saved in pendingItemIndex. Denied or empty
     * results do nothing, and the pending fields are cleared in every case, including codes handed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Result of the system write-settings screen opened by requestWriteSettingsPermission under
     * code 50. If writing is now allowed, the pending request resumes with the storage-permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * First step of setting a sound when Settings.System.canWrite is false: after the user
     * confirms, it opens the system write-settings screen for this package, and onActivityResult
     * continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(
                                        Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it; null or empty text is ignored.
     */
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
     * Handles the control buttons. Play, pause and stop do nothing until the service is connected,
     * while previous and next fall back to moving the local playlist when the service is not
     * playing this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                Intent intent;
                if (audioService != null) {
                    // Play first hands the service this playlist, then starts it at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.LanmeVel.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                Intent intent;
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                Intent intent;
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                Intent intent;
                // When the service is playing this playlist, the service moves the track;
                // otherwise only the local index moves and the list is redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
            } else if (buttonId == R.id.next) {
                Intent intent;
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // The current repeat mode comes from the local playlist, else from the service's
                // playlist, else OFF. Each press moves it one step along OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                        : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Builds a row's context menu. Each entry's group id names the action and its item id is the
     * track index, which is how onContextItemSelected tells the two apart. The track-info entry is
     * added only when the row has an item, and the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                    6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                    1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                    2,
                    index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                    3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                    4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    CacheSyncTask cacheSyncTask;

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id giving the track
     * index. An id of -1 and unknown groups go to super. Groups 11 through 19 are handled here
     * too, although onCreateItemContextMenu does not add them.
     */
    @Override
    public boolean onContextItemSelected(
            MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        boolean processed = true;
        if (itemIndex != -1) {
            switch (menuItem.getGroupId()) {
                // The sound entries check write-settings access first; only when it is already
                // granted does the storage-permission step run directly.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // The share text describes the selected row; when that text is
                                // empty, the station name from AppUtils is used instead.
                                String nowText = buildNowPlayingText(audioItem);
                                if (nowText.length() == 0) {
                                    nowText = getString(
                                            R.string.listening_to, AppUtils.getStationName(
                                                    this, currentTrackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowText);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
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

                // Storing the item and calling showDialog starts the lookup, because
                // onPrepareDialog reads gettingTrackInfoItem and launches the matching task.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track through playTrack.
                case 14:
                case 15: // play track
                    playTrack(itemIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop take effect only when the row is the current index of a playlist
                // equal to the service's, so a stale menu cannot pause another track.
                case 16: // pause current track
                    if (audioService != null && playlist != null) {
                        boolean sameTrack =
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // stop current track
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Resets the saved playback position of the row to 0 in the cache service. If the
                // row is the track in use it is stopped first; the list is redrawn only when
                // something changed.
                case 18: // clear position
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemIndex);
                        boolean updateAdapter = false;
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                            }
                            updateAdapter = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                                updateAdapter = true;
                            }
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Downloads only downloadable, non-live items. Without a connected cache service,
                // an intent starts AudioCacheService with the uri and autoplay switched off.
                case 12: // download to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            Intent downloadIntent = null;
                            if (audioCacheService == null) {
                                downloadIntent = new Intent(
                                        "com.LanmeVel.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Downloads the item and hands the cache service a PendingIntent that later plays
                // this track index on AudioService. The intent carries the playlist id, the
                // manager's action prefix and a second PendingIntent that reloads the saved
                // playlist.
                case 11: // download to cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            PendingIntent autoplayIntent = null;

                            // Separate codes from RequestCodes.next() keep PendingIntents
                            // apart. With flags 0, a match on request code and an equal intent
                            // returns the existing PendingIntent and its old extras.
                            int requestCode = RequestCodes.next();
                            {
                                Playlist thisPlaylist = playlist;
                                String trackName = audioItem.title;
                                Intent notifyIntent = new Intent(
                                        "com.LanmeVel.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                notifyIntent.putExtra(
                                        "com.LanmeVel.extra.TRACK_INDEX", itemIndex);
                                notifyIntent.putExtra(
                                        "com.LanmeVel.extra.PLAYER_TYPE", 3);

                                if (thisPlaylist != null) {
                                    notifyIntent.putExtra(
                                            "com.LanmeVel.extra.PLAYLIST_ID",
                                            thisPlaylist.id);
                                }
                                String actionPrefix =
                                        Radio178973_PlaylistManager.getActionPrefix();
                                notifyIntent.putExtra(
                                        "com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                                if (trackName != null && !trackName.isEmpty()) {
                                    notifyIntent.putExtra(
                                            "com.LanmeVel.extra.TITLE", trackName);
                                }
                                Intent launchParent = Radio178973_PlaylistManager.createLoadIntent(
                                        this, "Radio178973_playlist.json");
                                // This PendingIntent takes its own code from RequestCodes.next(),
                                // separate from the one used for the play intent.
                                PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), launchParent, 0);
                                notifyIntent.putExtra(
                                        "com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                        playlistPendingIntent);
                                autoplayIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        notifyIntent,
                                        0);
                            }

                            if (autoplayIntent != null) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent =
                                        new Intent(
                                            "com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.LanmeVel.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(
                                            audioItem.uri, false, true, autoplayIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cancels an ongoing download of the row's uri; this needs a connected cache
                // service and has no intent fallback.
                case 13: // pause download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the row's cached file, through the connected service when there is one
                // or with a DELETE intent otherwise.
                case 19: // delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                    "com.LanmeVel.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    processed = super.onContextItemSelected(menuItem);
            }
        } else {
            processed = super.onContextItemSelected(menuItem);
        }

        return processed;
    }

    /**
     * A negative index is ignored; any other index goes to playTrack.
     */
    @Override
    public void onItemClick(int  index) {
        if (index < 0) {
            return;
        }
        boolean playing = false;
        playTrack(index);
        playing = true;
        if (playing) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sends the item to SetRingtoneService with its playlist folder and sound type. soundType must
     * be 1, 2 or 4, since getSoundTypeName throws for anything else. It refuses when external
     * storage is not mounted, the index is invalid or the item is a live stream.
     */
    private void setAsSound(int audioItemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(audioItemIndex) ?
                        playlist.getItem(audioItemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Only type 1 (ringtone) needs a phone radio; for example, type 2 on a
                        // device without telephony still goes ahead.
                        if (hasTelephony() || (soundType != 1)) {
                            Intent setIntent = new Intent(
                                    this, SetRingtoneService.class);
                            setIntent.putExtra(
                                    "com.LanmeVel.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra(
                                    "com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra(
                                    "com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setIntent);
                        } else {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view on first use and does nothing when the layout lacks it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the local index first so the playlist passed to the service already points at the
     * track. The item comes from the adapter, so nothing plays without an adapter or a service;
     * the play intent doubles as the bind intent when the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem =
            (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(
                    "com.LanmeVel.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the following updatePlayerUi call set the title
            // again, since it only does so when this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Refreshes the seek bar and time text from the service position and re-posts itself every
     * 1000 ms while the service is playing; a position of -1 shows 0:00. updatePlayerUi starts it,
     * and onStop removes it from both views.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState keeps
     * the latest title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int messageId = R.string.ringtone;
        switch (type) {
            case 1:
                messageId = R.string.ringtone;
                break;
            case 2:
                messageId = R.string.notification_sound;
                break;
            case 4:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * Each tick flips the time view between visible and invisible; every stop() caller in this
     * class sets the view back to visible afterwards.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Compares with isSameAs rather than by reference, so an equal playlist loaded separately
     * still counts as the one the service is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Only runs when the service is playing this playlist. The title is set only when the view
     * reference was cleared, the time shows the current position or 0:00, and any pending
     * progressUpdater is removed before one is posted, so a single update loop runs.
     */
    void updatePlayerUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTitleText(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlaybackButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button is visible only while playing this screen's playlist and the play button
     * otherwise; both are looked up lazily.
     */
    private void updatePlaybackButtons(boolean playing) {
        boolean ui = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ui) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ui) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An iconColor of -1 means the color is taken from the toolbar theme's text color, keeping the
     * previous value when there is no theme. The accent is derived from the icon color through the
     * theme's secondary color, and the play, pause and stop icons and both texts are tinted with
     * the icon color.
     */
    private void updateControlColors(int iconColor) {
        if (iconColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }
        toolbarAccentColor = toolbarIconColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the path
     * the service resolves for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, because the
     * SAVE intent carries only the filename.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.LanmeVel.Radio178973.PlaylistManager.action.SAVE",
                null,
                this,
                Radio178973_PlaylistManager.class);
        saveIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178973_playlist.json");
        Radio178973_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays: an empty playlist carrying the id, shuffle
     * mode and owner goes into the manager's static slot, and the arrays are passed by resource
     * id. The refresh spinner then runs until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.LanmeVel.Radio178973.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio178973_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio178973/radio_playlist_48";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist updatedPlaylist = playlistBuilder.build();
        Radio178973_PlaylistManager.setCurrentPlaylist(updatedPlaylist);
        expandIntent.putExtra(
                "com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio178973_track_files);
        expandIntent.putExtra(
                "com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio178973_track_titles);
        expandIntent.putExtra(
                "com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio178973_track_descriptions);
        expandIntent.putExtra(
                "com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio178973_track_types);
        expandIntent.putExtra(
                "com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178973_playlist.json");
        expandIntent.putExtra(
                "com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. The autoplay block mirrors onServiceConnected: whichever runs first with
     * both a playlist and a service consumes the request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio178973));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = false;
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only when stopped, or when paused on a
                // different playlist.
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = true;
                samePlaylist = playlist.isSameAs(
                    audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Uses a preferences file with a fixed name, so the stored shuffle and repeat modes do not
     * depend on this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the local playlist, else from the service, else SEQUENTIAL.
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
     * getPreferences is per activity class, so the scroll index is kept apart from other screens;
     * without a saved value the list scrolls to position 0.
     */
    void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index, in the same per-activity preferences that
     * restoreScrollPosition reads.
     */
    void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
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
     * Before API 23 there is no runtime write-settings check, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device with no TelephonyManager counts as having telephony; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178973_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent checker is asked about the "material" style of parent screen.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, the recycler
     * is set up before any refreshList call, and the saved state is read before the playlist
     * decision because that decision uses the restored dialog flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio178973_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout, which the later
            // findViewById calls rely on.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A progress dialog that was open also counts as a pending lookup, because its item
            // was saved.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_TRACK_INFO_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The autoplay index is read only on a fresh start; a launch marked fromNotification
            // also suppresses playing the first track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // the saved file with a maximum age of 86400000 ms (24 hours), or 0 while a track-info
        // dialog is open or pending. A non-expandable playlist is built directly from the arrays.
        if (!Radio178973_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio178973_track_types,
                    R.array.Radio178973_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio178973/radio_playlist_48";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withResources(this,
                        R.array.Radio178973_track_files,
                        R.array.Radio178973_track_titles,
                        R.array.Radio178973_track_descriptions,
                        R.array.Radio178973_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio178973_track_types, R.array.Radio178973_track_files);
            }
            if (Radio178973_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 takes the control colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        updateControlColors(-1);
    }

    /**
     * The info dialog's OK button and cancel both clear showingTrackInfo so it is not restored
     * later. Cancelling the progress dialog cancels the running lookup and removes the dialog so
     * the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action when enabled. The refresh item is kept only when
     * refreshNeeded is set, and a progress request stored in progressWhenReady is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished lookup and drops references to the item and the service.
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
     * Handles the options menu; any item not marked handled also goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, because the expansion replaces the playlist and
            // refreshList scrolls back to the stored row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String nowText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String playingText = audioService.getCurrentTitle();
                        if (playingText != null && playingText.length() > 0
                                && !playingText.equals(getString(R.string.no_track))) {
                            nowText = getString(R.string.listening_to, playingText);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (nowText.length() > 0) {
                                nowText = nowText + " ";
                            }
                            nowText = nowText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = nowText.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getStationName(this, currentTrackIndex))
                            : nowText;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }
            // The shuffle options change the mode but return false, so super also receives the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position for restoreScrollPosition whenever the screen leaves
        // the foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Shows a heading, separator and text together when the value is non-empty, and hides all
     * three otherwise; a missing view is skipped.
     */
    private void showTrackInfoSection(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs every time one of the two dialogs is shown. For the info dialog it fills the sections
     * from the trackInfo fields. For the progress dialog it starts the lookup for
     * gettingTrackInfoItem, choosing remote listener statistics, reading an asset or reading a
     * stream.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(
                        trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text),
                        trackInfoArtist);
                showTrackInfoSection(
                        trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text),
                        trackInfoAlbum);
                showTrackInfoSection(
                        trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text),
                        trackInfoYear);
                showTrackInfoSection(
                        trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text),
                        trackInfoShoutcast);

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
                        // The saved scroll offset is applied in a posted Runnable because the
                        // ScrollView has no content height until layout has run.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live items use RemoteInfoTask with a result callback; when the uri matches
                // lastBadHtml, the dialog is shown at once with empty statistics and no request is
                // made.
                if (audioItem.type.isLive()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        RemoteInfoTask.ResultCallback statsListener = new Radio178973TrackInfoResultCallback(this, audioItem);
                        RemoteInfoTask shoutcastTask = new RemoteInfoTask(statsListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                gettingTrackInfoItem = audioItem;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist,
                                                    final String album, final String year) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // The title found in the stream or file wins; an empty one
                                    // falls back to the playlist title. Artist, album and year are
                                    // taken as they come.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without an item, the progress dialog is removed in a posted Runnable, after the
            // current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the screen returns from the background, an expandable playlist is reloaded: an EXPANDED
     * status triggers a full re-expansion, and a SAVED status a load from the file with the
     * 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio178973_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state and pending permission request. The scroll offset is read from the
     * live dialog so a rotation reopens the description where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_TRACK_INFO_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt("PermissionRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingItemIndex);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service with a START intent unless a binding exists or is in progress, then
     * registers the three local receivers, each only if onStop has cleared it, and finally syncs
     * the controls with any state already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent bindIntent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already saving or expanding, so a
        // save does not run on top of one.
        if (playlistExpandable && !Radio178973_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a connection still in progress; both flags are reset so onStart
        // binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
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
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Both views may hold a posted progressUpdater, so it is removed from each.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped so the next use looks them up again, and the refresh
        // spinner is hidden with no replay pending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the control bar color unchanged; the icon color is always passed
     * on, where -1 again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        updateControlColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the task reads from its background thread; it must be set
         * before execute.
         */
        Radio178973 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a service present, each cached item is reconciled: a flag whose file is gone is
            // cleared, a DOWNLOADED item is flagged if its file exists or reset to NONE, a QUEUED
            // item downloads when allowed, PLAYING or STREAMING becomes STOPPED on every item but
            // the current one, and the current item takes its state from the service.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On a different playlist the current item is AudioItem.empty(), so no row is
                    // treated as current.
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
                                if (cacheItem.flagged) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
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
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state and is not counted as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            // The Boolean result tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only when the task was not cancelled, something changed and the
            // activity still has its RecyclerView.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
