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

public class Radio178978 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sInitialized = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it, with the argument
	 * "material", whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, the refresh spinner and the status text survive recreation of the activity.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * These three keys go to the activity's own preferences through saveListPosition and
     * restoreListPosition, not to the Bundle, so the list position outlives the process;
     * restoreListPosition reads only the list index.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * The PENDING values also serve as the request codes passed to
     * ActivityCompat.requestPermissions and matched in onRequestPermissionsResult; PENDING_NONE
     * means no sound assignment is waiting.
     */
    private static final int PENDING_NONE = -1;
    private static final int PENDING_RINGTONE = 1;
    private static final int PENDING_NOTIFICATION = 2;
    private static final int PENDING_ALARM = 3;
    /**
     * Ids for the managed dialogs: showDialog creates them through onCreateDialog and refreshes
     * them through onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids; the group picks the action and the menu item id carries the playlist
     * position. Only the info, ringtone, notification, alarm and share groups are added in
     * onCreateItemContextMenu, while onContextItemSelected also handles the cache and playback
     * groups.
     */
    private static final int CM_GROUP_INFO = 6;
    private static final int CM_GROUP_RINGTONE = 1;
    private static final int CM_GROUP_NOTIFICATION = 2;
    private static final int CM_GROUP_ALARM = 3;
    private static final int CM_GROUP_SHARE = 4;
    private static final int CM_GROUP_AUTO_CACHE = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CM_GROUP_START = 14;
    private static final int CM_GROUP_PLAY = 15;
    private static final int CM_GROUP_PAUSE = 16;
    private static final int CM_GROUP_STOP = 17;
    private static final int CM_GROUP_RESET = 18;
    private static final int CM_GROUP_DELETE = 19;
    /**
     * ContextMenu.NONE, so items keep the order in which they are added.
     */
    private static final int CM_ORDER_DEFAULT = ContextMenu.NONE;

    private int toolbarColor;
    private String statusText;
    /**
     * Filled by playbackConnection once the service binds and cleared in onDestroy; almost every
     * method null-checks it because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; when it is null, the download and delete actions fall back to
     * sending an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and cleared in onStop; its loops check isCancelled so a cancelled pass stops
     * early.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the dialog's scroll position.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog: showTrackInfo fills these fields, onPrepareDialog shows
     * the non-empty ones, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; saved as a Parcelable
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml and kept across recreation through the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether the
     * playlist manager loads, expands and saves the list.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; refreshPlaylistView or
     * the service connection consumes it once and then clears it.
     */
    private boolean autoStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the options menu existed; onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found.
     */
    private boolean progressStartPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled; onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;
	private Playlist playlist;
    private BackgroundTask serviceHandle;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate asks AppUtils for the station-name resource; share actions fall back to
     * that name.
     */
    int stationNameRes = -1;
    /**
     * Pending sound assignment that must survive the rationale dialog, the system settings screen
     * and recreation; both values are saved in the Bundle and reset to PENDING_NONE and -1 once
     * the request ends.
     */
    private int pendingRequestCode = PENDING_NONE;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bind request that may not have connected yet; onStop unbinds when
     * either flag is set, so a pending bind is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; background callbacks post dialog work through
     * it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is played at
     * most once, then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Defines callback for service binding, passed to bindService()
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Reconciles the activity's playlist with the service's: an empty service gets this
        // playlist, while a matching one replaces the local object so both sides share one
        // instance. Then any pending auto-play request is honoured, but only when the player is
        // idle.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // We've bound to the AudioService, cast the IBinder and get the AudioService instance
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            // Update the playback UI
            updatePlaybackUi();

            // Start blinking if the current playlist is paused
            if((audioService != null) && isCurrentPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if(blinkController != null) {
                    blinkController.start();
                }
            }

            // Ensure that a proper playlist has been set, which could have been initiated by the
            // PlaylistManager
            if(playlist != null && audioService != null) {
                // Get the audio service playlist
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // A service playlist with zero items counts as none, so it is overwritten with
                // this screen's playlist.
                boolean hasServicePlaylist = ((currentServicePlaylist != null) &&
                    (currentServicePlaylist.size() != 0));

                if(!hasServicePlaylist) {
                    // No service playlist, set the default playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSameAs(currentServicePlaylist)) {
                    // Same service playlist, use it
                    playlist = currentServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update the view - it may have previously reverted to the default playlist
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentServicePlaylist);
                    }
                }

                // Idle means stopped, or paused on a different playlist. For example, paused on
                // another screen's list counts as idle and this screen's auto-play takes over,
                // while paused on this same list does not restart it.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack wins over autoStart, and both are cleared even when the player is
                // busy, so a launch request fires at most once here.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and playTrack binds
            // again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service loads two cache files in a fixed order: switchCache with the
     * shared file name first, then loadCache with this screen's own file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // We've bound to the AudioCacheService, cast the IBinder and get the AudioCacheService
            // instance
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

	        audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178978_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and serviceHandle; audioCacheService itself keeps its last
            // reference.
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Each tick flips the time text's visibility; whoever stops it also forces the text back to
     * VISIBLE so it is never left hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the current time text on and off
            if(timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reschedules itself only while the service reports
     * playing, so the chain ends by itself on pause or stop. The seek bar is the poster when
     * present, otherwise the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means no position is known; the time then reads "0:00".
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, using the same -1 rule.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text as title, then artist, album and year in parentheses, then any
     * sharable URI. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * Without a title, the URI alone is used. A null item, or one with neither title nor URI,
     * yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            // Set the text using the individual metadata fields
            String trackTitle = item.title;
            if((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                text = trackTitle;

                // Add the artist, album and year, if any
                if(hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if(hasArtist) {
                        text += trackArtist;
                        if(hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if(hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if(hasAlbum) {
                        text += trackAlbum;
                        if(hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if(hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                }
                // Remote items add their URI after a space so the share text carries a playable
                // source.
                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Set text to URL, if present, or to an empty string, if not
                String url = item.uri;
                if((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the pending code and track first, because onRequestPermissionsResult reads the track
     * index from pendingTrackIndex rather than from its arguments. Three paths follow: rationale
     * dialog, direct system request, or immediate assignment when the permission is already
     * granted.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform says the user already denied once; the
            // positive button then repeats the system request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining why the permission is needed
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio178978.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any button other than OK drops the pending request, the same as
                            // cancelling the dialog.
                            default:
                                pendingRequestCode = PENDING_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = PENDING_NONE;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Request the WRITE_EXTERNAL_STORAGE permission
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission was previously granted, so set the ringtone, notification or alarm
            switch(requestCode) {
                case PENDING_RINGTONE:
                    setAudioAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PENDING_NOTIFICATION:
                    setAudioAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PENDING_ALARM:
                    setAudioAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = PENDING_NONE;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file if it is younger than
     * maxAge milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
		// Load the playlist to check for the presence of a stored playlist file
		Intent serviceIntent = new Intent("com.LanmeVel.Radio178978.PlaylistManager.action.LOAD", null,
            this,
            Radio178978_PlaylistManager.class);
		serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
            "Radio178978_playlist.json");
		serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

    /**
     * Called with the result of a track-info task; it clears the task references at once and posts
     * the dialog work to the handler, so the progress dialog is removed and the info dialog shown
     * on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Non-empty listener stats put the song title under the station title after a
                    // blank line, e.g. "Radio" and "Song" give "Radio", empty line, "Song", and
                    // build a status block of online state, listener counts and bitrate, one per
                    // line.
                    if((result != null) && (result != ListenerStats.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        if(songTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String status = getString(result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll starts at the top for a new dialog; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog and calls onPrepareDialog, which copies
                    // the fields above into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to both the local playlist and the service's playlist, so both sides agree,
     * then stores its enum name under PLAYLIST_MODE in the player preferences. A null or empty
     * message skips the toast, which the options-menu paths rely on.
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
        // Save the selected shuffle mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The repeat mode reaches the service through setRepeatMode rather than a field write, then
     * the local playlist and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save the selected repeat mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through the which argument;
     * cancelling with back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * show means the pause button should be visible. It is forced to false when the service holds
     * another playlist, so this screen then always offers play; exactly one of the two buttons is
     * visible afterwards.
     */
    private void updatePlayPauseButtons(boolean show) {
        // Update the play and pause buttons
        show &= isCurrentPlaylistPlaying();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resolves the cache file name to a path through the cache service; it is false without a
     * bound service or with a null or empty name.
     */
    private boolean cacheFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
            new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null value is never new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Needed when canWriteSettings is false; OK opens the system screen for this package with
     * REQUEST_WRITE_SETTINGS, and onActivityResult then continues into the storage permission
     * step.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to allow changing system settings
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = PENDING_NONE;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = PENDING_NONE;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service. When the service holds a different object
     * that is not the same playlist, nothing changes. When it is the same playlist in another
     * object, the service's current track is located in the new one so playback position is kept.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                if(servicePlaylist != playlist) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if its item matches the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by URI. For example, a current item at index 4
                    // that moved to 2 gives index 2.
                    if((index == -1) ||
                        servicePlaylist.getItem(index) == null ||
                        !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index as it was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the list
                // highlight matches the player.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service playlist, the new list is set directly without any index mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(Radio178978.this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none; the primary color is then taken from the toolbar theme's text
     * color, and if no toolbar theme resolves it keeps its previous value. Only the primary color
     * is applied to the play, pause, stop, title and time views.
     */
    private void applyThemeColors(int swatchColor) {
        if(swatchColor == -1) {
            // No swatch color, so derive the title color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = swatchColor;
            }
        } else {
            // If a specific color is specified, always use it
            primaryColor = swatchColor;
        }

        // Set secondary color to same as primary
        secondaryColor = primaryColor;

        // Derive the secondary color from the toolbar theme, if any
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                primaryColor);
        }

        // Set primary color
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for
     * ringtones a phone service. Only then does it start SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type; each failed check shows its own long toast.
     */
    private void setAudioAsSoundType(int position, int type) {
        // Save the selected playlist item as ringtone, notification or alarm sound
        if (isExternalStorageMounted()) {
            if(playlist == null) {
                Toast.makeText(Radio178978.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = playlist.isValidIndex(position)?playlist.getItem(position):null;
                if(item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Radio178978.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    } else if(!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Radio178978.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(Radio178978.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(Radio178978.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(Radio178978.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily because onStop and other paths may leave it unset before
     * the layout is ready.
     */
    private void setTimeText(String text) {
        if(timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if(timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Sets the local current index, takes the item from the adapter, hands the playlist to the
     * service and sends a play intent with the track index. The title view is nulled so
     * updatePlaybackUi rereads the title, and the same intent binds the service when it is not
     * bound yet.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Get the selected item
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null)?(AudioItem)playlistAdapter.getItem(position):null;
        if((item != null) && (audioService != null)) {
            // Update the playlist in the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Play the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);

            startService(intent);

            // Clear the title as a new title will be reported when playback is ready
            titleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int labelId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw(new IllegalArgumentException("Invalid type: " + type));
        }
        return getString(labelId);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and save it
	 * afterwards. The empty builder placed with setLastPlaylist carries the id, modes and owner
	 * class for the manager to use; the result comes back as PLAYLIST_EXPANDED or ERROR, and the
	 * spinner runs until then.
	 */
	private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.LanmeVel.Radio178978.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio178978_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Radio178978/radio_playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio178978_PlaylistManager.setLastPlaylist(expander.build());
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array
            .Radio178978_track_files);
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array
            .Radio178978_track_titles);
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
            .Radio178978_track_descriptions);
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R
            .array.Radio178978_track_types);
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
            "Radio178978_playlist.json");
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

	private void refreshPlaylistView() {
		// Called before onCreate has found the list, this does nothing.
		if(recyclerView == null) {
			return;
		}
        // The adapter is created only once; later calls just swap in the current playlist so the
        // view keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio178978));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position
        restoreListPosition();

        // Auto-play needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected.
        if((playlist == null) || (audioService == null)) {
            return;
        }

        // If an auto-play track has been specified, play it
        if(autoPlayTrack >= 0) {
            // Plays only when the service is preparing, or paused on another playlist, so a paused
            // track of this same list is not restarted.
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                // Only auto-play if the player is active or paused but with a different playlist
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if(autoStart) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                // Only auto-start if the player is active or paused but with a different playlist
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached only after one of the two auto-play branches, so autoStart is consumed even when
        // no track was started.
        autoStart = false; // Do only for the first time
    }

    /**
     * One shared preferences file holds the shuffle and repeat choices under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Precedence is the local playlist, then the service's playlist, then OFF when neither exists.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
		return playlist != null ? playlist.repeatMode
            : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
            : Playlist.RepeatMode.OFF;
	}

    /**
     * Precedence is the local playlist, then the service's shuffle mode, then SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the saved index, defaulting to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * An index of -1, no item fully visible, is stored as 0. The playback state name and current
     * track are stored too when a playlist exists.
     */
    private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        index = (index==-1)?0:index;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt(KEY_LIST_INDEX, index);
				if(playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
        }
    }

    /**
     * True when the service's playlist isSameAs this one, whatever the play state; paused and
     * stopped count as well.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no runtime check exists, so it is always true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and above, the user must allow changing system settings
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without the menu item the start is only recorded, and onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears any recorded start so a later menu creation does not restart it.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressStartPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The callbacks are removed before
     * reposting so repeated calls never run two progress chains at once.
     */
    private void updatePlaybackUi() {
        if((audioService == null) || !isCurrentPlaylistPlaying()) {
            return;
        }

        if(audioService.hasTrack()) {
            // Update the track title, if needed
            if(titleView == null) {
                setTrackTitle(audioService.getCurrentTitle());
            }

            // Update the time view
            int currentms = audioService.getPosition();
            setTimeText((currentms != -1) ? TimeFormatter.format(currentms) : "0:00");

            if(audioService.isPlaying() && (timeView != null)) {
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            // The track is not loaded so reset the time view
            setTimeText("0:00");
        }

        // Update play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist is handed over through the static setLastPlaylist before the service starts, so
     * the manager reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.LanmeVel.Radio178978.PlaylistManager.action.SAVE", null,
            this, Radio178978_PlaylistManager.class);
        serviceIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178978_playlist.json");
        Radio178978_PlaylistManager.setLastPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Negative positions, such as a row without a valid adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}
		playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track position as its item id, so onContextItemSelected can find the
     * track; the ringtone entry also needs a phone service.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_GROUP_INFO, position, CM_ORDER_DEFAULT, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneService()) {
                menu.add(CM_GROUP_RINGTONE, position, CM_ORDER_DEFAULT, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(CM_GROUP_NOTIFICATION, position, CM_ORDER_DEFAULT, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(CM_GROUP_ALARM, position, CM_ORDER_DEFAULT, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(CM_GROUP_SHARE, position, CM_ORDER_DEFAULT, R.string.audio_context_menu_share);
            }
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178978_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen the pending assignment continues into the storage
     * permission step, but only when both pending values are still set; a refused setting drops
     * them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if this is the write settings request
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            // Check if the write settings permission was allowed
            // and set the sound for the pending track
            if(canWriteSettings()) {
                if((pendingRequestCode != PENDING_NONE) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = PENDING_NONE;
                pendingTrackIndex = -1;
            }
        }
        // The superclass receives every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
			super.onBackPressed();
	}

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Create the play action intent
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.LanmeVel.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise only the
            // local index moves and the list is redrawn to move the highlight.
            if(isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null,
                    this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                // Update the current item highlight
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio178978.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // Update the current item highlight
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio178978.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so one tap switches to SEQUENTIAL.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch(getRepeatModeDefault()) {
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
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so it goes to the superclass.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Shows the progress dialog first; onPrepareDialog then starts the task for
        // gettingTrackInfoItem.
        if(groupId == CM_GROUP_INFO) {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Write-settings access comes first; when missing, the system screen is opened and the
        // storage step follows from onActivityResult.
        switch(groupId) {
            case CM_GROUP_RINGTONE:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(PENDING_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSet(PENDING_RINGTONE, itemId);
                    }
                }
                break;

            case CM_GROUP_NOTIFICATION:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(PENDING_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThenSet(PENDING_NOTIFICATION, itemId);
                    }
                }
                break;

            case CM_GROUP_ALARM:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(PENDING_ALARM, itemId);
                    } else {
                        requestWriteSettingsThenSet(PENDING_ALARM, itemId);
                    }
                }
                break;

            case CM_GROUP_SHARE:
                // Falls back to the station name when the item gives no share text.
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if(playlistItem != null) {
                            String shareText = buildNowPlayingText(playlistItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppUtils.getStationName(Radio178978.this, stationNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio178978.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio178978.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Share the specified item
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the item and plays it when the download ends, by passing a play
            // PendingIntent to the cache service. That play intent also carries a second
            // PendingIntent that can reload the playlist from its file.
            case CM_GROUP_AUTO_CACHE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Two separate request codes are drawn from RequestCodes.next(). With
                        // flags 0, getService returns an existing PendingIntent with the same
                        // request code and an equal intent without updating its extras, so
                        // distinct codes keep each request's extras.
                        int requestCode = RequestCodes.next();

                        // Create the play track intent
                        Playlist autoPlaylist = playlist;
                        // The play intent identifies the track by index, playlist id and manager
                        // prefix, plus the title when non-empty.
                        String audioItemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (autoPlaylist != null) {
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio178978_PlaylistManager.getActionPrefix());

                        if(audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", audioItemTitle);
                        }

                        // Add playlist load intent that can be used to reload the playlist
                        Intent loadIntent = Radio178978_PlaylistManager.createLoadIntent(this,
                            "Radio178978_playlist.json");
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this,
                            requestCode,
                            playIntent,
                            0);

                        // With the cache service bound the download is requested directly;
                        // otherwise the same request goes through a DOWNLOAD intent with the
                        // autoplay extras.
                        if(autoPlay != null) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio178978.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download without autoplay; live streams and items that are not downloadable
            // are skipped.
            case CM_GROUP_DOWNLOAD:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case CM_GROUP_CANCEL_DOWNLOAD:
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Start and play both simply play the selected track.
            case CM_GROUP_START:
            case CM_GROUP_PLAY:
                // Play the specified track
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the selected row is the current track of the playlist
            // the service holds.
            case CM_GROUP_PAUSE:
                if((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;

            case CM_GROUP_STOP:
                if((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            // Resets the saved playback position to 0; on the active track playback is also
            // stopped. Without a cache service only the active-track branch can run.
            case CM_GROUP_RESET:
                if((audioService != null) && (playlist != null)) {
                    boolean indexValid = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // The specified track is the active track on the active playlist, so reset it
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        indexValid = true;
                    } else if(audioCacheService != null) {
                        // Reset the position of the specified item in the cached file list
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        indexValid = true;
                    }
                    if(indexValid) {
                        // Update the view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly through the bound service, or by a DELETE intent
            // when it is not bound.
            case CM_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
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
     * Sets up the screen in order: inflates the player controls, wires the buttons and the list,
     * restores saved state, reads the launch intent, then picks the playlist source, starts ads,
     * records the rotation and applies default colors until a toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio178978_activity_title);

        // Inflate the radio controls layout
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if(playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, so lookups such as the controls bar in
            // onToolbarSwatchReady still find it.
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; the calls below use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (stationNameRes == -1) {
            stationNameRes = AppUtils.getStationNameRes(this);
        }

        // Check if a saved state exists
        boolean savedTrackInfo = false;
        // Restores the dialog, status and permission state; when a track-info fetch was in
        // progress, the saved item makes savedTrackInfo true.
        if(savedInstanceState != null) {
            // Restore values from saved state
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if(gettingTrackInfoItem != null) {
                savedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", PENDING_NONE);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        // Check if the activity was launched from a notification or to play a target track
        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // The auto-play extra is read only on a fresh launch, so a recreated activity does not
            // replay it; autoStart is then set only for fresh launches not opened from a
            // notification.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Check if the activity is being launched for the first time
        autoStart = ((savedInstanceState == null) && !fromNotification);

		// When the manager is already busy, no new load starts; its broadcast will deliver the
		// playlist. A fresh activity then only derives the expandable flag, and the spinner starts
		// if an expansion is running.
		if(!Radio178978_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable by checking for the presence of
            // playlist resources
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio178978_track_types, R.array.Radio178978_track_files);

            // If the playlist is expandable, load it
            if(playlistExpandable) {
                // The refresh action is offered only for expandable playlists.
                needRefreshAction = true;
                // The maximum age is 86400000 ms (24 h × 3600 s × 1000) normally, and 0 when a
                // track-info dialog was showing or being fetched.
                loadPlaylist((!showingTrackInfo && !savedTrackInfo) ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays
                // and shown without the manager.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Radio178978/radio_playlist_22";
                Playlist.PlaylistBuilder trackExpander = expander.withResources(this, R.array
                .Radio178978_track_files, R.array.Radio178978_track_titles, R.array
                .Radio178978_track_descriptions, R.array.Radio178978_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();

                // Create and use the static playlist
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
		} else {
			// The playlist manager is currently loading or expanding a playlist
			if(savedInstanceState == null) {
				// Set the playlist expandable state based on the presence of
				// playlist resources
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                    R.array.Radio178978_track_types, R.array.Radio178978_track_files);
			}

			// If the playlist manager is expanding a playlist, start the refresh spinner
			if(Radio178978_PlaylistManager.isExpanding(this)) {
				// Starts the spinner, or records it until the menu exists.
				startRefreshSpinner();
			}
		}

        // Set volume control stream type to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading the ads
        AdManager.loadInto(Radio178978.this, (LinearLayout)findViewById(R.id
            .contentAdLayout));

        // Store the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored once, at creation.
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default theme colors
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; OK and cancel on the info dialog clear showingTrackInfo so
     * it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder alertBuilder;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Create the custom track information view
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                alertBuilder = new AlertDialog.Builder(this);
                alertBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })

                    // Set a cancel handler to clear the showing track info flag
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = alertBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and drops the dialog so
                // its next show starts fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the async task, if it's active
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Move the share button to the action bar if enabled
		if(shareActionEnabled) {
			// The share item is pinned to the action bar with its own icon.
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and a spinner start
		// recorded earlier runs now that the item exists.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressStartPending) {
                startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload receives the inflater and false as extra arguments.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the service reference so later callbacks find it null.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns the superclass result only for items not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding so the rebuilt list can scroll back.
            case R.id.refresh:
                // Save the current position and expand the playlist
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices count as handled only when a playlist exists.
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
            case R.id.share: {
                String shareText = "";
                // With a loaded track the text comes from the service title, skipping the "no
                // track" placeholder, plus the URI for remote items; otherwise from the local
                // current item; and failing both, the station name.
                if(audioService != null && audioService.hasTrack()) {
                    // Get the audio item metadata, if available, from the audio service
                    String trackTitle = audioService.getCurrentTitle();
                    if((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If there is no share text, use the app title
                shareText = (shareText.length() == 0) ?
                    getString(R.string.listening_to, AppUtils.getStationName(Radio178978.this, stationNameRes)) :
                    shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change and store the mode but report unhandled, so the superclass
            // also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's stop action when bound and counts as handled either way.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground and clears
     * configRetained.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the last viewed item position
		saveListPosition();

        configRetained = false;
	}

    /**
     * Runs on every showDialog. The info dialog shows each section only when its text is
     * non-empty; the progress dialog starts the fetch task that suits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && (trackInfoView != null)) {
                TextView text;
                View heading;
                View line;

                // Set the metadata, showing only valid fields
                text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(text != null) {
                    text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use RemoteInfoTask only when isNewBadHtml accepts the URI; otherwise
            // the dialog opens at once with empty stats. Assets use AssetInfoTask, and anything
            // else StreamInfoTask.
            final AudioItem audioItem = gettingTrackInfoItem;
            if(audioItem != null) {
                // First check if the item is a stream and get relevant metadata
                if(audioItem.type.isLive()) {
                    // Get the stream's metadata
                    if(isNewBadHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        RemoteInfoTask.ResultCallback loadHandler = new Radio178978TrackInfoResultCallback(this, audioItem);
                        RemoteInfoTask streamTask = new RemoteInfoTask(loadHandler);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                } else {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener loadHandler = new Radio178978TrackInfoLoadCallback(this, audioItem);
                    if(audioItem.isAsset()) {
                        // Extract metadata from the asset
                        AssetInfoTask assetTask = new AssetInfoTask(loadHandler);
                        trackInfoTask = assetTask;
                        try
                        {
                            // A non-empty playlist folder is prefixed: folder "music" with uri
                            // "a.mp3" opens "music/a.mp3".
                            String assetPath = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch(IOException e) {
                            // When the asset cannot be opened, the task state is cleared and the
                            // info is shown without metadata through a posted runnable.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Radio178978ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Extract metadata from the audio file
                        StreamInfoTask metadataTask = new StreamInfoTask(loadHandler);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {audioItem.uri});
                    }
                }
            } else {
                // Audio item is not valid, so close the progress dialog
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu omenu) {
        return super.onPrepareOptionsMenu(omenu);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
        // Each granted code sets the sound for pendingTrackIndex; a denial shows nothing.
        switch(requestCode) {
            case PENDING_RINGTONE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Save the specified audio as ringtone
                    setAudioAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PENDING_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Save the specified audio as notification sound
                    setAudioAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PENDING_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Save the specified audio as alarm sound
                    setAudioAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including denials and codes passed to
        // the superclass.
        pendingRequestCode = PENDING_NONE;
        pendingTrackIndex = -1;
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, determine which action we need to perform:
        // reload or expand
        if(playlistExpandable) {
            // Only expandable playlists react on restart: ads resume and the manager's last status
            // picks the action.
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio178978_PlaylistManager.readStatus(this);

            // An expanded list is expanded again; a saved one is reloaded when younger than 24 h.
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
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
        // Marks that a configuration change, not a final exit, is under way.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending; a null entry would mean none.
        if(gettingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise the saved key
        // is absent and onCreate falls back to 0.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt("PermissionRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        // Refreshes the player type, binds the service if no bind is active or pending, registers
        // three local receivers once each, then redraws the playback state.
        super.onStart();

        // Get the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(!serviceBound && !serviceBinding) {
            // The bind intent carries the START action and player type 3.
            serviceBinding = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, keeping the pair balanced.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178978.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178978.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178978.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the current playback state
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is saving or expanding it
		if(playlistExpandable && (!Radio178978_PlaylistManager.isSavingOrExpanding(this))) {
            // Skipped while the manager is saving or expanding, so two writes to the playlist file
            // do not overlap.
            savePlaylist();
		}
        // Cancel the cache synchronization task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the audio service
        if(serviceBound || serviceBinding) {
            // Unbinding also covers a bind that has not yet connected.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if(blinkController != null) {
            // The blink is stopped and the time text forced visible; onServiceConnected restarts
            // the blink when it finds this playlist paused.
            blinkController.stop();
            if(timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        // Progress callbacks are removed from both possible posters so no update runs after
        // onStop.
        if(timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if(seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling these makes later updates look the views up again.
        titleView = null;
        seekBar = null;

        // Stop the spinner
        stopRefreshSpinner();
    }

    /**
     * A background of -1 means no swatch; a real one colors the controls bar, and the foreground
     * goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // If a valid swatch has been found, set the color of the bottom control bar
        if(background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply theme colors
        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Listens for SetRingtoneService results; both known actions are accepted and change nothing
	 * on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
	}

    /**
     * Applies playlists produced by the manager: loaded or expanded lists replace the local one,
     * keep the current repeat and shuffle modes, and are synced with the service. A missing file
     * starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.LanmeVel.Radio178978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced; it is also true when the service holds
                // no playlist at all.
                boolean isCurrentPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                // Apply the playlist, repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes its result through the static getLastPlaylist, not through
                // the broadcast's extras.
                Playlist loadedPlaylist = Radio178978_PlaylistManager.getLastPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the service with the loaded playlist so there is a common
                    // playlist in both
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again at once; the expanded branch does not save, as
                    // its expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Resumes the paused blink when the service still holds this playlist in the
                    // paused state.
                    if((audioService != null) && isCurrentPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if(blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if("com.LanmeVel.Radio178978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist, or one that was too old, so it is rebuilt from resources.
                expandPlaylist();
            } else if("com.LanmeVel.Radio178978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));
                // Apply the playlist, repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio178978_PlaylistManager.getLastPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync the service with the expanded playlist so there is a common
                    // playlist in both
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded list was available.
                stopRefreshSpinner();
            } else if("com.LanmeVel.Radio178978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if("com.LanmeVel.Radio178978.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if(statusValue != null) {
                    // Only ERROR_EXPANDING has an effect; other statuses leave the screen
                    // unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
	 * Mirrors the service's broadcasts into the controls, but only while the service holds this
	 * playlist, so another screen's playback leaves this one untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore intents for other playlists
            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play and pause icons based on the playback state
                String playbackState = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // The STATE extra holds the name of an AudioService.PlaybackState constant.
                switch(AudioService.PlaybackState.valueOf(playbackState))
                {
                    // Preparing shows the new title, switches to the pause button, stops the blink
                    // and resets the time to zero.
                    case Preparing:
                        // Set the track title to the current audio item
                        if(audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        // Update play and pause buttons
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        if((blinkController != null) && (timeView != null)) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Reset position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the time, shows play and clears the title unless it already
                    // shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // Update play and pause buttons
                        updatePlayPauseButtons(false);

                        // Stop blinking the current time
                        if((blinkController != null) && (timeView != null)) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the progress updates and shows pause; Paused shows play and
                    // starts the blink.
                    case Playing:
                        updatePlaybackUi();

                        // Update play and pause buttons
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        if((blinkController != null) && (timeView != null)) {
                            blinkController.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Update play and pause buttons
                        updatePlayPauseButtons(false);

                        // Start blinking the time
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update the current item highlight
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change so the current-row highlight
                // follows the player.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar position
                if (seekBar != null) {
                    // The position extra defaults to 0 and moves both the seek bar and the time
                    // text.
                    int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string; a real text is blanked while the
                // service is stopped and the title already shows something other than "no track".
                if((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() ==
                        AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do, the player is updated using other intents
            } else if("com.LanmeVel.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one is ignored.
                String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
	}

    // Synchronizes the cache state of the playlist items with the cache service and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads the playlist and both services through this reference without a
         * null check, so it must be set before execute.
         */
        Radio178978 activity;

        /**
         * Reconciles each item's cache record with the files on storage and with the player, and
         * reports whether anything changed. Without a bound service only the flag and downloaded
         * state are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service; the result is then
            // false.
            if((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(activity.audioService != null) {
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), so no row counts as current.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for(int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if(activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item loses its flag when storage is unavailable or its
                                // file is missing; a downloaded, unflagged one gains the flag if
                                // the file exists, and otherwise drops back to NONE.
                                if(cacheItem.flagged) {
                                    if(!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued downloads restart when downloading is allowed; items
                                // marked PLAYING or STREAMING that are not the current track
                                // become STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if(downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                    if(item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if(((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                                    (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the player;
                            // a stopped player leaves its status untouched through the continue.
                            if(samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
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
                    // Without the audio service only the flag checks run: a valid flagged file or
                    // a state other than DOWNLOADED is skipped, and every other cached item counts
                    // as changed.
                    int size = activity.playlist.size();
                    for(int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.flagged) {
                                    if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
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
            }
            // The Boolean result is handed to onPostExecute on the main thread.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if(!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
