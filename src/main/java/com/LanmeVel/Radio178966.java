/*
 * Shows a radio playlist with play, pause and stop controls, driving playback through a bound
 * AudioService and cache state through AudioCacheService. The playlist is either built from
 * resource arrays in onCreate or requested from Radio178966_PlaylistManager. That manager's
 * broadcasts hand the playlist back through a static slot, where it is merged with the service's
 * state and shown. The player binding and three local receivers are set up in onStart and released
 * in onStop. A launch auto-play request is consumed once both service and playlist exist. Ringtone
 * actions carry a request code and track position through permission dialogs and recreation.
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
 * The adapter built in refreshAdapter receives this activity for its click and context menu
 * callbacks. Row taps arrive in onItemClick and long presses in onCreateItemContextMenu, while the
 * player buttons reach onClick through the listeners set in onCreate.
 */
public class Radio178966 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set only when audioServiceConnection connects and cleared in onDestroy, so it is null before
     * the first bind completes. Every method that touches it checks for null first, and
     * onServiceDisconnected leaves it set while clearing only serviceConnected.
     */
    private AudioService audioService;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null, so
     * registrations never double across restarts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The list the rows show. It is replaced when the playlist manager broadcasts a loaded or
     * expanded playlist. In onServiceConnected it is swapped for the service's own copy when both
     * describe the same list, after which the activity and service share one object.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text passed to setTrackTitle even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    private BackgroundTask pendingTask;
    private int toolbarSwatch;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBinding is raised before each bindService call and serviceConnected when the
     * connection callback runs. onStart binds only when both are false, and onStop clears both
     * after unbinding, which keeps at most one bind outstanding from onStart.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and their handlers in onContextItemSelected. With
     * the initial values only sharing is offered, and a ringtone entry additionally needs
     * hasPhoneService.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;
    /**
     * Overwritten by applyThemeColor, which runs at the end of onCreate and again whenever the
     * toolbar swatch arrives.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;

    /**
     * True when the track arrays need the playlist manager to build the list. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is restored
     * from instance state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for playback from the first row, and autoPlayTrackIndex asks for a
     * specific row taken from the launch intent. The index wins when both are set, and both are
     * reset once a playlist and a connected service have been seen together.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean configChanging;

    private static ParentChecker parentHelper = new ParentChecker();
    private Toast toast = null;

    /**
     * Compared against a live item's URI by differsFromLastBadHtml to decide whether dialog 3
     * queries the stream server. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Passed to AppUtils.getStationName to build the share text when no track description is
     * available.
     */
    int stationIndex = -1;

    private int displayRotation = -1;
    private static boolean initialFlag = true;
    /**
     * pendingPermissionRequest holds the context menu group: 1 for ringtone, 2 for notification, 3
     * for alarm. pendingPermissionType holds the playlist position of the chosen track. Both are
     * -1 when nothing is pending, and both are saved in instance state so a permission flow can
     * finish after recreation.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    private PlayerType sourceType = PlayerType.STREAM;

    private boolean blinkVisible;  // used to toggle visibility state
    /**
     * Set when a refresh animation is asked for before the menu exists. onCreateOptionsMenu starts
     * the animation once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Created with the activity, so its posts run on the thread that constructed the activity.
     * showTrackInfo and onPrepareDialog queue their dialog changes here.
     */
    private final Handler uiHandler = new Handler();

    // Track info dialog
    AudioItem pendingTrackItem;
    /**
     * trackInfoTask is the running lookup started from onPrepareDialog for dialog 3; it is
     * cancelled when that dialog is cancelled or the activity is destroyed. The trackInfo strings
     * feed dialog 2 in onPrepareDialog and are saved across recreation.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Inflated in onCreateDialog for dialog 2, then reused by onPrepareDialog and
     * onSaveInstanceState to reach its text views and scroll position.
     */
    private View trackInfoView;

    /**
     * Reconciles the cache database, off the main thread, with the files on disk and with what the
     * player is doing, for each row of the playlist. The activity field must be set before
     * execute, because doInBackground reads it without a check. The boolean result reports whether
     * any cache entry was rewritten, and only then does onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio178966 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // The first value gates every file existence check: when it is false, every
                // flagged entry is unflagged and every DOWNLOADED entry drops to NONE. The second
                // value only gates starting QUEUED downloads.
                boolean wifiAvailable = NetworkState.isStorageAvailable();
                boolean mobileAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, no row of this list is treated as
                    // the current track below. Both later checks require playingCurrentPlaylist as
                    // well as a URI match.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Cancellation is checked before each row, so a cancel from onStop ends the
                    // walk between rows rather than part-way through a row's writes.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        boolean currentUri = trackItem.isSameAs(currentTrack);
                        // check database status
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.flagged) {
                                // check file status (only for items marked as cached)
                                boolean exists = wifiAvailable && activity.cachedFileExists(item.fileName);
                                // A flagged entry whose file cannot be confirmed is unflagged and
                                // counts as a change. An entry whose file exists is left alone and
                                // does not set result.
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // check file status (only for items marked as downloaded)
                                boolean exists = wifiAvailable && activity.cachedFileExists(item.fileName);
                                // A DOWNLOADED entry is promoted to flagged when its file exists
                                // and reset to NONE when it does not; either way it counts as a
                                // change.
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // The later checks read state from the entry object fetched above, not
                            // from a fresh lookup after the writes just made.
                            CacheItem.CacheState status = item.state;
                            // Queued downloads are resumed only for downloadable, non-live tracks,
                            // and only when the second network check allows it. Starting a
                            // download does not set result.
                            if (mobileAvailable && status == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                    // start queued downloads
                                    activity.audioCacheService.downloadFile(trackItem.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                // if item is playing or streaming but isn't the current track, reset to stopped
                                if (!playingCurrentPlaylist || !currentUri) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED. As a result, only the current row can keep an
                                    // active play state.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current row then takes the service's live state: STREAMING when
                        // streaming, PLAYING when playing otherwise, PAUSED when paused. When the
                        // service is stopped, the row keeps whatever state the checks above left.
                        if (playingCurrentPlaylist && currentUri) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the file checks run. A flagged entry whose
                    // file is present hits continue and reports no change. A flagged entry with a
                    // missing file is unflagged, and a DOWNLOADED entry is flagged or reset to
                    // NONE. Every other state is skipped.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if (item.flagged) {
                                // check file status (only items marked as cached)
                                boolean cached = wifiAvailable && activity.cachedFileExists(item.fileName);
                                if (!cached) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // check file status (only for items marked as downloaded)
                                boolean exists = wifiAvailable && activity.cachedFileExists(item.fileName);
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            result = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns its boolean local, so this cast and the unboxing below
            // see TRUE or FALSE, never null.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                // refresh list if the activity is still alive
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
     * Receives the AudioService instance when binding completes. It restarts the pause blink if
     * needed, reconciles which playlist object the service and activity share, and then consumes
     * any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService. The checks that follow allow for a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            // Runs before the blink and playlist logic, so the title, time and buttons reflect the
            // service as soon as it is reachable.
            updateNowPlayingUi();

            // A service already paused on this playlist restarts the blinking time display that
            // onStop switched off.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // start blinking the elapsed time field
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds a non-empty copy of this playlist,
                // the activity adopts that object. If it holds nothing or an empty list, it is
                // given the local one. If it holds a different non-empty playlist, neither side
                // changes.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // if the service already holds this playlist, use the service's copy
                    if (playlist.isSameAs(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object, so row states are read
                        // from the same Playlist the service advances.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(activePlaylist);
                        }
                    }
                }
                else {
                    // if there is no currently loaded playlist, assign the local one to the service but don't start playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // This consumes an autoplay request when the service connects after the playlist
                // exists; `refreshAdapter()` handles the opposite order. Like
                // `refreshAdapter()`, this path plays only when the service is stopped or paused
                // on another playlist.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, row 3
                // plays. If the service were playing something else, the request would be dropped
                // rather than kept, because both flags are cleared whether or not playback
                // started.
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // serviceBinding is left as it was, so onStart will not bind again until onStop clears
            // both flags.
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On every connection the cache service is switched to the shared audio cache before
            // this screen's own cache file is loaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178966_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost cache connection also drops pendingTask.
            pendingTask = null;
        }
    };
    /**
     * Each tick flips timeCurrentView between visible and invisible. The timer is started when
     * playback pauses on this playlist. It is stopped, with the view forced visible, on play,
     * prepare, stop and onStop.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the elapsed time once a second while the service reports playing. Each run posts
     * itself again 1000 ms later only if playback continues, so ticks end by themselves after a
     * pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The follow-up tick is posted on the seek bar; onStop removes this runnable
                    // from both views.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // Without a seek bar, the tick is posted on the time view, which
                // updateNowPlayingUi also uses to start the first tick.
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for a track. With a title, album, artist and year follow in brackets
     * in that order, comma separated, skipping empty ones. A remote track then gets its URI after
     * a space. Example: title Song, artist Ann, year 1999, no album gives Song (Ann, 1999).
     * Without a title, the URI alone is used. A null item, or one with neither title nor URI,
     * yields an empty string.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackInfo = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                trackInfo = title;
            }
            else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = trackItem.uri;
                }
            }
        }

        // The text is wrapped in `R.string.listening_to` only when `trackInfo` is not empty.
        String status = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
        return status;
    }

    /**
     * Entry point for the storage step of setting a ringtone, notification or alarm sound. The
     * request code and track position are stored first, because the rationale dialog and
     * onRequestPermissionsResult read them from the fields later. With storage already granted, it
     * dispatches at once and clears the fields. Otherwise it shows a rationale or asks the system
     * directly, and the answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void handlePermissionResult(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(Radio178966.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // show rationale if available
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio178966.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing the rationale clears the pending request
                                // and track, leaving nothing for onActivityResult to resume.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is used here rather than the parameter; both
                                // hold the same value, because the field was assigned on entry.
                                ActivityCompat.requestPermissions(Radio178966.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // no rationale to show; request permission
                ActivityCompat.requestPermissions(Radio178966.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM,
            // matching the context menu group ids. Any other code does nothing but still clears
            // the pending fields.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing age as the maximum age in
     * milliseconds. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter starts an expansion instead.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.LanmeVel.Radio178966.PlaylistManager.action.LOAD", null, Radio178966.this, Radio178966_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178966_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The listener may be called off the main thread, so the UI work is posted to `uiHandler`.
     * Task references are cleared first, so the progress dialog's cancel listener no longer
     * cancels a finished task.
     */
    // Called by the track info helpers: the finished lookup is no longer pending.
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the dialog 2 fields from a finished lookup. With listener stats, the title gains the
     * stream's song title after a blank line, and the stream block lists online status, listeners,
     * peak, maximum and bitrate on separate lines. Without stats, only the item title is kept and
     * the stream block is empty. Artist, album and year are always cleared, and the description
     * comes from the item.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ListenerStats.empty() is compared by reference, so only that exact object,
                    // or null, takes the no-stats branch.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String EOL = System.getProperty("line.separator");
                        // Example: item title Station and song title Tune give Station, an empty
                        // line, then Tune. An empty song title leaves just Station.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + EOL + EOL + stats.getSongTitle() : item.title;
                        String status = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL;
                        status += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + EOL;
                        status += getString(R.string.metadata_peak_listeners, stats.peakListeners) + EOL;
                        status += getString(R.string.metadata_max_listeners, stats.maxListeners) + EOL;
                        status += getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads these fields when dialog 2 is shown, so they must be
                    // set before showDialog. showingTrackInfo is raised so that onPrepareDialog
                    // fills the views.
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the shown playlist and to the service's playlist, which can be a
     * different object, then stores the mode's name under PLAYLIST_MODE. A toast appears only for
     * a non-empty message. The options menu passes null and so changes mode silently, while the
     * shuffle indicator announces the change.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist activePlaylist;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        else {
            activePlaylist = null;
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so the stored value is persisted before the method returns.
        SharedPreferences prefs = getSettingsPreferences();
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
     * Follows the same pattern as setShuffleMode, for repeat. The service is told through
     * setRepeatMode, the local playlist field is set, and the mode name is stored under
     * REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPreferences();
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
     * One click listener serves both buttons, so callers switch on the button id they receive. A
     * cancel, such as the back button, goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows, and play hides, only when the caller reports playing and the service
     * holds this playlist. In every other case play shows and pause hides. Both views are looked
     * up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a missing cache service or an empty file name. Otherwise the service maps
     * the name to a path, and the file system decides.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null string other than lastBadHtml, so while lastBadHtml is null every live
     * URI counts as different. A null argument always gives false.
     */
    private boolean differsFromLastBadHtml(String htmlSummary) {
        return htmlSummary != null && !htmlSummary.equals(lastBadHtml);
    }

    /**
     * Asks the user to open the system screen that grants WRITE_SETTINGS, storing the request code
     * and track position first. OK starts that screen with request code 50, and onActivityResult
     * picks the flow up from the stored fields. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = type;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    // makes the service's playlist state carry over to the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Prepares a freshly loaded playlist to take over from the one the service holds. If the
        // service holds another object that is not the same list, the method returns without
        // changes. If it holds an older copy of this list, the current row is carried over. When
        // it holds the activity's current object, the row remap is skipped. Whenever a service
        // playlist exists and no early return happens, its playback state is copied before
        // attaching.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                if (activePlaylist != playlist) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // get the selected track index
                    int trackIndex = activePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item, then by URI. Example: index 4 no longer matches, and the
                    // current URI is found at row 6, so row 6 is chosen.
                    if (trackIndex == -1 || activePlaylist.getItem(trackIndex) == null
                            || !activePlaylist.getItem(trackIndex).isSameAs(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // if item is no longer in playlist, use uri
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // if track is in the playlist bounds, select it
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // An index of -1, or one past the end of the new list, is not applied,
                        // which leaves the new playlist's own current row.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so it reports the same
                // state the service is in.
                newPlaylist.playbackState = audioService.getState();
            }
            // attach the service to the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is created on first use and reused, with its text replaced on each call. Null
     * or empty messages show nothing.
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
     * Sets the player control colors. A value of -1 asks for the toolbar theme's text color; any
     * other value is used as is. If the theme attribute resolves to 0 while -1 is given, textColor
     * keeps its previous value. tintColor becomes the theme's secondary shade of textColor. Then
     * the play, pause and stop icons are tinted, and the title and time text are recolored.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = newColor;
        }
        int adjustedColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            adjustedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }
        tintColor = adjustedColor;

        ImageView iconView = findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        iconView = findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound, after a
     * chain of checks; each failure ends in a long toast. External storage must be mounted, a
     * playlist loaded, and albumPosition a valid row holding an item. The item must not be a live
     * stream. For ringtones only, the device must report a phone type.
     */
    private void setAsRingtoneOrSound(int albumPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(albumPosition)) {
                    selectedItem = playlist.getItem(albumPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only TYPE_RINGTONE is refused.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once and cached; onStop does not clear this reference.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Plays one row. The playlist's current row is set before anything else, so the selection
     * moves even without a service. The item is read from the adapter, and playback needs both an
     * item and a service. trackTitleView is cleared, so updateNowPlayingUi, which fetches the
     * title only when that reference is null, looks it up again.
     */
    private void playTrack(int trackIndex) {
        // get the specified track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // When the service is not connected, the same play intent is also used to bind, and
            // onServiceConnected refreshes the display. Otherwise the display is refreshed now.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the title view is missing. The view is then looked
     * up once and cached until playTrack or onStop clears it.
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
     * Accepts only the three RingtoneManager types used by the menu groups; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Lower-casing Radio gives the event name radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The template playlist is handed over through a static before the service starts. The
     * expanded result comes back as PLAYLIST_EXPANDED via `getLastPlaylist()`. Its id and arrays
     * match the non-expandable path in `onCreate()`.
     */
    private void expandPlaylist() {
        // The intent targets the manager through the application context. The files, titles,
        // descriptions and types arrays travel as resource ids. SAVE_AFTER_EXPANDING names the
        // same JSON file that loadPlaylist uses.
        Intent intent = new Intent("com.LanmeVel.Radio178966.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio178966_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178966/radio_playlist_41";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from getPlaylistMode, so a re-expansion keeps the current setting, while
        // repeat is always reset to OFF.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio178966_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178966_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178966_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178966_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178966_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178966_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation stops when PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or when onStop runs.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and otherwise pointing
     * the existing one at the new object. It then restores the saved scroll row. If the service is
     * already bound, it also consumes an auto-play request, mirroring onServiceConnected. Until
     * the service is bound, both auto-play fields are left for that callback.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio178966));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        boolean playingThisPlaylist = false;
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // play track specified in intent
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A service that is playing anything, or paused on this list, keeps its
                // state, and the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                // start playing with first item in a new playlist
                playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared after either branch, so a handled track index also
            // cancels a pending play-from-start.
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat names live in this named preferences file, separate from the per-activity
     * preferences that hold the scroll row.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shown playlist's shuffle mode when a playlist exists, else the service's, else
     * SEQUENTIAL. Example: before any playlist loads, a bound service set to SHUFFLE gives
     * SHUFFLE.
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
     * Reads the row saved by saveScrollPosition from this activity's preferences, defaulting to 0,
     * and scrolls there when the layout manager exists.
     */
    private void restoreScrollPosition() {
        // scroll list to the position last used
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleRow);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. Nothing is saved when the layout manager
     * is missing.
     */
    private void saveScrollPosition() {
        // save scroll position and player preferences
        if (layoutManager != null) {
            int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstRow == RecyclerView.NO_POSITION) {
                // no item is completely visible, so use the first item
                firstRow = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstRow);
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
     * True when the service is bound and holds the same list as the one shown. This is the
     * condition for acting on service broadcasts and for sending prev or next to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports a phone unless the telephony service says PHONE_TYPE_NONE; when no TelephonyManager
     * is available, a phone is assumed.
     */
    private boolean hasPhoneService() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    private static boolean isExternalStorageMounted() {
        // check for external storage state
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Expands the refresh action view when the menu already exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later; that flag is saved
     * across recreation.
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
     * Collapses the action view and clears the deferred flag, so a menu created later does not
     * start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the title, elapsed time and play or pause buttons, but only when the service holds
     * this playlist. The title is fetched only when trackTitleView is null, as it is after
     * playTrack or onStop. A track without a known position shows 0:00, and a playing track starts
     * the once-a-second progress ticks.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // update display
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int audioPosition = audioService.getPosition();
                String pos = "0:00";
                if (audioPosition != -1) {
                   pos = TimeFormatter.format(audioPosition);
                }
                setTimeText(pos);
                boolean playing = audioService.isPlaying();
                if (playing) {
                    // start progress display updater
                    if (timeCurrentView != null) {
                        // Any earlier tick is removed before posting, so repeated calls leave a
                        // single chain of progress updates.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static slot before the SAVE service
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178966.PlaylistManager.action.SAVE", null, Radio178966.this, Radio178966_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178966_playlist.json");
        Radio178966_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    //////////////////////////[ Overrides ]//////////////////////////


    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) {
            return;
        }
        // play specified track in playlist
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action in
     * onContextItemSelected, and its item id carries the row position. For a valid row, track info
     * is offered when an item exists, and the ringtone, notification, alarm and share entries
     * follow their flags. Invalid rows get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem trackItem;
        // can only show a context menu for items in the currently loaded playlist
        if (playlist != null && playlist.isValidIndex(position)) {
            trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178966_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes the ringtone flow when the WRITE_SETTINGS screen, started with request code 50,
     * closes. If the grant is now present and both pending fields are set, the storage permission
     * step runs. If the grant is still missing, the pending request is dropped. Other request
     * codes only reach the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    handlePermissionResult(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the shown playlist to the service and starts at its current row, or at
            // row 0 when no playlist exists. Pause and stop send the matching action only when a
            // service is bound.
            if (id == R.id.play) {
                // play button tapped
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // pause button tapped
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // stop button tapped
                if (audioService != null) {
                    // send intent to service to stop playing
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // previous button tapped
                if (isPlayingThisPlaylist()) {
                    // When this playlist is playing, the service moves to the previous track.
                    // Otherwise only the local selection moves and the rows redraw.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // move back one track if it's not currently playing
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // next button tapped
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // move to next track if it's not currently playing
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
                // than SEQUENTIAL counts as on and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode is
                // read from the shown playlist, else from the service's playlist, else taken as
                // OFF.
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
                }
            }
        }
    }

    /**
     * Handles a chosen row menu entry: the item id is the row position and the group id is the
     * action. Known groups return true after their action, even when a guard skipped it. Unknown
     * groups, and an item id of -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // attempt to set ringtone
                        if (canWriteSettings()) {
                            // Setting a sound needs two grants in turn: WRITE_SETTINGS first,
                            // through the system screen when it is missing, then storage in
                            // handlePermissionResult. Groups 2 and 3 follow the same path with
                            // their own request codes.
                            handlePermissionResult(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        // attempt to set notification sound
                        if (canWriteSettings()) {
                            handlePermissionResult(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        // attempt to set alarm sound
                        if (canWriteSettings()) {
                            handlePermissionResult(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // share info about this track
                        String trackInfo = "";
                        // The share text comes from describeTrack for the row; when that is empty,
                        // it falls back to the listening-to text with the station name. A missing
                        // playlist or item produces a toast and no share.
                        Intent intent = null;
                        String shareText;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                trackInfo = describeTrack(trackItem);
                                shareText = trackInfo.length() == 0 ?
                                        getString(R.string.listening_to, AppUtils.getStationName(Radio178966.this, stationIndex)) :
                                        trackInfo;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Radio178966.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio178966.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            // Stores the row's item and shows dialog 3; onPrepareDialog then
                            // starts the lookup for pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // download the track and play it when done
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Download-then-play applies only to downloadable, non-live tracks. A
                        // PendingIntent for the play action is built carrying the row, player
                        // type, playlist id, manager prefix and title. It also carries a nested
                        // PendingIntent that reloads the saved playlist. The whole PendingIntent
                        // is then given to the cache service along with the download.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            // Each PendingIntent gets its own code from RequestCodes.next. Intents
                            // that differ only in extras and share a code would be matched to one
                            // PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String displayName = trackItem.title;
                            Intent doneIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, Radio178966.this, AudioService.class);
                            doneIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
                            doneIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                doneIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            doneIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178966_PlaylistManager.getPrefix());
                            if (displayName != null && !displayName.isEmpty()) {
                                doneIntent.putExtra("com.LanmeVel.extra.TITLE", displayName);
                            }
                            Intent loadIntent = Radio178966_PlaylistManager.createLoadIntent(Radio178966.this, "Radio178966_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(Radio178966.this, RequestCodes.next(), loadIntent, 0);
                            doneIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(Radio178966.this, requestCode, doneIntent, 0);
                            if (pendingIntent != null) {
                                // Without a bound cache service, the download is requested by
                                // starting AudioCacheService with the URI, the autoplay flag and
                                // the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    // start audio cache service to add track to cache database
                                    Intent addIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    addIntent.putExtra("com.LanmeVel.extra.FROM_URI", trackItem.uri);
                                    addIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                    addIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(addIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio178966.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Group 12 queues a download without autoplay, either directly or by
                        // starting the cache service; live and non-downloadable tracks are
                        // skipped.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                            if (audioCacheService == null) {
                                // start audio cache service to add track to cache database
                                Intent addIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                addIntent.putExtra("com.LanmeVel.extra.FROM_URI", trackItem.uri);
                                addIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                                startService(addIntent);
                            }
                            else {
                                audioCacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // stop download to cache
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current row of the playlist
                        // the service holds. For any other row, nothing is sent.
                        boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playable) {
                            // this track is in the currently playing playlist
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playable) {
                            // this track is in the currently playing playlist
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // Resetting progress first stops the service when the row is the current
                        // one of the held list, then sets the cached progress for the row's URI to
                        // 0. Other rows just have their progress reset when the cache service is
                        // bound. The list redraws only if something was reset.
                        boolean playable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playable) {
                            // this track is in the currently playing playlist
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(trackIndex);
                                audioCacheService.setItemProgress(uri, 0);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.setItemProgress(uri, 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting from the cache goes through the bound service when one is
                    // available, otherwise through a DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                // start audio cache service to delete track from cache database
                                Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteCache(trackItem.uri);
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
     * Sets up the controls and list, restores saved state, and reads the launch intent's auto-play
     * request. It then obtains a playlist, either synchronously from resources or asynchronously
     * from the playlist manager. The player service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(Radio178966.this);

        setToolbarTitle(R.string.Radio178966_activity_title);

        // set up player controls
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        // The control layout is inflated into the stub with View.NO_ID, so the inflated root keeps
        // its own id. If inflation returns nothing, the stub is hidden.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View musicControls = musicStub.inflate();
            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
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

        // set up playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used here and in several click paths without a null check, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag also turns true when a track info lookup was in progress, while the field
        // keeps only whether dialog 2 was open. Either one being true changes the load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // restore instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            // The deferred animation flag, the refresh action and expandability are restored, so
            // the menu and lifecycle behave as they did before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A permission flow in progress survives recreation through these two values, which
            // onActivityResult and onRequestPermissionsResult read.
            pendingPermissionRequest = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        boolean localStation;

        Intent intent = getIntent();
        // The AutoPlayTrack extra is honored only on a fresh start; a recreated activity ignores
        // it. A fromNotification launch, or any recreation, leaves autoPlayPending false. Playback
        // from the first row therefore follows only a fresh, non-notification launch.
        if (intent != null) {
            // check for a track to play given by the intent
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;  // may be ignored depending on playlist state
            localStation = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            localStation = false;
        }

        // start playback if not restored and not started from notification
        autoPlayPending = savedInstanceState == null && !localStation;

        boolean refreshing = false;
        // If the manager is already loading, no new request is made. A fresh start still works out
        // expandability, and an expansion already running restarts the refresh animation.
        if (!Radio178966_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio178966_track_types, R.array.Radio178966_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // attempt to load saved playlist first; if there's no saved playlist, an expand will be initiated
                // if the saved playlist is younger than a day, it's accepted as it is
                long age = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;  // 24 hours
                // The allowed age is 24 hours normally. It is 0 when track info was open or being
                // fetched before recreation.
                loadPlaylist(age);
            }
            else {
                // create a playlist from embedded arrays and attach the playlist adapter
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id and these arrays match expandPlaylist's template, so both paths build a
                // playlist with the same id.
                builder.id = "Radio178966/radio_playlist_41";
                Playlist.PlaylistBuilder filledBuilder = builder.withResources(this, R.array.Radio178966_track_files,
                        R.array.Radio178966_track_titles, R.array.Radio178966_track_descriptions,
                        R.array.Radio178966_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getPlaylistMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                // refreshAdapter runs here before the service is bound, so its auto-play branch is
                // skipped and onServiceConnected handles the request.
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio178966_track_types, R.array.Radio178966_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio178966_PlaylistManager.isExpanding(this)) {
                refreshing = true;
            }
        }

        if (refreshing) {
            // refreshing playlist
            startRefreshAnimation();
        }
        // force media to use the music stream for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ads
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // A value of -1 takes the text color from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track details and clears showingTrackInfo when closed by OK or cancel. Dialog
     * 3 is an indeterminate progress dialog whose cancel stops the running lookup and removes
     * itself. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Radio178966.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Radio178966.this)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio178966.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true /* mayInterruptIfRunning */);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInActionBar set, the share item is always shown as an action with the share
        // icon; otherwise it is removed.
        if (shareInActionBar) {
            // show the share item in the action bar
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.LanmeVel.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // hide share menu item
            menu.removeItem(R.id.share);
        }
        // only show refresh action if updating is allowed
        if (needRefreshAction) {
            // refreshMenuItem is kept only when refresh is wanted, and a deferred animation starts
            // now. Otherwise the item is removed and the reference cleared, so
            // startRefreshAnimation can only defer.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info lookup and drops the service reference; unbinding is left to
     * onStop.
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

    /**
     * hitMe records whether this method handled the item; false hands the item to the base class.
     * The shuffle items change mode and still pass through to the base class. Repeat items pass
     * through only when no playlist exists, and then without changing mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hitMe = true;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio178966.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll row is saved before expanding, so refreshAdapter can restore it when the
            // new playlist arrives.
            case R.id.refresh:
                // force playlist update to get any new changes immediately
                saveScrollPosition();    // remember where we are in the list
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // turn repeat off
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    hitMe = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // turn on repeat for current track
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    hitMe = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // turn on repeat for all tracks
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    hitMe = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // turn shuffle off for all tracks
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                hitMe = false;
                break;
            case R.id.shuffle_mode_on:
                // turn shuffle on for all tracks
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                hitMe = false;
                break;
            case R.id.share:
                // share info about this track
                String trackTitle;
                String trackInfo = "";
                // A bound service with a track supplies the text, even if it plays another
                // playlist. Its title is skipped when empty or equal to the no-track text, and a
                // remote item's URI is appended. Otherwise the shown playlist's current row is
                // described. An empty result falls back to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isRemote()) {
                            if (trackInfo.length() > 0) {
                                trackInfo += " ";
                            }
                            trackInfo += trackItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }
                String shareText = trackInfo.length() == 0 ?
                        getString(R.string.listening_to, AppUtils.getStationName(Radio178966.this, stationIndex)) :
                        trackInfo;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            default:
                hitMe = false;
                break;
        }

        if (!hitMe) {
            hitMe = super.onOptionsItemSelected(item);
        }
        return hitMe;
    }

    /**
     * Saves the list position and playback state on every pause, and clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * For dialog 2, the title row always shows, using the track_has_no_title string when the title
     * is empty. The artist, album, year, stream and description rows, each with heading and
     * divider, show only when their text is non-empty. For dialog 3, this starts the lookup for
     * pendingTrackItem each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    textview.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) :
                            trackInfoTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textview = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textview = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textview = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textview = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the description text is laid
                            // out, restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live items query the stream server through RemoteInfoTask, unless their URI equals
            // lastBadHtml; then dialog 2 opens at once without stats. Other items use
            // AssetInfoTask for bundled assets and StreamInfoTask for remote files. With no
            // pending item, dialog 2 opens with the no-info text.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // live streams get their info from the stream server
                if (trackItem.type.isLive()) {
                    if (differsFromLastBadHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        RemoteInfoTask remoteInfoTask =
                                new RemoteInfoTask(new TrackDownloadListener(this, trackItem));
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, ListenerStats.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener listener =
                            new Radio178966TrackInfoLoadCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        // file is a local asset
                        AssetInfoTask assetInfoTask;
                        trackInfoTask = assetInfoTask = new AssetInfoTask(listener);
                        AssetFileDescriptor descriptor;
                        // construct the asset descriptor
                        try {
                            // An asset path is prefixed with the playlist folder when one is set.
                            // Example: folder music and URI a.mp3 open music/a.mp3.
                            String uriPath = trackItem.uri;
                            String foldername = playlist != null ? playlist.folder : null;
                            if (foldername != null && !"".equals(foldername)) {
                                uriPath = foldername + "/" + uriPath;
                            }
                            descriptor = getAssets().openFd(uriPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the pending state is cleared.
                            // Dialog 2 is then posted through the handler with the item title and
                            // the no-info text.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = getString(R.string.no_info_for_this_track);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // file is remote
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoTitle = getString(R.string.no_info_for_this_track);
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = getString(R.string.no_info_for_this_track);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step of the ringtone flow. A grant for request 1, 2 or 3 sets the track
     * at pendingPermissionType as the matching sound type, and a denial does nothing. Other codes
     * go to the base class. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart. A status of EXPANDED starts a new
     * expansion, and SAVED reloads the saved file if it is under a day old. Any other status
     * leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // update the playlist if it's expandable
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio178966_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // reload the saved playlist if it's younger than a day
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
     * Marks a configuration change in progress; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name, including LastBad7Html
     * and PendingRingtoneTrack, so renaming one side loses that value. The track info scroll is
     * read from the live view only while dialog 2 is showing. Otherwise no scroll is stored, and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        sourceType = PodcastPreferences.getPlayerType(this);

        // bind to the player service and register update receivers
        if (!serviceConnected && !serviceBinding) {
            // serviceBinding is raised before binding, so a second onStart before the callback
            // does not bind again. The bind intent carries the START action and the player type.
            serviceBinding = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered through LocalBroadcastManager, so they only see broadcasts
        // sent through that manager within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LanmeVel.Radio178966.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the display in case audioService is still set from an earlier start.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync task and unbinds the player service. It then unregisters the three receivers,
     * stops blinking and progress ticks, drops view references and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save the playlist file unless it's already being saved
        if (playlistExpandable) {
            if (!Radio178966_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // stop cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected || serviceBinding) {
            // The service is unbound when connected or still binding; both flags reset so
            // `onStart()` binds again.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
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
        if (blinkRunnable != null) {
            // The time view is forced visible after the blinker stops, so it is not left hidden
            // part-way through a blink.
            blinkRunnable.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // free the view references
        trackTitleView = null;
        // Dropping these references makes the next setTrackTitle look the view up again, and lets
        // updateNowPlayingUi set the title again on the next start.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The status bar color goes to
     * applyThemeColor, where -1 again means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarOrScrimColor, int statusBarColor) {
        if (toolbarOrScrimColor != -1) {
            toolbarSwatch = toolbarOrScrimColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColor(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    ////////////////////////// [ Receivers ] ///////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Updates the controls from player broadcasts, ignoring every broadcast unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only respond to broadcasts that apply to this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for a
                // null or unknown name. States not listed in the switch change nothing except the
                // row redraw below.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        // stop blinker if running
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // A pause keeps the elapsed time but makes it blink; play, prepare and stop
                    // stop the blinking and show the time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // start blinking the elapsed time field
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        // stop blinker if running
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stop resets the seek bar and time, and clears the title unless it shows
                    // the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // stop blinker if running
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // clear the status text unless it shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows redraw after every state change, so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted by TimeFormatter for the time
                // view, with or without a seek bar.
                int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track text. A non-empty text received
                // while stopped is replaced by an empty title, unless the no-track text is already
                // showing.
                String trackTitle = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    // keep the text cleared while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String error = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the shown one, a
     * missing saved file triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service holds no
                // playlist, or the same list as the old shown one.
                boolean restartService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // load the saved playlist
                // always set repeat to off and force shuffle to the remembered setting
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The loaded list always gets repeat OFF and the shuffle mode the activity was
                // using. It is merged with the service by syncServicePlaylist and shown by
                // refreshAdapter, which may also consume an auto-play request. It is then saved
                // back through savePlaylist.
                Playlist newPlaylist = Radio178966_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (restartService) {
                        // reattach the service to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // update the UI in case song title at top needs to change
                    updateNowPlayingUi();

                    // if the track is paused, start blinking the elapsed time field now
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            }
            else if ("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist file exists; now attempt to expand one
                expandPlaylist();
            }
            else if ("com.LanmeVel.Radio178966.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without the save, the now-playing refresh or
                // the blink restart. The refresh animation is stopped even when no playlist
                // arrived.
                boolean restartService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // always set repeat to off and force shuffle to the remembered setting
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio178966_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (restartService) {
                        // reattach the service to the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.LanmeVel.Radio178966.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LanmeVel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
