/*
 * Shows a radio station playlist with play, pause and stop controls. It drives a separately
 * running AudioService by sending it start-service intents, and it reads the service's state
 * through a bound reference and local broadcasts. The playlist is either built synchronously from
 * resource arrays in onCreate or, when Playlist.isExpandable says so, loaded or expanded by the
 * Radio254011_PlaylistManager service, which answers with broadcasts and hands the result back
 * through its static current playlist. onStart binds the audio service and registers the three
 * broadcast receivers; onStop saves, cancels the cache sync task, unbinds and unregisters, so the
 * receivers only act between those two calls. Context menu entries lead to track info dialogs,
 * sharing, cache actions and sound setting; sound setting goes through write-settings and storage
 * permission steps whose pending request code and track are kept in two fields until a result
 * arrives.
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
 * Activity that serves as the click listener for the transport buttons and as the row click and
 * row context menu listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Radio254011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the station name resource has not been looked up yet. onCreate fills it from
     * AppUtils, and both share paths use it for the fallback text when no track label can be
     * built.
     */
    int stationNameRes = -1;

    /**
     * Null while unregistered: onStart creates and registers a receiver only when its field is
     * null, and onStop unregisters it and sets the field to null, so a non-null field means a live
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Handles the playlist manager's result broadcasts. The intents carry only an action and
     * possibly a status; the loaded or expanded list itself is read from
     * Radio254011_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED adopts the manager's list, saves it back, refreshes the controls and restarts
            // blinking when paused. EXPANDED below adopts the list the same way but does not save
            // it, update the playback UI or blink, and it stops the refresh indicator.
            if ("com.LanmeVel.Radio254011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if audio service is playing current playlist
                boolean isCurrentPlayList = (
                        (audioService != null)
                                &&
                        ((audioService.getPlaylist() == null)
                                ||
                                audioService.getPlaylist().isSameAs(playlist)
                        )
                );
                // Repeat is always off
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // getDefaultPlaylistMode yields the current mode here, so a freshly adopted list
                // keeps the shuffle setting of the previous list.
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                // Get current playlist
                Playlist current = Radio254011_PlaylistManager.getCurrentPlaylist();

                // Check valid current playlist
                if (current != null) {
                    // isCurrentPlayList was evaluated before this assignment, so it tells whether
                    // the service had no list or held the list shown before this load, not the new
                    // one.
                    playlist = current;
                    // Every adopted list gets repeat OFF and the shuffle mode read just above,
                    // whatever the saved file or the manager stored in it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply current playlist to audio service
                    syncServicePlaylist(playlist);

                    // Creates the adapter on the first load and otherwise swaps in the new list;
                    // it may also start a pending auto-play request once the service is bound.
                    refreshPlaylistView();
                    // Writes the adopted list back through the manager's SAVE action, republishing
                    // it as the manager's current playlist first.
                    savePlaylist();
                    // When the service had no list or was on the previous one, it is pointed at
                    // the new instance here, even when syncServicePlaylist returned early because
                    // the service's list did not match the new one.
                    if (isCurrentPlayList) {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the same value this screen puts in its PLAY and START
                        // intents.
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Runs only with a bound service; a service paused on this list makes the time
                    // label blink again after the list is replaced.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.LanmeVel.Radio254011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from resources. expandPlaylist
                // starts the refresh indicator, and the later EXPANDED broadcast comes back to
                // this receiver.
                expandPlaylist();
            } else if ("com.LanmeVel.Radio254011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if audio service is playing current playlist
                boolean isCurrentPlayList = (
                        (audioService != null)
                                &&
                        ((audioService.getPlaylist() == null)
                                ||
                                audioService.getPlaylist().isSameAs(playlist)
                        )
                );
                // Repeat is always off
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Same carry-over of the previous list's shuffle mode as in the LOADED branch.
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                // Get current playlist
                Playlist current = Radio254011_PlaylistManager.getCurrentPlaylist();

                // Check valid current playlist
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Apply current playlist to audio service
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Unlike LOADED, nothing is saved here, because expandPlaylist asked the
                    // manager to save after expanding.
                    if (isCurrentPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no current list, so a finished expansion always
                // ends the indicator that expandPlaylist started.
                stopRefreshIndicator();
            } else if ("com.LanmeVel.Radio254011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.LanmeVel.Radio254011.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus constant name; a string that names no
                // constant makes valueOf throw IllegalArgumentException.
                String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only a failed expansion ends the refresh indicator; other error statuses
                        // leave it running.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart so the ringtone service's results are received; neither action changes
     * anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }
    /**
     * Its onReceive body is empty, so any broadcast delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache entry of every playlist item with the files on
     * disk and with the player's state. It returns true when any entry changed, so onPostExecute
     * refreshes the list once. onStop cancels it with cancel(true) and drops the reference.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Outer instance handed to the static isCachedFile, which reads the bound cache service
         * from it.
         */
        Radio254011 radio = Radio254011.this;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                // When isStorageAvailable() returns false, every flagged or DOWNLOADED entry below
                // counts as not cached, whatever is on disk.
                boolean isWifi = NetworkState.isStorageAvailable();
                // Gates only the start of downloads for QUEUED entries; the flag and state repairs
                // run regardless.
                boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // The play-state marks below require isPlayerPlaylist as well as isNow, so
                    // items of a list the service is not holding are never marked as playing.
                    boolean isPlayerPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playerNow = isPlayerPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once and cancellation is checked before each item, so a
                    // cancel from onStop ends the loop early and returns whatever changes were
                    // already made.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) return updated;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // isNow compares by isSameAs with the service's current item, or with
                            // AudioItem.empty() when the service holds another list.
                            boolean isNow = item.isSameAs(playerNow);
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A flagged entry whose file is gone only loses its flag on this
                                // pass; if its state is still DOWNLOADED, the next pass sets it to
                                // NONE. Example: an unflagged DOWNLOADED entry with its file
                                // present is flagged on pass one and left alone on pass two. After
                                // the file is deleted, pass three unflags it and pass four sets it
                                // to NONE.
                                if (cacheItem.flagged) {
                                    boolean isCached =
                                            (isWifi && isCachedFile(radio, cacheItem.fileName));
                                    if (!isCached) { // If no longer cached
                                        // Reset flag
                                        audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached =
                                            (isWifi && isCachedFile(radio, cacheItem.fileName));
                                    if (isCached) {
                                        // Set flag
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Update cache item
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry starts downloading only while downloads are
                                // allowed and the item is downloadable and not a live stream;
                                // other entries fall through to the next test.
                                if (isDownloadAllowed &&
                                        (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        // downloadFile takes the item's uri, which is also the
                                        // cache key used by containsItem and getItem above.
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING
                                             ||
                                           status == CacheItem.CacheState.STREAMING)
                                        &&
                                          (!isPlayerPlaylist
                                             ||
                                           !isNow)) {
                                    // Playing status means cancelled
                                    audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Cached playing items get notifications
                            if (isPlayerPlaylist && isNow) {
                                if (audioService.isPlaying()) {
                                    // Mark cache entry - streaming or playing
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(url,
                                                    CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(url,
                                                    CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    // Mark cache entry - paused
                                    audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else { // Player reference not available
                    // Without a bound audio service only the flag and DOWNLOADED repairs run;
                    // queued downloads and play-state marks are skipped.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) return updated;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    boolean isCached =
                                            (isWifi && isCachedFile(radio, cacheItem.fileName));
                                    if (!isCached) { // If no longer cached
                                        // Reset flag
                                        audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached =
                                            (isWifi && isCachedFile(radio, cacheItem.fileName));
                                    if (isCached) {
                                        // Set flag
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Update cache item
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Also false when there is no list or no bound cache service, so onPostExecute does
            // nothing then.
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result) {
                    if (playlistView != null) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }
    }

    // Audio service
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared only in onStop, so onStart does not bind
     * again while a bind it started is still outstanding or connected.
     */
    private boolean bindPending = false;

    // Custom conditions
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. This class never changes them after initialization, so
     * with these values only the track info and share entries are offered.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set by cacheConnection on connect. The cache sync task, isCachedFile and the cache context
     * actions check it for null and then either skip work or fall back to service intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate and used by onStart and onStop for every receiver registration and
     * removal.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache sync task, if any; onStop cancels it and sets this field to null.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * The track info fields from here to showingTrackInfo are written to the saved state and read
     * back in onCreate, so an open info dialog can reappear with the same text and scroll offset
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched: onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog reads it, and completion or cancelling clears it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Current fetch task; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream recorded as bad; isNewHtml skips the remote stats fetch for that uri.
     * volatile makes a write from another thread visible to the check here.
     */
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;

    // Player
    private boolean autoPlayOnStart;

    // Retained instance
    private boolean retainingInstance;

    /**
     * Assigned in onCreate; playTrack, the receivers and several click handlers call getAdapter on
     * it without a null check.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds a refresh item; startRefreshIndicator falls back
     * to progressStartPending when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the indicator is requested before the menu exists; onCreateOptionsMenu starts the
     * indicator at that point, and saved state carries the flag across recreation.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * The list this screen shows; null until the manager's broadcast arrives for an expandable
     * playlist, so most methods check it first.
     */
    private Playlist playlist;
    /**
     * Last swatch color other than -1 from onToolbarSwatchReady, used as the background of the
     * controls bar.
     */
    private int toolbarSwatchColor;

    // Background task handle, cleared when the cache service disconnects
    private BackgroundTask cacheHandle;

    /**
     * Builds "radio_event": "Radio" lower-cased to "radio", plus the "_event" suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and type is the playlist
     * position that setTrackAsSound receives. Both are stored first so the rationale dialog,
     * onRequestPermissionsResult and onActivityResult can resume the same request. Example:
     * requestCode 2 and type 5, with storage permission already granted, call setTrackAsSound(5,
     * TYPE_NOTIFICATION) at once and then clear the fields.
     */
    private void requestPermissionAndSetSound(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Check if user denied the permission previously
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Continue with the permission request
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio254011.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            } else {
                // First request: the system answers in onRequestPermissionsResult with the same
                // code, which maps back to the sound type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // Permission is already held, so no callback will come; the sound is set directly and
            // the pending values are cleared below.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear values - quit
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the pending request, then explains it. On OK it opens the system screen for granting
     * this package write-settings access, with request code 50, which onActivityResult checks;
     * declining clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // User says OK to allow requesting WRITE_SETTINGS
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission to use Settings.System
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    // Permission request code
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    // Player
    private PlayerType playerMode = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    /**
     * Last text written to the title view, kept even when no view exists; the receiver compares it
     * with the no_track string, and onSaveInstanceState stores it.
     */
    private String statusText;
    /**
     * Looked up lazily. onStop and playTrack set it to null, so the next updatePlaybackUi finds it
     * again and rewrites the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Looked up lazily in resetProgress; onStop sets it to null so it is found again after
     * restart.
     */
    private SeekBar seekBar;
    /**
     * updatePlayPauseButtons keeps one of play and pause VISIBLE and the other GONE whenever both
     * are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Theme colors
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text and is
     * shown.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio254011.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts. Everything is ignored while the service holds
     * a different list or none, so playback from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore messages about other playlists
                return;
            }

            // The state extra must be a PlaybackState constant name for valueOf.
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                // Get state
                String stateString =
                        intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: show its title, show pause, stop blinking, and
                    // reset the position and time to the start.
                    case Preparing:
                        // Set track title text view
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        // Update pause and play buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Set seek bar to start position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Update current time view
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: zero the progress, show play, stop blinking, and blank the title
                    // unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear text if there is a track
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing: updatePlaybackUi restarts the one-second progress loop and
                    // refreshes the title and time.
                    case Playing:
                        // Update UI
                        updatePlaybackUi();
                        // Update pause and play buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused: show play and blink the frozen time label until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update playlist view (so current track will be highlighted)
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the extra, 0 by default; with no seek bar only the time
                // label is updated.
                int seekPosition = intent.getIntExtra(
                        "com.LanmeVel.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra(
                            "com.LanmeVel.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes no_track. A non-empty title arriving while stopped is
                // blanked unless the label shows no_track. Example: after Stopped sets the label
                // to "", a late title "Song A" arrives; statusText is "", which differs from
                // no_track, so the label stays "".
                String title = intent.getStringExtra(
                        "com.LanmeVel.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    // Don't reset text if we were stopped
                    title = "";
                }
                setTrackTitleText(title);
            } else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                // Audio error
                String msg = intent.getStringExtra(
                        "com.LanmeVel.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    // Handler
    private final Handler handler = new Handler();
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Each tick alternates the time label between VISIBLE and INVISIBLE; stopBlinking and onStop
     * force it back to VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position, and reposts itself after 1000
     * ms while the service is playing, so the loop ends by itself on pause or stop. A position of
     * -1 shows 0:00. updatePlaybackUi removes and reposts it to keep a single loop, and onStop
     * removes it from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The loop is posted on the seek bar here and on the time label when there
                        // is no seek bar, which is why onStop removes it from both.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The SAVE intent carries only the file name, so the list must be published as the manager's
     * current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.LanmeVel.Radio254011.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio254011_PlaylistManager.class);
        // The same file name is used by loadPlaylist, expandPlaylist and the cache context action,
        // so save, load and expand all work on one file.
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
                "Radio254011_playlist.json");
        Radio254011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Auto play
    private int autoPlayTrack = -1;

    // Player service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update UI
            updatePlaybackUi();

            // Blink the time while paused
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // For expandable lists the list may not have arrived yet; refreshPlaylistView then
            // runs the pending auto-play once the manager delivers it.
            if (playlist == null) return;
            if (audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this list without starting playback.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Set player type
                    audioService.playerType = 3;

                    // Don't auto-play
                    audioService.setAutoPlay(false);
                } else {  // Sync current playlist
                    // The same list is already in the service, so the activity switches to the
                    // service's instance; both then share the current index and playback state,
                    // and the adapter shows that instance.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;

                        // Set player type
                        audioService.playerType = 3;

                        // Don't auto-play
                        audioService.setAutoPlay(false);

                        // Sync playlist view
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            // The adapter is switched only when it already exists; before the
                            // first refreshPlaylistView there is none to update.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play if enabled
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    // -1 marks the request as consumed, so refreshPlaylistView does not fire it
                    // again.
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
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder binder) {
                    // Service connection
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;

                    // Initialize cache
                    audioCacheService.switchCache("audio_cache.dat");

                    // Load saved cache
                    audioCacheService.loadCache("Radio254011_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clears the bound flag and the background task handle.
                    cacheBound = false;
                    cacheHandle = null;
                }
            };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring happens in onCreate, which reads the same keys.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            // A fetch in progress is saved as the item itself, so onCreate can restore it and
            // reload the list with a max age of 0.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PendingRingtoneTrack", permissionRequestType);
        outState.putString("StatusText", statusText);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for that name.
     */
    private static boolean isCachedFile(Radio254011 radio, String fileName) {
        return (radio.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(radio.audioCacheService.getCachePath(fileName)).exists();
    }

    // Hand a freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null) {
                if (playerList != playlist) {
                    if (!playerList.isSameAs(newPlaylist)) {
                        return;  // Not handled
                    }
                    // Check whether track has changed
                    int playerTrack = playerList.getCurrentIndex();
                    // The old index is kept only if it is set and its item still matches the
                    // service's current item. Example: when old index 4 still holds the current
                    // item, the new list is set to 4; when it does not, the item is searched in
                    // the new list and found, say, at 6, which becomes the index.
                    if ((playerTrack == -1)
                            ||
                            playerList.getItem(playerTrack) == null
                            ||
                            (!playerList.getItem(playerTrack).isSameAs(
                                    audioService.getCurrentItem()))) {
                        // Cached playlists return different item instances
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            // When indexOf finds nothing, the uri is matched instead; a null
                            // current item leaves -1.
                            playerTrack = newPlaylist.indexOf(playerItem);
                            if (playerTrack == -1) {
                                playerTrack =
                                        newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            playerTrack = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playerTrack)) {
                        newPlaylist.setCurrentIndex(playerTrack);
                    }
                }
                // Copied whenever the service has any list, including when it already holds this
                // instance.
                newPlaylist.playbackState = audioService.getState();
            }

            // Set current playlist for audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The first call creates the adapter, and later calls swap in the current list. The saved
     * scroll position is reapplied, then a pending auto-play runs if the service is bound; without
     * a service the request stays for onServiceConnected.
     */
    private void refreshPlaylistView() {
        // Validate playlist view
        if (playlistView == null) return;

        // Sync view
        if (playlistView.getAdapter() == null) {
            // The activity serves as context, click listener and context menu listener for the
            // rows, which use the audio_list_row_radio254011 layout.
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio254011));
        } else {  // Already has adapter - sync with playlist
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reapplied on every refresh, so a list rebuilt by refresh reopens at the position saved
        // before it.
        restoreScrollPosition();

        // Start player if enabled
        Playlist playerList;
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play fires only while the service is still loading or stopped, or when it is
                // paused on a different list. A list that is already playing or paused on this
                // playlist is not restarted. The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    // Check if same playlist is already in use
                    playerList = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(playerList);
                    if (audioService.isPreparing()
                            ||
                            audioService.isStopped()
                            ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        // Play track if auto-play was requested
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    // Check if same playlist is already in use
                    playerList = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(playerList);
                    if (audioService.isPreparing()
                            ||
                            audioService.isStopped()
                            ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        // Play first track if auto-play is enabled
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so it returns without clearing anything.
                    return;
                }
                // Reached after either request, so a fired or skipped autoPlayTrack request also
                // cancels the start-up auto-play.
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Private preferences file shared by name, holding the PLAYLIST_MODE and REPEAT_MODE values
     * written by the mode setters.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.LanmeVel.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the current mode: the activity list's, else the service's, else SEQUENTIAL. The
     * shuffle indicator tap compares against this value, so it toggles from the current mode.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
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
     * Reads "listIndex" from this activity's own preferences, 0 (the top) when never saved; it
     * scrolls only when the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        int firstVisibleChild = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisibleChild);
        }
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
     * as 0. The list's playback state name and current index are stored alongside, and commit
     * writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) return;
        int firstVisibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleChild == -1) {
            firstVisibleChild = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putInt("listIndex", firstVisibleChild);

            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * About list identity, not play state: true while the service holds an equivalent list, even
     * when it is paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Check if audio service is playing current playlist
        return (
                (audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * Also restores visibility, so a blink cannot leave the label hidden; does nothing when the
     * label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Finds the seek bar if needed, moves it to 0 and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onItemClick(int position) {
        // Validate user tap
        if (position < 0) return;

        // Play audio item at tapped position
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A null list or an invalid position builds an empty menu.
        if ((playlist == null) || (!playlist.isValidIndex(position))) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,
                                   position,
                                   0,
                                   R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone needs telephony, and setTrackAsSound checks this again.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3,
                           position,
                           0,
                           R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                // Play hands this list to the service and asks it to play this list's current
                // index, 0 when there is no list, tagged with player type 3.
                if (audioService != null) {
                    // Update audio service playlist
                    audioService.setPlaylist(playlist);

                    // Set player type
                    audioService.playerType = 3;

                    // Play / resume selected item
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // getCurrentIndex can be -1 when nothing is selected; that value is sent as it
                    // is.
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", track);
                    playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Send pause intent to audio service
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Send stop intent to audio service
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // While the service holds this list it steps the track itself; otherwise only the
                // local index moves and the highlight is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    // Send previous intent to audio service
                    Intent prevIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {  // Not the player's playlist - step locally
                    if (playlist != null) {
                        playlist.previous();

                        // Update playlist view
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    // Send next command to audio service
                    Intent prevIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {  // Not the player's playlist - step locally
                    if (playlist != null) {
                        // Advances with reason MANUAL, the same as a user skip.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Update playlist view
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Anything other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Show repeat mode toast
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                        : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF;
                // The starting mode is the current one, so each tap on the repeat indicator moves
                // one step along OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
                switch (repeatMode) {
                    case OFF:
                        // Change to repeat single
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Change to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Writes the mode into this list and into the service's list, which may be the same object. It
     * stores the mode's name under PLAYLIST_MODE and shows the status only when non-empty; menu
     * callers pass null for no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        // Sync UI with audio service
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save playlist mode
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * The service gets the mode through its setter and this list through its field, and the name
     * is stored under REPEAT_MODE; a null status shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        // Sync UI with audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save repeat mode
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Checks in order: mounted external storage, a list, an item at the position, not a live
     * stream, and a phone when the type is ringtone. Passing all of them starts SetRingtoneService
     * with the item, the list's folder and the type; each failure shows its own toast.
     */
    private void setTrackAsSound(int position, int type) {
        // Verify external storage is mounted
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start the SetRingtone service
        if (playlist != null) {
            AudioItem item = null;
            // An invalid position leaves item null and shows the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Check for phone
                    if ((hasPhoneService()) ||
                        (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Publishes a list with this screen's id, owner and modes but without calling withResources.
     * It then starts the EXPAND action with the four track resource array ids, the file name and a
     * save-after-expanding flag. The application context builds the intent, and the refresh
     * indicator runs until the receiver stops it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.LanmeVel.Radio254011.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio254011_PlaylistManager.class);

        // Save playlist for use by the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id and owner must match the values onCreate uses for the non-expandable list,
        // so a rebuilt list counts as the same playlist.
        builder.id = "Radio254011/radio_playlist_33";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Published before the service starts, because the intent carries no list.
        Radio254011_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass parameters to playlist manager
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio254011_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio254011_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio254011_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio254011_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
                "Radio254011_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch does not
        // save.
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshIndicator();
    }

    /**
     * maxAge in milliseconds is passed through unchanged. onCreate uses 0 while track info is
     * showing or pending and 86400000 (24 hours) otherwise, and onRestart uses 86400000. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.LanmeVel.Radio254011.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio254011_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
                "Radio254011_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog trackInfoProgressDialog =
                        new ProgressDialog(this);
                dialog = trackInfoProgressDialog;

                trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoProgressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
                // creates and prepares it afresh and starts a new fetch.
                trackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:

                // Inflate view
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, since the dialog hosts it.
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null);
                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog(2) and the saved
                // state stop treating the dialog as open.
                AlertDialog.Builder trackInfoDialogBuilder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Close the dialog
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = trackInfoDialogBuilder.create();
                break;
            // Handle default
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                // Without a pending item the dialog is removed by a posted runnable, which runs
                // after this prepare pass returns.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // A live stream fetches listener stats unless its uri is the recorded bad one; in
                // that case the info shows at once with empty stats.
                if (item.type.isLive()) {
                    // Fetch listener stats unless this page was already found bad
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask statsTask = new RemoteInfoTask(
                                new Radio254011TrackInfoResultCallback(this, item));
                        trackInfoTask = statsTask;
                        // The callback receives this activity and the item.
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Skips the network and shows only the item's own title and description.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                // Non-live items read tags. The listener clears the task, then on the UI thread
                // closes the progress dialog, stores the tags and opens dialog 2.
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist,
                                            final String album, final String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler == null) return;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                // A non-empty tag title wins over the item title, and the
                                // SHOUTcast section stays blank for non-live items.
                                trackInfoTitle = ((title != null) && (title.length() > 0))
                                        ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset items are opened through the list's folder when it is non-empty. Example:
                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                // "a.mp3". If the asset cannot be opened, the item's own info is posted instead.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // ShowItemInfoRunnable receives this activity and the item, and is
                            // posted so it runs after this prepare pass.
                            handler.post(new ShowItemInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Other items have their tags read from the uri by StreamInfoTask.
                StreamInfoTask fileTask = new StreamInfoTask(tagListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            case 2:
                // Dialog 2 is filled only while it is meant to be showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                // Title
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title text.
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, SHOUTcast and description all follow the same rule:
                // heading, divider and text are shown when the value is non-empty, and set to GONE
                // otherwise.
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    // Show UI elements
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
                    // Hide UI elements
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
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    // Show UI elements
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
                    // Hide UI elements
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
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    // Show UI elements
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
                    // Hide UI elements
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

                // SHOUTcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    // Show UI elements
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
                    // Hide UI elements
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
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post, after the dialog lays out,
                        // and it is restored only when the description section is shown.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // x is 0, so only the vertical offset is restored.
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
                break;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, so a live
     * item without a uri goes straight to the empty-stats info.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Drops the task references, then posts the work to the handler, which closes the progress
     * dialog, builds the info fields and opens dialog 2 on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Disconnect task
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Run on UI thread
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dismiss the progress dialog
                removeDialog(3);

                // Format info
                final String LINE_SEPARATOR = System.getProperty("line.separator");

                // Title
                if ((stats != null)
                        &&
                    (stats != ListenerStats.empty())) {
                    // Stats other than the shared empty instance, compared by identity, add the
                    // current song after a blank line. Example: title "Station", song "Track" and
                    // separator "\n" give "Station\n\nTrack".
                    trackInfoTitle =
                            (stats.getSongTitle().length() > 0 ?
                                            (item.title + LINE_SEPARATOR + LINE_SEPARATOR + stats.getSongTitle()) : item.title);
                    // The SHOUTcast text has five lines: online status, current and unique
                    // listeners, peak, maximum and bitrate, joined by the line separator with none
                    // after the last.
                    StringBuilder builder = new StringBuilder();

                    // Status
                    builder.append(getString((stats.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline)))
                            .append(LINE_SEPARATOR);

                    // Listeners
                    builder.append(getString(R.string.metadata_current_listeners,
                                    stats.currentListeners, stats.uniqueListeners))
                            .append(LINE_SEPARATOR);

                    // Peak listeners
                    builder.append(getString(R.string.metadata_peak_listeners,
                                    stats.peakListeners))
                            .append(LINE_SEPARATOR);

                    // Max listeners
                    builder.append(getString(R.string.metadata_max_listeners,
                                    stats.maxListeners))
                            .append(LINE_SEPARATOR);

                    // Bitrate
                    builder.append(getString(R.string.metadata_bitrate,
                                    stats.bitrate));

                    // Combine as SHOUTcast info
                    trackInfoShoutcast = builder.toString();
                } else {
                    // Without stats the plain item title is used and the SHOUTcast section is
                    // empty, which onPrepareDialog then hides.
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist
                trackInfoArtist = "";

                // Album
                trackInfoAlbum = "";

                // Year
                trackInfoYear = "";

                // Description
                trackInfoDescription = item.description;

                // Artist, album and year were blanked above, so a live item's dialog shows only
                // title, SHOUTcast and description, opened at the top.
                trackInfoScrollY = 0;

                // Show the dialog
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Get a share label for the given track.
     */
    private String buildTrackLabel(AudioItem item) {
        // Example: title "Song" with album "A" and artist "B" gives "Song (A, B)"; with only
        // artist "B" it gives "Song (B)". A remote item then gets a space and its uri appended.
        String trackTitle = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {

                // Check for tags
                boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
                boolean hasYear = ((item.year != null) && (item.year.length() > 0));

                trackTitle = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(trackTitle);
                    builder.append(" (");
                    if (hasAlbum) {  // Album specified - add to title
                        builder.append(item.album);
                        if (hasArtist) {
                            builder.append(", ").append(item.artist);
                        }
                        if (hasYear) {
                            builder.append(", ").append(item.year);
                        }
                    } else if (hasArtist) {  // Artist specified - add to title
                        builder.append(item.artist);
                        if (hasYear) {
                            builder.append(", ").append(item.year);
                        }
                    } else if (hasYear) {  // Year specified - add to title
                        builder.append(item.year);
                    }
                    // Close parenthesis
                    builder.append(")");
                    trackTitle = builder.toString();
                }

                // Append stream URI
                if (item.isRemote()) {
                    trackTitle = (trackTitle.length() > 0 ? (trackTitle + " ") : trackTitle) + item.uri;
                }
            } else {
                // An item without a title is labelled by its URL. If neither is set, the label is
                // empty.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }

        // A non-empty label is returned wrapped in the listening_to format, an empty one as "".
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) return super.onContextItemSelected(item);
        AudioItem audioItem;
        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);
            // Track info: the item is remembered, then dialog 3 fetches and shows it.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound entries check write-settings access first; either route ends in
            // requestPermissionAndSetSound with the row position as its type argument.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetSound(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetSound(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetSound(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The share text is the track label, or the station name wrapped in
                            // listening_to when the label is empty.
                            String content = buildTrackLabel(audioItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to,
                                        AppUtils.getStationName(this, stationNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the row with a PendingIntent that starts AudioService's PLAY action for
            // this row, list id and title, plus a PendingIntent that reloads the saved playlist
            // file. Each PendingIntent gets a fresh request code from RequestCodes.next(), because
            // PendingIntents that differ only in extras would match each other. Without a bound
            // cache service, the same request goes as a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio254011_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio254011_PlaylistManager.createLoadIntent(this,
                                "Radio254011_playlist.json");
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                        "com.LanmeVel.extra.AUTOPLAY_INTENT", pi);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: either directly through the bound cache service or as a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLive())) {
                        Intent serviceIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            serviceIntent =
                                    new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track of this list.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            // Resets the row's stored progress to 0. When the row is the service's current track,
            // the service is stopped first by a direct stop() call. The list is redrawn only when
            // something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean cleared = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(itemIndex), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, either directly or by a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        Intent serviceIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            serviceIntent =
                                    new Intent("com.LanmeVel.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.LanmeVel.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Finds the time label on first use; without a label this does nothing.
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
     * The refresh item exists only after the options menu is built; until then the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            // A successful start clears the pending flag, so onCreateOptionsMenu does not start
            // the indicator twice.
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears a pending start, so a later menu build does not show the indicator.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressStartPending = false;
    }

    // Apply the theme color to the views
    private void applyThemeColor(int color) {
        // Check for default color
        if (color == -1) {
            // Look up theme primary color from style
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, attrId);
                color = ThemeUtils.getTextColor(themeId);
                themeColor = color;
            }
        } else {  // Save specified color
            themeColor = color;
        }

        // Set the accent color
        themeAccentColor = themeColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            Context themeId = ThemeUtils.getThemedContext(this, attrId);
            // Without the theme attribute the accent equals themeColor.
            themeAccentColor = ThemeUtils.getSecondaryColor(themeId, themeColor);
        }

        // Set player controls color
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            // Update music controls background
            LinearLayout musicCtrlView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicCtrlView != null) {
                musicCtrlView.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Set accent color
        applyThemeColor(swatchTitleTextColor);
    }

    /**
     * Pause is visible only when the service is playing and holds this list; otherwise play is
     * visible. Example: the service plays another screen's list, so isPlaying is true but the list
     * check fails and play stays visible. The stop button is not touched.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist =
                (
                        (isPlaying) && (isPlayingCurrentPlaylist())
                );
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android M write-settings access needs no grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Check for permission to write settings
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set; a request cleared in the meantime is not
                    // resumed.
                    if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                        // Continue chosen task
                        requestPermissionAndSetSound(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The index is set locally before anything else, so without a bound service or an adapter the
     * row is only selected. With a service, this list and the row are sent by a PLAY intent; if
     * the service is not bound yet, the same intent is used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get selected audio item
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

        if (item != null) {
            if (audioService != null) {
                // Update audio service playlist
                audioService.setPlaylist(playlist);

                // Update player type
                audioService.playerType = 3;

                // Do not autoplay
                audioService.setAutoPlay(false);

                // Play / resume selected item
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Forces updatePlaybackUi to look up the title view again and rewrite the title
                // from the service.
                trackTitleView = null;
                // Bind service if necessary
                if (!serviceBound) {
                    bindPending = true;
                    // BIND_AUTO_CREATE creates the service if needed; the play intent serves as
                    // the binding intent.
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Does nothing unless the service holds this list. The title is rewritten only when the title
     * view has to be looked up again, and the time shows the position or 0:00.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            // Update title and time
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        // Removing before posting keeps a second call from starting a second loop.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {  // No track
                setCurrentTimeText("0:00");
            }

            // Update playback buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view does not exist, so the saved state keeps the text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // AdManager is resumed only on this expandable path.
            AdManager.resume();

            // Check playlist expanding
            PlaylistStatus status =
                    Radio254011_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio254011_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A missing TelephonyManager is treated as having a phone; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio254011_activity_title);

        // Inflate the radio controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by radio_controls; an inflated id of -1, View.NO_ID, keeps the
        // inflated layout's own root id.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons found here get this activity as click listener; prev, next and the indicators
        // are not wired in this method.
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

        // Playlist view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (stationNameRes == -1) {
            stationNameRes = AppUtils.getStationNameRes(this);
        }

        // Get args
        boolean infoVisible;
        // Saved state present means a recreation. infoVisible becomes true when the dialog was
        // showing or a fetch was pending, which later asks the manager for a max age of 0.
        boolean retainedInstance = (savedInstanceState != null);
        if (savedInstanceState != null) {
            // Check for current track info dialog
            infoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoVisible;

            // Get last mismatched stream
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore track info
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                infoVisible = true;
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
                // The title view gets the saved text at once, before any broadcast arrives.
                setTrackTitleText(statusText);
            }

            // Check for refresh
            progressStartPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A permission request interrupted by recreation can then resume from onActivityResult
            // or onRequestPermissionsResult.
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionRequestType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            infoVisible = false;
        }

        boolean refreshing = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Auto player
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            refreshing = intent.getBooleanExtra("fromNotification", false);
        }

        // Set auto play option when no saved state is found
        autoPlayOnStart = (savedInstanceState == null && !refreshing);

        // Initialize the playlist
        boolean updatePlaylist =
                !Radio254011_PlaylistManager.isLoadingOrExpanding(this);
        if (updatePlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio254011_track_types,
                    R.array.Radio254011_track_files);
            // Expandable lists enable the refresh item and load the saved file. Other lists are
            // built from the four resource arrays, with the same id and owner that expandPlaylist
            // uses, and shown at once.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load playlist from a file
                long playlistMaxAge = (showingTrackInfo || infoVisible ?
                        0L : 86400000L);
                // Max age 0 while track info is showing or pending, 86400000 ms otherwise.
                loadPlaylist(playlistMaxAge);
            } else {
                // Create new playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio254011/radio_playlist_33";
                builder = builder.withResources(this,
                        R.array.Radio254011_track_files,
                        R.array.Radio254011_track_titles,
                        R.array.Radio254011_track_descriptions,
                        R.array.Radio254011_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {  // Pick up loading or expanding playlist
            if (!retainedInstance) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio254011_track_types,
                                R.array.Radio254011_track_files);

                // Only a fresh instance recomputes these; a recreated one keeps the restored
                // values.
                refreshNeeded = playlistExpandable;
            }

            // If refreshing, start indicator
            if (Radio254011_PlaylistManager.isExpanding(this)) {
                // Shows the indicator for an expansion started earlier; the EXPANDED or ERROR
                // broadcast stops it.
                startRefreshIndicator();
            }
        }

        // Allow user to change volume with volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadInto(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current screen rotation
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        // Rotation is recorded once, here.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the toolbar color
        applyThemeColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind the playback service
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.LanmeVel.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent,
                    playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.LanmeVel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.LanmeVel.Radio254011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio254011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio254011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LanmeVel.Radio254011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LanmeVel.Radio254011.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save cached playlist
        if (playlistExpandable) {
            if (!Radio254011_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop cache sync task
        if (cacheTask != null) {
            // cancel(true) may interrupt the background pass, and its isCancelled checks end the
            // loop.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service
        if (serviceBound || bindPending) {
            // An established binding or a bind still pending is unbound, and both flags are
            // reset.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister broadcast receivers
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

        // Stop blinking; onServiceConnected restarts it after the next start if still paused
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Reset UI
        trackTitleView = null;
        // The seek bar is looked up again the next time it is needed.
        seekBar = null;
        // Stop progress bar
        stopRefreshIndicator();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear values
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Disable Share item if not enabled
        if (shareMenuEnabled) {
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

        // Disable refresh item if not enabled
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class overload that takes the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {

            // goto_current_track only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh stores the scroll position first, so the rebuilt list reopens at it through
            // refreshPlaylistView, then reruns the expansion.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                // Handled
                handled = true;
                break;

            // Stop track
            case R.id.stop:
                if (audioService != null) {
                    // Send stop intent to audio service
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
    
                // Handled
                handled = true;
                break;

            // Set shuffle mode
            case R.id.shuffle_mode_on:
                // The shuffle menu items pass a null status, so no toast is shown.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Clear shuffle mode
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Save repeat mode
            case R.id.repeat_mode_single:
                // The repeat menu items do nothing without a list.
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

            // A service with a track shares its title, unless that is no_track, plus the uri for
            // remote items, even when the service holds another list. Otherwise the label of this
            // list's current item is used, and failing that the station name.
            case R.id.share:
                // Create link to share
                String status = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (status.length() > 0) {
                                status += " ";
                            }
                            status += item1.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    status = buildTrackLabel(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to,
                            AppUtils.getStationName(this, stationNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
    
                // Handled
                handled = true;
                break;

            // Unhandled menu item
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set retaining instance flag
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads
        AdManager.loadInto(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
