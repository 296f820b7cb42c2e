/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, drives a bound AudioService by
 * sending it start-service intents with play, pause, stop, previous and next actions, and redraws
 * the controls from the service's local broadcasts. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved through Radio178951_PlaylistManager, which passes
 * playlists through static setters and getters and reports back with broadcasts that
 * PlaylistManagerReceiver merges into the service. onStart binds the service and registers the
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters, so broadcasts reach
 * the screen only while it is started. Context-menu actions set a track as ringtone, notification
 * or alarm sound through two permission steps, whose pending request is kept in fields and in
 * instance state, and a track-info flow moves from a loading dialog to an info dialog filled by
 * background tasks.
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
 * Serves as its own click listener for the play, pause and stop buttons, and as the row click and
 * context-menu listener of PlaylistAdapter, which is why refreshPlaylistAdapter passes this three
 * times when it builds the adapter.
 */
public class Radio178951 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDebug = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only from a toolbar swatch whose dominant colour is not -1, then painted behind the
     * music controls.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTitleText. It is saved as "StatusText" so a recreated activity shows
     * the same line, and it is compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Taken from the binder in the connection callback and nulled in onDestroy. It may be non-null
     * while audioServiceBound is false, because onServiceDisconnected clears only the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. Most cache actions fall back to starting AudioCacheService
     * with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, and dropped when the cache service disconnects.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is captured from the live view in onSaveInstanceState,
     * restored in onCreate, reset to 0 whenever a new result is shown, and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. Each is saved under its own bundle key so the dialog can be
     * refilled after recreation, and an empty or null value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value marks a fetch in progress: it is
     * parcelled as "GettingTrackInfo" and, after recreation, makes onCreate load the playlist with
     * a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch behind the loading dialog. It is cancelled when that dialog is cancelled
     * and in onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live track's URI in isDifferentFromLastHtml: a match skips the remote fetch
     * and shows the dialog with empty listener stats. It is volatile so a write made on another
     * thread is seen by the UI thread, and it survives recreation as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It makes onCreate
     * load through the playlist manager instead of building in place, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onCreate only for a fresh launch that was not opened from a notification. It is
     * cleared the first time refreshPlaylistAdapter or the service connection sees both a playlist
     * and a service, so at most one start from track 0 happens per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean changingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu exists or when the refresh item
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start the spinner; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set for
     * expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible. OK or cancel clears it, and it is saved so the
     * dialog content can be restored.
     */
    boolean showingTrackInfo;
    /**
     * List shown by the adapter. When the service already holds an equal playlist, this field is
     * replaced by the service's own object, so index and playback state are shared between the two
     * rather than kept apart.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station name resource, resolved once in onCreate and used as the share text fallback.
     */
    int appNameId = -1;
    /**
     * Pending sound request kept across the permission prompts: 1 ringtone, 2 notification sound,
     * 3 alarm sound, -1 none. The value doubles as the runtime permission request code, and both
     * pending fields are saved in instance state.
     */
    private int pendingRequestType = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls. applyToolbarColors replaces it with the theme or swatch colour, and
     * the secondary colour is derived from it.
     */
    private int controlsTextColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * Bound is set by the connection callback, while binding is set as soon as bindService is
     * called, so onStart does not bind twice while a connection is still pending. onStop clears
     * both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Switches read both when building the row context menu and when acting on it, so a disabled
     * entry does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    /**
     * Keeps or removes the share item of the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink: true means the next tick shows the time view, false that it hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity; background info callbacks post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read on a fresh create only
     * so a rotation does not replay it; -1 means none. It is consumed once by whichever path first
     * has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService instance once binding completes, then syncs the UI and the
     * playlist with the service and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updateNowPlayingUi();
            // Playback paused on this playlist starts the blinking time, as when a Paused state
            // broadcast arrives.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, and ours is handed over. A
                // non-empty one equal to ours replaces our field so both share one object. A
                // different one is left as it is, and our playlist stays local.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 goes with handing a playlist to the service here, as in
                        // playTrackAt, and auto-play is turned off.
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
                // A pending auto-play from onCreate runs here when the service connects after the
                // playlist is ready. As in refreshPlaylistAdapter, it starts only when the service
                // is stopped, or paused on another playlist. AutoPlayTrack takes precedence, and
                // the return skips the start-from-first-track branch.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The service reference is kept until onDestroy, and a new
            // bind happens after onStop has reset both flags.
            audioServiceBound = false;
        }
    };
    /**
     * Switches the cache service to the shared "audio_cache.dat" and then loads this screen's own
     * cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178951_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost cache service also drops the sync task reference, since that task reads the
            // cache service.
            cacheServiceBound = false;
            cacheSyncTask = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been found by setTimeText. Each tick flips
            // blinkVisible after applying the visibility it chose.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = 0;
                } else {
                    view = currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the time once a second. It reposts itself only while the service
     * reports playing, so the chain ends by itself on pause or stop. updateNowPlayingUi restarts
     * it, and onStop removes it from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 stands for no position and shows 0:00 instead of a formatted time.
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
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the now-playing line. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)", and only album "B" gives "Song (B)". URL items get a space and the URI
     * appended. Without a title the URI alone is used. A non-empty result is wrapped in
     * listening_to; an empty one stays empty.
     */
    private String getNowPlayingText(AudioItem track) {
        String displayText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty; a lone title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a remote item reads title, one space, then the
                // URI, e.g. "Song (A) U" for URI U. Other items use the title only.
                displayText = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                // Items without a title fall back to the bare URI, even when they are not remote.
                // With neither, the text stays empty.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    displayText = track.uri;
                }
            }
        }
        return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
    }

    /**
     * Entry point for setting a track as a system sound once write settings are allowed. It stores
     * the request in the pending fields first. It then either asks for external storage write
     * permission, or, when that is already granted, calls setTrackAs at once and clears the
     * pending fields.
     */
    private void saveWithPermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingItemPosition = position;
        // A result other than 0 (PERMISSION_GRANTED) means storage is not writable yet. When the
        // platform wants a rationale, the app's own dialog is shown first. Otherwise the system
        // prompt is raised directly with the request type as its code, and
        // onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative and -1 the positive dialog button. Declining clears
                        // the pending request; accepting keeps it so the permission result can use
                        // the stored position.
                        switch (which) {
                            case -2: {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                return;
                            }
                            case -1: {
                                // The pending type is the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Radio178951.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingItemPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Request types map to the sound types setTrackAs expects: 1 stays 1, 2 stays 2, and 3
        // becomes 4, the alarm type in getRingtoneTypeName. Any other type does nothing.
        switch (type) {
            case 1: {
                setTrackAs(position, 1);
                break;
            }
            case 2: {
                setTrackAs(position, 2);
                break;
            }
            case 3: {
                setTrackAs(position, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Pending fields are cleared even for an unknown type, so a later permission result cannot
        // act on a stale position.
        this.pendingRequestType = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its max-age extra. Callers pass 86400000 (24 hours) or 0, and PlaylistManagerReceiver
     * handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.LanmeVel.Radio178951.PlaylistManager.action.LOAD", null, this, Radio178951_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178951_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live track with the given listener stats. It clears the fetch
     * state right away and does the dialog work through the handler, so it may be called from a
     * background callback. Inside the posted work, the loading dialog is removed before the fields
     * are filled and the info dialog is opened.
     */
    void showTrackInfo(final AudioItem track, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, which may be the
     * same object. It stores the mode's name under PLAYLIST_MODE and shows message only when it is
     * non-empty; the menu items pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service receives the mode through setRepeatMode and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the info dialog fields for a live track. Stats are used only when they are non-null
     * and not the very object ListenerStats.empty() returns, since that check is by reference.
     * With stats, the title gains two line separators and the stream's song title, e.g. "Radio", a
     * blank line, then "Tune"; without a song title it stays the track title.
     */
    private void fillTrackInfo(AudioItem track, ListenerStats stats) {
        String listenerStatsText;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + stats.getSongTitle() : track.title;
            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak, maximum and bitrate.
            listenerStatsText = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = track.title;
            listenerStatsText = "";
        }
        this.trackInfoShoutcast = listenerStatsText;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for live
        // tracks.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = track.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing the
     * dialog any other way goes to onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this screen's
     * playlist; for another playlist the play button stays visible. Buttons are looked up lazily,
     * and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * on disk for the file at the path the cache service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null URL. True when the URL differs from the last recorded bad one, including
     * when none was recorded.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Second permission step, for API 23 and later: asks the user to allow system settings
     * changes. The positive button opens the system screen for this package with request code 50,
     * and onActivityResult resumes with saveWithPermission; every other outcome clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingItemPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service
     * holds another object with the same content, the current index is carried over. It is the
     * service's own index when that still points at its current item, otherwise that item's
     * position in the loaded list, found by item and then by URI. For example, a current item with
     * URI U at index 3 that sits at index 5 in the loaded list makes 5 current.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist with different content makes the method return without
                // touching the service. When the service already holds this very object, the index
                // search is skipped.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || servicePlaylist.getItem(index) == null
                            || !servicePlaylist.getItem(index).isSameAs(this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a playlist, so the loaded list
                // reports the service's playing or paused state.
                loadedPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the loaded list is
            // handed over unchanged.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, created on first use, so repeated messages go through the same toast.
     * Empty or null messages are ignored.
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
     * Tints the control icons and colours the title and time text. A color of -1 asks for the
     * toolbar theme's text colour, and if the theme attribute is missing the previous text colour
     * stays. The secondary colour starts equal to the text colour and is refined from the theme
     * when one resolves.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.controlsTextColor = color;
            }
        } else {
            this.controlsTextColor = color;
        }
        this.controlsSecondaryColor = this.controlsTextColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.controlsSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.controlsTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha and paints it in the tint.
            playView.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlsTextColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.controlsTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlsTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for the item at position, after checks made in this order:
     * external storage mounted, playlist present, item found, track not live, and, for the
     * ringtone type, a phone present. Each failed check shows a long toast and stops.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem track;
                if (this.playlist.isValidIndex(position)) {
                    track = this.playlist.getItem(position);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs a phone radio; notification and alarm
                    // sounds are allowed on devices without one.
                    if (!isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", track);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and caches it; a layout without the view makes this a
     * no-op.
     */
    private void setTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Makes index current in the activity's playlist. Then, if the adapter has an item there and a
     * service reference exists, it hands the playlist to the service and starts its play action
     * with the index. recyclerView must already be set.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updateNowPlayingUi look it up again and rewrite
            // the title, which it does only when the view is unset.
            this.trackTitleView = null;
            // A reference without a bound connection happens after onServiceDisconnected. Binding
            // again with the play intent lets the connection callback refresh the UI instead.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(playIntent, this.audioServiceConnection, 1);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Records the text in statusText before showing it, so it is saved and restored even if the
     * view is missing.
     */
    private void setTitleText(String nowPlayingText) {
        this.statusText = nowPlayingText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(nowPlayingText);
        }
    }

    /**
     * Repeat mode given to every playlist the manager delivers, replacing whatever that playlist
     * carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Type
     * 3 and any other value throw IllegalArgumentException, e.g. "Invalid type: 3".
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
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
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion of the playlist from the resource arrays. The manager is first
     * given, through its static setter, a playlist built here that carries the id, automatic
     * source, current shuffle mode, repeat OFF and owner class. The arrays are passed by resource
     * id, a save after expanding is requested, and the refresh spinner runs until the EXPANDED
     * broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio178951_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio178951/radio_playlist_4";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio178951_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178951_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178951_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178951_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178951_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178951_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, creating the adapter once and afterwards swapping
     * its playlist, then restores the saved scroll position. When the service is already known, it
     * also runs the pending auto-play; otherwise the connection callback does so later.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio178951));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // autoPlayTrack wins over autoPlayOnStart, and the shared clear below ends both. For
            // example, an AutoPlayTrack of 2 with a stopped service plays track 2 and never track
            // 0.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist.
                // A service already playing, or paused on this playlist, is left untouched.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file shared under the "com.LanmeVel.AudioActivity" name, where the shuffle and
     * repeat modes are stored.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back from the activity's playlist to the service's shuffle mode and then to
     * SEQUENTIAL, so a new or loaded playlist keeps the mode in use.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row saved as listIndex in this activity's private preferences, or to row 0 if
     * none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Also forces the time view visible, since the blinker may stop in its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whatever the playback state.
     * Most UI updates and broadcasts are ignored while it is false.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no runtime check, so they
     * return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns the seek bar to 0 and the time to 0:00, finding the seek bar lazily.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A null manager counts as a phone. Phone type 0 (PHONE_TYPE_NONE) means no voice radio, which
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Matches Environment.MEDIA_MOUNTED, so read-only or missing storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            pending = false;
        } else {
            // The menu item is not ready yet; start the spinner once it is created.
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    /**
     * Also drops any pending spinner request, so a recreated menu starts idle.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.startProgressWhenActionReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Syncs title, time and buttons with the service, but only while the service holds this
     * playlist. The title is set only when the title view is not cached yet, after playTrackAt or
     * onStop cleared it; later title changes come from broadcasts. Callbacks are removed before
     * the one-second updater is posted, so repeated calls do not stack updater chains on the time
     * view.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTitleText(this.audioService.getCurrentTitle());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to save to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178951.PlaylistManager.action.SAVE", null, this, Radio178951_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178951_playlist.json");
        Radio178951_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the entry kind as group id and the row position as item id, which
     * onContextItemSelected reads back. Info is offered only for rows with an item. The ringtone
     * entry also needs a phone, and each sound or share entry needs its switch on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178951_activity_title);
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

    /**
     * Asks the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the right is now granted and a
     * request is pending, the method resumes with saveWithPermission, which may still ask for
     * storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemPosition != -1) {
                    saveWithPermission(this.pendingRequestType, this.pendingItemPosition);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop always go to the service, whichever
     * playlist it holds. Previous and next go to the service only when it holds this playlist;
     * otherwise they just move this list's cursor and redraw the rows without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist over first and starts at its current index, or at 0
                    // without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The current repeat mode comes from this playlist, else the service's playlist,
                // else OFF. Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode
                        : this.audioService != null && this.audioService.getPlaylist() != null ? this.audioService.getPlaylist().repeatMode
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
     * Acts on a row menu entry: the group id names the action and the item id is the row position.
     * Handled groups return true even when their switch is off or the row has no item. An item id
     * of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and opens the loading dialog; onPrepareDialog starts the
        // fetch for it.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    this.trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Sound entries need two rights in turn: first the right to change system
                // settings, then, inside saveWithPermission, the right to write external storage.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Share uses the row's now-playing text, or listening_to with the station name
                // when that text is empty.
                if (this.shareTrackEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getStationName(this, this.appNameId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    // Download-and-play accepts only downloadable, non-live items. A play intent
                    // carrying the index, player type, playlist id, manager prefix and title is
                    // wrapped in a PendingIntent and given to the cache download as its autoplay
                    // action.
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Fresh request codes from RequestCodes keep these PendingIntents apart,
                        // since the platform treats PendingIntents with the same request code and
                        // an equal intent as one, extras aside.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178951_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio178951_PlaylistManager.createLoadIntent(this, "Radio178951_playlist.json");
                        // The load intent for the saved JSON playlist travels inside the play
                        // intent as a PendingIntent with its own request code.
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise AudioCacheService is started with the DOWNLOAD action and
                            // autoplay on.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    // Download only: the same item rules, without autoplay.
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a bound cache service; with none, nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of this playlist and
                // the service holds that playlist, so the entries for other rows do nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Resets the saved progress of the row to 0, stopping the service first when that
                // row is the current one of this playlist. The rows are redrawn only when
                // something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stop();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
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
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemId);
                    if (track != null) {
                        // Deletes the cached file, either directly through the bound cache service
                        // or by starting it with the DELETE action.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(track.uri);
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
     * Builds the screen and decides where the playlist comes from. Saved state restores the dialog
     * texts, spinner flags and pending permission request, and auto-play is set up only for a
     * fresh launch. If the manager is idle, an expandable playlist is loaded through it, and any
     * other playlist is built from the resource arrays at once; if the manager is busy, the
     * spinner is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio178951_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) lets the inflated controls keep the id set in their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip a relayout of itself when only its content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getStationNameRes(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // Bundle keys must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a fetch was running before recreation, which counts as
            // getting track info below.
            if (this.trackInfoItem != null) {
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
                setTitleText(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRequestType = savedInstanceState.getInt("PermissionRequestCode", -1);
            this.pendingItemPosition = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only when there is no saved state, so a rotation does not
            // start it again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Starting from track 0 is planned only for a fresh launch that did not come from a
        // notification.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        if (!Radio178951_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio178951_track_types, R.array.Radio178951_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The max age is one day normally, and 0 while the info dialog is shown or its
                // info is being fetched.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays and
                // shown at once, with repeat OFF and the current shuffle mode.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio178951/radio_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Radio178951_track_files,
                        R.array.Radio178951_track_titles,
                        R.array.Radio178951_track_descriptions,
                        R.array.Radio178951_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is loading, the flags come from saved state on recreation and
                // are recomputed only on a fresh start. The list is filled later by the manager's
                // broadcast.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio178951_track_types, R.array.Radio178951_track_files);
            }
            if (Radio178951_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }
        // -1 asks for theme colours until the toolbar swatch reports its own.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the indeterminate loading
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not treated
                        // as open after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the loading dialog stops the fetch and removes the dialog, so
                        // the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
     * Share is forced into the action bar with its icon, or removed when sharing is off. Refresh
     * stays only when it is needed, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(2);
                if (actionItem != null) {
                    actionItem.setShowAsAction(2);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels a running fetch and drops the fetch item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle items change the mode but report not consumed, so the
     * superclass also sees them. Refresh saves the scroll position before expanding so the list
     * can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's current title, skipped when it is empty or
                // equals no_track, and appends the URI of a remote current item; e.g. title T with
                // URI U gives listening_to of T, a space, then U. Without a service track, it uses
                // the playlist's current item, and an empty result falls back to the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getStationName(this, this.appNameId)) : shareText;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.changingConfiguration = false;
    }

    /**
     * Prepares the managed dialogs each time they are shown. For the info dialog, each of artist,
     * album, year, stats and description shows heading, rule and text when its field is non-empty,
     * and hides all three otherwise. For the loading dialog, it starts the fetch that fits the
     * track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text, restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            final AudioItem track = this.trackInfoItem;
            if (track != null) {
                // Live tracks fetch listener stats remotely unless their URI is the last bad one,
                // in which case the dialog opens right away with empty stats.
                if (track.type.isLive()) {
                    if (isDifferentFromLastHtml(track.uri)) {
                        this.trackInfoItem = track;
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Radio178951TrackInfoResultCallback(this, track));
                        // The task is kept so cancelling the loading dialog can stop it; the
                        // callback receives the result.
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ListenerStats.empty());
                    return;
                }
                this.trackInfoItem = track;
                // Shared by the asset and stream tasks. The result is posted to the handler, which
                // removes the loading dialog, prefers the fetched title over the track title and
                // clears the stats text before showing the info dialog.
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = track.uri;
                        String folder = this.playlist.folder;
                        // Assets live under the playlist folder when it is set, e.g. folder
                        // "audio" and URI "a.mp3" open "audio/a.mp3"; without a folder the URI is
                        // the asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with the track's
                        // own title and description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other non-live tracks read their tags from the URI as a stream.
                StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending item, the loading dialog is removed through the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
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
     * Finishes a storage permission request. Codes 1 to 3 are the pending request types and map to
     * sound types 1, 2 and 4, and a grant result of 0 is PERMISSION_GRANTED. An empty result
     * array, as on an interrupted request, does nothing. Pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(this.pendingItemPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(this.pendingItemPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAs(this.pendingItemPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Only expandable playlists react. Ad loading resumes, an EXPANDED status expands again, and a
     * SAVED status reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio178951_PlaylistManager.getStatus(this);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.changingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state, spinner flags, pending permission request and status text under
     * the keys onCreate reads. The info dialog scroll offset is read from the live view only while
     * the dialog is showing; otherwise no offset is written and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putInt("PermissionRequestCode", this.pendingRequestType);
        outState.putInt("PendingRingtoneTrack", this.pendingItemPosition);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless it is already bound or binding, registers any of the three
     * local receivers that is not registered, and syncs the UI with a service reference kept from
     * before.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent audioServiceIntent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(audioServiceIntent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeVel.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeVel.Radio178951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio178951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LanmeVel.Radio178951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LanmeVel.Radio178951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LanmeVel.Radio178951.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart and stops UI work. It saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds, unregisters the receivers, and removes the
     * progress updater.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio178951_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync task reads the services and the list, so it is cancelled here before the
        // service is unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A completed bind, or one still pending, is undone, so the next start binds again.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (this.blinker != null) {
            this.blinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // The updater may be posted on either view, depending on whether a seek bar was found, so
        // both are cleared.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Cached views are dropped so they are looked up again after a restart, and
        // updateNowPlayingUi then rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A dominant colour of -1 means none and keeps the controls background; the text colour is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int textColor) {
        if (dominantColor != -1) {
            this.controlsBackgroundColor = dominantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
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
     * Applies the playlist manager's replies. LOADED and EXPANDED install the delivered playlist
     * with repeat OFF and the current shuffle mode, merge it into the service and refresh the
     * list. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.LanmeVel.Radio178951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the playlist held before the swap. It is false
                // with no service, or when the service holds a different playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Modes are read before the field is replaced, so the mode in use carries over to
                // the new list.
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio178951_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded list is saved back to the JSON file after the merge.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A list paused in the service starts the blinking time again.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.LanmeVel.Radio178951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expansion gets the same install as LOADED, without the save, since the expand
            // request asked for a save itself; the spinner is then hidden.
            if ("com.LanmeVel.Radio178951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio178951_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            if (!"com.LanmeVel.Radio178951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LanmeVel.Radio178951.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws for a name
                // that is not a constant; only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
     * playlist; broadcasts for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // Preparing shows pause, the new title and a reset bar. Stopped resets the bar,
                // shows play and clears the title unless it reads no_track. Playing syncs the UI,
                // and Paused shows play and starts blinking. Rows are redrawn for every state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title does not already read no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED has no effect; ERROR shows its message in the title line when one is
            // given.
            if (!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LanmeVel.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads; it must be set before
         * execute.
         */
        Radio178951 activity;

        /**
         * Walks the playlist on a background thread and corrects each item's cache record,
         * returning whether anything changed. Flagged items lose the flag when storage is
         * unavailable or the file is missing, and downloaded, unflagged items gain the flag when
         * the file exists or fall back to NONE. With a service, queued items start downloading
         * when allowed, and playing or streaming records on items that are not current become
         * STOPPED. The current item then takes the service's playing, streaming or paused state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Computed once for the pass; when the service holds another playlist, an
                    // empty item stands in for the current one.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and downloaded checks run.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows on the UI thread, only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
