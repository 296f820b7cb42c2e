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
 * Implements the list callbacks itself, so the adapter built in refreshTrackList gets this
 * activity as both its item-click and its context-menu listener.
 */
public class Shoutcastradio_1600586153_ea2e106a0b
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Player-wide preferences file; setShuffleMode and setRepeatMode persist their choice here,
     * apart from the activity-private preferences that saveScrollPosition uses.
     */
    private static final String PREFS_NAME = "com.LanmeVel.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys are written by saveScrollPosition into the activity's own preferences from
     * getPreferences, not into PREFS_NAME.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * File name the playlist manager is told to load from, expand into and save to; every LOAD,
     * EXPAND and SAVE intent in this class carries it.
     */
    public static final String PLAYLIST_FILE_NAME = "Shoutcastradio_1600586153_ea2e106a0b_playlist.json";

    /**
     * Permission request codes, also kept in pendingRequestCode. When granted they map to ringtone
     * types 1, 2 and 4 in both setRingtoneWithPermission and onRequestPermissionsResult; for
     * example code 3 leads to setAsRingtone(index, 4), which getRingtoneTypeName reports as the
     * alarm sound.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    private static boolean isFirstRun = true;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Status color from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int toolbarSwatchColor;

    /**
     * Last text given to setTrackTitle; it survives recreation through the saved state and is
     * compared with the no_track text when playback stops.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until a bind completes, so
     * uses are guarded.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is how
     * onStart avoids registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared by cacheServiceConnection; while audioCacheService is null, cache actions
     * fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * These receivers exist only between onStart and onStop and are registered with the local
     * broadcast manager, so they only hear broadcasts sent inside this app's process.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; saved in onSaveInstanceState, reapplied when dialog 2
     * is prepared, and reset to 0 each time a new item is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2; setTrackInfo fills them and they round-trip through the saved
     * instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it, and
     * onSaveInstanceState parcels it so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item URI by isDifferentFromLastHtml and kept in the saved state; volatile,
     * so a read on any thread sees the latest write.
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it selects the
     * load, expand and save path over building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; consumed by whichever of
     * onServiceConnected or refreshTrackList first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu exists, and kept null when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean progressPendingStart;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it and onSaveInstanceState
     * records it.
     */
    boolean trackInfoShowing;

    /**
     * This screen's playlist. It can be a separate object from the service's even when isSameAs
     * reports a match; onServiceConnected then swaps in the service's object.
     */
    private Playlist playlist;
    private AudioCacheService controller;

    /**
     * Views are looked up lazily with findViewById; onStop drops titleView and seekBar so they are
     * looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate resolves the station name resource, which share actions use as their
     * fallback text.
     */
    int defaultTitleRes = -1;

    /**
     * Permission flow state, -1 when no request is pending. pendingRingtoneType actually carries
     * the playlist index of the chosen track, because callers pass the index in that slot.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, which only changes its text before each show.
     */
    private Toast toast = null;

    /**
     * Tint colors, replaced by applyThemeColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound follows the connection callbacks, while bindRequested marks a bindService call
     * not yet undone; onStart binds only when both are false and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and for the share action in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flip state for the blink timer: a tick shows the time label when true and hides it when
     * false, then inverts the flag.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity; the track info runnables and dialog removals run there.
     */
    final private Handler handler = new Handler();

    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it is played once
     * service and playlist are both ready and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service object is taken from the binder's serviceReference; the code below still
            // guards against audioService being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Now that the service can be queried, title, time and buttons are redrawn from its
            // state.
            isTimeDisplayEnabled();
            updatePlaybackInfo();
            // A service paused on this playlist starts the time label blinking, the same as the
            // receiver does on a Paused broadcast.
            if (audioService != null && isPlaylistActive()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // With no playlist yet, as when an expandable one is still loading, autoplay is left
            // for refreshTrackList to handle later.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted as the shared object,
                // so both sides use one current index and state; a non-matching one is left alone.
                // A missing or empty one is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }

                isAutoPlayEnabled();
                // Idle means stopped, or paused on some other playlist; only then may autoplay
                // start without cutting off what is playing.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                    && !playlist.isSameAs(audioService.getPlaylist()));
                // A track named by the launch intent wins over plain autoplay and also clears it.
                // For example AutoPlayTrack 2 with the service stopped plays index 2; with the
                // service playing, nothing starts, but both flags are still cleared.
                if (pendingAutoPlayTrack >= 0)
                {
                    if (idle)
                    {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }

                // Plain autoplay starts from the first track.
                if (autoPlayOnStart)
                {
                    if (idle)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; bindRequested stays set, so onStop still calls
            // unbindService.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Switches the cache service to the named shared cache file and then loads this
            // screen's own cache file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Shoutcastradio_1600586153_ea2e106a0b_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Dropping the reference makes cache actions fall back to sending intents to
            // AudioCacheService.
            cacheServiceBound = false;
            audioCacheService = null;
            isAutoPlayEnabled();
        }

    };

    // Toggles the elapsed time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeView != null)
            {
                // The flag is applied and then inverted, so successive ticks alternate visible and
                // invisible.
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; each run re-posts itself only while
     * isPlaying() is still true, so it ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is given that value and the
                    // label reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar when there is one, otherwise on the time view;
                        // onStop removes it from both.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time label is updated.
                isTimeDisplayEnabled();
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty. For example, title "T", artist "A", no album and year "Y" give "T (A, Y)".
     * The URL follows after a space when the item has one. With no title only the URL is used. A
     * non-empty result is passed through the listening_to format; an empty one is returned as "".
     */
    private String getNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artist_set = artist != null && artist.length() > 0;
                boolean album_set = album != null && album.length() > 0;
                boolean year_set = year != null && year.length() > 0;
                if (artist_set || album_set || year_set)
                {
                    String text = title + " (";
                    if (artist_set)
                    {
                        text += artist;
                        if (album_set)
                        {
                            text += ", " + album;
                        }
                        if (year_set)
                        {
                            text += ", " + year;
                        }
                    } else if (album_set)
                    {
                        text += album;
                        if (year_set)
                        {
                            text += ", " + year;
                        }
                    } else if (year_set)
                    {
                        text += year;
                    }
                    title = text + ")";
                }

                // Only remote items get their URI appended; for example text "T (A)" and URI "u"
                // give "T (A) u".
                if (item.isRemote())
                {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else
                {
                    result = title;
                }
            } else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is granted.
     * requestCode is one of the PERMISSIONS_REQUEST codes and ringtoneType holds the track index.
     * Both are stored first so the dialog buttons, onRequestPermissionsResult and onActivityResult
     * can finish or drop the request; when the permission has to be asked for, the method returns
     * with them still set.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the confirm dialog explains first: OK requests the
            // permission, while Cancel or cancelling the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Shoutcastradio_1600586153_ea2e106a0b.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }

                });
                return;
            }

            // No rationale needed: ask directly, and onRequestPermissionsResult completes the
            // request with the stored index.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Already granted: request codes 1, 2 and 3 become ringtone types 1, 2 and 4 and run now;
        // an unknown code does nothing.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
            {
                setAsRingtone(ringtoneType, 1);
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
            {
                setAsRingtone(ringtoneType, 2);
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM:
            {
                setAsRingtone(ringtoneType, 4);
                break;
            }
            default:
            {
                break;
            }
        }

        // The request is finished either way, so the pending state is reset.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE_NAME, passing maxAgeMilliSecs
     * through unchanged; the receiver registered in onStart reacts to the manager's loaded and
     * not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Takes an item and its listener stats, ListenerStats.empty() when there are none. The pending
     * fetch is cleared at once; the handler then removes the progress dialog, fills the track info
     * fields and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is removed, not just dismissed, so the next request builds a fresh
                    // progress dialog through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }

            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's, which may be separate objects,
     * then persists it with commit(), a synchronous write, and toasts message when it is
     * non-empty. Menu items pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode, except the service takes the mode through setRepeatMode rather
     * than a field write on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Fills the dialog 2 fields. With stats, the title gains the stream's current song after a
     * blank line, so title "Station" and song "Song" show as "Station", an empty line, then
     * "Song", and the listener section becomes five lines: online or offline status, current and
     * unique listeners, peak, maximum and bitrate. Artist, album and year are blanked every time,
     * so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats)
    {
        String shoutcast;
        // stats is compared by reference with ListenerStats.empty(); null or that value means no
        // listener section and the plain item title.
        if (stats != null && stats != ListenerStats.empty())
        {
            String br = System.getProperty("line.separator");
            // An empty song title leaves the item title alone.
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + br + br + stats.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(br)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(br)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(br)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(br)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * cancelling the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okAndCancelListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okAndCancelListener)
            .setNegativeButton(android.R.string.cancel, okAndCancelListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Pause is shown and play hidden only when the service plays and its playlist is ours. For
     * example isPlaying true while another playlist is active gives play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean canPlay = isPlaying && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (canPlay)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (canPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekEnabled()
    {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null input gives false; otherwise true unless it equals lastHtml, so while lastHtml is null
     * every non-null string counts as different.
     */
    boolean isDifferentFromLastHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Used when settings cannot be written: it stores the request, and OK opens the system
     * write-settings screen for the package with request code 50, which onActivityResult uses to
     * retry. Cancel or cancelling the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }

        });
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds our own object, only its playback state is
                // copied; otherwise the service playlist must match the new one, or nothing is
                // handed over at all.
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || servicePlaylist.getItem(serviceIndex) == null || !servicePlaylist.getItem(serviceIndex).isSameAs(audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist at all, which hands it the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    /**
     * A color of -1 asks for the text color of the toolbar theme; if that theme attribute cannot
     * be resolved, the previous primaryColor stays. Any other value is used as given.
     * secondaryColor is derived from the primary through ThemeUtils when the theme resolves. Play,
     * pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces its color,
     * and the title and time texts take the primary color.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                primaryColor = color;
            }
        } else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null)
        {
            track.setTextColor(primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the item at index to SetRingtoneService as ringtone type 1, 2 or 4 after checks in
     * this order: external storage mounted, a playlist, a valid index holding an item, an item
     * that is not live, and for type 1 a device with a phone. Each failed check shows its own long
     * toast and stops.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem currItem;
                if (playlist.isValidIndex(index))
                {
                    currItem = playlist.getItem(index);
                } else
                {
                    currItem = null;
                }

                if (currItem != null)
                {
                    if (currItem.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones, type 1, need a phone; notification and alarm sounds pass
                    // this check on any device.
                    if (!hasCellularPhone() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, its playlist folder and the ringtone type travel as extras to
                    // SetRingtoneService.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", currItem);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
     * Looks the time view up lazily, so it works again after onStop.
     */
    private void setTimeText(String time)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null)
        {
            timeView.setText(time);
        }
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Plays index on this screen's playlist: moves the local cursor, gives the service our
     * playlist and sends it a play command carrying the index. The item comes from the adapter, so
     * nothing starts when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Sent as a started-service command, the same route the play button takes.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackInfo fetch the new track title.
            titleView = null;
            // If the connection was lost, rebind with the same intent; onServiceConnected then
            // redraws the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackInfo();
        }
    }

    /**
     * Records the text in statusText before showing it, so it is saved for recreation even when
     * the view is absent.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps 4 to the alarm sound, 1 to ringtone and 2 to notification sound; any other value, such
     * as request code 3, throws IllegalArgumentException, so callers must pass the converted type.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int messageId;
        if (ringtoneType != 4)
        {
            switch (ringtoneType)
            {
                case 1:
                    messageId = R.string.ringtone;
                    break;
                case 2:
                    messageId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else
        {
            messageId = R.string.alarm_sound;
        }
        return getString(messageId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to build the playlist from the track resource arrays: a skeleton playlist
     * with this screen's id, shuffle mode and owner class is handed over first through
     * setLoadedPlaylist, then the EXPAND intent names the four arrays and asks for a save
     * afterwards. The refresh action is shown until the receiver hides it on PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Shoutcastradio_1600586153_ea2e106a0b/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // getShuffleMode reads the current playlist first, so the user's shuffle choice carries
        // over to the expanded playlist.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1600586153_ea2e106a0b_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1600586153_ea2e106a0b_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1600586153_ea2e106a0b_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1600586153_ea2e106a0b_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the adapter on first use or hands the current playlist to the existing one,
     * restores the saved scroll position, and then gives autoplay a chance when both playlist and
     * service exist. Returns early before the list view exists.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1600586153_ea2e106a0b));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Here the service must be preparing, or paused on another playlist; && binds tighter
            // than ||, so the test reads isPreparing() || (isPaused() && !matchesService). Unlike
            // onServiceConnected, a stopped service does not autoplay on this path.
            if (pendingAutoPlayTrack >= 0)
            {
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !matchesService)
                {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else
            {
                // With neither a pending track nor autoplay there is nothing to start, and the
                // method returns before touching the flag.
                if (!autoPlayOnStart)
                {
                    return;
                }
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !matchesService)
                {
                    playTrack(0);
                }
            }
            // Reached whenever a pending track or autoplay was considered, whether or not anything
            // played.
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Prefers the local playlist's mode, then the service's, then SEQUENTIAL when neither is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the row saved by saveScrollPosition from the activity-private preferences, 0 when none
     * was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, plus the playlist's playback state and current index when a playlist exists.
     * Nothing is written without a layout manager.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time label visible after stopping, since the timer may have stopped on an
     * invisible tick.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeView != null)
        {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service's playlist matches ours by isSameAs; the controls and the service
     * receiver act on service state only in this case.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The write-settings check exists from API 23 on; earlier versions count as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Used on Stopped to zero both the seek bar and the time label.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A null telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressPendingStart so onCreateOptionsMenu can show it.
     */
    void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            pending = false;
        } else
        {
            pending = true;
        }
        progressPendingStart = pending;
    }

    /**
     * Also clears any recorded request, so a later menu creation does not show the refresh action.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        progressPendingStart = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when our playlist is the service's. Sets the title when the title view has been
     * dropped, shows the position or 0:00, restarts the once-a-second updater while playing, and
     * syncs the buttons.
     */
    private void updatePlaybackInfo()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null)
                {
                    // Removing first keeps at most one pending updater even when this runs several
                    // times in a row.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter before sending SAVE with
     * the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry uses its menu group for the action and the playlist index as its item id,
        // which onContextItemSelected reads back: group 6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share. An invalid index gives no entries.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasCellularPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1600586153_ea2e106a0b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is pending, it is retried through setRingtoneWithPermission, which next checks
        // storage permission; if writing is still not allowed, the request is dropped. Every
        // result also reaches the superclass.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play pushes our playlist and starts at its current index, or 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                // Prev and next go to the service only when it plays our playlist; otherwise they
                // move this playlist's own cursor and redraw the rows without starting playback.
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // The current repeat mode comes from our playlist, then the service's, then OFF;
                // the switch cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode
                        : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeat)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index set when the menu was built, and the group picks the
        // action; id -1 and unknown groups go to the superclass, and handled groups return true.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info remembers the item and shows dialog 3, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem currItem = playlist.getItem(index);
                if (currItem != null)
                {
                    pendingItem = currItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Ringtone, notification and alarm go straight to the storage-permission step when
            // settings can be written, or first through the write-settings screen. The index rides
            // in the ringtoneType slot, and the request code sets the type.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, index);
                    } else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, index);
                    } else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, index);
                    } else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem currItem = playlist.getItem(index);
                        if (currItem != null)
                        {
                            // The share text falls back to the station name when the item yields
                            // no text.
                            String text = getNowPlayingText(currItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getStationName(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download and then play: the play intent is wrapped in a PendingIntent and handed to
            // the cache download as its autoplay intent. Live and non-downloadable items are
            // skipped.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem currItem = playlist.getItem(index);
                    if (currItem != null && currItem.isDownloadable() && !currItem.type.isLive())
                    {
                        // Separate request codes keep the play and load PendingIntents apart;
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = currItem.title;
                        Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent for the playlist file, along with the playlist id and the
                        // manager's action prefix.
                        Intent loadIntent = Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null)
                        {
                            // A bound cache service downloads directly; otherwise the same request
                            // goes out as a DOWNLOAD intent to AudioCacheService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(currItem.uri, false, true, service);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", currItem.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, without autoplay, by the same two routes.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem currItem = playlist.getItem(index);
                    if (currItem != null && currItem.isDownloadable() && !currItem.type.isLive())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", currItem.uri);
                            intent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                        {
                            audioCacheService.downloadFile(currItem.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem currItem = playlist.getItem(index);
                    if (currItem != null)
                    {
                        audioCacheService.cancelDownload(currItem.uri);
                    }
                }
                break;
            }
            // Plays the item, the same as a tap on its row.
            case 14:
            case 15:
            {
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause and stop apply only when the item is the service's current track of our
                // playlist.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resets the stored playback progress to 0, stopping the item first when it is the one
            // playing. Without a cache service a track that is not current is left untouched and
            // the rows are not redrawn.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean refreshAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        refreshAdapter = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        refreshAdapter = true;
                    }

                    if (refreshAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Deletes the cached file, directly or through a DELETE intent.
                if (playlist != null)
                {
                    AudioItem currItem = playlist.getItem(index);
                    if (currItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", currItem.uri);
                            startService(intent);
                        } else
                        {
                            audioCacheService.deleteFile(currItem.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1600586153_ea2e106a0b_activity_title);

        // The controls come from a ViewStub, so it is inflated before the play, pause and stop
        // buttons are looked up below; -1, View.NO_ID, keeps the inflated layout's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list view must exist before refreshTrackList runs further down.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1)
        {
            defaultTitleRes = AppUtils.getStationNameRes(this);
        }

        boolean trackInfoPending;
        // Restores the state written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info fetch that was running counts as pending, which changes the load age
            // chosen below.
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPendingStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else
        {
            trackInfoPending = false;
        }

        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra counts only on a fresh launch, not on recreation.
            pendingAutoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }

        // Autoplay only on a fresh launch that did not come from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from file with a maximum age
        // of 86400000 ms, which is 24 hours, or 0 when the track info dialog was showing or
        // fetching; other playlists are built straight from the four resource arrays and shown at
        // once.
        if (!Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1600586153_ea2e106a0b_track_types, R.array.Shoutcastradio_1600586153_ea2e106a0b_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Shoutcastradio_1600586153_ea2e106a0b/radio_playlist_16";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Shoutcastradio_1600586153_ea2e106a0b_track_files, R.array.Shoutcastradio_1600586153_ea2e106a0b_track_titles, R.array.Shoutcastradio_1600586153_ea2e106a0b_track_descriptions, R.array.Shoutcastradio_1600586153_ea2e106a0b_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else
        {
            // While the manager is busy its result arrives later as a broadcast; a fresh launch
            // only recomputes whether the playlist is expandable, and a running expansion shows
            // the refresh action.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1600586153_ea2e106a0b_track_types, R.array.Shoutcastradio_1600586153_ea2e106a0b_track_files);
            }

            if (Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog 2 shows the track details and dialog 3 is the indeterminate progress shown while
        // they are fetched; onPrepareDialog fills the first and starts the fetch for the second.
        // Other ids go to the superclass.
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dlgInterface, int which)
                        {
                            trackInfoShowing = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dlgInterface)
                        {
                            trackInfoShowing = false;
                        }

                    })
                    .create();
                break;
            }
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlgInterface)
                    {
                        // Cancelling stops the fetch and removes the dialog so it is rebuilt next
                        // time.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is always shown in the bar when enabled and removed otherwise.
        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only when refreshNeeded; its item is kept so showRefreshAction can expand
        // it, and a request recorded before the menu existed is replayed here.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPendingStart)
            {
                showRefreshAction();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running track info fetch and drops the service reference; unbinding has
        // already happened in onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first so refreshTrackList can return to it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat items need a playlist; without one they are left to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share:
            {
                // The share text prefers the service's current title in the listening_to format,
                // skipping the no_track text, and appends the URI of a remote item; title "Song"
                // and remote URI "u" give the formatted "Song" text, a space and "u". Without a
                // service track the playlist's current item is used, and with nothing at all the
                // station name.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null && currItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getStationName(this, defaultTitleRes)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Shuffle items return false, so the superclass also sees them after the mode is
                // set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the list position on every pause and clears the flag set by
        // onRetainCustomNonConfigurationInstance.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 the stored fields are copied into the inflated view, and for dialog 3 the
        // fetch matching the pending item is started.
        if (id == 2)
        {
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title shows the track_has_no_title text.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its value is
                // non-empty; an empty value hides all three, so only filled sections take space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, once the text has its
                        // height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)
        {
            // Dialog 3 starts a fetch chosen by item kind: live streams, assets and other items
            // each use their own task, whose callbacks receive this activity and the item.
            final AudioItem itemToShow = pendingItem;
            if (itemToShow != null)
            {
                if (itemToShow.type.isLive())
                {
                    // A live item whose URI differs from lastHtml gets a remote listener-stats
                    // fetch; otherwise it is shown at once with empty stats.
                    if (isDifferentFromLastHtml(itemToShow.uri))
                    {
                        pendingItem = itemToShow;
                        RemoteInfoTask shoutcastInfoTask = new RemoteInfoTask(
                            new Shoutcastradio_1600586153_ea2e106a0b_TrackInfoResultCallback(this, itemToShow));
                        pendingTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] {itemToShow.uri});
                        return;
                    }

                    showTrackInfo(itemToShow, ListenerStats.empty());
                    return;
                }

                pendingItem = itemToShow;
                Shoutcastradio_1600586153_ea2e106a0b_TrackInfoLoadCallback listener =
                    new Shoutcastradio_1600586153_ea2e106a0b_TrackInfoLoadCallback(this, itemToShow);

                // Asset items are opened through AssetManager, prefixed by the playlist folder.
                // For example, folder "radio" and URL "a.mp3" give "radio/a.mp3"; a null or empty
                // folder uses the URL as is. If the file cannot be opened, the dialog shows the
                // item's title and description instead.
                if (itemToShow.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingTask = assetInfoTask;
                    try
                    {
                        String url = itemToShow.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Shoutcastradio_1600586153_ea2e106a0b_ShowTrackInfoTask(this, itemToShow));
                        }
                        return;
                    }
                }

                // Any other item has its stream read for track info.
                StreamInfoTask remoteInfoTask = new StreamInfoTask(listener);
                pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {itemToShow.uri});
                return;
            }

            // With no pending item the progress dialog is removed again on the next handler turn.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Completes the request begun in setRingtoneWithPermission: on a grant, request code 1, 2
        // or 3 runs setAsRingtone with the stored track index and type 1, 2 or 4. A denial or an
        // empty result does nothing.
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, 1);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, 2);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneType, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending state is cleared for every request code, including those passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED status expands again and a SAVED one
        // reloads with the 24-hour maximum age; other statuses leave the playlist as it is.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is taken from the live view only while dialog 2 is showing; otherwise
        // no offset is saved and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPendingStart);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PermissionRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingRingtoneType);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds once, guarded by both flags; BIND_AUTO_CREATE creates the service if needed, and
        // the START action and player type travel in the bind intent.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already present, so repeated starts do not
        // register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws from whatever service is already connected; after a fresh bind
        // onServiceConnected does the same.
        updatePlaybackInfo();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds when a bind is connected or requested, matching the guard in onStart.
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The updater may sit on either view, so it is removed from both.
        if (timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (timeView != null)
            {
                timeView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping these views makes the next updates look them up again.
        titleView = null;
        seekBar = null;

        // Hides the refresh action and forgets any pending request for it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor, int toolbarColor)
    {
        // A status color of -1 leaves the controls background alone; the toolbar color, which may
        // also be -1, goes to applyThemeColors.
        if (statusColor != -1)
        {
            toolbarSwatchColor = statusColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Layout the base class sets as the content view.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.LanmeVel.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a missing file triggers an expansion, and expansion errors hide the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is swapped: the service is updated only when it has
                // no playlist or its playlist matches the old local one, so a service holding some
                // other playlist keeps it.
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                // Repeat is reset to the default, OFF, while the shuffle mode is read before the
                // swap and so carries over from the old playlist.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded playlist is saved back to file right away.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackInfo();
                    if (audioService != null && isPlaylistActive()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }

            if ("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
                return;
            }

            if ("com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, without the immediate save, followed by
                // hiding the refresh action.
                boolean updateService = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1600586153_ea2e106a0b_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }

                hideRefreshAction();
                return;
            }

            // PLAYLIST_SAVED needs no action; an ERROR broadcast hides the refresh action only for
            // an ERROR_EXPANDING status.
            if (!"com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.LanmeVel.Shoutcastradio_1600586153_ea2e106a0b.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
        }

    }

    /**
     * Mirrors service broadcasts in the controls; every broadcast is ignored while the service
     * plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title, the pause button and a zeroed time, and stops
                    // any blinking.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped blanks the title unless it already shows the no_track text.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        isSeekEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackInfo();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // The rows are redrawn after every state change so their state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes from the SEEK_POSITION extra, 0 when absent.
                    int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows no_track; a text arriving while the service is
                // stopped is blanked unless the title already reads no_track.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED has no handler; an ERROR shows its message as the title.
            if (!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)
                && "com.LanmeVel.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }

    }

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute,
         * since doInBackground dereferences it at once.
         */
        Shoutcastradio_1600586153_ea2e106a0b activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service is not on our playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged entry is unflagged when storage is unavailable or its
                                // file is gone. For example a flagged item whose cached file was
                                // deleted gets setItemFlag(url, false) and result true, so
                                // onPostExecute redraws the list.
                                if (cacheItem.flagged)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when downloads are allowed, for
                                // downloadable items that are not live; a PLAYING or STREAMING
                                // mark on anything but the service's current track becomes
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                result = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only the flag and DOWNLOADED checks run; each entry that
                    // is not skipped by continue counts as a change.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            // Redraws the list only when the task was not cancelled and reported a change.
            Boolean requestRefresh = (Boolean) param;
            if (!isCancelled() && requestRefresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
