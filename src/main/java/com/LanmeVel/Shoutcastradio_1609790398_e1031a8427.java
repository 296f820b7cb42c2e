/*
 * Shows one radio station playlist as a list with a play/pause/stop bar and drives playback
 * through a bound audio service, whose broadcasts keep the bar and the rows up to date. The
 * playlist is either built directly from resource arrays or, when those arrays need expanding,
 * loaded or expanded by a separate playlist manager service that reports back with local
 * broadcasts and hands the result over through a static holder. onCreate builds the views and
 * requests the playlist, onStart binds the player service and registers the receivers, and onStop
 * saves, unbinds and unregisters. The playlist field must match the service's playlist (isSameAs)
 * before controls and broadcasts act on it. Row context menus add sharing, track info dialogs
 * fetched by background tasks, cache downloads and a permission chain for setting sounds.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons, its own row click listener
 * (onItemClick plays the row) and its own context menu builder (onCreateItemContextMenu), so the
 * adapter created in refreshPlaylistView receives this activity three times.
 */
public class Shoutcastradio_1609790398_e1031a8427 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reconciles the cache service's item states with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every field the task reads or writes goes through this reference, so it has to be
         * assigned before the task is executed; doInBackground dereferences it without a null
         * check.
         */
        Shoutcastradio_1609790398_e1031a8427 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            int i = 0;
            boolean changed = false;
            // Nothing can be reconciled without both a playlist and a bound cache service, so in
            // that case the task returns false and onPostExecute leaves the list alone.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage availability and download permission are sampled once per run, so a
                // change in network or storage during the loop is only seen on the next run.
                boolean cacheAvailable = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds a different playlist, currentItem is the empty
                    // placeholder item, so no row of this playlist can match it and every PLAYING
                    // or STREAMING record is demoted below.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancelled check lets onStop, which calls cancel(true), end a long walk
                    // early; items after the stopping point keep their old cache records.
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isTrackCurrent = item.isSameAs(currentItem);
                            // Items the cache service has no record for skip the flag and queue
                            // handling and only take part in the playback status step further
                            // down.
                            if (activity.audioCacheService.containsItem(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                                // A flagged record is cleared when its file is gone. For example,
                                // with storage available and fileName "a.mp3" but no file at
                                // getCachePath("a.mp3"), or with storage unavailable at all, the
                                // flag is set to false and changed becomes true.
                                if (cacheItem.flagged) {
                                    boolean hasLocalFile;
                                    // A local file counts as present only when storage is
                                    // available, the record has a non-empty fileName and the path
                                    // the cache service builds from it exists on disk.
                                    if (cacheAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        hasLocalFile = true;
                                    } else {
                                        hasLocalFile = false;
                                    }
                                    if (!hasLocalFile) {
                                        activity.audioCacheService.setItemFlag(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the flag
                                // updates above, so this step works on that object's state field
                                // rather than on a fresh lookup.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items only start downloading when downloads are allowed,
                                // the item is downloadable and it is not a live stream; a queued
                                // live item stays queued.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isTrackCurrent)) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped player leaves the record as set above.
                            if (isCurrentPlaylist && isTrackCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a player service only the flag and file checks run; queued downloads
                    // are not started and no playback states are written, since there is no
                    // current item to compare with.
                    int count = activity.playlist.size();
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.audioCacheService.containsItem(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                                if (cacheItem.flagged) {
                                    boolean hasLocalFile;
                                    if (cacheAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        hasLocalFile = true;
                                    } else {
                                        hasLocalFile = false;
                                    }
                                    if (!hasLocalFile) {
                                        activity.audioCacheService.setItemFlag(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is only redrawn when the task was not cancelled and reported a change,
            // so an unchanged cache costs no rebind of the rows.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Turns the player service's local broadcasts into updates of the control bar, the time text
     * and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist, so playback started
            // from a different screen does not change this screen's bar.
            if (!Shoutcastradio_1609790398_e1031a8427.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the extra to name a PlaybackState constant exactly; a missing
                // or unknown state string throws instead of reaching the default branch.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the bar already shows the pause button and the new title,
                    // and the position is reset to 0 and "0:00" so the previous track's time is
                    // not left on screen.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updateControlButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it is currently the no_track text, which
                    // is kept as it is.
                    case Stopped:
                        resetProgress();
                        updateControlButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlayingUi also restarts the once-per-second position poll, which
                    // stops reposting itself when playback is not running.
                    case Playing:
                        updateNowPlayingUi();
                        updateControlButtons(true);
                        stopBlinking();
                        break;
                    // While paused the play button returns and the time text starts blinking,
                    // which stopBlinking ends on the next Preparing, Stopped or Playing state.
                    case Paused:
                        updateControlButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every handled state change redraws the rows so each row's play state indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar is only moved while it is attached; onStop clears the seekBar field,
            // and the time text is updated in both branches.
            if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text shows no_track. When the player is stopped and the bar
            // shows a real title, the incoming text is replaced by an empty string, so a late text
            // broadcast does not bring a title back after stop.
            if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Of the last two registered actions only ERROR changes the screen: its message, when
            // present, replaces the track title.
            if (!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action) && "com.LanmeVel.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts after a load, a failed load, an expansion or an
     * error, and installs the resulting playlist into the activity and, where allowed, into the
     * player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startPlaying is true when the service is bound and holds either no playlist or
                // the same one. For example, a null service gives false, a service with no
                // playlist gives true and a service playing another list gives false, so that list
                // keeps playing.
                boolean startPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle modes are read before the playlist field is replaced, so the
                // user's current modes carry over onto the newly loaded object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager hands the loaded playlist over through a static holder rather than
                // through the intent, so a null result leaves the current playlist and the view
                // untouched.
                Playlist currentPlaylist = Shoutcastradio_1609790398_e1031a8427_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is copied onto the new object first, so the redraw
                    // and the save that follow already show and store the right current track.
                    synchPlaylists();
                    refreshPlaylistView();
                    savePlaylist();
                    // Handing the playlist to the service does not start playback here; it only
                    // lets the service and the screen share the same list.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A failed load falls back to expanding the playlist from the resource arrays, which
            // also shows the refresh spinner.
            if ("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load, except that nothing is saved here because expandPlaylist asks
            // the manager to save after expanding, and the spinner is hidden even when no playlist
            // arrived.
            if ("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist currentPlaylist = Shoutcastradio_1609790398_e1031a8427_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchPlaylists();
                    refreshPlaylistView();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // Only an ERROR broadcast with status ERROR_EXPANDING changes anything: it hides the
            // spinner. The status string must name a PlaylistStatus constant or valueOf throws.
            if (!"com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current index and playback state over to the activity's playlist
         * when both describe the same list, then installs the activity's object in the service.
         * When the service holds a different list it returns early and leaves the service
         * untouched.
         */
        private void synchPlaylists() {
            if (audioService != null && playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    // When both fields already point to one object there is no index to copy, and
                    // only the state and the service hand-over follow.
                    if (serviceList != playlist) {
                        if (!serviceList.isSameAs(playlist)) {
                            return;
                        }
                        int currentIndex = serviceList.getCurrentIndex();
                        // The service's index is trusted only when the item at that index is the
                        // service's current item; otherwise the item is looked up in the new
                        // playlist, first by item and then by uri. For example, service index 4
                        // with the current item at position 2 here gives currentIndex 2.
                        if (currentIndex == -1 || serviceList.getItem(currentIndex) == null || !serviceList.getItem(currentIndex).isSameAs(audioService.getCurrentItem())) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                currentIndex = playlist.indexOf(playingItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(playingItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index of -1 from a failed lookup is not valid, so the playlist keeps
                        // its own current index.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The state is copied so saveScrollPosition can store it under playerState.
                    playlist.playbackState = audioService.getState();
                }
                // Also reached when the service has no playlist yet, so the service then receives
                // this playlist as well.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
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

    private static boolean initialFlag = true;
    /**
     * Shared by every instance of this activity, since it is static; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour taken from the toolbar swatch and applied to the control bar when the
     * swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is absent; it is saved as
     * StatusText, shown again in onCreate and compared with the no_track text by the receiver.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; it is null until the bind
     * completes, which is why each use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * While null, cache actions fall back to starting the cache service with DOWNLOAD or DELETE
     * intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog; they are saved and restored
     * so the dialog can be shown again after recreation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A value restored from saved state makes onCreate treat
     * track info as requested, which changes the playlist load age to 0.
     */
    AudioItem pendingInfoItem;
    /**
     * Background fetch behind the progress dialog; it is cancelled when that dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written on another thread is visible to the main thread. A
     * live item whose uri equals this value skips the remote fetch and opens the dialog without
     * listener stats.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them; it decides whether the
     * refresh action is shown, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; the first point where
     * both the playlist and the service exist then plays track 0 if the player is idle.
     */
    private boolean initialLoadPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, and also when the refresh item was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner once the menu item is found.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; it is saved and restored with the instance
     * state.
     */
    private boolean refreshActionNeeded;
    boolean trackInfoShowing;
    private Playlist playlist;
    private BackgroundTask pendingLoader;
    /**
     * The control views are found lazily on first use; seekBar and trackTitleView are cleared in
     * onStop and looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the station name resource has not been looked up yet; onCreate fills it once.
     */
    int defaultStationId = -1;
    /**
     * The two fields remember which menu group (1 to 3) and which row started a permission
     * request, so the request can resume after a dialog, the settings screen or the permission
     * prompt; -1 means none is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarColor; the initial value stays only when no
     * swatch colour is given and the toolbar theme attribute resolves to 0.
     */
    private int toolbarAccentColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind that has not connected yet is released
     * as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Menu entries for ringtone, notification sound, alarm sound and share are only added when
     * their flag is set, and the menu handler checks the flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick; the time text is shown when it is true and hidden when it is
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity, so dialog changes posted to it run there.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Taken from the AutoPlayTrack extra on a fresh creation only; onServiceConnected or
     * refreshPlaylistView, whichever runs with both the playlist and the service present, plays it
     * once and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Connection to the player service; connecting sets up the control bar, shares the playlist
     * with the service and runs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read from the binder's serviceReference, so this cast holds only for
            // binders of type ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The bar is updated before the playlist is shared, so it reflects whatever the
            // service was already playing; it only changes if that is this playlist.
            updateNowPlayingUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service holds the same list, the activity and the adapter adopt the
                // service's object so both share one instance. An empty service gets this
                // playlist, and a service playing another non-empty list is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The player counts as idle when it is stopped, or paused on a different playlist.
                // For example, paused on this playlist is not idle, so auto play does not override
                // the user's paused track.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // A requested track index takes precedence over the initial track 0; both requests
                // are cleared afterwards, so auto play happens at most once per creation.
                if (autoPlayIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    initialLoadPending = false;
                    return;
                }
                if (initialLoadPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    initialLoadPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it switches the service to audio_cache.dat and
     * then loads this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Shoutcastradio_1609790398_e1031a8427_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible; startBlinking is called for a
     * paused player and stopBlinking restores visibility.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player position once per second while it plays and shows it in the seek bar and
     * the time text; when playback stops the runnable stops reposting itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" in the time text, while the seek bar is handed
                    // the same -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when it exists and on the time
                        // view otherwise; onStop removes the runnable from both views.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1609790398_e1031a8427_activity_title);
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.radio_controls);
            music_controls.setInflatedId(-1);
            // When the control stub inflates nothing, it is hidden so the bar does not take up
            // space.
            if (music_controls.inflate() == null) {
                music_controls.setVisibility(View.GONE);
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
        // Looked up only while still -1, so a value set before this point is kept.
        if (defaultStationId == -1) {
            defaultStationId = AppUtils.getStationNameRes(this);
        }
        boolean trackInfoRequested;
        // trackInfoRequested becomes true when the info dialog was showing or an info fetch was
        // under way before recreation.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoRequested = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is only honoured on a fresh creation, so recreating the activity does
            // not start the track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A launch from the notification returns to playback already in progress, so it does not
        // start track 0.
        this.initialLoadPending = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, expandable arrays are loaded from the saved
        // JSON with a maximum age of 86400000 ms (24 hours), or 0 when the info dialog was showing
        // or requested.
        if (!Shoutcastradio_1609790398_e1031a8427_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1609790398_e1031a8427_track_types, R.array.Shoutcastradio_1609790398_e1031a8427_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                requestPlaylistLoad(!trackInfoShowing && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // repeat OFF. Because playlist and audioService are both still null here,
                // getPlaybackOrder gives SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Shoutcastradio_1609790398_e1031a8427/radio_playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Shoutcastradio_1609790398_e1031a8427_track_files, R.array.Shoutcastradio_1609790398_e1031a8427_track_titles, R.array.Shoutcastradio_1609790398_e1031a8427_track_descriptions, R.array.Shoutcastradio_1609790398_e1031a8427_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading, the result arrives later through PLAYLIST_LOADED
            // once onStart registers the receiver. The flags are recomputed only on a fresh
            // creation because otherwise the restored values are already set.
            if (savedInstanceState == null) {
                this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1609790398_e1031a8427_track_types, R.array.Shoutcastradio_1609790398_e1031a8427_track_files);
            }
            if (Shoutcastradio_1609790398_e1031a8427_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text colour from the toolbar theme until a swatch
        // colour arrives.
        applyToolbarColor(-1);
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON; the result comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1609790398_e1031a8427_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Shoutcastradio_1609790398_e1031a8427_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries player type 3 and is also the bind intent; the connection
        // arrives later in playerConnection.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Called again once the service connects; here it only has an effect when a bound service
        // is still held.
        updateNowPlayingUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1609790398_e1031a8427_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Shoutcastradio_1609790398_e1031a8427_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (this.blinkController != null) {
            this.blinkController.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Clearing these makes the next setTrackTitle and resetProgress look the views up again,
        // and lets updateNowPlayingUi rewrite the title after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also resets progressStartPending, so a spinner request is not carried over into the next
        // menu.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled so its result does not arrive after the activity is gone.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is handed to the service before the PLAY intent, so the track
                    // index in the intent refers to this list; without a playlist the index is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, previous only moves this playlist's cursor
                // and redraws the rows, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a
                // toast.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so it is left out on devices hasTelephony
            // reports as having none.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Sound entries ask for write-settings access first when it is missing, and otherwise
            // go straight to the storage step; group 3 later maps to ringtone type 4.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(3, position);
                    }
                }
                break;
            // The share text comes from buildNowPlayingText, or the listening_to text with the
            // station name when the item gives nothing; a missing item or playlist shows a toast
            // instead.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String message = buildNowPlayingText(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getStationName(this, this.defaultStationId));
                            }
                            Intent share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", message);
                            intent = share;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for dialog 3.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.pendingInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Queues a download whose completion can start playback: a PLAY intent for this row is
            // wrapped in a PendingIntent for the cache service, together with a PendingIntent that
            // reloads the playlist. Each PendingIntent gets its own request code from
            // RequestCodes.next, because PendingIntents that differ only in extras are treated as
            // the same.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        int nextRequestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent protocol = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                        protocol.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
                        protocol.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            protocol.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlist.id);
                        }
                        protocol.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1609790398_e1031a8427_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            protocol.putExtra("com.LanmeVel.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Shoutcastradio_1609790398_e1031a8427_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1609790398_e1031a8427_playlist.json");
                        protocol.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, protocol, 0);
                        // A null PendingIntent shows the audio service error toast instead of
                        // queueing the download.
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent pending = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                pending.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                                pending.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                pending.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(pending);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Plain download without playback; a direct call when the cache service is bound, a
            // DOWNLOAD intent with AUTOPLAY false otherwise. Live and non-downloadable items are
            // ignored.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (this.audioCacheService == null) {
                            Intent download = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                            download.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(download);
                            break;
                        }
                        this.audioCacheService.downloadFile(item.uri);
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one this entry does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds, so a stale menu on another row has no effect.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets the row's stored progress to 0. When the row is the service's current track,
            // the player is stopped first; rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stop();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // Prefers the service's current title, adding its uri for remote items; otherwise it
            // uses this playlist's current item, and finally the station name. For example, title
            // "X" with a remote uri gives the listening_to text for "X", a space and the uri.
            case R.id.share:
                handled = true;
                String message = "";
                // This branch uses whatever track the service holds, even when it belongs to a
                // different playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudioItem = this.audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentAudioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getStationName(this, this.defaultStationId));
                }
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", message);
                startActivity(share);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling dialog 3 cancels the running fetch and removes the dialog, so a later
                // showDialog(3) builds it again.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleString = this.trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    if (titleString == null || titleString.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden together when the value is
                // null or empty, so no empty heading is left on screen.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // contents; scrolling immediately would have no height to scroll
                            // within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1609790398_e1031a8427.this.trackInfoScrollY);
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
            // Starting the fetch here means each showing of dialog 3 starts a new task, whose
            // callback later calls showTrackInfo or fills the dialog.
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                // Live streams fetch remote listener statistics unless their uri equals
                // lastBadHtml; in that case the dialog opens at once with empty statistics.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingInfoItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(
                                new Shoutcastradio_1609790398_e1031a8427_TrackInfoResultCallback(this, item));
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                this.pendingInfoItem = item;
                Shoutcastradio_1609790398_e1031a8427_TrackInfoLoadCallback infoCallback =
                        new Shoutcastradio_1609790398_e1031a8427_TrackInfoLoadCallback(this, item);
                // Asset files are opened from the app's assets under the playlist folder. For
                // example, folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
                // empty folder uses "a.mp3" alone.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String path;
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder == null || "".equals(folder)) {
                            path = fileName;
                        } else {
                            path = folder + '/' + fileName;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = item.album;
                                    trackInfoArtist = item.artist;
                                    trackInfoYear = item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its info read from its uri by a stream task.
                StreamInfoTask task = new StreamInfoTask(infoCallback);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the handler.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check only applies from
     * 23 on.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as telephony; only a phone type of 0 reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager man = (TelephonyManager) getSystemService("phone");
        return man == null || man.getPhoneType() != 0;
    }

    /**
     * Remembers the request and asks for confirmation. The positive button (-1) opens the system
     * write-settings screen for this package with request code 50, while negative or cancel clear
     * the pending request.
     */
    private void requestWriteSettingsAndSetRingtone(int ringtoneType, int itemIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the storage step resumes with the remembered group
        // and row, but only when the grant is now present and both values are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
                    requestStorageAndSetRingtone(this.permissionRequestCode, this.pendingItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the sound at once when storage access is granted (0); otherwise it asks, showing a
     * rationale first when the platform suggests one. The request code is the menu group, 1 to 3,
     * so onRequestPermissionsResult can map it back; for example, group 3 becomes type 4.
     */
    private void requestStorageAndSetRingtone(int ringtoneType, int itemIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (ringtoneType) {
                case 1:
                    setRingtoneOfItem(itemIndex, 1);
                    break;
                case 2:
                    setRingtoneOfItem(itemIndex, 2);
                    break;
                case 3:
                    setRingtoneOfItem(itemIndex, 4);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case -2:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Shoutcastradio_1609790398_e1031a8427.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                            return;
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, so the callers'
     * switch statements decide what OK and Cancel do.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfItem(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfItem(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneOfItem(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid row, not a live stream,
     * and telephony when setting a ringtone. It then hands the item, its folder and the type to
     * the ringtone service, with a toast naming the first failed check otherwise.
     */
    private void setRingtoneOfItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException, and the
     * callers here only pass those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then plays the row through the service with the playlist handed
     * over first. trackTitleView is cleared so updateNowPlayingUi rewrites the title; when the
     * service is not bound, the play intent doubles as a bind request and the connection updates
     * the screen.
     */
    private void playTrack(int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The row is looked up through the adapter, so a position the adapter cannot resolve plays
        // nothing.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.playerConnection, 1);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent is
     * sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1609790398_e1031a8427_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Shoutcastradio_1609790398_e1031a8427_playlist.json");
        Shoutcastradio_1609790398_e1031a8427_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putInt("PermissionRequestCode", this.permissionRequestCode);
        outState.putInt("PendingRingtoneTrack", this.pendingItemIndex);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainedForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus state = Shoutcastradio_1609790398_e1031a8427_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    /**
     * Works out the accent colour from the swatch or the toolbar theme and a secondary text colour
     * from the theme, then tints the play, pause and stop icons and colours the title and time
     * text with the accent.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeOverrideResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeOverrideResId != 0) {
                int textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeOverrideResId));
                this.toolbarAccentColor = textColor;
            }
        } else {
            this.toolbarAccentColor = swatchTextColor;
        }
        this.toolbarTextColor = this.toolbarAccentColor;
        int themeOverrideResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeOverrideResId != 0) {
            this.toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeOverrideResId), this.toolbarAccentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarAccentColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(this.toolbarAccentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Refreshes the bar from the service only when it holds this playlist. The title is written
     * only while trackTitleView is unset, and later titles come from broadcasts; any pending
     * progress tick is removed before a new one is posted, so only one polling chain runs.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getCurrentTitle());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlButtons(this.audioService.isPlaying());
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so it is still saved with
     * the instance state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Play and pause swap: pause shows only while playing this screen's playlist, and play shows
     * otherwise. The stop button is not changed.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean z;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            z = true;
        } else {
            z = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (z) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (z) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Stops only when the time view exists, and leaves it visible in case the blinker stopped on
     * the hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's state and current index. commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only listIndex is read back; the stored state and track are not used here.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it, then
     * restores the scroll position. When the service is already bound it runs the same one-time
     * auto play as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1609790398_e1031a8427));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean playlistIsPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                // Without a pending initial load there is nothing to start, and the method returns
                // before clearing any flag.
                if (!this.initialLoadPending) {
                    return;
                }
                boolean playlistIsPlaying2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsPlaying2)) {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service existed, so if the service
            // connects later, onServiceConnected can still run the initial play.
            this.initialLoadPending = false;
        }
    }

    /**
     * Seeds the manager's static holder with an empty playlist carrying the id and modes, then
     * sends the four resource array ids and the file name with SAVE_AFTER_EXPANDING set; the
     * result returns as PLAYLIST_EXPANDED and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1609790398_e1031a8427.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1609790398_e1031a8427_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Shoutcastradio_1609790398_e1031a8427/radio_playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1609790398_e1031a8427_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1609790398_e1031a8427_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1609790398_e1031a8427_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1609790398_e1031a8427_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1609790398_e1031a8427_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Shoutcastradio_1609790398_e1031a8427_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Takes the mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playbackOrder = this.audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Writes the mode to this playlist and to the service's playlist, which may be the same
     * object, and stores its name under PLAYLIST_MODE. The menu passes a null message, so only the
     * control button shows a toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
        }
        Playlist serviceList;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = order;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Takes the mode from the playlist, else from the service's playlist, else OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode
                : this.audioService != null && this.audioService.getPlaylist() != null ? this.audioService.getPlaylist().repeatMode
                : Playlist.RepeatMode.OFF;
    }

    /**
     * The service gets the mode through its setter and the playlist directly, and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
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
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * recorded for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.progressStartPending = false;
            return;
        }
        this.progressStartPending = true;
    }

    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.progressStartPending = false;
    }

    /**
     * With title "T", album "A", artist "R" and year "Y", the text is "T (A, R, Y)". With only an
     * artist it is "T (R)". A remote item adds " " and its uri, and an item without a title gives
     * its uri alone. A non-empty result is wrapped in listening_to; otherwise an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean first;
                String albumTitle = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                if (albumTitle == null || albumTitle.length() <= 0) {
                    first = false;
                } else {
                    first = true;
                }
                boolean hasArtist;
                if (itemArtist != null && itemArtist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasYear;
                if (itemYear == null || itemYear.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                if (hasYear || hasArtist || first) {
                    itemTitle = itemTitle + " (";
                    if (first) {
                        itemTitle = itemTitle + albumTitle;
                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + itemArtist;
                        }
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        itemTitle = itemTitle + itemArtist;
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle = itemTitle + itemYear;
                    }
                    itemTitle = itemTitle + ")";
                }
                if (item.isRemote()) {
                    nowPlayingText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    nowPlayingText = itemTitle;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * False for a null uri and for the uri of the last failed page. For example, with lastBadHtml
     * equal to "u", "u" gives false and any other uri gives true.
     */
    private boolean isNewBadHtml(String targetUrl) {
        return targetUrl != null && !targetUrl.equals(this.lastBadHtml);
    }

    /**
     * Clears the fetch state at once and switches from the progress dialog to the info dialog on
     * the handler, so the dialog calls run on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(item, listenerStats);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With statistics, the title gets the current song after a blank line, and the stats section
     * lists online status, current and unique listeners, peak, maximum and bitrate on five lines.
     * Without them only the title and description are set, and the emptied artist, album and year
     * fields hide their sections.
     */
    private void fillStreamInfo(AudioItem item, ListenerStats listenerStats) {
        String shoutcastInfo;
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = listenerStats.getSongTitle().length() > 0 ? item.title + newline + newline + listenerStats.getSongTitle() : item.title;
            String statusString = getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate));
            shoutcastInfo = statusString + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Empty messages are ignored; the single toast is created on first use and only its text
     * changes afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
}
