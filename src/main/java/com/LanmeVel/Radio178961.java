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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Most fields are read and written on the main thread, but
 * CacheSyncTask.doInBackground reads playlist, audioService and audioCacheService from an
 * AsyncTask worker thread.
 */
public class Radio178961 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Null until serviceConnection delivers the bound service and again after onDestroy, so the
     * code tests it before each use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist the list shows. After a connection to a service already playing the same
     * playlist, this field points at the service's own Playlist object, so index and state changes
     * are shared by both.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * This field and the trackInfo strings below hold what the track info dialog (id 2) shows.
     * onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them across
     * recreation, so the dialog reappears with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the "getting track info" progress dialog (id 3) is fetching. It is saved
     * under "GettingTrackInfo", so onCreate can tell that a fetch was under way. It is cleared on
     * cancel, on completion in showTrackInfo, and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a write made off the main thread is seen by hasNewHtml on the main thread.
     * A live item whose uri equals this value is shown with empty listener stats instead of being
     * fetched again.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from the moment showTrackInfo fills the dialog until its OK button or a cancel clears
     * it. onSaveInstanceState reads the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * serviceBound is set once the connection arrives, and bindRequested as soon as bindService is
     * called. onStop unbinds when either is set, so a bind still in progress is also released.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * True only for a fresh creation that did not come from a notification. It is consumed once by
     * the connection callback or refreshPlaylistView, whichever first sees both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    private boolean cacheBound;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady remembers a request to show refresh progress made before the options menu
     * existed, and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh creation; -1 means
     * no track. It takes precedence over autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrackIndex;
    int activityIndex;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * blinkRunner flips the time label's visibility through timeBlinkVisible, so the label blinks
     * while the service is paused on this playlist.
     */
    private boolean timeBlinkVisible;
    private BlinkTimer blinkRunner;
    /**
     * Reposts itself every second while the service plays. Callers remove pending copies before
     * posting, so only one chain runs.
     */
    private Runnable progressRunnable;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    private SeekBar seekBar;
    /**
     * pendingRequestCode holds the sound action (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestArg holds the track index. They are carried through the write-settings screen
     * and the storage permission request, and -1 in either means nothing is pending. Both are
     * saved in the bundle, so the flow survives recreation.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    private PlayerType playerType;
    /**
     * One Toast is created lazily and reused; each showToast call replaces its text and shows it
     * again.
     */
    private Toast toast;
    private BackgroundTask cacheTask;
    private CacheSyncTask cacheSyncTask;
    private String statusText;
    private int accentColor;
    private int toolbarAccentColor;
    private int toolbarColor;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. showTrackInfo and onPrepareDialog use it to run dialog work later on that thread.
     */
    private final Handler mainHandler;
    private int displayRotation;

    /**
     * Sets the defaults the rest of the class relies on: -1 marks "none" for the autoplay index,
     * the pending request fields and the rotation, and the two accent colors stay at this value
     * until applyToolbarColors replaces them.
     */
    public Radio178961() {
        activityIndex = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = -536870913;
        toolbarAccentColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        timeBlinkVisible = false;
        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The service is reached through the binder's serviceReference. The steps below
                // still test audioService for null, because the reference may yield no service.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updateNowPlayingUi();
                // A service already paused on this playlist gets the blinking time label right
                // away, the same as a Paused broadcast would give.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
                // Merging the playlists needs both sides. When either is missing, nothing else
                // happens here and any autoplay waits for refreshPlaylistView.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service already holds a non-empty playlist, the activity adopts the
                    // service's instance only if it is the same playlist, so the list shows the
                    // live index and state. A different playlist is left playing untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // When the service holds no playlist or an empty one, it receives the
                        // activity's playlist, with its autoplay switched off so only the explicit
                        // autoplay below can start sound.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A track index from the launching intent wins over autoPlayOnStart. Both are
                    // cleared so the autoplay does not repeat on a later connection, and the
                    // return skips the start-from-zero branch.
                    // Autoplay starts only when the service is stopped, or paused on a different
                    // playlist, so playback or a pause already on this playlist is left alone.
                    final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    if (autoPlayTrackIndex >= 0) {
                        if (mayAutoPlay) {
                            playTrackAt(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (mayAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                serviceBound = false;
            }
        };
        // On connect, the cache service is switched to the shared "audio_cache.dat" file and then
        // loads this activity's own cache file, in that order. On disconnect, the cache flag and
        // cacheTask are dropped.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadCache("Radio178961_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                cacheBound = false;
                cacheTask = null;
            }
        };
        // Each run first applies the current flag (visible when true, invisible when false) and
        // then inverts it. Successive runs therefore alternate, for example visible, invisible,
        // visible.
        blinkRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });
        // Reads the service position, which is -1 when unknown. Any other value moves the seek bar
        // and is formatted by TimeFormatter, while -1 shows "0:00". The runnable reposts itself
        // after 1000 ms only while the service is playing, so the ticking stops by itself on pause
        // or stop.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    } else {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts, for example title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". A remote item appends a space and its uri.
     * Without a title the uri alone is used. A non-empty result goes through the listening_to
     * format; an empty one stays empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails;
                    final String prefix = withDetails = text + " (";
                    if (hasArtist) {
                        withDetails = prefix + artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        withDetails = prefix + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else {
                        // Reached only when the year alone is present, because the enclosing test
                        // needs at least one of artist, album or year. For title "Song" and year
                        // "1999" the text becomes "Song (1999)".
                        withDetails = prefix;
                        if (hasYear) {
                            withDetails = prefix + year;
                        }
                    }
                    text = withDetails + ")";
                }
                if (audioItem.isRemote()) {
                    String beforeUri;
                    if (text.length() > 0) {
                        beforeUri = text + " ";
                    } else {
                        beforeUri = text;
                    }
                    text = beforeUri + audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The empty result lets callers tell "nothing to say" apart. The share paths then fall
        // back to the station name from AppUtils.getStationName.
        return text.length() > 0 ? this.getString(R.string.listening_to, new Object[]{text}) : "";
    }

    /**
     * Records the action and track, then checks WRITE_EXTERNAL_STORAGE. If the permission is
     * missing, it either explains first through a confirm dialog or requests it directly, and the
     * pending action code serves as the request code. If the permission is granted, it runs the
     * action at once. Example: alarm on track 5 arrives as (3, 5) and becomes setAsSound(5, 4).
     */
    private void setSoundWithPermission(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // showConfirmDialog gives OK and Cancel the same listener. Per
                        // DialogInterface, OK reports -1 and Cancel -2, so only OK goes on to the
                        // request, and every other answer drops the pending action.
                        switch (which) {
                            case -2: {
                                Radio178961.this.pendingRequestCode = -1;
                                Radio178961.this.pendingRequestArg = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio178961.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio178961.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio178961.this.pendingRequestCode = -1;
                                Radio178961.this.pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio178961.this.pendingRequestCode = -1;
                        Radio178961.this.pendingRequestArg = -1;
                    }
                });
            }
            else {
                // The request code is the pending action code (1, 2 or 3), which
                // onRequestPermissionsResult maps back to a sound type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
            // The pending fields stay set on this path, because the asynchronous permission answer
            // still needs the track index.
            return;
        }
        // Action code 3 (alarm) maps to sound type 4, and codes 1 and 2 pass through unchanged.
        // Any other code does nothing, but the pending fields are still cleared below.
        switch (pendingRequestCode) {
            case 1: {
                this.setAsSound(pendingRequestArg, 1);
                break;
            }
            case 2: {
                this.setAsSound(pendingRequestArg, 2);
                break;
            }
            case 3: {
                this.setAsSound(pendingRequestArg, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist with an age limit in
     * milliseconds. Callers pass 86400000 (24 hours) or 0. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.LanmeVel.Radio178961.PlaylistManager.action.LOAD", (Uri)null, (Context)this, (Class)Radio178961_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178961_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called when a fetch ends. The task and pending item are cleared on the calling thread, and
     * the dialog work is posted to mainHandler, which removes the progress dialog and fills the
     * fields onPrepareDialog reads. Artist, album and year are reset to "", so those sections are
     * hidden for every item shown through here.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio178961.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // The check against ListenerStats.empty() uses reference equality, so it
                    // matches only when empty() returns the very instance passed in.
                    if (stats == null || stats == ListenerStats.empty()) {
                        Radio178961.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With stats, the title gains the stream's song title after a blank line,
                        // for example "Station" + separator + separator + "Now Song". The listener
                        // block lists online status, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        final String lineSeparator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            Radio178961.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        }
                        else {
                            Radio178961.this.trackInfoTitle = item.title;
                        }
                        String onlineStatus;
                        if (stats.online != 0) {
                            onlineStatus = Radio178961.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            onlineStatus = Radio178961.this.getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = onlineStatus + lineSeparator + Radio178961.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners) }) + lineSeparator + Radio178961.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(stats.peakListeners) }) + lineSeparator + Radio178961.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(stats.maxListeners) }) + lineSeparator + Radio178961.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(stats.bitrate) });
                    }
                    Radio178961.this.trackInfoShoutcast = trackInfoShoutcast;
                    Radio178961.this.trackInfoArtist = "";
                    Radio178961.this.trackInfoAlbum = "";
                    Radio178961.this.trackInfoYear = "";
                    Radio178961.this.trackInfoDescription = item.description;
                    Radio178961.this.trackInfoScrollY = 0;
                    Radio178961.this.showingTrackInfo = true;
                    Radio178961.this.showDialog(2);
                    Radio178961.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button value. The cancel
     * listener covers back presses and outside touches, which trigger neither button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the pause button only when the service plays this activity's playlist, and the play
     * button otherwise. A service playing another station therefore leaves the play button
     * visible. The views are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. When lastBadHtml is null, every
     * non-null uri passes. onPrepareDialog uses this to decide whether a live item is fetched
     * remotely.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // True when the cache service can resolve the file and it exists on disk
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The mode goes to the service, then to the activity's playlist, then to the shared
     * "REPEAT_MODE" preference. commit writes synchronously. A null or empty message shows no
     * toast, which is how the options-menu items set the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getPreferences2();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both the activity's playlist and the service's playlist get the mode; after a merge these
     * can be the same object. The mode is persisted under "PLAYLIST_MODE" in the shared
     * preferences file.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences sharedPreferences = this.getPreferences2();
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the single lazily created toast gets the new text
     * and is shown again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)text);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means no swatch color, so the toolbar theme's text color is used when the
     * toolbar_theme attribute resolves; otherwise accentColor keeps its previous value.
     * toolbarAccentColor starts as accentColor and becomes the theme's secondary color when the
     * theme resolves. Only accentColor tints the play, pause and stop images and colors the title
     * and time labels.
     */
    private void applyToolbarColors(final int textColor) {
        if (textColor == -1) {
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.accentColor = textColor;
        }
        this.toolbarAccentColor = this.accentColor;
        final int themeResId2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId2 != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId2), this.accentColor);
        }
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView)this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.accentColor);
        }
        final TextView timeLabel = (TextView)this.findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(this.accentColor);
        }
        final ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checked in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. Type soundType must be 1, 2 or 4, or getSoundTypeName throws.
     */
    private void setAsSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot become ringtone, notification or alarm sounds; the
                    // message names the requested type.
                    if (item.type.isLive()) {
                        Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds go
                    // ahead on devices without it.
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast.
                    final Intent intent = new Intent((Context)this, (Class)SetRingtoneService.class);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText((Context)this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the label lazily. onStop does not clear currentTimeView, so the cached view is
     * reused across restarts.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence)text);
        }
    }

    /**
     * Moves the playlist's index first, so the list highlights the track even if nothing plays.
     * Playback starts only when the adapter has an item at that index and the service exists: the
     * service gets the playlist, then a play intent carrying TRACK_INDEX. recyclerView must
     * already be set, which onCreate guarantees.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlayingUi reload the title from the
            // service, because it sets the title only when this field is null.
            this.trackTitleView = null;
            // When the service is not yet bound, the same play intent is used to bind, and the
            // connection callback then refreshes the UI. Otherwise the UI is refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, 1);
            }
            else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Stores the text in statusText as well, so it survives recreation through the bundle and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers can compare it with the no_track string.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)statusText);
        }
    }

    /**
     * Accepts the sound types 1, 2 and 4 only. Alarm arrives as 4 here, because callers map action
     * code 3 to type 4 before calling.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist with only id, source, shuffle, repeat and owner as the manager's
     * current playlist, then starts EXPAND with the four resource arrays. The setCurrentPlaylist
     * call comes before startService, so the playlist is in place when the service handles the
     * intent. SAVE_AFTER_EXPANDING asks the manager to write the JSON file. Refresh progress stays
     * visible until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.LanmeVel.Radio178961.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), (Class)Radio178961_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder((Context)this);
        playlistBuilder.id = "Radio178961/radio_playlist_44";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.resolvePlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Radio178961_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178961_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178961_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178961_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178961_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178961_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenuItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Autoplay follows the same rules as the connection callback and
     * runs only once both a playlist and a bound service exist. Otherwise the flags stay set for
     * the connection to use.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter((Context)this, this, this, this.playlist, R.layout.audio_list_row_radio178961));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // An intent track index wins: it plays when the service is stopped, or paused on
            // another playlist. The index is then reset, and control falls through to clear
            // autoPlayOnStart too. Without an index, track 0 plays only when autoPlayOnStart is
            // still set.
            if (this.autoPlayTrackIndex >= 0) {
                final boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis)) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                final boolean playingThis2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThis2)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Uses a preferences file named "com.LanmeVel.AudioActivity", which any activity opening that
     * name shares. This differs from getPreferences, which uses a file tied to this activity class
     * and holds the scroll position here.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The activity's playlist comes first, then the service's current mode, and SEQUENTIAL when
     * neither exists. The receiver calls this before replacing playlist, so a reloaded playlist
     * inherits the previous shuffle mode.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved "listIndex", or to 0 when none was saved. Nothing happens before
     * onCreate has created layoutManager.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int savedPosition = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1 (no row fully visible, as with an empty list) is
     * stored as 0. The playlist's playback state name and current index are written in the same
     * commit.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible;
            if ((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: broadcasts and the pause button count only when the service's
     * playlist is the same as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The WRITE_SETTINGS special permission must be granted through Settings.System.canWrite only
     * from API 23, so older releases always pass.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context)this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Phone type 0 (PHONE_TYPE_NONE) marks
     * a device without a phone radio, which blocks only ringtones.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or removed storage fails the
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available, expands its action view to show progress. Otherwise it records
     * the request, and onCreateOptionsMenu replays it once the item exists.
     */
    private void showRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also clears a pending replay, so a later menu build does not restart the progress.
     */
    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. The title is taken from the service only
     * when trackTitleView is null, that is on first use or after playTrackAt or onStop cleared it.
     * Any pending progressRunnable is removed before one is posted, so repeated calls never start
     * two tick chains.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                }
                final int position = this.audioService.getPosition();
                String currentTimeText;
                if (position != -1) {
                    currentTimeText = TimeFormatter.format(position);
                }
                else {
                    currentTimeText = "0:00";
                }
                this.setCurrentTimeText(currentTimeText);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Passes the playlist through the manager's static current playlist, set before the service
     * starts, and asks for a save to the same JSON file that loading reads. The resulting
     * PLAYLIST_SAVED broadcast is ignored by the receiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.LanmeVel.Radio178961.PlaylistManager.action.SAVE", (Uri)null, (Context)this, (Class)Radio178961_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178961_playlist.json");
        Radio178961_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle((CharSequence)item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio178961_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio178961.parentChecker.isReachable((Context)this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The play button hands the activity's playlist to the service and starts it
                    // at the playlist's current index, or 0 without a playlist. Unlike
                    // playTrackAt, it does not change the service's autoplay setting.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next are sent to the service.
                // Otherwise only the activity's playlist index moves and the list is redrawn, so
                // the selection changes without starting sound.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
                // resolvePlaylistMode, and announces the new state in a toast.
                if (this.resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. The mode is read from the
                // activity's playlist, else from the service's playlist, else taken as OFF.
                // Example: with no playlist anywhere, a tap sets ONE_TRACK.
                switch (this.playlist != null ? this.playlist.repeatMode
                        : this.audioService != null && this.audioService.getPlaylist() != null ? this.audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first make sure the app may write system settings, then continue to
            // the storage step. Example: alarm on track 5 on API 23 or later without that right
            // calls showRequestWriteSettings(3, 5), whose result reaches onActivityResult and then
            // setSoundWithPermission(3, 5).
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.showRequestWriteSettings(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.showRequestWriteSettings(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.showRequestWriteSettings(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlayingText = this.buildNowPlayingText(item);
                            // An item that gives no text, one with neither title nor uri, is
                            // shared as "listening to" plus the station name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, new Object[] { AppUtils.getStationName((Context)this, this.activityIndex) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        }
                        else {
                            Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog, which runs every time dialog 3 is shown.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Downloads a non-live, downloadable item and plays it afterwards. The play
            // PendingIntent carries the track index, player type, playlist id, the manager's
            // action prefix, the title, and a nested PendingIntent that reloads the playlist file.
            // Each PendingIntent takes its own RequestCodes.next() value, so the two are kept as
            // distinct entries.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", (Uri)null, (Context)this, (Class)AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178961_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio178961_PlaylistManager.createLoadIntent((Context)this, "Radio178961_playlist.json");
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context)this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService((Context)this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the download directly. Otherwise a
                            // DOWNLOAD intent starts the cache service with the same uri and play
                            // PendingIntent, and AUTOPLAY set to true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText((Context)this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: same eligibility as above, with AUTOPLAY false on the intent path and
            // downloadFile on the bound path.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                            downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        else {
                            this.audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one, the selection does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the service's current track of this same playlist, so
            // choosing them on another row does nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                break;
            }
            // Resets the stored progress of the track to 0. If it is the track now playing, the
            // service is stopped first. The list is redrawn only when something was reset, so
            // without a bound cache service and on a non-current track nothing changes.
            case 18: {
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
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), (Class)AudioCacheService.class);
                            deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                        else {
                            this.audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Keeps the action and track pending while the user is away. OK opens the system screen that
     * grants write-settings to the "com.LanmeVel" package, with request code 50 for
     * onActivityResult. Cancel, other buttons and dismissal drop the pending request.
     */
    private void showRequestWriteSettings(final int pendingRequestCode, final int pendingRequestArg) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRequestArg = pendingRequestArg;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio178961.this.pendingRequestCode = -1;
                        Radio178961.this.pendingRequestArg = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        Radio178961.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio178961.this.pendingRequestCode = -1;
                        Radio178961.this.pendingRequestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio178961.this.pendingRequestCode = -1;
                Radio178961.this.pendingRequestArg = -1;
            }
        });
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio178961_activity_title);
        // The stub swaps in radio_controls. An inflated id of -1 (View.NO_ID) leaves the inflated
        // root with its layout id, so the button lookups below find their views.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recyclerView must exist in audio_main. Later code such as playTrackAt and the receivers
        // reads its adapter without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // True while track info was shown or still being fetched before the restart
        boolean restoringTrackInfo;
        // Restores the dialog, status and menu state written by onSaveInstanceState. A saved
        // pending fetch counts as showing track info, which later selects the zero age limit for
        // loading.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.pendingRequestCode = bundle.getInt("PermissionRequestCode", -1);
            this.pendingRequestArg = bundle.getInt("PendingRingtoneTrack", -1);
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The intent's autoplay index is honoured only on a fresh creation, so a rotation or
            // other recreation does not replay the track.
            this.autoPlayTrackIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        this.autoPlayOnStart = bundle == null && !fromNotification;
        // When the manager is idle, an expandable playlist is requested from the saved file. Any
        // other playlist is built at once from the four resource arrays and shown. The age limit
        // is 24 hours normally and 0 while track info is shown or being fetched.
        if (!Radio178961_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio178961_track_types, R.array.Radio178961_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder((Context)this);
                playlistBuilder.id = "Radio178961/radio_playlist_44";
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources((Context)this, R.array.Radio178961_track_files, R.array.Radio178961_track_titles, R.array.Radio178961_track_descriptions, R.array.Radio178961_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.resolvePlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // When the manager is already loading or expanding, no new request is sent; its
            // broadcast will deliver the playlist. A fresh creation still has to work out the
            // flags, and an expansion in progress shows refresh progress.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio178961_track_types, R.array.Radio178961_track_files));
            }
            if (Radio178961_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Records the current display rotation when the screen is created.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch color yet, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio178961.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio178961.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context)this);
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and forgets the item.
                        // removeDialog drops the managed dialog, so it is not restored after
                        // recreation.
                        if (Radio178961.this.trackInfoTask != null) {
                            Radio178961.this.trackInfoTask.cancel(true);
                            Radio178961.this.trackInfoTask = null;
                            Radio178961.this.pendingTrackInfoItem = null;
                            Radio178961.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshMenuItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText((Context)this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is expanded, so
                // refreshPlaylistView can return to the same row when the new list arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a service that has a track, the text is "listening to" plus the service title,
            // unless the title is empty or is the no_track string, plus the uri for a remote item.
            // Otherwise the playlist's current item is used. Empty text falls back to the station
            // name.
            case R.id.share: {
                String listeningText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = listeningText.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AppUtils.getStationName((Context)this, this.activityIndex) }) : listeningText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report unhandled after applying the mode, so the superclass also
            // sees them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, (Class)this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? ((CharSequence)this.trackInfoTitle) : ((CharSequence)this.getString(R.string.track_has_no_title)));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText((CharSequence)this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText((CharSequence)this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText((CharSequence)this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText((CharSequence)this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the text has been laid out
                            // and the ScrollView knows its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio178961.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // Live items are fetched remotely when their uri differs from lastBadHtml.
                // Otherwise they are shown at once with empty stats, which displays the title and
                // description only.
                if (pendingTrackInfoItem.type.isLive()) {
                    if (this.hasNewHtml(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoResultCallback(this, pendingTrackInfoItem));
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, ListenerStats.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final Radio178961TrackInfoLoadCallback trackInfoCallback = new Radio178961TrackInfoLoadCallback(this, pendingTrackInfoItem);
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = pendingTrackInfoItem.uri;
                            final String folder = this.playlist.folder;
                            // An asset path joins folder and uri; folder "music" and uri "a.mp3"
                            // give "music/a.mp3". With a null or empty folder the uri is used
                            // alone.
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new TrackInfoRunnable(this, pendingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.mainHandler != null) {
                // No item to fetch, for example after a cancel: the dialog removal is posted so it
                // runs after showDialog has finished.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio178961.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio178961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putInt("PermissionRequestCode", this.pendingRequestCode);
        bundle.putInt("PendingRingtoneTrack", this.pendingRequestArg);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType((Context)this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.LanmeVel.audio.action.START", (Uri)null, (Context)this, (Class)AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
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
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.LanmeVel.Radio178961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.LanmeVel.Radio178961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.LanmeVel.Radio178961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.LanmeVel.Radio178961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.LanmeVel.Radio178961.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio178961_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (this.blinkRunner != null) {
            this.blinkRunner.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeVel.Radio178961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service gets the new playlist only when
                // it has none or is playing the same playlist as the old one. This keeps another
                // station's playback untouched.
                boolean applyToService = true;
                if (Radio178961.this.audioService == null || (Radio178961.this.audioService.getPlaylist() != null && !Radio178961.this.audioService.getPlaylist().isSameAs(Radio178961.this.playlist))) {
                    applyToService = false;
                }
                // A loaded playlist always starts with repeat OFF. Shuffle is read while playlist
                // still holds the previous instance, so the mode carries over.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio178961.this.resolvePlaylistMode();
                final Playlist currentPlaylist = Radio178961_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio178961.this.playlist = currentPlaylist;
                    Radio178961.this.playlist.repeatMode = repeatMode;
                    Radio178961.this.playlist.shuffleMode = shuffleMode;
                    this.applyPlaylistToService(Radio178961.this.playlist);
                    Radio178961.this.refreshPlaylistView();
                    // The loaded playlist is saved back through the manager; its PLAYLIST_SAVED
                    // answer is ignored below.
                    Radio178961.this.savePlaylist();
                    if (applyToService) {
                        Radio178961.this.audioService.setPlaylist(Radio178961.this.playlist);
                        Radio178961.this.audioService.playerType = 3;
                    }
                    Radio178961.this.updateNowPlayingUi();
                    if (Radio178961.this.audioService != null && Radio178961.this.isPlayingThisPlaylist()
                            && Radio178961.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio178961.this.blinkRunner != null) {
                            Radio178961.this.blinkRunner.start();
                        }
                    }
                }
            }
            else {
                // No saved playlist could be loaded, so it is built by expanding the resource
                // arrays.
                if ("com.LanmeVel.Radio178961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Radio178961.this.expandPlaylist();
                }
                else if ("com.LanmeVel.Radio178961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Handled like a load but without saving, since the expansion request asked
                    // the manager to save. Refresh progress is hidden even when no playlist came
                    // back.
                    boolean applyToService = true;
                    if (Radio178961.this.audioService == null || (Radio178961.this.audioService.getPlaylist() != null && !Radio178961.this.audioService.getPlaylist().isSameAs(Radio178961.this.playlist))) {
                        applyToService = false;
                    }
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    final Playlist.ShuffleMode shuffleMode = Radio178961.this.resolvePlaylistMode();
                    final Playlist currentPlaylist = Radio178961_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist != null) {
                        Radio178961.this.playlist = currentPlaylist;
                        Radio178961.this.playlist.repeatMode = repeatMode;
                        Radio178961.this.playlist.shuffleMode = shuffleMode;
                        this.applyPlaylistToService(Radio178961.this.playlist);
                        Radio178961.this.refreshPlaylistView();
                        if (applyToService) {
                            Radio178961.this.audioService.setPlaylist(Radio178961.this.playlist);
                            Radio178961.this.audioService.playerType = 3;
                        }
                    }
                    Radio178961.this.hideRefreshMenuItem();
                }
                else {
                    if ("com.LanmeVel.Radio178961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        return;
                    }
                    if (!"com.LanmeVel.Radio178961.PlaylistManager.broadcast.ERROR".equals(action)) {
                        return;
                    }
                    // Only ERROR_EXPANDING acts, by hiding refresh progress. valueOf needs a name
                    // that matches a PlaylistStatus constant.
                    final String statusName = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING: {
                                Radio178961.this.hideRefreshMenuItem();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Keeps the service's current track and state when the loaded playlist replaces the one it plays
        private void applyPlaylistToService(final Playlist playlist) {
            if (Radio178961.this.audioService != null && playlist != null) {
                final Playlist servicePlaylist = Radio178961.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // The caller has already stored the new playlist in the field. A service
                    // holding that same object needs only its state copied, while a service on a
                    // different playlist is left alone.
                    if (servicePlaylist != Radio178961.this.playlist) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            return;
                        }
                        // The service's index is kept when its item still matches the service's
                        // current item. Otherwise the new playlist is searched for the current
                        // item, first by item and then by uri. Example: the track moved from index
                        // 2 to index 4, so indexOf finds 4 and the new playlist's current index
                        // becomes 4.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || servicePlaylist.getItem(index) == null
                                || !servicePlaylist.getItem(index).isSameAs(Radio178961.this.audioService.getCurrentItem())) {
                            final AudioItem currentItem = Radio178961.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOf(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The new playlist takes the service's playback state, so the list shows the
                    // right state before the service receives the playlist.
                    playlist.playbackState = Radio178961.this.audioService.getState();
                }
                Radio178961.this.audioService.setPlaylist(playlist);
                Radio178961.this.audioService.playerType = 3;
            }
        }
    }

    /**
     * Receives the ringtone result actions and ignores both.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts from a service playing another playlist are ignored, so this screen
            // reflects only its own station.
            if (!Radio178961.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // valueOf needs a state name matching an AudioService.PlaybackState constant.
                // Preparing and Playing show the pause button and stop any blinking, Paused starts
                // the blink, and Stopped resets the seek bar and time. The list is redrawn after
                // every state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Radio178961.this.audioService != null) {
                            Radio178961.this.setTrackTitle(Radio178961.this.audioService.getCurrentTitle());
                        }
                        Radio178961.this.updatePlayPauseButtons(true);
                        if (Radio178961.this.blinkRunner != null && Radio178961.this.currentTimeView != null) {
                            Radio178961.this.blinkRunner.stop();
                            Radio178961.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio178961.this.seekBar != null) {
                            Radio178961.this.seekBar.setProgress(0);
                        }
                        Radio178961.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Radio178961.this.updateNowPlayingUi();
                        Radio178961.this.updatePlayPauseButtons(true);
                        if (Radio178961.this.blinkRunner != null && Radio178961.this.currentTimeView != null) {
                            Radio178961.this.blinkRunner.stop();
                            Radio178961.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Radio178961.this.updatePlayPauseButtons(false);
                        if (Radio178961.this.blinkRunner != null) {
                            Radio178961.this.blinkRunner.start();
                            break;
                        }
                        break;
                    }
                    case Stopped: {
                        if (Radio178961.this.seekBar == null) {
                            Radio178961.this.seekBar = (SeekBar)Radio178961.this.findViewById(R.id.seekbar);
                        }
                        if (Radio178961.this.seekBar != null) {
                            Radio178961.this.seekBar.setProgress(0);
                        }
                        Radio178961.this.setCurrentTimeText("0:00");
                        Radio178961.this.updatePlayPauseButtons(false);
                        if (Radio178961.this.blinkRunner != null && Radio178961.this.currentTimeView != null) {
                            Radio178961.this.blinkRunner.stop();
                            Radio178961.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title, except when it already shows the no_track
                        // string.
                        if (Radio178961.this.statusText != null && !Radio178961.this.statusText.equals(Radio178961.this.getString(R.string.no_track))) {
                            Radio178961.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Radio178961.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only when this screen has one, but the time label always
                // shows the broadcast position, with 0 when the extra is missing.
                if (Radio178961.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    Radio178961.this.seekBar.setProgress(position);
                    Radio178961.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Radio178961.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped blanks the title, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio178961.this.getString(R.string.no_track);
                }
                else if (Radio178961.this.audioService != null && Radio178961.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio178961.this.statusText != null && !Radio178961.this.statusText.equals(Radio178961.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Radio178961.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action) && "com.LanmeVel.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio178961.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Matches the cache service's records with the files on disk and with what the service is
     * playing, on a worker thread, working on the activity held in owner. onPostExecute redraws
     * the list when a record changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio178961 owner;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                // Storage and download availability are read once per run and apply to every item.
                final boolean cacheUsable = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service plays another playlist, isCurrent has no effect: the stop
                    // branch below then applies to every item, and the playing branch requires
                    // playingThis.
                    final boolean playingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.containsItem(uri)) {
                                final CacheItem item = owner.audioCacheService.getItem(uri);
                                // A flagged record loses its flag when storage is unusable or its
                                // file is gone. A downloaded record without a flag gains one when
                                // the file exists, and falls back to NONE otherwise. Both cases
                                // count as a change.
                                if (item.flagged) {
                                    if (!(cacheUsable && owner.cachedFileExists(item.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && owner.cachedFileExists(item.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = item.state;
                                // The status read from the fetched record decides the rest. A
                                // QUEUED item is downloaded when downloads are allowed and it is
                                // downloadable and not live, and a PLAYING or STREAMING item that
                                // is not the service's current track becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. Example: the current stream playing
                            // from the network becomes STREAMING.
                            if (playingThis && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    AudioCacheService audioCacheService;
                                    CacheItem.CacheState cacheState;
                                    if (owner.audioService.isStreaming()) {
                                        audioCacheService = owner.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = owner.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setItemStatus(uri, cacheState);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only files are checked. A flagged record whose file
                    // exists is skipped with no change, and non-downloaded unflagged records are
                    // skipped too. Every other record found in the cache sets changed.
                    final int count = owner.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem audioItem = owner.playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                final CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.flagged) {
                                    if (cacheUsable && owner.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && owner.cachedFileExists(item.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                final AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return changed;
        }
    }
}
