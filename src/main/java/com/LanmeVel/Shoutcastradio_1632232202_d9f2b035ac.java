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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, which is why refreshList passes `this` three
 * times when it builds the adapter.
 */
public class Shoutcastradio_1632232202_d9f2b035ac extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstResume;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    static
    {
        Shoutcastradio_1632232202_d9f2b035ac.firstResume = true;
        Shoutcastradio_1632232202_d9f2b035ac.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Set only by onToolbarSwatchReady when it receives a colour other than -1, and painted as the
     * background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * as "StatusText", restored in onCreate, and compared with R.string.no_track so that a Stopped
     * state or a stopped now-playing update blanks a real title but leaves the no-track text
     * alone.
     */
    private String statusText;
    /**
     * Null until playbackConnection connects. onServiceDisconnected leaves it set and onDestroy
     * clears it, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver stateReceiver;
    private boolean cacheBound;
    /**
     * Set and cleared by cacheConnection. Cache actions check it; when it is null, downloads and
     * deletions are sent to AudioCacheService as start intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync does not outlive the visible screen.
     */
    private PlaylistCacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured in onSaveInstanceState only
     * while the dialog is showing, reset to 0 by showTrackInfo, and reapplied in onPrepareDialog
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Texts the info dialog shows. fillStreamInfo writes them, onPrepareDialog reads them, and all
     * six are saved and restored with the instance state so a recreated activity can redraw the
     * dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is saved as
     * "GettingTrackInfo", and on restore a non-null value makes onCreate request the saved
     * playlist with maximum age 0 instead of 24 hours.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value skips the remote fetch and shows empty statistics.
     * The field is volatile because the fetch callbacks share it across threads, and it is saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to load or expand them. It decides
     * whether onRestart reloads and whether onStop saves, and it is saved as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag for a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshList handles it first, with a service and playlist present,
     * may start track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean resumeFromRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh item was removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
     * then starts the action once the item is found. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshActive;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; cleared by its OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It is built from resources in onCreate or replaced by the manager's
     * shared playlist on the LOADED and EXPANDED broadcasts, and onServiceConnected may swap it
     * for the service's own equal instance.
     */
    private Playlist playlist;
    private AdManager bannerAd;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the station name resource; the share actions use the station name
     * as fallback text.
     */
    int stationNameRes = -1;
    /**
     * This pair describes a pending "set as sound" request: the request code (1 ringtone, 2
     * notification, 3 alarm) and the playlist index of the track, as passed from
     * onContextItemSelected. Both are -1 when nothing is pending, are saved across recreation, and
     * are reset together.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionType;
    /**
     * serviceBound is true once playbackConnection has connected; serviceBinding is true from the
     * bindService call until onStop. Together they keep onStart and playTrack from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Both start at the same fixed constant until applyToolbarColors replaces them.
     */
    private int toolbarTextColor;
    private int toolbarIconColor;
    /**
     * Gates for the context menu: each enables both the entry in onCreateItemContextMenu and its
     * handler in onContextItemSelected. As initialised here, only sharing is on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Read in onCreateOptionsMenu: true keeps the share item as an action, false removes it.
     */
    private boolean shareMenuVisible;
    /**
     * Current blink phase; the blink runnable shows the time view when it is true and hides it
     * when false, then flips it.
     */
    private boolean toggleVisibility;
    /**
     * Created with the activity, so it posts to the thread that builds the activity; showTrackInfo
     * and onPrepareDialog use it to move dialog changes onto that thread and out of the current
     * call.
     */
    private final Handler handler;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh creation; -1 means none. It
     * takes priority over autoPlayPending and is cleared once used.
     */
    private int autoPlayIndex;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * One toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing another.
     */
    private Toast toast;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerPreferences;
    /**
     * Binds the audio service and reconciles playlists when it connects.
     */
    private ServiceConnection playbackConnection;
    /**
     * Callbacks for the audio cache service binding.
     */
    private ServiceConnection cacheConnection;
    /**
     * Blinks the elapsed-time view while playback of this playlist is paused.
     */
    private BlinkTimer blinkHelper;
    /**
     * Refreshes seek bar and elapsed time and re-posts itself every 1000 ms while the service
     * reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater;

    /**
     * Only fields and callbacks are set up here; no view exists yet, so each view reference is
     * looked up later.
     */
    public Shoutcastradio_1632232202_d9f2b035ac() {
        super();
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.toolbarTextColor = -536870913;
        this.toolbarIconColor = -536870913;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.toggleVisibility = false;
        this.handler = new Handler();
        this.autoPlayIndex = -1;
        this.displayRotation = -1;
        this.toast = null;
        this.playerPreferences = PlayerType.STREAM;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service instance is taken from the binder's serviceReference; the steps
                // below null-check it before use.
                Shoutcastradio_1632232202_d9f2b035ac.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Shoutcastradio_1632232202_d9f2b035ac.this.serviceBound = true;
                // Runs before the playlist reconciliation below, so it reflects whatever the
                // service holds at connection time.
                Shoutcastradio_1632232202_d9f2b035ac.this.updateNowPlayingUi();
                // Reconnecting to a service that is paused on this playlist resumes the blinking
                // time display.
                if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService != null && Shoutcastradio_1632232202_d9f2b035ac.this.isPlayingThisPlaylist() && Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Shoutcastradio_1632232202_d9f2b035ac.this.startBlinking();
                }
                if (Shoutcastradio_1632232202_d9f2b035ac.this.playlist != null && Shoutcastradio_1632232202_d9f2b035ac.this.audioService != null) {
                    Playlist playlist = Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getPlaylist();
                    // A non-empty service playlist equal to this one replaces the activity's
                    // instance, so activity, adapter and service share one object and agree on
                    // current index and state. A non-empty but different service playlist is left
                    // alone and nothing is handed over.
                    if (playlist != null && playlist.size() != 0) {
                        if (Shoutcastradio_1632232202_d9f2b035ac.this.playlist.isSameAs(playlist)) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.playlist = playlist;
                            Shoutcastradio_1632232202_d9f2b035ac.this.audioService.playerType = 3;
                            Shoutcastradio_1632232202_d9f2b035ac.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Shoutcastradio_1632232202_d9f2b035ac.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // The service has no playlist, or an empty one, so this activity's
                        // playlist becomes the service's.
                        Shoutcastradio_1632232202_d9f2b035ac.this.audioService.setPlaylist(Shoutcastradio_1632232202_d9f2b035ac.this.playlist);
                        Shoutcastradio_1632232202_d9f2b035ac.this.audioService.playerType = 3;
                        Shoutcastradio_1632232202_d9f2b035ac.this.audioService.setAutoPlay(false);
                    }
                    // Idle means autoplay may start. Example: service stopped gives true; paused
                    // on another playlist gives true; paused on this playlist or still playing
                    // gives false, so a running or held session is not interrupted.
                    final boolean idle = Shoutcastradio_1632232202_d9f2b035ac.this.audioService.isStopped() || (Shoutcastradio_1632232202_d9f2b035ac.this.audioService.isPaused()
                            && !Shoutcastradio_1632232202_d9f2b035ac.this.playlist.isSameAs(Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getPlaylist()));
                    // An explicit track index wins over the generic autoplay flag; both are
                    // cleared whether or not playback started, so autoplay is tried once.
                    if (Shoutcastradio_1632232202_d9f2b035ac.this.autoPlayIndex >= 0) {
                        if (idle) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.playTrack(Shoutcastradio_1632232202_d9f2b035ac.this.autoPlayIndex);
                        }
                        Shoutcastradio_1632232202_d9f2b035ac.this.autoPlayIndex = -1;
                        Shoutcastradio_1632232202_d9f2b035ac.this.autoPlayPending = false;
                        return;
                    }
                    if (Shoutcastradio_1632232202_d9f2b035ac.this.autoPlayPending) {
                        if (idle) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.playTrack(0);
                        }
                        Shoutcastradio_1632232202_d9f2b035ac.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Shoutcastradio_1632232202_d9f2b035ac.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service is switched to the shared "audio_cache.dat" first and then
                // given this activity's own cache file to load.
                Shoutcastradio_1632232202_d9f2b035ac.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Shoutcastradio_1632232202_d9f2b035ac.this.cacheBound = true;
                Shoutcastradio_1632232202_d9f2b035ac.this.audioCacheService.switchCache("audio_cache.dat");
                Shoutcastradio_1632232202_d9f2b035ac.this.audioCacheService.loadCache("Shoutcastradio_1632232202_d9f2b035ac_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Dropping the reference makes cache actions fall back to start intents.
                Shoutcastradio_1632232202_d9f2b035ac.this.cacheBound = false;
                Shoutcastradio_1632232202_d9f2b035ac.this.audioCacheService = null;
            }
        };
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick alternates View.VISIBLE (0) and View.INVISIBLE (4). INVISIBLE keeps
                // the view's space, so the controls do not shift while it blinks. Starting with
                // the flag false, the first tick hides the time and the second shows it.
                if (Shoutcastradio_1632232202_d9f2b035ac.this.timeCurrentView != null) {
                    int visibility;
                    if (Shoutcastradio_1632232202_d9f2b035ac.this.toggleVisibility) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    Shoutcastradio_1632232202_d9f2b035ac.this.timeCurrentView.setVisibility(visibility);
                    Shoutcastradio_1632232202_d9f2b035ac.this.toggleVisibility = !Shoutcastradio_1632232202_d9f2b035ac.this.toggleVisibility;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Position -1 means the service has no position, so 0:00 is shown. The loop
                // continues on whichever of seek bar and time view exists.
                if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService != null) {
                    if (Shoutcastradio_1632232202_d9f2b035ac.this.seekBar != null) {
                        final int position = Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getPosition();
                        if (position != -1) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.seekBar.setProgress(position);
                            Shoutcastradio_1632232202_d9f2b035ac.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Shoutcastradio_1632232202_d9f2b035ac.this.seekBar.setProgress(position);
                            Shoutcastradio_1632232202_d9f2b035ac.this.setCurrentTimeText("0:00");
                        }
                        if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService.isPlaying()) {
                            // The next tick is posted to the view, so onStop can cancel it with
                            // removeCallbacks on that same view.
                            Shoutcastradio_1632232202_d9f2b035ac.this.seekBar.postDelayed(Shoutcastradio_1632232202_d9f2b035ac.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position = Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getPosition();
                        if (position != -1) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Shoutcastradio_1632232202_d9f2b035ac.this.setCurrentTimeText("0:00");
                        }
                        if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService.isPlaying()) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.timeCurrentView.postDelayed(Shoutcastradio_1632232202_d9f2b035ac.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; album "B" with year "2001" and no artist gives "Song (B, 2001)";
     * year only gives "Song (1999)". A remote item gets a space and its uri appended. With no
     * title the uri alone is used, and with neither the result is empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays "Song".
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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their uri so the shared text points at the stream.
                if (audioItem.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    nowPlayingText = title;
                }
            }
            else {
                // Without a title the remote check is skipped and the uri is used as is.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // A non-empty result is wrapped in the "listening to" string. With nothing to share, it is empty.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * `maxAgeMillis` is the maximum age, in milliseconds, of the saved playlist file.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver; the latter leads to expandPlaylist. Callers pass 86400000 (24
        // hours) or 0.
        final Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Shoutcastradio_1632232202_d9f2b035ac_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Hands the playlist to the audio service, keeping the playing track selected when the service already holds an equivalent playlist.
    private void savePlaylistInto(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very instance, its index is kept and only
                // the state is copied below.
                if (servicePlaylist != this.playlist) {
                    // A different service playlist means the service is busy with another list, so
                    // nothing is handed over.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item at that index is
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // the new playlist, first with indexOf and then by uri, so a track at index 4
                    // that moved to 5 in the reloaded list is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || servicePlaylist.getItem(index) == null || !servicePlaylist.getItem(index).isSameAs(this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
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
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the list can mark the
                // right track.
                playlist.playbackState = this.audioService.getState();
            }
            // Reached also when the service holds no playlist.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and to
     * save it to the JSON file afterwards; the reply is a PLAYLIST_EXPANDED broadcast or an ERROR
     * broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.class);
        // The shell carries id, shuffle mode, repeat OFF and owner, and is stored in the manager's
        // shared slot before the service is started.
        final Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.id = "Shoutcastradio_1632232202_d9f2b035ac/radio_playlist_37";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1632232202_d9f2b035ac_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1632232202_d9f2b035ac_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1632232202_d9f2b035ac_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1632232202_d9f2b035ac_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Shoutcastradio_1632232202_d9f2b035ac_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or until
        // onStop.
        this.startRefreshAction();
    }

    /**
     * Holds "PLAYLIST_MODE" and "REPEAT_MODE", written by setPlaylistShuffle and
     * setPlaylistRepeat.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the activity's playlist, then the service's mode, then SEQUENTIAL. Because it
     * reads the current playlist, PlaylistManagerReceiver calls it before replacing that playlist
     * to keep the old mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    private void restoreListPosition() {
        // Activity-scoped preferences; with no saved value the list starts at position 0.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, which includes an empty
     * list) and, when a playlist exists, its playback state name and current index. Nothing is
     * written before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this method
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Most UI updates and all AudioServiceReceiver handling are gated on this, so broadcasts about
     * another playlist leave this screen untouched.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Runtime write-settings permission exists from API 23; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * "phone" is the telephony service and PHONE_TYPE_NONE is 0. A device with no telephony
     * manager is treated as having a phone.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view is expanded now and nothing is left pending;
     * otherwise refreshActive records the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            pending = false;
        }
        else {
            pending = true;
        }
        this.refreshActive = pending;
    }

    /**
     * Also clears any pending start, so a later menu creation does not expand the item.
     */
    private void stopRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.refreshActive = false;
    }

    /**
     * The manager reads the playlist from its shared slot, which is set before the request is
     * sent; it answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Shoutcastradio_1632232202_d9f2b035ac_playlist.json");
        Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * textColor -1 asks for the toolbar theme's text colour; if the theme attribute does not
     * resolve (0), the previous toolbarTextColor stays. The icon colour starts as the text colour
     * and becomes the theme's secondary colour when the theme resolves. Play, pause and stop icons
     * are tinted, and the title and time text coloured, with toolbarTextColor.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.toolbarTextColor = textColor;
            }
        }
        else {
            this.toolbarTextColor = textColor;
        }
        this.toolbarIconColor = this.toolbarTextColor;
        final int iconThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (iconThemeRes != 0) {
            this.toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, iconThemeRes), this.toolbarTextColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        final ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The adapter is created on the first call and reused afterwards with the new playlist. The
     * scroll position is restored each time, and autoplay is attempted only once both playlist and
     * service exist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity is passed as the context and as both adapter listeners.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1632232202_d9f2b035ac));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayIndex >= 0) {
            // `matches` compares against the service's playlist before playTrack hands this one
            // over.
            final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Autoplay starts only when the service is active or stopped, or paused on a different playlist.
            // A pause on this same playlist is not overridden. The requested index is cleared
            // either way.
            if (this.audioService.isPreparing() || this.audioService.getState() == AudioService.PlaybackState.Stopped || (this.audioService.isPaused() && !matches)) {
                this.playTrack(this.autoPlayIndex);
            }
            this.autoPlayIndex = -1;
        }
        else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Same rule as the indexed case, but the first track is played.
            if (this.audioService.isPreparing() || this.audioService.getState() == AudioService.PlaybackState.Stopped || (this.audioService.isPaused() && !matches)) {
                this.playTrack(0);
            }
        }
        // Reached after the indexed branch as well, so the generic autoplay never follows an
        // indexed one.
        this.autoPlayPending = false;
    }

    /**
     * The activity's current index moves first, even if playback cannot start. Playback needs an
     * adapter item at the index and a service: the playlist is handed over, then a play intent
     * with TRACK_INDEX starts the service.
     */
    private void playTrack(final int playlistIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(playlistIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlistIndex);
            this.startService(intent);
            // Nulling the cached title view makes updateNowPlayingUi, which sets the title only
            // when that view is null, refresh the title from the service.
            this.trackTitleView = null;
            // Without a binding the same intent is bound with BIND_AUTO_CREATE (1), and the UI
            // update is left to onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * The time view is looked up lazily and cached; onStop does not drop it.
     */
    private void setCurrentTimeText(final String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is stored even when the view is missing so it reaches the saved state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The pause button replaces the play button only while playing this activity's own playlist.
     * GONE removes the hidden button from layout so the other takes its place.
     */
    private void updatePlayButtons(final boolean playing) {
        int showPause;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = 1;
        }
        else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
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
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the service is bound and holds this playlist. Any pending progress tick
     * is removed before a new one is posted, so repeated calls never run two update loops.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                }
                final int position = this.audioService.getPosition();
                String format;
                if (position != -1) {
                    format = TimeFormatter.format(position);
                }
                else {
                    format = "0:00";
                }
                this.setCurrentTimeText(format);
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Forces the view visible because the blink can stop while it is hidden. Without a time view
     * the blink keeps running.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.timeCurrentView != null) {
            this.blinkHelper.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Sets the seek bar to 0 and the time to 0:00, looking the seek bar up again if onStop dropped
     * it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * False without a cache service or a file name; otherwise checks whether a file exists at the
     * path the cache service derives for the name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The mode goes to both the activity's and the service's playlist, which may be the same
     * object, and is persisted by name under "PLAYLIST_MODE", so shuffleMode must be non-null. A
     * null or empty message skips the toast.
     */
    private void setPlaylistShuffle(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            final SharedPreferences.Editor edit = playerPrefs.edit();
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
     * The service receives the mode through setRepeatMode; the activity's playlist and the
     * "REPEAT_MODE" preference are updated too.
     */
    private void setPlaylistRepeat(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences playerPrefs = this.getPlayerPrefs();
        if (playerPrefs != null) {
            final SharedPreferences.Editor edit = playerPrefs.edit();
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
     * OK and Cancel share one listener, which tells them apart by `which` (BUTTON_POSITIVE -1,
     * BUTTON_NEGATIVE -2). Dismissal with back goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * requestCode is 1, 2 or 3 and pendingPermissionType is a playlist index. Both are stored
     * first so the dialog callbacks and onRequestPermissionsResult can finish the request.
     */
    private void requestStoragePermission(final int requestCode, final int pendingPermissionType) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionType = pendingPermissionType;
        // Anything but `PERMISSION_GRANTED` (0) needs a request. The outcome then arrives in
        // `onRequestPermissionsResult` under request code `requestCode`.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale is due, the user sees the explanation first and
            // the system prompt only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Cancel abandons the request.
                            case -2: {
                                Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionRequest = -1;
                                Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionType = -1;
                                return;
                            }
                            case -1: {
                                // The request code is read back from the field stored at the start
                                // of the method.
                                ActivityCompat.requestPermissions(Shoutcastradio_1632232202_d9f2b035ac.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionRequest = -1;
                                Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Already granted: the request code is mapped to a sound type, 1 to 1 (ringtone), 2 to
            // 2 (notification), 3 to 4 (alarm), and the request is cleared. Other codes do
            // nothing.
            switch (requestCode) {
                case 1: {
                    this.setTrackAsSound(pendingPermissionType, 1);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(pendingPermissionType, 2);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(pendingPermissionType, 4);
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionType = -1;
        }
    }

    /**
     * Shows an explanation; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues from there. Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionType) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionType = pendingPermissionType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionType = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        Shoutcastradio_1632232202_d9f2b035ac.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionRequest = -1;
                        Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionRequest = -1;
                Shoutcastradio_1632232202_d9f2b035ac.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * `trackIndex` is a playlist index and `soundType` a sound type (1, 2 or 4). The request fails with a toast
     * when external storage isn't mounted, there is no playlist, the index is invalid, or the item
     * is a live stream.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem currentItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    currentItem = this.playlist.getItem(trackIndex);
                }
                else {
                    currentItem = null;
                }
                if (currentItem != null) {
                    if (currentItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone (type 1) also needs a phone; notification and alarm sounds do
                    // not.
                    if (this.isPhoneAvailable() || soundType != 1) {
                        // SetRingtoneService receives item, playlist folder and type; its outcome
                        // returns as a RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null uri gives false, so a live item without a uri is not fetched and shows empty
     * statistics.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Example: 1 gives the ringtone string, 2 the notification string, 4 the alarm string. Any
     * other value, 3 included, throws IllegalArgumentException, which is why request code 3 is
     * translated to type 4 before reaching here.
     */
    private String getSoundTypeName(final int soundType) {
        int nameRes;
        if (soundType != 4) {
            switch (soundType) {
                case 1: {
                    nameRes = R.string.ringtone;
                    break;
                }
                case 2: {
                    nameRes = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
                }
            }
        }
        else {
            nameRes = R.string.alarm_sound;
        }
        return this.getString(nameRes);
    }

    /**
     * May be called off the UI thread by the fetch callbacks, so only the fields are cleared here
     * and the dialog work is posted. removeDialog(3) discards the progress dialog so the next info
     * request creates it anew, then the fields are filled, the scroll is reset to 0 and dialog 2
     * is shown.
     */
    void showTrackInfo(final AudioItem pendingInfoItem, final ListenerStats loadResult) {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1632232202_d9f2b035ac.this.removeDialog(3);
                    Shoutcastradio_1632232202_d9f2b035ac.this.fillStreamInfo(pendingInfoItem, loadResult);
                    Shoutcastradio_1632232202_d9f2b035ac.this.trackInfoScrollY = 0;
                    Shoutcastradio_1632232202_d9f2b035ac.this.showingTrackInfo = true;
                    Shoutcastradio_1632232202_d9f2b035ac.this.showDialog(2);
                    Shoutcastradio_1632232202_d9f2b035ac.this.isNewHtml(pendingInfoItem.uri);
                }
            });
        }
    }

    /**
     * audioItem must be non-null. Example: title "Station" with song "Track" gives "Station", two
     * line separators, then "Track"; an empty song title keeps just "Station". Artist, album and
     * year are blanked in both branches, so those sections stay hidden in the dialog.
     */
    private void fillStreamInfo(final AudioItem audioItem, final ListenerStats loadResult) {
        String shoutcastText;
        // The empty result is compared by identity, so only the `ListenerStats.empty()` instance
        // counts as "no metadata".
        if (loadResult != null && loadResult != ListenerStats.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = loadResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + loadResult.getSongTitle() : audioItem.title;
            // Five lines: online status (online non-zero), current and unique listeners, peak,
            // maximum and bitrate, joined by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id is the track index, so onContextItemSelected can act on the right row. Invalid
     * indexes get no entries; the info entry needs an item, while the others need only a valid
     * index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the refusal in setTrackAsSound.
            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1632232202_d9f2b035ac_activity_title);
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
        // Decided by the shared static checker.
        return Shoutcastradio_1632232202_d9f2b035ac.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
     * The result code is ignored and the permission is checked again; when granted, a pending
     * request moves on to the storage step, otherwise it is dropped. Every result still reaches
     * the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the current index, or 0
     * without a playlist. Pause and stop send the matching service actions.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", currentIndex);
                    // PLAYER_TYPE 3 matches the playerType this activity assigns to the service
                    // everywhere.
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Nothing in the UI changes here; AudioServiceReceiver updates it when
                    // STATE_CHANGED arrives.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the activity's selection moves and the list is redrawn, with no
                // playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // getPlaylistMode.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. The current mode comes
                // from the activity's playlist, then the service's playlist, else OFF.
                final Playlist.RepeatMode current = this.playlist != null ? this.playlist.repeatMode
                        : this.audioService != null && this.audioService.getPlaylist() != null ? this.audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (current) {
                    case OFF: {
                        this.setPlaylistRepeat(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setPlaylistRepeat(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setPlaylistRepeat(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * An item id of -1 is not a track and goes to the superclass. Handled groups return true even
     * when a disabled feature made them do nothing; unknown groups return the superclass's answer.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Showing dialog 3 triggers onPrepareDialog, which starts the fetch for
            // pendingInfoItem.
            if (groupId == 6) {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (groupId) {
                case 1: {
                    // Setting a sound needs write-settings first, then storage permission; each
                    // step stores the request so it can resume after the system screen or prompt.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // The share text falls back to "listening to" plus the station
                                // name when the item yields no text.
                                String shareText = this.buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppUtils.getStationName(this, this.stationNameRes));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                default: {
                    switch (groupId) {
                        // Download and then play: the cache service receives a play PendingIntent
                        // aimed at AudioService for this track. Missing, non-downloadable and live
                        // items are ignored.
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item == null || !item.isDownloadable() || item.type.isLive()) {
                                    break;
                                }
                                // Fresh request codes from RequestCodes keep this PendingIntent
                                // and the load one below distinct from earlier ones.
                                final int nextId = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                                }
                                // The play intent carries a PendingIntent for the manager's load
                                // of the playlist file, together with the playlist id and manager
                                // prefix.
                                final Intent loadIntent = Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1632232202_d9f2b035ac_playlist.json");
                                playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                final PendingIntent playPendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With a bound cache service the call is direct; otherwise a
                                    // DOWNLOAD start intent with AUTOPLAY true carries the same
                                    // PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    break;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                            break;
                        }
                        // Download only, sent with AUTOPLAY false when the cache service is not
                        // bound.
                        case 12: {
                            if (this.playlist == null) {
                                break;
                            }
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item == null || !item.isDownloadable()) {
                                break;
                            }
                            if (item.type.isLive()) {
                                break;
                            }
                            if (this.audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                break;
                            }
                            this.audioCacheService.downloadFile(item.uri);
                            break;
                        }
                        // Cancelling needs a bound cache service; otherwise nothing happens.
                        case 13: {
                            if (this.playlist == null || this.audioCacheService == null) {
                                break;
                            }
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item == null) {
                                break;
                            }
                            this.audioCacheService.cancelDownload(item.uri);
                            break;
                        }
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service holds.
                        case 16: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        // Resets saved progress to 0. For the service's current track, playback is
                        // stopped first. Without a cache service the non-current case changes
                        // nothing, and the list is redrawn only when progress was reset.
                        case 18: {
                            if (this.audioService == null || this.playlist == null) {
                                break;
                            }
                            boolean progressReset = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.audioService.stop();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                progressReset = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                progressReset = true;
                            }
                            if (progressReset) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }
                        // Deletes the cached file directly, or through a DELETE start intent when
                        // the cache service is not bound.
                        case 19: {
                            if (this.playlist == null) {
                                break;
                            }
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item == null) {
                                break;
                            }
                            if (this.audioCacheService == null) {
                                final Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                break;
                            }
                            this.audioCacheService.deleteCache(item.uri);
                            break;
                        }
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the controls and list, restores saved state, decides autoplay, and starts or skips a
     * playlist load. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1632232202_d9f2b035ac_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub becomes the radio controls layout; a failed inflation hides the stub.
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and given this activity as its click listener.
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
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not resize the list itself, saving
        // layout passes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationNameRes == -1) {
            this.stationNameRes = AppUtils.getStationNameRes(this);
        }
        boolean trackInfoActive;
        // Restoring: a pending fetch counts as active track info. The refresh and permission state
        // come back too, so an interrupted permission flow can still finish.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                trackInfoActive = true;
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
            this.refreshActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.pendingPermissionRequest = bundle.getInt("PermissionRequestCode", -1);
            this.pendingPermissionType = bundle.getInt("PendingRingtoneTrack", -1);
        }
        else {
            trackInfoActive = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The extra is ignored on recreation, so rotating does not restart the requested
            // track.
            this.autoPlayIndex = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // Example: a fresh launch with "fromNotification" false sets the flag; recreation or a
        // launch from the notification leaves it false.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file,
        // accepting files up to 24 hours old, or passing 0 when track info is or was being shown.
        // Otherwise the playlist is built at once from the resource arrays and shown.
        if (!Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1632232202_d9f2b035ac_track_types, R.array.Shoutcastradio_1632232202_d9f2b035ac_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.id = "Shoutcastradio_1632232202_d9f2b035ac/radio_playlist_37";
                final Playlist.PlaylistBuilder trackExpander = playlistExpander.withResources(this, R.array.Shoutcastradio_1632232202_d9f2b035ac_track_files,
                        R.array.Shoutcastradio_1632232202_d9f2b035ac_track_titles,
                        R.array.Shoutcastradio_1632232202_d9f2b035ac_track_descriptions,
                        R.array.Shoutcastradio_1632232202_d9f2b035ac_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshList();
            }
        }
        else {
            // The manager is already busy: a fresh launch recomputes the flags, a recreation keeps
            // the restored ones, and an expansion in progress shows the refresh action. The result
            // arrives through the receiver registered in onStart.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1632232202_d9f2b035ac_track_types, R.array.Shoutcastradio_1632232202_d9f2b035ac_track_files);
            }
            if (Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.isExpanding(this)) {
                this.startRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means take the text colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated view; OK or cancel marks it closed. Dialog 3 is an
     * indeterminate progress dialog; cancelling it cancels the fetch and removes the dialog so the
     * next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Shoutcastradio_1632232202_d9f2b035ac.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Shoutcastradio_1632232202_d9f2b035ac.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling when no task exists leaves pendingInfoItem and the dialog as
                        // they are.
                        if (Shoutcastradio_1632232202_d9f2b035ac.this.trackInfoTask != null) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1632232202_d9f2b035ac.this.trackInfoTask = null;
                            Shoutcastradio_1632232202_d9f2b035ac.this.pendingInfoItem = null;
                            Shoutcastradio_1632232202_d9f2b035ac.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is shown as an action (2, SHOW_AS_ACTION_ALWAYS) with its icon, or removed.
     * The refresh item is kept only when needed, and a refresh requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshActive) {
                this.startRefreshAction();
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
        // The ad is reloaded into the same container as in onCreate.
        AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The binding itself is undone in onStop; here only the fetch is cancelled and references
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; the rest, including the shuffle items and repeat items without a
     * playlist, reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        Label_0113: {
            switch (menuItem.getItemId()) {
                case R.id.goto_current_track: {
                    // Always reports that there is no current track.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break Label_0113;
                }
                case R.id.shuffle_mode_off: {
                    // The shuffle items leave `handled` false, so the superclass also receives them
                    // after the mode is changed.
                    this.setPlaylistShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break Label_0113;
                }
                case R.id.shuffle_mode_on: {
                    this.setPlaylistShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break Label_0113;
                }
                case R.id.repeat_mode_off: {
                    if (this.playlist != null) {
                        this.setPlaylistRepeat(Playlist.RepeatMode.OFF, null);
                        handled = true;
                        break Label_0113;
                    }
                    handled = false;
                    break Label_0113;
                }
                case R.id.repeat_mode_single: {
                    if (this.playlist != null) {
                        this.setPlaylistRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                        break Label_0113;
                    }
                    handled = false;
                    break Label_0113;
                }
                case R.id.repeat_mode_all: {
                    if (this.playlist != null) {
                        this.setPlaylistRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                        break Label_0113;
                    }
                    handled = false;
                    break Label_0113;
                }
                // Scroll state is saved first, then the playlist is rebuilt from resources.
                case R.id.refresh: {
                    this.saveListState();
                    this.expandPlaylist();
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break Label_0113;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    handled = true;
                    break Label_0113;
                }
                // With a service track: "listening to" and its title, unless the title is the
                // no-track text, plus the uri for a remote item. Without one, the activity
                // playlist's current item is described by buildNowPlayingText. Example: a no-track
                // title and a local item give empty text, so the station-name fallback is shared.
                case R.id.share: {
                    String nowPlayingText = "";
                    if (this.audioService != null && this.audioService.hasTrack()) {
                        final String currentTitle = this.audioService.getCurrentTitle();
                        if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                            nowPlayingText = this.getString(R.string.listening_to, currentTitle);
                        }
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                    else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                    String shareText;
                    if ((shareText = nowPlayingText).length() == 0) {
                        shareText = this.getString(R.string.listening_to, AppUtils.getStationName(this, this.stationNameRes));
                    }
                    final Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    this.startActivity(intent);
                    handled = true;
                    break;
                }
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persisting scroll and playback state here makes the scroll available to the next
        // restoreListPosition.
        this.saveListState();
        this.resumeFromRetain = false;
    }

    /**
     * Dialog 2: each section's heading, divider and text are shown when its value is non-empty and
     * hidden with GONE otherwise, so empty sections take no space. A missing title shows the
     * no-title text.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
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
                        artistText.setText(this.trackInfoArtist);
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
                        albumText.setText(this.trackInfoAlbum);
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
                        yearText.setText(this.trackInfoYear);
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
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1632232202_d9f2b035ac.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
            // A track-info request is served from one of three sources. Live items are fetched by
            // `RemoteInfoTask`, assets are read from an asset file descriptor, and everything else
            // goes to `StreamInfoTask`. All three report back through the
            // TrackInfoResultCallback and TrackInfoLoadCallback helpers.
            final AudioItem pendingInfoItem = this.pendingInfoItem;
            if (pendingInfoItem != null) {
                // Live items whose uri matches lastBadHtml skip the network and show empty
                // statistics right away.
                if (pendingInfoItem.type.isLive()) {
                    if (this.isNewHtml(pendingInfoItem.uri)) {
                        this.pendingInfoItem = pendingInfoItem;
                        final RemoteInfoTask downloader = new RemoteInfoTask(
                                new Shoutcastradio_1632232202_d9f2b035ac_TrackInfoResultCallback(this, pendingInfoItem));
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[] { pendingInfoItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingInfoItem, ListenerStats.empty());
                    return;
                }
                this.pendingInfoItem = pendingInfoItem;
                final Shoutcastradio_1632232202_d9f2b035ac_TrackInfoLoadCallback metadataCallback =
                        new Shoutcastradio_1632232202_d9f2b035ac_TrackInfoLoadCallback(this, pendingInfoItem);
                if (pendingInfoItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    this.trackInfoTask = assetTask;
                    try {
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty or
                        // missing folder uses the uri alone.
                        final String uri = pendingInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e) {
                        // On failure the task and item are cleared before the result is posted.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            // The swap is posted rather than run directly. It then runs after the
                            // dialog currently being shown has finished showing.
                            this.handler.post(new Shoutcastradio_1632232202_d9f2b035ac_ShowTrackInfoRunnable(this, pendingInfoItem));
                        }
                        return;
                    }
                }
                final StreamInfoTask metadataTask = new StreamInfoTask(metadataCallback);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[] { pendingInfoItem.uri });
                return;
            }
            // No item is pending, for instance a restored progress dialog whose fetch already
            // ended, so the dialog is removed after it finishes showing.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Shoutcastradio_1632232202_d9f2b035ac.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes map as in requestStoragePermission, 3 becoming type 4. An empty grantResults, as from
     * an interrupted request, counts as denied. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingPermissionType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingPermissionType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingPermissionType, 4);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Only expandable playlists react: the manager's last status chooses to expand again
     * (EXPANDED) or reload the saved file with a 24-hour limit (SAVED); other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus playlistStatus = Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * TrackInfoScrollY is written only while the dialog is showing; otherwise it is absent and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putInt("PermissionRequestCode", this.pendingPermissionRequest);
        bundle.putInt("PendingRingtoneTrack", this.pendingPermissionType);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds unless a binding exists or is in progress, using START with PLAYER_TYPE 3 and
     * BIND_AUTO_CREATE (1). Each receiver is registered only if not already, with the local
     * broadcast manager, so only in-process broadcasts reach it. updateNowPlayingUi uses whatever
     * service reference is still held from an earlier binding.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerPreferences = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (this.stateReceiver == null) {
            // These five actions are the ones AudioServiceReceiver dispatches on.
            final IntentFilter stateFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.LanmeVel.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.stateReceiver = new AudioServiceReceiver();
            if (this.stateReceiver != null) {
                this.broadcastManager.registerReceiver(this.stateReceiver, stateFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Outcomes of SetRingtoneService, delivered to SetRingtoneReceiver.
            final IntentFilter ringtoneFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // The manager's replies, handled by PlaylistManagerReceiver.
            final IntentFilter playlistFilter = new IntentFilter("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateNowPlayingUi();
    }

    /**
     * Order: save, cancel sync, unbind, unregister, stop timers and blink, drop view caches, stop
     * refresh. The playlist is saved only when expandable and the manager is not already saving or
     * expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // An established or pending binding is undone. Both flags are reset so the next `onStart`
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.stateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The progress loop may be posted on either view, so both are cleared.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // The title view and seek bar are looked up again after a restart; nulling the title view
        // also lets updateNowPlayingUi set the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears refreshActive, so a menu created later does not show the refresh action.
        this.stopRefreshAction();
    }

    /**
     * A swatch of -1 leaves the background as it is; textColor is passed on, where -1 again means
     * the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int textColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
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

    // Reconciles the cache service's per-item state with the files on disk and the current playback.
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground dereferences this at every step, so it must be set before execute.
         */
        Shoutcastradio_1632232202_d9f2b035ac activity;

        /**
         * Runs off the UI thread and reads the activity's fields directly. With a service, each
         * item's cache state is reconciled and the current item's status follows playback; without
         * one, only the downloaded flags are reconciled. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When the service holds another playlist, a placeholder item stands in for
                    // the current item.
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked per item, so a cancel from onStop stops the loop
                    // between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A flagged item whose file is gone, or whose storage is
                                // unavailable, loses its flag.
                                if (cacheItem.flagged) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded when downloads are allowed and the
                                // item is downloadable and not live. A PLAYING or STREAMING status
                                // on anything but the service's current item becomes STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // in any other state it is skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only flag reconciliation runs; a flagged item whose file
                    // is present, and any unflagged item not DOWNLOADED, are skipped.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the sync changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the five service actions registered in onStart. Nothing happens unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Shoutcastradio_1632232202_d9f2b035ac.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws for any
                // other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the title and pause button, stop the blink and reset to
                    // 0:00.
                    case Preparing: {
                        if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService != null) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.setTrackTitle(Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getCurrentTitle());
                        }
                        Shoutcastradio_1632232202_d9f2b035ac.this.updatePlayButtons(true);
                        Shoutcastradio_1632232202_d9f2b035ac.this.stopBlinking();
                        if (Shoutcastradio_1632232202_d9f2b035ac.this.seekBar != null) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1632232202_d9f2b035ac.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped: reset progress, show play, stop the blink, and blank the title
                        // unless it already shows the no-track text.
                        Shoutcastradio_1632232202_d9f2b035ac.this.resetProgress();
                        Shoutcastradio_1632232202_d9f2b035ac.this.updatePlayButtons(false);
                        Shoutcastradio_1632232202_d9f2b035ac.this.stopBlinking();
                        if (Shoutcastradio_1632232202_d9f2b035ac.this.statusText != null && !Shoutcastradio_1632232202_d9f2b035ac.this.statusText.equals(Shoutcastradio_1632232202_d9f2b035ac.this.getString(R.string.no_track))) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing: updateNowPlayingUi restarts the progress loop.
                        Shoutcastradio_1632232202_d9f2b035ac.this.updateNowPlayingUi();
                        Shoutcastradio_1632232202_d9f2b035ac.this.updatePlayButtons(true);
                        Shoutcastradio_1632232202_d9f2b035ac.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Shoutcastradio_1632232202_d9f2b035ac.this.updatePlayButtons(false);
                        Shoutcastradio_1632232202_d9f2b035ac.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so rows show the new state.
                final RecyclerView.Adapter adapter = Shoutcastradio_1632232202_d9f2b035ac.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing.
                if (Shoutcastradio_1632232202_d9f2b035ac.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1632232202_d9f2b035ac.this.seekBar.setProgress(seekPosition);
                    Shoutcastradio_1632232202_d9f2b035ac.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1632232202_d9f2b035ac.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: empty or missing text shows the no-track string; text arriving while
                // stopped, with a real title showing, blanks the title instead.
                String nowPlayingText;
                if ((nowPlayingText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT")) == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Shoutcastradio_1632232202_d9f2b035ac.this.getString(R.string.no_track);
                }
                else if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService != null && Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1632232202_d9f2b035ac.this.statusText != null && !Shoutcastradio_1632232202_d9f2b035ac.this.statusText.equals(Shoutcastradio_1632232202_d9f2b035ac.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Shoutcastradio_1632232202_d9f2b035ac.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action) && "com.LanmeVel.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Shoutcastradio_1632232202_d9f2b035ac.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the manager's replies. Loaded and expanded playlists come from the shared slot and
     * replace the activity's; a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // `matches` compares the service's playlist with the activity's previous playlist,
                // which is replaced below, so it must be computed first. Example: no service gives
                // false; a service with no playlist or an equal one gives true.
                boolean matches = true;
                if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService == null
                        || Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getPlaylist() != null
                        && !Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1632232202_d9f2b035ac.this.playlist)) {
                    matches = false;
                }
                // Read before the swap because getPlaylistMode reads the activity's playlist; the
                // loaded playlist keeps the previous shuffle mode, and repeat is reset to OFF.
                final Playlist.ShuffleMode playlistMode = Shoutcastradio_1632232202_d9f2b035ac.this.getPlaylistMode();
                final Playlist sharedPlaylist = Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    Shoutcastradio_1632232202_d9f2b035ac.this.playlist = sharedPlaylist;
                    Shoutcastradio_1632232202_d9f2b035ac.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Shoutcastradio_1632232202_d9f2b035ac.this.playlist.shuffleMode = playlistMode;
                    Shoutcastradio_1632232202_d9f2b035ac.this.savePlaylistInto(Shoutcastradio_1632232202_d9f2b035ac.this.playlist);
                    Shoutcastradio_1632232202_d9f2b035ac.this.refreshList();
                    // Written back to the file with the updated modes.
                    Shoutcastradio_1632232202_d9f2b035ac.this.savePlaylist();
                    // The service gets the new instance only when it held the old one or had none.
                    if (matches) {
                        Shoutcastradio_1632232202_d9f2b035ac.this.audioService.setPlaylist(Shoutcastradio_1632232202_d9f2b035ac.this.playlist);
                        Shoutcastradio_1632232202_d9f2b035ac.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1632232202_d9f2b035ac.this.updateNowPlayingUi();
                    if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService != null && Shoutcastradio_1632232202_d9f2b035ac.this.isPlayingThisPlaylist() && Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1632232202_d9f2b035ac.this.startBlinking();
                    }
                }
            }
            else {
                if ("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved file could be loaded, so the playlist is rebuilt from resources.
                    Shoutcastradio_1632232202_d9f2b035ac.this.expandPlaylist();
                    return;
                }
                // Like LOADED but without saving, since the expansion request asked the manager to
                // save; the refresh action stops even when no playlist arrived.
                if ("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean matches = true;
                    if (Shoutcastradio_1632232202_d9f2b035ac.this.audioService == null
                            || Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getPlaylist() != null
                            && !Shoutcastradio_1632232202_d9f2b035ac.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1632232202_d9f2b035ac.this.playlist)) {
                        matches = false;
                    }
                    final Playlist.ShuffleMode playlistMode = Shoutcastradio_1632232202_d9f2b035ac.this.getPlaylistMode();
                    final Playlist sharedPlaylist = Shoutcastradio_1632232202_d9f2b035ac_PlaylistManager.getSharedPlaylist();
                    if (sharedPlaylist != null) {
                        Shoutcastradio_1632232202_d9f2b035ac.this.playlist = sharedPlaylist;
                        Shoutcastradio_1632232202_d9f2b035ac.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                        Shoutcastradio_1632232202_d9f2b035ac.this.playlist.shuffleMode = playlistMode;
                        // Compute `matches` before the swap, for the same reason as the loaded
                        // case.
                        Shoutcastradio_1632232202_d9f2b035ac.this.savePlaylistInto(Shoutcastradio_1632232202_d9f2b035ac.this.playlist);
                        Shoutcastradio_1632232202_d9f2b035ac.this.refreshList();
                        if (matches) {
                            Shoutcastradio_1632232202_d9f2b035ac.this.audioService.setPlaylist(Shoutcastradio_1632232202_d9f2b035ac.this.playlist);
                            Shoutcastradio_1632232202_d9f2b035ac.this.audioService.playerType = 3;
                        }
                    }
                    Shoutcastradio_1632232202_d9f2b035ac.this.stopRefreshAction();
                    return;
                }
                if (!"com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.LanmeVel.Shoutcastradio_1632232202_d9f2b035ac.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // Only ERROR_EXPANDING needs handling, to stop the refresh action. The
                        // status must name a PlaylistStatus constant, since valueOf throws
                        // otherwise.
                        final String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            switch (PlaylistStatus.valueOf(status)) {
                                case ERROR_EXPANDING: {
                                    Shoutcastradio_1632232202_d9f2b035ac.this.stopRefreshAction();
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
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action) && !"com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
}
