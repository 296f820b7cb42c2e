/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents that carry play, pause, stop, previous and next
 * actions. The playlist is either built at once from resource arrays or loaded or expanded in the
 * background by Radio178982_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which
 * then replaces the playlist field. Service state changes arrive as local broadcasts at
 * AudioServiceReceiver, which updates the title, elapsed time and buttons, while progressRunnable
 * polls the position once a second during playback. onStart binds the service and registers the
 * receivers, and onStop undoes both, so broadcast-driven updates happen only between those two
 * calls. Context menu entries lead to ringtone setting through a chain of permission steps, share
 * intents, a track info dialog that fetches metadata with a background task, and cache download,
 * delete and progress operations.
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

public class Radio178982 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate and given its adapter in refreshAdapter. Several methods cast
     * getAdapter() to PlaylistAdapter, so any adapter set here must be that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the last text passed to setTrackTitle, even when no view was found. It goes into the
     * saved instance state and is checked against the no_track string when playback stops.
     */
    private String statusText;
    private boolean retainingInstance;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * These flags gate the matching context menu entries in two places. onCreateItemContextMenu
     * adds an entry only when its flag is true, and onContextItemSelected ignores that entry's
     * group when the flag is false.
     */
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Looked up lazily by resetProgress and cleared in onStop. progressRunnable reposts itself
     * through this bar when it is present, and through currentTimeView otherwise.
     */
    private SeekBar seekBar;
    /**
     * A null value means the title must be refreshed. updatePlaybackUi reads the service's title
     * only while this is null, so playTrack and onStop clear it to force a new read. setTrackTitle
     * then finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    /**
     * Flipped on each blink tick. Its value decides whether the time label is shown on that tick,
     * and it is inverted afterwards, so the label alternates between visible and invisible.
     */
    private boolean labelVisible = false;
    private int themeAccentColor = -536870913;
    private int themeSecondaryColor = -536870913;

    /**
     * True when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only
     * while this is set, and it is kept across recreation through the saved state.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Means the refresh action should be expanded once the menu exists. showRefreshAction sets it
     * only when the menu item is not yet available, and onCreateOptionsMenu then repeats the call.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    /**
     * Passed to AppUtils.getStationName to build the share text when no track title can be found.
     */
    int fallbackIndex = -1;
    /**
     * Menu code (1 ringtone, 2 notification, 3 alarm) of a ringtone request that is waiting for a
     * permission, or -1 when none is pending. Kept with pendingPermissionTrack across recreation
     * so the request can be resumed after the permission screen returns.
     */
    private int pendingPermissionType = -1;
    /**
     * List position of the track that the pending ringtone request applies to, or -1 when none is
     * pending.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundTask cacheSession;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart and playTrack
     * from calling bindService a second time while a connection is pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created with the activity on its thread, so posted runnables run there. showTrackInfo and
     * the track info error paths post dialog work through it.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkRunner;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of the service connection and refreshAdapter first finds both the service and the
     * playlist present.
     */
    private boolean autoPlayOnStart;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It takes precedence over
     * autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Content of dialog 2, inflated in onCreateDialog and filled with the trackInfo fields in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be visible. Saved and restored, so a recreated activity shows the
     * dialog again until OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by setTrackInfo and written to the saved state in
     * onSaveInstanceState. An empty or null value hides that section of the dialog.
     */
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing. Saved as a parcelable,
     * so after recreation onPrepareDialog for dialog 3 can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;

    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from any thread is seen by the next read. isDifferentFromLastHtml
     * compares a live item's URI with it, and a match makes onPrepareDialog skip the remote fetch.
     */
    volatile String lastBadHtml;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service object. The steps that follow refresh
            // the controls, restart blinking for a paused service, reconcile playlists and then
            // handle any pending autoplay.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist == null || audioService == null) {
                return;
            }
            // A service with no playlist, or an empty one, gets this activity's playlist. If it
            // already holds one that isSameAs ours, the activity adopts the service's object
            // instead, so both sides share a single current index and state. A different playlist
            // is left as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The adapter is switched to the service's object so that index changes made by
                // the service show in the list.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // idle decides whether an autoplay may interrupt the service. For example, a service
            // paused on another playlist counts as idle and is replaced, while one paused on this
            // playlist is left paused.
            boolean idle = audioService.isStopped() || (audioService.isPaused()
                    && !playlist.isSameAs(audioService.getPlaylist()));
            // A requested track wins over the start-up autoplay. Both flags are cleared even when
            // the service is busy, so neither can fire on a later reconnect.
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

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes. audioService keeps its old reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Radio178982.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Radio178982.this.cacheServiceBound = true;
            // switchCache runs first, then loadCache reads this activity's cache file into the
            // service.
            Radio178982.this.audioCacheService.switchCache("audio_cache.dat");
            Radio178982.this.audioCacheService.loadCache("Radio178982_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Radio178982.this.cacheServiceBound = false;
            Radio178982.this.cacheSession = null;
        }
    };

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        // The existing -1 position case shows 0:00. The runnable reposts itself only while the
        // service reports playing, so the loop stops by itself after a pause or stop, and
        // updatePlaybackUi starts it again.
        @Override
        public final void run() {
            if (Radio178982.this.audioService != null) {
                if (Radio178982.this.seekBar != null) {
                    final int position = Radio178982.this.audioService.getPosition();
                    if (position != -1) {
                        Radio178982.this.seekBar.setProgress(position);
                        Radio178982.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio178982.this.seekBar.setProgress(position);
                        Radio178982.this.setTimeText("0:00");
                    }
                    if (Radio178982.this.audioService.isPlaying()) {
                        // The repost goes through the seek bar when it exists and through
                        // currentTimeView otherwise, which is why onStop removes the callback from
                        // both views.
                        Radio178982.this.seekBar.postDelayed(Radio178982.this.progressRunnable, 1000L);
                    }
                    return;
                }
                final int position = Radio178982.this.audioService.getPosition();
                if (position != -1) {
                    Radio178982.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio178982.this.setTimeText("0:00");
                }
                if (Radio178982.this.audioService.isPlaying()) {
                    Radio178982.this.currentTimeView.postDelayed(Radio178982.this.progressRunnable, 1000L);
                }
            }
        }
    };

    public Radio178982() {
        // BlinkTimer calls this runnable on each tick. It toggles the elapsed time label, so a
        // paused track shows a flashing time.
        this.blinkRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio178982.this.currentTimeView != null) {
                    // Example: labelVisible is false, so the label becomes invisible and the flag
                    // flips to true, and the next tick makes it visible again. Nothing happens
                    // before the time view has been found.
                    if (Radio178982.this.labelVisible) {
                        Radio178982.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio178982.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio178982.this.labelVisible = !Radio178982.this.labelVisible;
                }
            }
        });
    }

    private static String getEventName() {
        // Builds "radio_event" by lowercasing "Radio" and appending "_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio178982_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate later looks up the recycler, the controls stub and the ad
        // container inside it.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private void savePlaylist() {
        // The playlist object travels through the static setCurrentPlaylist rather than inside the
        // intent. The manager reports the outcome with a PLAYLIST_SAVED or ERROR broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.LanmeVel.Radio178982.PlaylistManager.action.SAVE",
                null, this, Radio178982_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178982_playlist.json");
        Radio178982_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void loadPlaylist(final long maxAge) {
        // maxAge is in milliseconds. onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) or 0,
        // and onRestart passes one day. The result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.LanmeVel.Radio178982.PlaylistManager.action.LOAD", null, this,
                Radio178982_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178982_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context. The request seeds the manager with an empty playlist that
        // carries the id and modes, and passes resource ids for the files, titles, descriptions
        // and types, which the manager turns into a full list.
        Intent intent = new Intent("com.LanmeVel.Radio178982.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio178982_PlaylistManager.class);
        Playlist.PlaylistBuilder startCachedBuilder = new Playlist.PlaylistBuilder(this);
        // Same id string as the playlist that onCreate builds from resources.
        startCachedBuilder.id = "Radio178982/radio_playlist_53";
        startCachedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        startCachedBuilder.shuffleMode = this.getPlaylistMode();
        startCachedBuilder.repeatMode = Playlist.RepeatMode.OFF;
        startCachedBuilder.ownerClassName = this.getClass().getName();
        Radio178982_PlaylistManager.setCurrentPlaylist(startCachedBuilder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178982_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178982_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio178982_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178982_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178982_playlist.json");
        // Asks the manager to write the expanded list to the JSON file afterwards, so a later load
        // can reuse it.
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner stays expanded until a PLAYLIST_EXPANDED broadcast, or an ERROR
        // broadcast with ERROR_EXPANDING, reaches hideRefreshAction.
        this.showRefreshAction();
    }

    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter and passes the activity for three constructor
            // arguments (it implements both adapter listener interfaces). Later calls only swap
            // the playlist into the existing adapter.
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio178982);
            this.recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position is restored after the data is set, so the saved index refers to rows
        // that exist.
        this.restoreScrollPosition();
        // Same autoplay rule as onServiceConnected. Each path needs both the playlist and the
        // service, so whichever of the two arrives second triggers the autoplay, and the flags
        // stop it from running twice.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final Playlist serviceList = this.audioService.getPlaylist();
                final boolean sameList = this.playlist.isSameAs(serviceList);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the method returns and autoPlayOnStart stays false.
                if (!this.autoPlayOnStart) {
                    return;
                }
                final Playlist serviceList = this.audioService.getPlaylist();
                final boolean sameList = this.playlist.isSameAs(serviceList);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Private preferences named "com.LanmeVel.AudioActivity". setShuffleMode and setRepeatMode
        // write PLAYLIST_MODE and REPEAT_MODE here.
        return this.getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode is taken from the first source that exists: this activity's playlist, then the
        // service, then SEQUENTIAL. Example: during the first onCreate neither exists yet, so a
        // freshly built playlist starts SEQUENTIAL.
        Playlist.ShuffleMode ShuffleKey = null;
        if (ShuffleKey == null) {
            if (this.playlist != null) {
                ShuffleKey = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                ShuffleKey = this.audioService.getShuffleMode();
            } else {
                ShuffleKey = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ShuffleKey;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity. With no saved value the list scrolls to
        // position 0.
        final SharedPreferences sharedPref = this.getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            final int listIndex = sharedPref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so
            // restoreScrollPosition always gets a valid start.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences sharedPref = this.getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Along with the scroll index, the playlist's playback state name and current
                    // index are stored under playerState and currentTrack.
                    if (this.playlist != null) {
                        String str = "playerState";
                        String name = this.playlist.playbackState.name();
                        editor.putString(str, name);
                        str = "currentTrack";
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt(str, currentTrack);
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs ours, whatever the playback
        // state. A paused or stopped service also counts.
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;
        // Below API 23 no runtime check exists, so the method returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite((Context) this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having telephony, so
        // only a device that reports no phone type is refused a ringtone.
        final TelephonyManager telephonyMgr =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyMgr == null ||
                telephonyMgr.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the Environment.MEDIA_MOUNTED value, so a read-only mount counts as not
        // mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it has to tell them apart by the which
        // argument. A back press or outside touch goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(final int pendingRingtoneType, final int fallbackIndex) {
        // The pending request is stored first so that onActivityResult can resume it once the
        // settings screen returns.
        this.pendingPermissionType = pendingRingtoneType;
        this.pendingPermissionTrack = fallbackIndex;
        final String msg = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Decline,
                    // cancel and any other button all clear the pending request.
                    case -2:
                        Radio178982.this.pendingPermissionType = -1;
                        Radio178982.this.pendingPermissionTrack = -1;
                        return;
                    case -1: {
                        // Opens the system screen for the write-settings permission for package
                        // com.LanmeVel. Request code 50 is what onActivityResult checks for.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        Radio178982.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio178982.this.pendingPermissionType = -1;
                        Radio178982.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio178982.this.pendingPermissionType = -1;
                Radio178982.this.pendingPermissionTrack = -1;
            }
        });
    }

    private void setRingtoneWithPermission(final int pendingRingtoneType, final int fallbackIndex) {
        // Menu codes map to ringtone types 1→1, 2→2 and 3→4, the type values that
        // getRingtoneTypeName accepts. If storage permission is already granted, the work happens
        // now and the pending fields are cleared.
        this.pendingPermissionType = pendingRingtoneType;
        this.pendingPermissionTrack = fallbackIndex;
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission((Context) this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            int checkedRingtoneType = 1;
            switch (pendingRingtoneType) {
                case 1:
                    checkedRingtoneType = 1;
                    this.setRingtoneForTrack(fallbackIndex, checkedRingtoneType);
                    break;
                case 2:
                    checkedRingtoneType = 2;
                    this.setRingtoneForTrack(fallbackIndex, checkedRingtoneType);
                    break;
                case 3:
                    checkedRingtoneType = 4;
                    this.setRingtoneForTrack(fallbackIndex, checkedRingtoneType);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            final String msg = this.getString(R.string.file_save_permission_request);
            this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case -2:
                            Radio178982.this.pendingPermissionType = -1;
                            Radio178982.this.pendingPermissionTrack = -1;
                            return;
                        case -1:
                            // The menu code doubles as the request code, so
                            // onRequestPermissionsResult can recover the ringtone type from it.
                            // Example: the alarm entry asks with code 3, and the result handler
                            // maps 3 to type 4.
                            ActivityCompat.requestPermissions(Radio178982.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    Radio178982.this.pendingPermissionType);
                            return;
                        default:
                            Radio178982.this.pendingPermissionType = -1;
                            Radio178982.this.pendingPermissionTrack = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio178982.this.pendingPermissionType = -1;
                    Radio178982.this.pendingPermissionTrack = -1;
                }
            });
        } else {
            // No rationale is needed, so the system prompt appears right away, again with the menu
            // code as request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone menu codes and map to types 1, 2 and 4. An
        // empty grantResults array, which arrives when the request was interrupted, counts as a
        // denial.
        int checkedRingtoneType = 1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == 0) {
                    this.setRingtoneForTrack(this.pendingPermissionTrack, checkedRingtoneType);
                    break;
                }
                break;
            case 2:
                checkedRingtoneType = 2;
                if (grantResults.length > 0 &&
                        grantResults[0] == 0) {
                    this.setRingtoneForTrack(this.pendingPermissionTrack, checkedRingtoneType);
                    break;
                }
                break;
            case 3:
                checkedRingtoneType = 4;
                if (grantResults.length > 0 &&
                        grantResults[0] == 0) {
                    this.setRingtoneForTrack(this.pendingPermissionTrack, checkedRingtoneType);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, so a denied request has to be started
        // again from the menu.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 matches the write-settings request. If permission was granted, the flow continues
        // through setRingtoneWithPermission, which may still need the storage permission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must have survived, for instance through the saved state
                // after recreation. Otherwise nothing is resumed.
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = 0;
        // Only the type values 1, 2 and 4 are accepted. Passing the menu code 3 instead of its
        // mapped type 4 throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    private void setRingtoneForTrack(final int trackIndex, final int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for a ringtone. The first failure shows a Toast and stops. On
        // success SetRingtoneService is started with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        final String format = this.getString(R.string.unable_to_set_live_stream,
                                new Object[]{this.getRingtoneTypeName(ringtoneType)});
                        Toast.makeText((Context) this, (CharSequence) format, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone. Notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText((Context) this,
                                R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    final Intent service = new Intent((Context) this, SetRingtoneService.class);
                    service.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    service.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(service);
                } else {
                    Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String format = this.getString(R.string.unable_to_set_no_external_storage,
                    new Object[]{this.getRingtoneTypeName(ringtoneType)});
            Toast.makeText((Context) this, (CharSequence) format, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(final int trackIndex) {
        // The index is set in the playlist first, even when nothing can be played. The item comes
        // from the adapter, so before refreshAdapter has run there is no adapter and nothing
        // plays.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        final PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            // The service is given the activity's playlist before the play intent is sent, so the
            // TRACK_INDEX extra refers to this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the title view makes the next updatePlaybackUi read the new track's title
            // from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE. The play intent is reused for binding, and
                // bindRequested prevents a second bind before the connection arrives.
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this activity's playlist, so a service playing
        // another list leaves these controls alone.
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    final String title = this.audioService.getCurrentTitle();
                    this.setTrackTitle(title);
                }
                final int position = this.audioService.getPosition();
                final String positionString = (position != -1) ? TimeFormatter.format(position) : "0:00";
                this.setTimeText(positionString);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing first keeps a single pending copy of the runnable. Repeated calls
                    // would otherwise start several loops that each tick once a second.
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            final boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
        }
    }

    private void showRefreshAction() {
        // With a menu item, the action view is expanded at once and nothing is left pending.
        // Without one, refreshInProgress is set so onCreateOptionsMenu repeats this call. Example:
        // onCreate runs before the menu exists, so the flag is true, and menu creation then
        // expands the item and clears it.
        boolean done = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            done = false;
        }
        this.refreshInProgress = done;
    }

    private void hideRefreshAction() {
        // Also clears the pending flag, so a later menu creation does not expand the item again.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.refreshInProgress = false;
    }

    private void startBlinking() {
        if (this.blinkRunner != null) {
            this.blinkRunner.start();
        }
    }

    private void stopBlinking() {
        // The label is forced visible after stopping, so blinking never leaves it hidden. With no
        // time view found, the timer keeps running.
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again here after onStop cleared it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded before the view lookup, so the title survives in the saved state
        // even when the view is missing.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence) title);
        }
    }

    private void setTimeText(final String time) {
        // Looked up lazily because the view sits in the controls layout that is inflated from a
        // stub in onCreate.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence) time);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing and while the service holds this playlist, and
        // the play button shows otherwise. Example: playing is true but the service is on another
        // playlist, so the play button shows.
        final boolean showPauseButton = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isAudioItemCached(final String url) {
        // Null or empty input gives false without calling the cache service. Otherwise the method
        // checks that the file at the cache service's path for the string exists.
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getCachePath(url)).exists();
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
        // Both the activity's playlist and the service's playlist are updated, as they may be
        // separate objects, and the mode name is stored under PLAYLIST_MODE. Menu callers pass a
        // null message, so they change the mode without a Toast.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences sharedPref = this.getPlayerPrefs();
        if (sharedPref != null) {
            final SharedPreferences.Editor edit = sharedPref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        // The service is updated through its setRepeatMode method, unlike shuffle mode, which is
        // written straight into the service's playlist field.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences sharedPref = this.getPlayerPrefs();
        if (sharedPref != null) {
            final SharedPreferences.Editor edit = sharedPref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    private void showToast(final String msg) {
        // Null or empty messages are ignored. The Toast is created once with an empty text and
        // then only given new text.
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context) this, (CharSequence) "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence) msg);
                this.toast.show();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Steps run in this order: inflate the controls stub, wire the buttons, set up the list,
        // restore saved state, decide on autoplay, then obtain a playlist either through the
        // manager or from resources.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance((Context) this);
        this.setToolbarTitle(R.string.Radio178982_activity_title);
        final ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares itself.
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener) this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener) this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context) this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        // Each key read here must match the one written in onSaveInstanceState, including the
        // spelling "LastBad7Html".
        if (savedInstanceState != null) {
            final boolean shownTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = shownTrackInfo;
            final String badHtml = savedInstanceState.getString("LastBad7Html");
            this.lastBadHtml = badHtml;
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            final AudioItem gettingItem = this.pendingTrackInfoItem;
            if (gettingItem != null) {
                // A fetch that was running at save time makes onCreate load the playlist with a
                // max age of 0.
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the saved title back into the controls.
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingPermissionType = savedInstanceState.getInt("PermissionRequestCode", -1);
            this.pendingPermissionTrack = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        final Intent launchIntent = this.getIntent();
        boolean launchedFromNotification = false;
        if (launchIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreation after rotation does
            // not start the track again.
            this.autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Recreation and launches from a notification leave playback as it is, and only a fresh
        // start from elsewhere plays the first track automatically.
        boolean autoplay = savedInstanceState == null && !launchedFromNotification;
        this.autoPlayOnStart = autoplay;
        // When the manager is idle, an expandable playlist is loaded from file and any other
        // playlist is built from resources right away. When it is busy, the result arrives later
        // by broadcast and only the flags are set here.
        if (!Radio178982_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context) this,
                    R.array.Radio178982_track_types, R.array.Radio178982_track_files);
            if (this.playlistExpandable) {
                // One day in milliseconds (24 × 60 × 60 × 1000). It drops to 0 when the track info
                // dialog was showing or being fetched.
                long maxAgeMillis = 86400000L;
                this.refreshNeeded = true;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                // The fixed playlist is built directly from the four resource arrays, with no
                // manager involved, and shown at once by refreshAdapter.
                final Playlist.PlaylistBuilder startCachedBuilder = new Playlist.PlaylistBuilder(this);
                startCachedBuilder.id = "Radio178982/radio_playlist_53";
                final Playlist.PlaylistBuilder playlistBuilder = startCachedBuilder.withResources((Context) this,
                        R.array.Radio178982_track_files,
                        R.array.Radio178982_track_titles,
                        R.array.Radio178982_track_descriptions,
                        R.array.Radio178982_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On recreation these flags come from the saved state, so they are worked out from the
            // resources only on a fresh start.
            if (savedInstanceState == null) {
                boolean listable = Playlist.isExpandable((Context) this,
                        R.array.Radio178982_track_types, R.array.Radio178982_track_files);
                this.refreshNeeded = listable;
                this.playlistExpandable = listable;
            }
            if (Radio178982_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this activity is shown.
        this.setVolumeControlStream(3);
        final LinearLayout container = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, container);
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme take its colour from the toolbar theme attribute.
        this.applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Dialog 3 is the indeterminate progress shown while track info is fetched, and dialog 2
        // shows the result. onCreateDialog only builds them, and onPrepareDialog starts the fetch
        // and fills in the text each time one is shown.
        switch (id) {
            case 3: {
                dialog = new ProgressDialog((Context) this);
                final ProgressDialog progressDialog = (ProgressDialog) dialog;
                final String msg = this.getString(R.string.getting_track_info);
                progressDialog.setMessage((CharSequence) msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task, forgets the item and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (Radio178982.this.trackInfoTask != null) {
                            Radio178982.this.trackInfoTask.cancel(true);
                            Radio178982.this.trackInfoTask = null;
                            Radio178982.this.pendingTrackInfoItem = null;
                            Radio178982.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // The view is inflated again with each new dialog 2 and kept in trackInfoView so
                // onPrepareDialog can fill it.
                this.trackInfoView = LayoutInflater.from((Context) this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not bring the dialog back.
                                Radio178982.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio178982.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Also skips filling when the dialog is being prepared while no info is meant to be
            // shown.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String message = this.trackInfoTitle;
                // An empty or missing title falls back to the track_has_no_title string.
                if (message == null || message.length() <= 0) {
                    message = this.getString(R.string.track_has_no_title);
                }
                titleText.setText((CharSequence) message);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, line and text together, or hides all three when its
            // value is null or empty. The artist, album and year sections follow the same pattern.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText((CharSequence) this.trackInfoArtist);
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText((CharSequence) this.trackInfoAlbum);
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText((CharSequence) this.trackInfoYear);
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            // Holds the listener statistics built by setTrackInfo. It stays empty, and hidden,
            // when no statistics came back.
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText((CharSequence) this.trackInfoShoutcast);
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText((CharSequence) this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the dialog has been laid out, because scrolling
                        // before layout would not keep the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio178982.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Live items fetch remote statistics unless their URI equals lastBadHtml, in which
            // case empty statistics are shown at once. Asset items read the file through
            // AssetInfoTask, and all other items use StreamInfoTask. Each task reports back
            // through a callback object built with this activity and the item.
            final AudioItem pendingTrackInfo = this.pendingTrackInfoItem;
            if (pendingTrackInfo != null) {
                if (pendingTrackInfo.type.isLive()) {
                    if (this.isDifferentFromLastHtml(pendingTrackInfo.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfo;
                        final Radio178982TrackInfoResultCallback o = new Radio178982TrackInfoResultCallback(this, pendingTrackInfo);
                        final RemoteInfoTask trackInfoTask = new RemoteInfoTask(o);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[]{pendingTrackInfo.uri});
                    } else {
                        final ListenerStats stats = ListenerStats.empty();
                        this.showTrackInfo(pendingTrackInfo, stats);
                    }
                    return;
                }
                this.pendingTrackInfoItem = pendingTrackInfo;
                final Radio178982TrackInfoLoadCallback o = new Radio178982TrackInfoLoadCallback(this, pendingTrackInfo);
                if (pendingTrackInfo.isAsset()) {
                    final AssetInfoTask trackInfoTask = new AssetInfoTask(o);
                    this.trackInfoTask = trackInfoTask;
                    try {
                        String filePath = pendingTrackInfo.uri;
                        final String folder = this.playlist.folder;
                        // A non-empty playlist folder is prefixed to the asset path. Example:
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }
                        trackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // dialog is still shown for the item through a posted runnable.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            final Radio178982ShowTrackInfoRunnable o2 = new Radio178982ShowTrackInfoRunnable(this, pendingTrackInfo);
                            this.handler.post((Runnable) o2);
                        }
                    }
                } else {
                    final StreamInfoTask trackInfoTask = new StreamInfoTask(o);
                    this.trackInfoTask = trackInfoTask;
                    trackInfoTask.execute(new String[]{pendingTrackInfo.uri});
                }
            } else if (this.handler != null) {
                final Radio178982TrackInfoErrorRunnable o = new Radio178982TrackInfoErrorRunnable(this);
                this.handler.post((Runnable) o);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so sharing stays in the toolbar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist. A refresh requested before the
        // menu existed is expanded here.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        String message = null;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before the expand request replaces the list.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                message = this.getString(R.string.no_current_track);
                Toast.makeText((Context) this, (CharSequence) message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                // The shuffle items report unhandled, so after the mode changes the superclass
                // still gets the selection.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text comes from the first source that gives a result: the service's
                // current title plus a remote item's URI, then the playlist's current item, then a
                // listening_to line built from the fallback station name.
                message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    // A title equal to the no_track placeholder is treated as no title.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = this.playlist.getCurrentItem();
                    message = this.buildNowPlayingText(audioItem);
                }
                String eventCategory = message;
                if (message.length() == 0) {
                    final String fallbackTitle = AppUtils.getStationName(this, this.fallbackIndex);
                    message = this.getString(R.string.listening_to, new Object[]{fallbackTitle});
                    eventCategory = message;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", eventCategory);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The superclass sees the item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle((CharSequence) audioItem.title);
                // Every entry uses its list position as the item id and an action code as the
                // group id. Group 6 opens the track info dialog.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneForTrack.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        // The item id of every context-menu entry is the list position, as set in
        // onCreateItemContextMenu. The group id chooses the action.
        final int menuPosition = item.getItemId();
        // Groups 1 to 3 first make sure system settings can be written, and then go on to the
        // storage permission. Example: choosing the alarm entry without that access opens the
        // settings screen, onActivityResult then calls setRingtoneWithPermission(3, position), and
        // that may still ask for storage access.
        if (menuPosition != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (!this.ringtoneAllowed) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, menuPosition);
                        break;
                    } else {
                        this.requestWriteSettingsPermission(1, menuPosition);
                        break;
                    }
                case 2: {
                    if (!this.notificationAllowed) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, menuPosition);
                        break;
                    } else {
                        this.requestWriteSettingsPermission(2, menuPosition);
                        break;
                    }
                }
                case 3: {
                    if (!this.alarmAllowed) {
                        break;
                    }
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, menuPosition);
                        break;
                    } else {
                        this.requestWriteSettingsPermission(3, menuPosition);
                        break;
                    }
                }
                case 4: {
                    if (!this.shareAllowed) break;
                    Intent intent = null;
                    if (this.playlist != null) {
                        // The share text uses buildNowPlayingText for the selected item, with the
                        // fallback station line when that is empty.
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            String eventCategory = this.buildNowPlayingText(audioItem);
                            if (eventCategory.length() == 0) {
                                final String fallbackTitle = AppUtils.getStationName(this, this.fallbackIndex);
                                eventCategory = this.getString(R.string.listening_to, new Object[]{fallbackTitle});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", eventCategory);
                        } else {
                            final int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText((Context) this, msgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final int msgId = R.string.error_no_playlist;
                        Toast.makeText((Context) this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                }
                // Only the item is recorded here. Showing dialog 3 runs onPrepareDialog, which
                // starts the fetch.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem infoAudioItem = this.playlist.getItem(menuPosition);
                        if (infoAudioItem != null) {
                            this.pendingTrackInfoItem = infoAudioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Downloads the item and then plays it. The play intent carries the
                            // index, player type, playlist id, manager prefix and title, plus a
                            // PendingIntent that reloads the playlist file. It is then wrapped in
                            // a PendingIntent that the cache service fires after the download.
                            // Each PendingIntent gets its own code from RequestCodes.next().
                            final int playRequestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String extraTitle = audioItem.title;
                            final Intent intent = new Intent("com.LanmeVel.audio.action.PLAY",
                                    null, (Context) this, AudioService.class);
                            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", menuPosition);
                            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio178982_PlaylistManager.getPrefix());
                            if (extraTitle != null && !extraTitle.isEmpty()) {
                                intent.putExtra("com.LanmeVel.extra.TITLE", extraTitle);
                            }
                            final Intent loadIntent = Radio178982_PlaylistManager.createLoadIntent((Context) this,
                                    "Radio178982_playlist.json");
                            intent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService((Context) this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent playPendingIntent = PendingIntent.getService((Context) this,
                                    playRequestCode, intent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the cache
                                // service is started with a DOWNLOAD intent that carries the same
                                // autoplay PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri,
                                            false, true, playPendingIntent);
                                } else {
                                    final Intent downloadIntent =
                                            new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText((Context) this,
                                        R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Downloads the item without playing it, through the bound service
                            // when there is one and through a DOWNLOAD intent otherwise.
                            if (this.audioCacheService == null) {
                                final Intent downloadIntent =
                                        new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service. Without it the entry
                    // does nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    this.playTrack(menuPosition);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service holds this playlist and the
                    // position is its current track, so they cannot affect another track.
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(menuPosition)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(menuPosition)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Resets the stored progress to 0. The current track is stopped first, and any
                    // other track only needs the cache service. The list is redrawn only when
                    // something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(menuPosition)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stop();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(menuPosition), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(menuPosition), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            // Deletes the cached copy, through the bound service when there is one
                            // and through a DELETE intent otherwise.
                            if (this.audioCacheService == null) {
                                final Intent deleteIntent =
                                        new Intent("com.LanmeVel.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go straight to the superclass. Every listed group counts as
                    // handled, even when its flag check stopped it early.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int contentColor) {
        // -1 means no toolbar colour, and the controls background is then left alone. The content
        // colour is always passed on, and -1 there makes applyColorTheme use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyColorTheme(contentColor);
    }

    private void applyColorTheme(final int primaryColor) {
        // The accent is either the given colour or the text colour of the toolbar theme. If that
        // attribute does not resolve, the accent keeps its previous value. The secondary colour is
        // derived from the accent when the theme resolves and equals the accent otherwise. The
        // accent then tints the play, pause and stop icons and both texts.
        if (primaryColor == -1) {
            final int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.themeAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            this.themeAccentColor = primaryColor;
        }
        this.themeSecondaryColor = this.themeAccentColor;
        final int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.themeSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr),
                    this.themeAccentColor);
        }
        final ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeAccentColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.themeAccentColor);
        }
        final ImageView stopImageView = (ImageView) this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        final PlayerType playerType = PodcastPreferences.getPlayerType(this);
        this.playerMode = playerType;
        // Binding sends the START action with player type 3. The guard prevents a second bind when
        // playTrack already asked for one.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.LanmeVel.audio.action.START", null,
                    (Context) this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        // Each receiver is registered with the in-process LocalBroadcastManager only while its
        // field is null, so calling onStart again does not register it twice. onStop unregisters
        // it and clears the field.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(this.audioServiceReceiver = this.new AudioServiceReceiver(),
                    intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver = this.new SetRingtoneReceiver(),
                    intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.LanmeVel.Radio178982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio178982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio178982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LanmeVel.Radio178982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LanmeVel.Radio178982.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.broadcastManager.registerReceiver(
                    this.playlistManagerReceiver = this.new PlaylistManagerReceiver(), intentFilter);
        }
        // Brings the controls up to date from a service that is already bound, since broadcasts
        // sent while stopped were missed.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop, unless the manager is still saving or
        // expanding.
        if (this.playlistExpandable && !Radio178982_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens whenever a bind was requested, even if it has not connected yet or the
        // service died. onServiceDisconnected sets serviceBound to false when the service dies.
        if (this.bindRequested || this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blinker is stopped if running. It restarts when the service reconnects in a paused
        // state.
        if (this.blinkRunner != null) {
            this.blinkRunner.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // progressRunnable may be queued on either view, so it is removed from both to end the
        // update loop.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        // The cleared views are looked up again after the next start, and the null title view
        // makes updatePlaybackUi read the title anew.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The task is cancelled before super.onDestroy, and the service reference is dropped so
        // later callbacks find no service.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no key is written and the restore defaults to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putInt("PermissionRequestCode", this.pendingPermissionType);
        outState.putInt("PendingRingtoneTrack", this.pendingPermissionTrack);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, not only when the
        // activity finishes.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed. Status EXPANDED triggers a new expansion, and
        // SAVED reloads with the one-day max age.
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status =
                    Radio178982_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int vId = v.getId();
            // Play uses the playlist's current index, or 0 with no playlist. Prev and next go to
            // the service when it holds this playlist, and otherwise only move the local index and
            // redraw the list.
            if (vId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (vId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (vId == R.id.prev) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Context context = (Context) this;
                    Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    final Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                    this.playlist.advance(advanceReason);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Context context = (Context) this;
                    Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a message
                // for the new mode.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    final String message = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(shuffleMode, message);
                } else {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    final String message = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(shuffleMode, message);
                }
            } else if (vId == R.id.indicator_repeat) {
                // The current repeat mode comes from this playlist, then the service's playlist,
                // then OFF. Each press moves one step along OFF → ONE_TRACK → ALL_TRACKS → OFF.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode
                        : this.audioService != null && this.audioService.getPlaylist() != null ? this.audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.ONE_TRACK;
                        final String message2 = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(repeatMode2, message2);
                        break;
                    }
                    case ONE_TRACK: {
                        final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.ALL_TRACKS;
                        final String message2 = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(repeatMode2, message2);
                        break;
                    }
                    case ALL_TRACKS: {
                        final Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                        final String message2 = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(repeatMode2, message2);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private boolean isDifferentFromLastHtml(final String html) {
        boolean different = false;
        // Null gives false. Example: lastBadHtml is null and the URI is "x", so the result is true
        // and a fetch runs.
        if (html != null && !html.equals(this.lastBadHtml)) {
            different = true;
        }
        return different;
    }

    private void setTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        String shoutcastText;
        // The statistics are compared by reference with ListenerStats.empty(). With statistics, a
        // non-empty song title is added below the item title after two line separators, and the
        // statistics text lists status, current and unique listeners, peak, maximum and bitrate on
        // separate lines. Without them only the item title remains.
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = listenerStats.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + listenerStats.getSongTitle()
                    : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(listenerStats.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(listenerStats.currentListeners),
                            Integer.valueOf(listenerStats.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(listenerStats.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(listenerStats.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so those sections of dialog 2 stay hidden.
        // Only the title, statistics and description show.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        // The fetch state is cleared at once, so a cancel or save that comes before the posted
        // runnable sees no running fetch.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // The dialog steps run on the handler's thread whichever thread calls this. Progress
            // dialog 3 is removed before dialog 2 is filled and shown from the top.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio178982.this.removeDialog(3);
                    Radio178982.this.setTrackInfo(audioItem, listenerStats);
                    Radio178982.this.trackInfoScrollY = 0;
                    Radio178982.this.showingTrackInfo = true;
                    Radio178982.this.showDialog(2);
                    Radio178982.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns the listening_to string wrapped around the title, then any artist, album and year in
     * parentheses, then the link. For example, title "Song", artist "Ana" and album "Best" give
     * "Song (Ana, Best)". An item with no title falls back to its URI alone. A null item, or one
     * with neither title nor URI, gives an empty string.
     */
    private String buildNowPlayingText(final AudioItem trackItem) {
        String artistAlbum = "";
        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                final String artist = trackItem.artist;
                final String album = trackItem.album;
                final String year = trackItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                artistAlbum = artistAlbum + trackItem.title;
                // Without an artist, album and year stay in the parentheses. Example: title
                // "Song", album "Best" and year "1999" give "Song (Best, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    artistAlbum += " (";
                    if (hasArtist) {
                        artistAlbum += artist;
                        if (hasAlbum) {
                            artistAlbum = artistAlbum + ", " + album;
                        }
                        if (hasYear) {
                            artistAlbum = artistAlbum + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            artistAlbum += album;
                            if (hasYear) {
                                artistAlbum = artistAlbum + ", " + year;
                            }
                        } else if (hasYear) {
                            artistAlbum += year;
                        }
                    }
                    artistAlbum += ")";
                }
                // Only remote items add their URI after a space. A local item shows just the title
                // part.
                if (trackItem.isRemote()) {
                    if (artistAlbum.length() > 0) {
                        artistAlbum += " ";
                    }
                    artistAlbum += trackItem.uri;
                }
            } else {
                final String filePath = trackItem.uri;
                if (filePath != null && filePath.length() > 0) {
                    artistAlbum += trackItem.uri;
                }
            }
        }
        final String text = artistAlbum.length() > 0
                ? this.getString(R.string.listening_to, new Object[]{artistAlbum}) : "";
        return text;
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences this field at once, so it must be set before execute.
         */
        Radio178982 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            // Returns true when any cache record changed. onPostExecute then redraws the list.
            boolean modifiedCacheInfo = false;
            final Playlist playlist = this.activity.playlist;
            if (playlist == null || this.activity.audioCacheService == null) {
                return modifiedCacheInfo;
            }
            // Both checks are taken once before the loop. A false storage check treats every
            // cached file as missing.
            final boolean connected = NetworkState.isStorageAvailable();
            final boolean wifi = NetworkState.isDownloadAllowed();
            if (this.activity.audioService != null) {
                final boolean fromPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem mediaItem = null;
                // When the service plays another list, AudioItem.empty() stands for the current
                // item in the isSameAs comparison.
                if (fromPlaylist) {
                    mediaItem = this.activity.audioService.getCurrentItem();
                } else {
                    mediaItem = AudioItem.empty();
                }
                final int count = this.activity.playlist.size();
                for (int i = 0; i < count && !this.isCancelled(); ++i) {
                    final AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        final String filePath = audioItem.uri;
                        final boolean current = audioItem.isSameAs(mediaItem);
                        if (this.activity.audioCacheService.containsItem(filePath)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(filePath);
                            final boolean cached = cacheItem.flagged;
                            // Each flagged record whose file is missing is unflagged. An unflagged
                            // DOWNLOADED record is flagged if its file exists and reset to NONE if
                            // it does not.
                            if (cached) {
                                final boolean storageExists = connected && this.activity.isAudioItemCached(cacheItem.fileName);
                                if (!storageExists) {
                                    this.activity.audioCacheService.setItemFlag(filePath, false);
                                    modifiedCacheInfo = true;
                                }
                            } else {
                                final CacheItem.CacheState cacheStatus = cacheItem.state;
                                if (cacheStatus == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean storageExists = connected && this.activity.isAudioItemCached(cacheItem.fileName);
                                    if (storageExists) {
                                        this.activity.audioCacheService.setItemFlag(filePath, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    modifiedCacheInfo = true;
                                }
                            }
                            final CacheItem.CacheState cacheStatus = cacheItem.state;
                            // QUEUED records start downloading only when the download check passes
                            // and the item is downloadable and not live. A PLAYING or STREAMING
                            // record of a track the service is not playing is set to STOPPED.
                            if (wifi && cacheStatus == CacheItem.CacheState.QUEUED) {
                                final boolean mediaItemCache = audioItem.isDownloadable() && !audioItem.type.isLive();
                                if (mediaItemCache) {
                                    this.activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                final boolean intent = !fromPlaylist || !current;
                                if (intent) {
                                    this.activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    modifiedCacheInfo = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // service. When it is stopped, continue leaves its record unchanged.
                        if (fromPlaylist && current) {
                            final boolean playing = this.activity.audioService.isPlaying();
                            final CacheItem.CacheState cacheStatus;
                            if (playing) {
                                final boolean streaming = this.activity.audioService.isStreaming();
                                if (streaming) {
                                    cacheStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                final boolean paused = this.activity.audioService.isPaused();
                                if (paused) {
                                    cacheStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                            }
                            this.activity.audioCacheService.setItemStatus(filePath, cacheStatus);
                            modifiedCacheInfo = true;
                        }
                    }
                }
            } else {
                // Without a service only the file checks run, and no play state is corrected.
                final int count2 = this.activity.playlist.size();
                for (int j = 0; j < count2 && !this.isCancelled(); ++j) {
                    final AudioItem audioItem2 = this.activity.playlist.getItem(j);
                    if (audioItem2 != null) {
                        final String filePath2 = audioItem2.uri;
                        if (this.activity.audioCacheService.containsItem(filePath2)) {
                            final CacheItem cacheItem2 = this.activity.audioCacheService.getItem(filePath2);
                            final boolean cached2 = cacheItem2.flagged;
                            if (cached2) {
                                final boolean storageExists2 = connected && this.activity.isAudioItemCached(cacheItem2.fileName);
                                if (storageExists2) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemFlag(filePath2, false);
                                modifiedCacheInfo = true;
                            } else {
                                final CacheItem.CacheState cacheStatus2 = cacheItem2.state;
                                if (cacheStatus2 != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                final boolean storageExists2 = connected && this.activity.isAudioItemCached(cacheItem2.fileName);
                                if (storageExists2) {
                                    this.activity.audioCacheService.setItemFlag(filePath2, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(filePath2, CacheItem.CacheState.NONE);
                                }
                                modifiedCacheInfo = true;
                            }
                        }
                    }
                }
            }
            return modifiedCacheInfo;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updateList = (Boolean) result;
            // The Boolean result is unboxed, and the list is redrawn only for an uncancelled task
            // that changed something.
            if (!this.isCancelled() &&
                    (boolean) updateList &&
                    this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // LOADED and EXPANDED both adopt the manager's static playlist with repeat OFF, move
            // the service's position onto it and redraw the list. Only LOADED saves it back and
            // restarts blinking, and only EXPANDED hides the refresh action. NOT_LOADED falls back
            // to an expansion.
            final boolean isLoaded = "com.LanmeVel.Radio178982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isLoaded) {
                // Worked out before the playlist is replaced, so it compares the service against
                // the old list. It is true when the service has no playlist or holds that one.
                final boolean listeningList = Radio178982.this.audioService != null
                        && (Radio178982.this.audioService.getPlaylist() == null
                        || Radio178982.this.audioService.getPlaylist().isSameAs(Radio178982.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Also read before the replacement, so the new list keeps the shuffle mode of the
                // old one.
                final Playlist.ShuffleMode shuffleMode = Radio178982.this.getPlaylistMode();
                final Playlist savedList = Radio178982_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    Radio178982.this.playlist = savedList;
                    Radio178982.this.playlist.repeatMode = repeatMode;
                    Radio178982.this.playlist.shuffleMode = shuffleMode;
                    this.setCurrentPlaylistFrom(Radio178982.this.playlist);
                    Radio178982.this.refreshAdapter();
                    // The loaded list is written straight back to the JSON file.
                    Radio178982.this.savePlaylist();
                    if (listeningList) {
                        Radio178982.this.audioService.setPlaylist(Radio178982.this.playlist);
                        Radio178982.this.audioService.playerType = 3;
                    }
                    Radio178982.this.updatePlaybackUi();
                    if (Radio178982.this.audioService != null && Radio178982.this.isCurrentPlaylistPlaying() &&
                            Radio178982.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio178982.this.startBlinking();
                    }
                }
            } else if ("com.LanmeVel.Radio178982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio178982.this.expandPlaylist();
            } else if ("com.LanmeVel.Radio178982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean listeningList = Radio178982.this.audioService != null
                        && (Radio178982.this.audioService.getPlaylist() == null
                        || Radio178982.this.audioService.getPlaylist().isSameAs(Radio178982.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio178982.this.getPlaylistMode();
                final Playlist expandedList = Radio178982_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    Radio178982.this.playlist = expandedList;
                    Radio178982.this.playlist.repeatMode = repeatMode;
                    Radio178982.this.playlist.shuffleMode = shuffleMode;
                    this.setCurrentPlaylistFrom(Radio178982.this.playlist);
                    Radio178982.this.refreshAdapter();
                    if (listeningList) {
                        Radio178982.this.audioService.setPlaylist(Radio178982.this.playlist);
                        Radio178982.this.audioService.playerType = 3;
                    }
                }
                Radio178982.this.hideRefreshAction();
            } else if ("com.LanmeVel.Radio178982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.LanmeVel.Radio178982.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusCode = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only a null extra is screened out first.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio178982.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        private void setCurrentPlaylistFrom(final Playlist sourceList) {
            // When the service holds another object that isSameAs the new list, its current item
            // is found again in the new list, first by item and then by URI. Example: the service
            // is at index 4 on track X, which is at 6 in the expanded list, so the new list gets
            // index 6.
            if (Radio178982.this.audioService == null || sourceList == null) {
                return;
            }
            final Playlist currentList = Radio178982.this.audioService.getPlaylist();
            if (currentList != null) {
                if (currentList != Radio178982.this.playlist) {
                    // A service list that differs from the new one keeps its own position, and the
                    // method returns without giving the service the new list.
                    if (!currentList.isSameAs(sourceList)) {
                        return;
                    }
                    int currentIndex = currentList.getCurrentIndex();
                    // The old index is kept when the item at that index in the service's list is
                    // the service's current item. Otherwise it is looked up again, and -1 when
                    // there is no current item.
                    if (currentIndex == -1 || currentList.getItem(currentIndex) == null ||
                            !currentList.getItem(currentIndex).isSameAs(
                                    Radio178982.this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = Radio178982.this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = sourceList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = sourceList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (sourceList.isValidIndex(currentIndex)) {
                        sourceList.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied into the new list, then the service takes
                // it. A service with no list gets the new one directly.
                sourceList.playbackState = Radio178982.this.audioService.getState();
            }
            Radio178982.this.audioService.setPlaylist(sourceList);
            Radio178982.this.audioService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist.
            if (!Radio178982.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant for valueOf to
                // succeed.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        Radio178982.this.resetProgress();
                        Radio178982.this.updatePlayPauseButtons(false);
                        Radio178982.this.stopBlinking();
                        // On stop the title is cleared unless it already reads no_track.
                        if (Radio178982.this.statusText != null &&
                                !Radio178982.this.statusText.equals(Radio178982.this.getString(R.string.no_track))) {
                            final String trackTitle = "";
                            Radio178982.this.setTrackTitle(trackTitle);
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Radio178982.this.updatePlayPauseButtons(false);
                        Radio178982.this.startBlinking();
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi also restarts the one-second progress loop.
                        Radio178982.this.updatePlaybackUi();
                        Radio178982.this.updatePlayPauseButtons(true);
                        Radio178982.this.stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (Radio178982.this.audioService != null) {
                            final String title = Radio178982.this.audioService.getCurrentTitle();
                            Radio178982.this.setTrackTitle(title);
                        }
                        // Preparing already shows the pause button and a zeroed progress bar,
                        // before audio starts.
                        Radio178982.this.updatePlayPauseButtons(true);
                        Radio178982.this.stopBlinking();
                        if (Radio178982.this.seekBar != null) {
                            Radio178982.this.seekBar.setProgress(0);
                        }
                        Radio178982.this.setTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows show the new state.
                final RecyclerView.Adapter adapter = Radio178982.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio178982.this.seekBar != null) {
                    // The position is shown on the seek bar when there is one, and always as time
                    // text.
                    final int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    Radio178982.this.seekBar.setProgress(position);
                    final String positionString = TimeFormatter.format(position);
                    Radio178982.this.setTimeText(positionString);
                } else {
                    final int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    final String positionString = TimeFormatter.format(position);
                    Radio178982.this.setTimeText(positionString);
                }
            } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title shows
                // something else, the title is blanked instead, as in the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio178982.this.getString(R.string.no_track);
                } else if (Radio178982.this.audioService != null &&
                        Radio178982.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio178982.this.statusText != null &&
                        !Radio178982.this.statusText.equals(Radio178982.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio178982.this.setTrackTitle(nowPlayingText);
            } else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                final String errorMsg = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                // The service's error message replaces the track title.
                if (errorMsg != null) {
                    Radio178982.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
