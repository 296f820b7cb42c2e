/*
 * Runs a radio-style player screen. It binds to AudioService to play, pause, stop and step through
 * a Playlist, shows that playlist in a RecyclerView, and mirrors the service's local broadcasts in
 * the play/pause buttons, the title label and a time label that blinks while paused. There are two
 * ways to get the playlist. When it is not expandable, it is built straight from resource arrays.
 * When it is expandable, Radio178976_PlaylistManager loads, expands and saves it, and that
 * manager's broadcasts swap the new playlist in and reconcile it with the service. onStart binds
 * the service and registers three local receivers, and onStop saves, unbinds and unregisters them.
 * Row context menus lead to sound setting (behind write-settings and storage-permission steps),
 * sharing, AudioCacheService downloads, and a two-stage track-info dialog filled by background
 * tasks.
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
 * The adapter calls back through the two PlaylistAdapter interfaces: row taps reach onItemClick
 * and row long-presses reach onCreateItemContextMenu. The chosen menu items then come back through
 * onContextItemSelected, with the row position carried as the item id.
 */
public class Radio178976
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
/*
 * Private constants
 */

private static final int DIALOG_TRACK_INFO = 2;
/**
 * Id of the indeterminate progress dialog shown while track info is fetched. Its onPrepareDialog
 * starts the fetch, and the result replaces it with DIALOG_TRACK_INFO.
 */
private static final int DIALOG_GETTING_TRACK_INFO = 3;

/**
 * Request code for the system write-settings screen. onActivityResult matches it to resume the
 * ringtone, notification or alarm action that was pending when the screen opened.
 */
private static final int REQUEST_WRITE_SETTINGS = 50;

// Value the audio service uses for this kind of player
private static final int PLAYER_TYPE_RADIO = 3;

/**
 * Every context-menu item uses one of these group ids, with the list row position as its item id.
 * onContextItemSelected switches on the group and reads the position back from getItemId.
 * onCreateItemContextMenu adds the info, ringtone, notification, alarm and share groups.
 */
private static final int MENU_GROUP_RINGTONE = 1;
private static final int MENU_GROUP_NOTIFICATION = 2;
private static final int MENU_GROUP_ALARM = 3;
private static final int MENU_GROUP_SHARE = 4;
private static final int MENU_GROUP_PLAYLIST_ITEM_INFO = 6;
private static final int MENU_GROUP_CACHE_ITEM_MANAGE = 11;
private static final int MENU_GROUP_CACHE_ITEM_DOWNLOAD = 12;
private static final int MENU_GROUP_CACHE_ITEM_CANCEL = 13;
private static final int MENU_GROUP_PLAYLIST_ITEM_PLAY = 14;
private static final int MENU_GROUP_PLAYLIST_ITEM_OPEN = 15;
private static final int MENU_GROUP_PLAYLIST_ADAPTER_CANCEL = 16;
private static final int MENU_GROUP_PLAYLIST_ADAPTER_CLOSE = 17;
private static final int MENU_GROUP_PLAYLIST_ADAPTER_RESTART = 18;
private static final int MENU_GROUP_CACHE_ITEM_CLEAR = 19;

/*
 * Private class methods
 */

private static String getAnalyticsEventName()
{
    // "Radio" lower-cased plus the suffix gives "radio_event".
    return "Radio".toLowerCase() + "_event";
}

/*
 * Private data members
 */

private static boolean sInitialized = true;

/**
 * Static, so all instances of this screen share one checker. isParentReachable asks it about the
 * "material" key.
 */
private static AndromoActivity.ParentChecker sParentLookup =
    new AndromoActivity.ParentChecker();

/**
 * Set only by onToolbarSwatchReady when the swatch is not -1, and then used as the playback
 * controls' background.
 */
private int swatchColor;
/**
 * The last text passed to setTrackTitle. It is saved as "StatusText", and the receivers compare it
 * with the no_track string before they blank the title.
 */
private String statusText;
/**
 * Taken from the binder in onServiceConnected and cleared only in onDestroy. It stays set after
 * onStop unbinds, so onStart's updatePlaybackUi can refresh controls before the new connection
 * arrives.
 */
private AudioService audioService;
private AudioServiceReceiver audioServiceReceiver;
private boolean cacheBound;
/**
 * Set when cacheConnection connects. When it is null, the download and clear actions fall back to
 * sending intents to AudioCacheService.
 */
private AudioCacheService audioCacheService;
private SetRingtoneReceiver setRingtoneReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
private LocalBroadcastManager localBroadcastManager;
/**
 * Cancelled and dropped in onStop. It is a CacheSyncTask, whose result makes the list redraw.
 */
private CacheSyncTask cacheSyncTask;
/**
 * Root of the inflated track-info layout. onPrepareDialog fills it, and onSaveInstanceState reads
 * its scroll offset.
 */
private View trackInfoView;
int trackInfoScrollY;
/**
 * These trackInfo strings are what the track-info dialog shows. They are all written to and read
 * back from the instance-state bundle, so an open dialog can be refilled after recreation.
 */
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * The item whose info is being fetched. A non-null value means a fetch is under way, so it is
 * saved as "GettingTrackInfo" and onCreate treats its presence as track info being restored.
 */
AudioItem trackInfoItem;
/**
 * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy, and
 * the callbacks null it once a result arrives.
 */
TrackInfoTask trackInfoTask;
/**
 * Compared against an item uri in isNewHtml. A live item whose uri equals this value skips the
 * remote fetch and shows empty stats.
 */
volatile String lastBadHtml;
/**
 * True when the resource arrays describe a playlist that must go through the playlist manager. It
 * decides load/expand versus a direct build in onCreate, the save in onStop and the reload in
 * onRestart.
 */
private boolean playlistExpandable;
/**
 * True only on a fresh launch that did not come from a notification. Whichever of
 * onServiceConnected and refreshPlaylistView first sees both a playlist and the service consumes
 * it and then clears it.
 */
private boolean autoStartPending;
private boolean retainingInstance;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
/**
 * Null whenever the refresh item was removed from the menu. show/hideRefreshProgress then only
 * record the wish in startProgressWhenReady.
 */
private MenuItem refreshMenuItem;
/**
 * Set when refresh progress is asked for before the options menu exists. onCreateOptionsMenu then
 * expands the refresh item once it is found.
 */
private boolean startProgressWhenReady;
/**
 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable playlists.
 */
private boolean needRefreshAction;
/**
 * True while the final track-info dialog is meant to be visible. Both dialog buttons clear it, and
 * onPrepareDialog fills the dialog only while it is set.
 */
boolean showingTrackInfo;
private Playlist playlist;
private CacheSyncTask cacheOperation;
/**
 * Looked up lazily only in the Stopped broadcast case and cleared in onStop. While it is null,
 * position updates go to the time label alone.
 */
private SeekBar seekBar;
/**
 * Found lazily by setCurrentTimeText. It is also the view progressUpdater posts itself on when
 * there is no seek bar.
 */
private TextView currentTimeView;
/**
 * Cleared in playTrack and onStop. updatePlaybackUi sets the title only while this is null, so
 * clearing it makes the next update fetch the view and the service's title again.
 */
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;
private ImageButton stopButton;
/**
 * -1 means not resolved yet; onCreate fills it from AppUtils.getStationNameRes.
 */
int stationNameRes = -1;
/**
 * Holds 1 for ringtone, 2 for notification sound and 3 for alarm, or -1 when nothing is pending.
 * It survives the permission dialogs, the settings screen and recreation through the saved state.
 */
private int pendingRequestCode = -1;
/**
 * Row index of the track waiting for a pending sound action, or -1. It is always set and cleared
 * together with pendingRequestCode.
 */
private int pendingTrackIndex = -1;
/**
 * Refreshed from PodcastPreferences on each onStart.
 */
private PlayerType playerType = PlayerType.STREAM;
/**
 * A single Toast is created lazily and reused by showToast for mode messages.
 */
private Toast toast = null;
/**
 * Replaced by applyToolbarColor with the toolbar text colour or the swatch text colour, and used
 * to tint the controls.
 */
private int iconColor = -536870913;
private int secondaryIconColor = -536870913;
/**
 * serviceBound becomes true on connection. serviceBinding is set just before bindService so
 * onStart does not bind twice. onStop unbinds when either flag is set and then clears both.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
/**
 * These flags gate both which context-menu items are added and whether the matching action runs
 * when selected.
 */
private boolean ringtoneEnabled = false;
private boolean notificationEnabled = false;
private boolean alarmEnabled = false;
private boolean shareEnabled = true;
private boolean shareMenuEnabled = true;
/**
 * Phase of the blink: each blinker tick shows the label when this is true and hides it when it is
 * false, then flips the value.
 */
private boolean progressBlinkOn = false;
/**
 * Created with the activity, so posted runnables run on the thread that created it.
 * Background-task results come back through it.
 */
private final Handler handler = new Handler();
private int displayRotation = -1;
/**
 * Row index from the "AutoPlayTrack" extra, read only on a fresh launch so rotation does not
 * replay it. -1 means none. When set it takes precedence over autoStartPending.
 */
private int _autoPlayTrack = -1;

/**
 * Reconciles the activity's playlist with the service's each time the service connects, then
 * handles any pending auto-start.
 */
private ServiceConnection audioConnection = new ServiceConnection()
{
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder is cast to ServiceBinder, and its serviceReference supplies the service
        // instance. The later checks allow for audioService being null.
        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        serviceBound = true;

        updatePlaybackUi();

        // If the service is already paused on this playlist, the time label starts blinking, as
        // the Paused broadcast missed while unbound would have made it.
        if (audioService != null && isPlayingCurrentPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused)
        {
            if (progressBlinker != null)
            {
                progressBlinker.start();
            }
        }

        // If the service already holds a non-empty playlist that isSameAs this one, the activity
        // adopts the service's instance so both share one current index and state, and rebinds the
        // adapter to it. If the service's playlist is null or empty, the activity's playlist is
        // pushed to the service. A different non-empty playlist in the service is left alone.
        if (playlist != null && audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null && servicePlaylist.size() != 0)
            {
                if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);
            }

            // Auto-play happens only when the service is idle: stopped, or paused on another
            // playlist. Example: the service is paused on this same playlist, so idle is false and
            // nothing restarts, which keeps the user's paused position.
            boolean idle = audioService.isStopped() || (audioService.isPaused()
                && !playlist.isSameAs(audioService.getPlaylist()));

            // A specific track wins over the generic auto-start. Both markers are cleared here so
            // refreshPlaylistView cannot start playback a second time, and the return skips the
            // track-0 branch.
            if (_autoPlayTrack >= 0)
            {
                if (idle)
                {
                    playTrack(_autoPlayTrack);
                }
                _autoPlayTrack = -1;
                autoStartPending = false;
                return;
            }

            if (autoStartPending)
            {
                if (idle)
                {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        // Only the bound flag is dropped. audioService keeps its reference until onDestroy.
        serviceBound = false;
    }
};

/**
 * On connect it keeps the cache service and then calls switchCache and loadCache with two fixed
 * file names, in that order.
 */
private ServiceConnection cacheConnection = new ServiceConnection()
{
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        cacheBound = true;

        audioCacheService.switchCache("audio_cache.dat");
        audioCacheService.loadCache("Radio178976_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        cacheBound = false;
        // Clears the pending cache operation along with the bound flag.
        cacheOperation = null;
    }
};

// Toggles the current time label to make it blink
private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
{
    // Each call flips the time label between visible and invisible. The phase starts false, so the
    // first tick hides the label, the second shows it, and so on.
    @Override
    public final void run()
    {
        if (currentTimeView != null)
        {
            if (progressBlinkOn)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            progressBlinkOn = !progressBlinkOn;
        }
    }
});

/**
 * A self-rescheduling one-second tick that copies the service position into the seek bar and time
 * label. It stops rescheduling as soon as the service reports it is not playing.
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

                // -1 is the service's "no position" value and is shown as 0:00. Otherwise
                // TimeFormatter turns the position into the label text.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // It reposts on the seek bar when there is one and on the time label
                    // otherwise. onStop removes the callback from both views to end the loop.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

                return;
            }

            int position = audioService.getPosition();

            if (position != -1)
            {
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    }
};

@Override
protected String getActivityTitleForAnalytics()
{
    return getString(R.string.Radio178976_activity_title);
}

@Override
protected String getActivityTypeForAnalytics()
{
    return "Radio";
}

@Override
public String[] getParentClassNamesArray()
{
    // The parent classes come from the activity_000_classes string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean getHandleCustomWindowColor()
{
    return false;
}

@Override
protected boolean isDetailActivity()
{
    return false;
}

@Override
protected boolean isParentReachable()
{
    // Delegates to the shared static checker with the "material" key.
    return sParentLookup.isReachable(this, "material");
}

@Override
protected boolean isToolbarEnabled()
{
    return true;
}

/**
 * Back from the system write-settings screen: if writing is now allowed and a sound action is
 * still pending, it is resumed through setSoundWithPermission, which adds the storage-permission
 * step. Otherwise the pending action is dropped.
 */
@Override
public void onActivityResult(int requestCode, final int resultCode, Intent data)
{
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
        if (canWriteSettings())
        {
            // Both values are needed. Either one can be -1 if the dialog was cancelled or the
            // saved state had none.
            if (pendingRequestCode != -1
                && pendingTrackIndex != -1)
            {
                setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
        }
        else
        {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed()
{
    super.onBackPressed();
}

/**
 * Routes the controls. Transport actions go to the service as startService intents aimed at its
 * concrete class rather than as direct calls.
 */
@Override
public void onClick(View view)
{
    if (view != null)
    {
        int id = view.getId();

        switch (id)
        {
            // Before playing, the activity's playlist is installed into the service. The track
            // index sent is the playlist's current index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                    startService(pauseIntent);
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;

            // When the service is playing this playlist, the service moves the track. Otherwise
            // only the local current index moves back and the list redraws, so the next Play
            // starts from the newly selected row.
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                break;

            // Same split as prev: the service advances its own playlist, or else the local
            // playlist advances with reason MANUAL and the list redraws.
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }

                break;

            // Toggles between SEQUENTIAL and SHUFFLE, based on the mode getPlaybackMode reports,
            // and shows a toast naming the new state.
            case R.id.indicator_shuffle:
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

                break;

            // The current mode comes from the local playlist first, then from the service's
            // playlist, and is OFF when neither exists. Each tap then cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF.
            case R.id.indicator_repeat:
                switch (playlist != null ? playlist.repeatMode
                    : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                    : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
    }
}

/**
 * The item id is the row position added by onCreateItemContextMenu. RecyclerView.NO_POSITION (-1)
 * and unknown groups go to super. Every handled group returns true, even when a disabled flag made
 * it do nothing.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
    int groupId = item.getGroupId();
    final int position = item.getItemId();

    if (position != RecyclerView.NO_POSITION)
    {
        switch (groupId)
        {
            // The three sound groups share one flow. If settings can be written,
            // setSoundWithPermission runs at once. Otherwise requestWriteSettingsPermission
            // explains the need and opens the system screen. Codes 1, 2 and 3 are mapped to
            // ringtone, notification and alarm types there.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            // The share text comes from buildNowPlayingText. When the item yields nothing, it
            // becomes listening_to with the station name resolved through stationNameRes.
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null)
                        {
                            String nowPlayingText = buildNowPlayingText(item1);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                    AppUtils.getStationName(this, stationNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.
                                error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;

            // trackInfoItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO reads it to decide which fetch to start.
            case MENU_GROUP_PLAYLIST_ITEM_INFO:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);

                    if (item1 != null)
                    {
                        trackInfoItem = item1;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_PLAYLIST_ITEM_PLAY:
            case MENU_GROUP_PLAYLIST_ITEM_OPEN:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Download-then-play, offered only for downloadable, non-live items. It builds a
            // PendingIntent that starts AudioService's PLAY action for this row once the cache
            // finishes. That intent carries the track index, player type, playlist id, manager
            // action prefix, title, and a nested PendingIntent that can reload the saved playlist
            // file.
            case MENU_GROUP_CACHE_ITEM_MANAGE:
                if (playlist != null)
                {
                    AudioItem cacheableAudioItem = playlist.getItem(position);

                    if (cacheableAudioItem != null
                        && cacheableAudioItem.isDownloadable()
                        && !cacheableAudioItem.type.isLive())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(). Otherwise
                        // a later request with the same code and an equal intent would match an
                        // earlier one instead of creating a new one.
                        int requestId = RequestCodes.next();
                        Playlist playlist1 = this.playlist;
                        String itemTitle = cacheableAudioItem.title;
                        Intent autoplayIntent = new Intent(
                            "com.LanmeVel.audio.action.PLAY", null, this,
                            AudioService.class);

                        autoplayIntent.putExtra(
                            "com.LanmeVel.extra.TRACK_INDEX", position);

                        autoplayIntent.putExtra(
                            "com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (playlist1 != null)
                        {
                            autoplayIntent.putExtra(
                                "com.LanmeVel.extra.PLAYLIST_ID", playlist1.id);
                        }

                        autoplayIntent.putExtra(
                            "com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio178976_PlaylistManager.getActionPrefix());

                        // The title extra is added only when the title is non-null and non-empty.
                        if (itemTitle != null
                            && itemTitle.isEmpty() == false)
                        {
                            autoplayIntent.putExtra(
                                "com.LanmeVel.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Radio178976_PlaylistManager
                            .createLoadIntent(this, "Radio178976_playlist.json");

                        autoplayIntent.putExtra(
                            "com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0));

                        PendingIntent operation = PendingIntent.
                            getService(this, requestId, autoplayIntent, 0);

                        if (operation != null)
                        {
                            // A bound cache service is called directly. Without one, the same
                            // request goes as a DOWNLOAD intent carrying the uri, the autoplay
                            // flag and the autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(cacheableAudioItem.
                                    uri, false, true, operation);
                            }
                            else
                            {
                                Intent manageCacheIntent =
                                    new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                                manageCacheIntent.putExtra(
                                    "com.LanmeVel.extra.FROM_URI", cacheableAudioItem.uri);
                                manageCacheIntent.putExtra(
                                    "com.LanmeVel.extra.AUTOPLAY", true);
                                manageCacheIntent.putExtra(
                                    "com.LanmeVel.extra.AUTOPLAY_INTENT", operation);

                                startService(manageCacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with no autoplay, under the same downloadable and non-live test. The
            // fallback intent sets AUTOPLAY to false.
            case MENU_GROUP_CACHE_ITEM_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem cacheableAudioItem = playlist.getItem(position);

                    if (cacheableAudioItem != null
                        && cacheableAudioItem.isDownloadable()
                        && !cacheableAudioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(cacheableAudioItem.
                                uri);
                        }
                        else
                        {
                            Intent downloadIntent =
                                new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                            downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI",
                                cacheableAudioItem.uri);

                            downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY",
                                false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. This case has no intent fallback.
            case MENU_GROUP_CACHE_ITEM_CANCEL:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cacheableAudioItem = playlist.getItem(position);

                    if (cacheableAudioItem != null)
                    {
                        audioCacheService.cancelDownload(cacheableAudioItem.
                            uri);
                    }
                }
                break;

            // Deletes the cached copy of the row's uri, through the bound service or a DELETE
            // intent.
            case MENU_GROUP_CACHE_ITEM_CLEAR:
                if (playlist != null)
                {
                    AudioItem cacheableAudioItem = playlist.getItem(position);

                    if (cacheableAudioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(cacheableAudioItem.
                                uri);
                        }
                        else
                        {
                            Intent clearCacheIntent =
                                new Intent("com.LanmeVel.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                            clearCacheIntent.putExtra("com.LanmeVel.extra.FROM_URI",
                                cacheableAudioItem.uri);

                            startService(clearCacheIntent);
                        }
                    }
                }
                break;

            // Acts only on the row that is the service's current item in this same playlist, and
            // sends the pause action. Auto-play is turned off first.
            case MENU_GROUP_PLAYLIST_ADAPTER_CANCEL:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    Intent cancelIntent =
                        new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                    startService(cancelIntent);
                }
                break;

            // Same guard as cancel, but it sends the stop action.
            case MENU_GROUP_PLAYLIST_ADAPTER_CLOSE:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);

                    Intent closeIntent = new Intent(audioService.
                        getStopAction(), null, this, audioService.getClass());

                    startService(closeIntent);
                }
                break;

            // For the service's current row it stops playback and resets that uri's stored
            // progress to 0. For any other row it only resets progress, which needs the bound
            // cache service. The list redraws when either happened.
            case MENU_GROUP_PLAYLIST_ADAPTER_RESTART:
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stop();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(
                            playlist.getUri(position), 0);

                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
    }
    else
    {
        return super.onContextItemSelected(item);
    }

    return true;
}

/**
 * Setup runs in a fixed order. The controls are inflated and the buttons wired before the playlist
 * is built, because refreshPlaylistView and auto-start use the RecyclerView and adapter.
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

    int titleId = R.string.Radio178976_activity_title;

    setToolbarTitle(titleId);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

    if (controlsStub != null)
    {
        // -1 equals View.NO_ID, so the inflated radio_controls root keeps its own id instead of
        // taking the stub's.
        controlsStub.setLayoutResource(R.layout.radio_controls);
        controlsStub.setInflatedId(-1);

        View inflated = controlsStub.inflate();

        if (inflated == null)
        {
            controlsStub.setVisibility(View.GONE);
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

    // The layout from setContentView must contain R.id.recycler. Later code calls recyclerView
    // without checking it for null.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    if (stationNameRes == -1)
    {
        stationNameRes = AppUtils.getStationNameRes(this);
    }

    boolean restoringTrackInfo = false;

    if (savedInstanceState != null)
    {
        // Restoring starts from the saved "dialog visible" flag. A saved in-flight item also
        // counts, which makes the playlist load below use a max age of 0.
        restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        showingTrackInfo = restoringTrackInfo;
        lastBadHtml = savedInstanceState.getString("LastBad7Html");

        trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

        if (trackInfoItem != null)
        {
            restoringTrackInfo = true;
        }

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        statusText = savedInstanceState.getString("StatusText");

        // Puts the last status text back into the title label after recreation.
        if (statusText != null)
        {
            setTrackTitle(statusText);
        }

        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
        pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
    }

    Intent intent = getIntent();

    boolean launchedFromNotification = false;

    if (intent != null)
    {
        // Only a fresh launch reads AutoPlayTrack. After recreation it is -1, so a rotation does
        // not start playback again.
        _autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

        launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-start applies only to a fresh launch that did not come from a notification.
    autoStartPending = (savedInstanceState == null && !launchedFromNotification);

    // If the manager is already loading or expanding, nothing new is started here, and its later
    // broadcast brings the playlist.
    if (!Radio178976_PlaylistManager.isLoadingOrExpanding(Radio178976.this))
    {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio178976_track_types, R.array.Radio178976_track_files);

        if (playlistExpandable)
        {
            needRefreshAction = true;

            // 24*60*60*1000 = 86,400,000 ms, one day. This goes out as the load's
            // MAX_AGE_MILLISECS, or 0 when track info was showing or being restored.
            long progressDelay = (!showingTrackInfo && !restoringTrackInfo) ? 24 * 60 * 60 * 1000 : 0;

            loadPlaylist(progressDelay);
        }
        else
        {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            // The same id is given to the playlist built in expandPlaylist.
            builder.id = "Radio178976/radio_playlist_18";

            Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                R.array.Radio178976_track_files,
                R.array.Radio178976_track_titles,
                R.array.Radio178976_track_descriptions,
                R.array.Radio178976_track_types);

            // A directly built playlist starts with repeat OFF and the shuffle mode reported by
            // getPlaybackMode. With no playlist yet, that mode is the service's mode or
            // SEQUENTIAL.
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaybackMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = getClass().getName();

            playlist = resourceBuilder.build();

            refreshPlaylistView();
        }
    }
    else
    {
        // The manager is busy. On a fresh launch the expandable flag and the refresh action are
        // still computed. If it is expanding, progress is requested, and that waits for the
        // options menu when the menu does not exist yet.
        if (savedInstanceState == null)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio178976_track_types, R.array.Radio178976_track_files);

            needRefreshAction = playlistExpandable;
        }

        if (Radio178976_PlaylistManager.isExpanding(Radio178976.this))
        {
            showRefreshProgress();
        }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadInto(this, adLayout);

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null)
    {
        displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarColor to take the text colour from the toolbar theme.
    applyToolbarColor(-1);
}

/**
 * These are managed dialogs: the activity caches each instance, and onPrepareDialog runs on every
 * showDialog. removeDialog drops the cached progress dialog so each fetch gets a new one.
 */
@Override
protected Dialog onCreateDialog(int id)
{
    switch (id)
    {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Both OK and cancel clear the flag that onPrepareDialog and
                        // onSaveInstanceState check.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);

            progress.setMessage(message);
            progress.setIndeterminate(true);
            // Cancelling stops a running fetch, forgets its item and removes the dialog. With no
            // task running, the dialog is only dismissed.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progress;
        default:
            break;
    }

    return super.onCreateDialog(id);
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // When share is enabled, the item is forced into the toolbar with the share icon. Otherwise it
    // is removed.
    if (shareMenuEnabled)
    {
        MenuItem item = menu.findItem(R.id.share);

        if (item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else
    {
        menu.removeItem(R.id.share);
    }

    // The refresh item is kept and remembered only when a refresh action is needed. If progress
    // was requested before the menu existed, it is shown now.
    if (needRefreshAction == true)
    {
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (startProgressWhenReady == true)
        {
            showRefreshProgress();
        }
    }
    else
    {
        refreshMenuItem = null;

        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
}

@Override
public void onDelayedAdLoad()
{
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadInto(this, adLayout);
}

@Override
public void onDestroy()
{
    if (trackInfoTask != null)
    {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
}

/**
 * Handled cases return true. The rest fall through to super.
 */
@Override
public boolean onOptionsItemSelected(MenuItem menuItem)
{
    boolean handled = false;

    switch (menuItem.getItemId())
    {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();

            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before the expand, so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                String noMessage = null;

                setRepeatMode(repeatMode, noMessage);

                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode =
                    Playlist.RepeatMode.ALL_TRACKS;
                String noMessage = null;

                setRepeatMode(repeatMode, noMessage);

                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode =
                    Playlist.RepeatMode.ONE_TRACK;
                String noMessage = null;

                setRepeatMode(repeatMode, noMessage);

                handled = true;
            }
            break;

        // When the service has a track, it uses listening_to with the service's title (skipped if
        // it equals no_track) and then appends the stream uri for remote items. Example: title
        // "Jazz Hour" on a remote item gives the listening_to text, a space, then the uri.
        // Otherwise it falls back to the playlist's current item, and at last to the station name.
        case R.id.share:
            String message = "";

            if (audioService != null
                && audioService.hasTrack())
            {
                String trackTitle = audioService.getCurrentTitle();

                if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(
                    R.string.no_track)))
                {
                    message = getString(
                        R.string.listening_to, trackTitle);
                }

                AudioItem streamItem = audioService.getCurrentItem();

                if (streamItem != null && streamItem.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }

                    message += streamItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = buildNowPlayingText(playlist.getCurrentItem());
            }

            String shareMessage = (message.length() == 0)
                ? getString(R.string.listening_to,
                    AppUtils.getStationName(Radio178976.this, stationNameRes))
                : message;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

            startActivity(shareIntent);

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
            break;

        default:
            break;
    }

    return handled || super.onOptionsItemSelected(menuItem);
}

@Override
public void onPause()
{
    super.onPause();

    // The first fully visible row is stored each time the screen pauses, so the list returns to it
    // later.
    saveListPosition();

    retainingInstance = false;
}

/**
 * Fills the track-info view before each showing. It also starts the fetch when the progress dialog
 * is about to appear.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
        case DIALOG_TRACK_INFO:
            // The fields are written only while the dialog is meant to be visible and its view
            // exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;

                // Initialize the track title
                final int[] TITLE_IDS = new int[] {R.id.title_text};

                for (int idIndex = 0; idIndex < TITLE_IDS.length; idIndex++)
                {
                    tv = (TextView) trackInfoView.findViewById(TITLE_IDS[idIndex]);

                    String title = trackInfoTitle;
                    int defaultTitleId = R.string.track_has_no_title;

                    if (tv != null)
                    {
                        // A null or empty title shows the track_has_no_title string.
                        if (title == null || title.length() <= 0)
                        {
                            title = getString(defaultTitleId);
                        }

                        tv.setText(title);
                    }
                }

                // Initialize the artist

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, separator line and text only when its value is non-empty. Otherwise all
                // three views are GONE, so no empty headings remain.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Initialize the album

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Initialize the year

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Initialize the shoutcast

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Initialize the description

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The restored scroll offset is applied in a posted runnable, after the
                        // text has been laid out, so scrollTo has content to move over.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null)
                        {
                            sv.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Chooses the fetch. A live item goes to RemoteInfoTask unless its uri equals lastBadHtml,
        // in which case empty stats are shown at once. A non-live asset uses AssetInfoTask, and
        // any other non-live item uses StreamInfoTask.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (item.type.isLive())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;

                        RemoteInfoTask task = new RemoteInfoTask(new Radio178976TrackInfoResultCallback(this, item));

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    // The file-info callback clears the task markers at once, then posts the
                    // dialog swap to the handler so the views change on the handler's thread.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final String title, final String artist,
                            final String album, final String year)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // A tag title that is missing or empty falls back to the
                                        // playlist item's own title.
                                        trackInfoTitle = (title != null && title.length() > 0)
                                            ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        // File tracks have no stream stats, so the shoutcast
                                        // section is blanked and hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String uri = item.uri;
                            String assetFolder = playlist.folder;

                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (assetFolder != null && "".equals(assetFolder) == false)
                            {
                                uri = assetFolder + "/" + uri;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(uri);

                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask fileInfoTask = new StreamInfoTask(callback);

                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;

        default:
            break;
    }
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
    return super.onPrepareOptionsMenu(menu);
}

/**
 * Codes 1, 2 and 3 are the ones setSoundWithPermission passes to requestPermissions. A grant
 * applies the sound to the pending row. The pending state is cleared afterwards for every code,
 * granted or not.
 */
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
    switch (requestCode)
    {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
}

/**
 * For expandable playlists it asks the manager's status. EXPANDED expands again, and SAVED reloads
 * the file with a one-day (86,400,000 ms) max age.
 */
@Override
protected void onRestart()
{
    super.onRestart();

    if (playlistExpandable)
    {
        AdManager.resume();

        PlaylistStatus playlistStatus = Radio178976_PlaylistManager.getStatus(this);

        if (playlistStatus == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (playlistStatus == PlaylistStatus.SAVED)
        {
            long progressDelay = 24 * 60 * 60 * 1000;

            loadPlaylist(progressDelay);
        }
    }
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onResume()
{
    super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance()
{
    // Marks that an instance is being retained for a configuration change. onPause clears the
    // mark.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Saves everything onCreate reads back, under the same keys. The in-flight item is stored only
 * when there is one.
 */
@Override
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null)
    {
        outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is stored only while the dialog is visible. Without the key, onCreate's
    // default gives 0.
    if (showingTrackInfo && trackInfoView != null)
    {
        View sv = trackInfoView.findViewById(R.id.scrollview);

        if (sv != null)
        {
            trackInfoScrollY = sv.getScrollY();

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
    outState.putInt("PermissionRequestCode", pendingRequestCode);
    outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
    outState.putString("StatusText", statusText);
}

/**
 * Binds the audio service with BIND_AUTO_CREATE, which creates it if needed, and registers the
 * three local receivers. Their null checks keep repeated starts from registering twice, and onStop
 * unregisters them.
 */
@Override
public void onStart()
{
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
        serviceBinding = true;

        // The bind intent carries the START action and the radio player type.
        Intent playIntent = new Intent("com.LanmeVel.audio.action.START",
            null, this, AudioService.class);

        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
        IntentFilter filter = new IntentFilter(
            "com.LanmeVel.broadcast.STATE_CHANGED");

        filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
        filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
        filter.addAction("com.LanmeVel.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }

    if (setRingtoneReceiver == null)
    {
        IntentFilter filter = new IntentFilter(
            "com.LanmeVel.SetRingtoneService.RINGTONE_SET");

        filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        setRingtoneReceiver = new SetRingtoneReceiver();

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
    }

    if (playlistManagerReceiver == null)
    {
        IntentFilter filter = new IntentFilter(
            "com.LanmeVel.Radio178976.PlaylistManager.broadcast.PLAYLIST_LOADED");

        filter.addAction(
            "com.LanmeVel.Radio178976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

        filter.addAction(
            "com.LanmeVel.Radio178976.PlaylistManager.broadcast.PLAYLIST_SAVED");

        filter.addAction(
            "com.LanmeVel.Radio178976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

        filter.addAction(
            "com.LanmeVel.Radio178976.PlaylistManager.broadcast.ERROR");

        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    // This refreshes controls right away when audioService remains from an earlier binding. On a
    // first start it is still null and nothing happens until the connection arrives.
    updatePlaybackUi();
}

/**
 * Reverses onStart and stops the UI loops. The expandable playlist is saved first, unless the
 * manager is already saving or expanding.
 */
@Override
public void onStop()
{
    super.onStop();

    if (playlistExpandable
        && Radio178976_PlaylistManager.isSavingOrExpanding(Radio178976.this) == false)
    {
        savePlaylist();
    }

    if (cacheSyncTask != null)
    {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding)
    {
        unbindService(audioConnection);
        serviceBound = false;
        serviceBinding = false;
    }

    if (audioServiceReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    // stop blinker if running; it restarts when the service reconnects in a paused state
    if (progressBlinker != null)
    {
        progressBlinker.stop();

        // Stopping mid-blink could leave the label hidden, so it is forced visible.
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Removes the one-second tick from both views it may be posted on.
    if (currentTimeView != null)
    {
        currentTimeView.removeCallbacks(progressUpdater);
    }

    if (seekBar != null)
    {
        seekBar.removeCallbacks(progressUpdater);
    }

    // Dropping these views forces fresh lookups and a title refresh after the next start.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
}

@Override
protected void onToolbarSwatchReady(int swatchColor, int textColor)
{
    // -1 means no swatch, so only the text colour is applied.
    if (swatchColor != -1)
    {
        this.swatchColor = swatchColor;

        LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

        if (controlsLayout != null)
        {
            controlsLayout.setBackgroundColor(this.swatchColor);
        }
    }

    applyToolbarColor(textColor);
}

@Override
protected void onUserLeaveHint()
{
    // Intentionally does nothing
}

@Override
protected void setContentView()
{
    setContentView(R.layout.audio_main);
}

@Override
public void onItemClick(int position)
{
    // Negative positions such as RecyclerView.NO_POSITION are ignored.
    if (position < 0)
    {
        return;
    }

    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
}

/**
 * Builds the row menu with the row position as every item's id. It adds info when the item exists,
 * ringtone only when the device has a phone radio, and notification, alarm and share when enabled.
 */
@Override
public void onCreateItemContextMenu(ContextMenu menu, int position)
{
    if (playlist != null && playlist.isValidIndex(position))
    {
        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_GROUP_PLAYLIST_ITEM_INFO, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularPhone())
        {
            menu.add(MENU_GROUP_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(MENU_GROUP_ALARM, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(MENU_GROUP_SHARE, position, 0,
                R.string.audio_context_menu_share);
        }
    }
}

/*
 * Private methods
 */

private SharedPreferences getAudioPreferences()
{
    // Private preferences holding the saved REPEAT_MODE and PLAYLIST_MODE names.
    return getSharedPreferences("com.LanmeVel.AudioActivity",
        Context.MODE_PRIVATE);
}

/**
 * Takes the shuffle mode from the local playlist, then from the service, and uses SEQUENTIAL when
 * neither exists.
 */
private Playlist.ShuffleMode getPlaybackMode()
{
    Playlist.ShuffleMode shuffleMode = null;

    if (shuffleMode == null)
    {
        if (playlist != null)
        {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            shuffleMode = audioService.getShuffleMode();
        }
        else
        {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    return shuffleMode;
}

private void restoreScrollPosition()
{
    // getPreferences is private to this activity class. A missing "listIndex" scrolls to row 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null)
    {
        int position = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(position);
        }
    }
}

/**
 * True only when both the service and the local playlist exist and the service's playlist isSameAs
 * the local one. Most playback UI updates depend on this.
 */
private boolean isPlayingCurrentPlaylist()
{
    return (audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()));
}

/**
 * The pending action is recorded first, so the rationale dialog and onRequestPermissionsResult can
 * finish it later. Without storage permission it either explains and then requests, or requests at
 * once using requestCode. With permission it applies the sound now and clears the pending state.
 */
private void setSoundWithPermission(int requestCode, int trackIndex)
{
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED)
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            permission))
        {
            String message = getString(R.
                string.file_save_permission_request);

            DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio178976.
                                this, new String[]{
                                    Manifest.permission.
                                    WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

            showPermissionDialog(message, onClickListener, onCancelListener);
        }
        else
        {
            ActivityCompat.requestPermissions(
                this, new String[]{
                    Manifest.permission.
                        WRITE_EXTERNAL_STORAGE}, requestCode);
        }

        return;
    }

    // Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types. Any
    // other code does nothing.
    switch (requestCode)
    {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
}

private void setCurrentTimeText(String currentTime)
{
    // The label is looked up on first use. A null result makes the text update a no-op.
    if (currentTimeView == null)
    {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
        currentTimeView.setText(currentTime);
    }
}

/**
 * The playlist's current index is moved first, so the adapter and the service agree on the row.
 * Playback starts only when the adapter has an item at that index and the service exists. If the
 * service is not bound yet, the play intent is also used to bind, and the connection's callback
 * refreshes the UI.
 */
private void playTrack(int trackIndex)
{
    if (playlist != null)
    {
        playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem item = (adapter != null)
        ? (AudioItem) adapter.getItem(trackIndex)
        : null;

    if (item != null && audioService != null)
    {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_RADIO;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());

        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        trackTitleView = null;

        if (serviceBound == true)
        {
            updatePlaybackUi();
        }
        else
        {
            serviceBinding = true;
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }
}

private void loadPlaylist(long delay)
{
    // Asks the playlist manager to load the saved JSON file. delay is sent as the maximum age in
    // milliseconds, and a later PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast reports the
    // outcome.
    Intent crudIntent = new Intent("com.LanmeVel.Radio178976.PlaylistManager.action.LOAD",
        null, this, Radio178976_PlaylistManager.class);

    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178976_playlist.json");
    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);

    startService(crudIntent);
}

/**
 * The manager receives an empty playlist that carries the id, modes and owner class before the
 * EXPAND intent starts. The intent then names the four resource arrays to expand and asks for a
 * save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
 */
private void expandPlaylist()
{
    Intent crudIntent = new Intent("com.LanmeVel.Radio178976.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio178976_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.id = "Radio178976/radio_playlist_18";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaybackMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Radio178976_PlaylistManager.setCurrentPlaylist(builder.build());

    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio178976_track_files);
    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio178976_track_titles);
    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio178976_track_descriptions);
    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio178976_track_types);

    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178976_playlist.json");
    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(crudIntent);

    showRefreshProgress();
}

private boolean canWriteSettings()
{
    // Return true (permission granted) for anything below Marshmallow
    boolean hasPermission = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        // From Marshmallow on, writing system settings needs the user's grant, which
        // Settings.System.canWrite reports.
        hasPermission = Settings.System.canWrite(this);
    }

    return hasPermission;
}

/**
 * Binds the playlist to the list, creating the adapter on the first call, and restores the scroll
 * position. It then runs the same auto-start rules as onServiceConnected, for the case where the
 * playlist arrives after the service.
 */
private void refreshPlaylistView()
{
    if (recyclerView == null)
    {
        return;
    }

    if (recyclerView.getAdapter() == null)
    {
        recyclerView.setAdapter(new PlaylistAdapter(Radio178976.this, this,
            this, playlist, R.layout.audio_list_row_radio178976));
    }
    else
    {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlistAdapter != null)
        {
            playlistAdapter.setPlaylist(playlist);
        }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null)
    {
        if (_autoPlayTrack >= 0)
        {
            boolean playerPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());

            // Auto-play runs only when the service is stopped, or paused on another playlist. The
            // requested track is consumed in either case.
            if (audioService.getState() == AudioService.PlaybackState.Stopped
                || (audioService.isPaused() && !playerPlaylistMatches))
            {
                playTrack(_autoPlayTrack);
            }

            _autoPlayTrack = -1;
        }
        else if (autoStartPending == false)
        {
            return;
        }
        else
        {
            boolean playerPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.getState() == AudioService.PlaybackState.Stopped
                || (audioService.isPaused() && !playerPlaylistMatches))
            {
                playTrack(0);
            }
        }

        // Cleared after both the track-specific start and the track-0 start, so later refreshes do
        // not start playback again.
        autoStartPending = false;
    }
}

private void savePlaylist()
{
    Intent crudIntent = new Intent("com.LanmeVel.Radio178976.PlaylistManager.action.SAVE", null,
        this, Radio178976_PlaylistManager.class);

    crudIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
        "Radio178976_playlist.json");

    // The manager reads the playlist from its static slot, so it must be set before the SAVE
    // intent starts.
    Radio178976_PlaylistManager.setCurrentPlaylist(playlist);

    startService(crudIntent);
}

private void saveListPosition()
{
    if (layoutManager != null)
    {
        int position = layoutManager
            .findFirstCompletelyVisibleItemPosition();

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example in an empty list. That is stored as 0.
        if (position == -1)
        {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor savedPlaylistInfo = prefs.edit();

            if (savedPlaylistInfo != null)
            {
                savedPlaylistInfo.putInt("listIndex", position);

                if (playlist != null)
                {
                    // Besides the scroll row, it stores the playlist's playback state name and
                    // current index. commit writes synchronously.
                    savedPlaylistInfo.putString("playerState",
                        playlist.playbackState.name());

                    savedPlaylistInfo.putInt("currentTrack",
                        playlist.getCurrentIndex());
                }

                savedPlaylistInfo.commit();
            }
        }
    }
}

private void showPermissionDialog(String message,
    DialogInterface.OnClickListener onClickListener,
    DialogInterface.OnCancelListener onCancelListener)
{
    // One click listener serves both buttons and tells them apart by the which argument.
    // Back-press cancellation goes to the separate cancel listener.
    new AlertDialog.Builder(Radio178976.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener).create().show();
}

private void showRefreshProgress()
{
    // With the refresh item present, its action view is expanded now. Otherwise
    // startProgressWhenReady stays true, and onCreateOptionsMenu shows the progress later.
    boolean pending = true;

    if (refreshMenuItem != null)
    {
        refreshMenuItem.expandActionView();

        pending = false;
    }

    startProgressWhenReady = pending;
}

private void hideRefreshProgress()
{
    if (refreshMenuItem != null)
    {
        refreshMenuItem.collapseActionView();
    }

    // Also clears any deferred request, so a menu created later does not show stale progress.
    startProgressWhenReady = false;
}

/**
 * Touches the controls only while the service plays this playlist. It shows the position or 0:00,
 * and restarts the one-second tick while playing.
 */
private void updatePlaybackUi()
{
    if (audioService != null && isPlayingCurrentPlaylist())
    {
        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getCurrentTitle());
            }

            int position = audioService.getPosition();

            String currentTime = (position != -1)
                ? TimeFormatter.format(position) : "0:00";

            setCurrentTimeText(currentTime);

            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Removing before posting keeps a single tick loop running even when this method
                // is called repeatedly.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }
}

private void updatePlayPauseButtons(boolean isPlaying)
{
    // Exactly one of the two buttons is visible: pause when this playlist is playing, play
    // otherwise. This holds even if the caller passes true for another playlist.
    boolean visible = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null)
    {
        playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
        if (visible)
        {
            playButton.setVisibility(View.GONE);
        }
        else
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
        if (visible)
        {
            pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            pauseButton.setVisibility(View.GONE);
        }
    }
}

private void setTrackTitle(String trackTitle)
{
    // statusText is kept even when the label cannot be found, so it can be saved and restored
    // later.
    statusText = trackTitle;

    if (trackTitleView == null)
    {
        trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null)
    {
        trackTitleView.setText(trackTitle);
    }
}

/**
 * Checks, in order, that external storage is mounted, that there is a playlist, that the index is
 * valid, that the item is not live, and, for the ringtone type only, that a phone radio exists.
 * Each failure shows its own toast. On success SetRingtoneService receives the item, the playlist
 * folder and the sound type.
 */
private void setAsSound(int trackIndex, int ringtoneType)
{
    if (isExternalStorageMounted())
    {
        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(trackIndex))
                ? playlist.getItem(trackIndex) : null;

            if (item != null)
            {
                if (item.type.isLive() == false)
                {
                    if (hasCellularPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent setIntent =
                            new Intent(Radio178976.this, SetRingtoneService.class);

                        setIntent.putExtra(
                            "com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);

                        setIntent.putExtra(
                            "com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        setIntent.putExtra(
                            "com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(setIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.
                            string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    String message = getString(
                        R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType));

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.
                    string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }
    else
    {
        String message = getString(R.string.
            unable_to_set_no_external_storage,
            getSoundTypeName(ringtoneType));

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}

private void showToast(String toastText)
{
    // Null or empty text shows nothing.
    if (toastText != null && toastText.length() > 0)
    {
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(toastText);
            toast.show();
        }
    }
}

/**
 * Applies the mode to the service and the local playlist and stores its name under REPEAT_MODE.
 * Menu selections pass null text, which skips the toast.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
{
    if (audioService != null)
    {
        audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null)
    {
        playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
    }

    if (toastText != null && toastText.length() > 0)
    {
        showToast(toastText);
    }
}

/**
 * The mode is written to the local playlist and to the service's playlist object, which may be the
 * same object, and stored under PLAYLIST_MODE.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
{
    if (playlist != null)
    {
        playlist.shuffleMode = shuffleMode;
    }

    Playlist currentPlaylist = null;

    if (audioService != null)
    {
        currentPlaylist = audioService.getPlaylist();
    }

    if (currentPlaylist != null)
    {
        currentPlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
    }

    if (toastText != null && toastText.length() > 0)
    {
        showToast(toastText);
    }
}

/**
 * Builds "title (artist, album, year)" from the non-empty parts only, then the uri after a space.
 * Title "Song", artist "Band" and album "Live", with no uri, give "Song (Band, Live)". Without a
 * title only the uri is used. A non-empty result is wrapped in listening_to; otherwise it is empty.
 */
private String buildNowPlayingText(AudioItem item)
{
    String text = "";

    if (item != null)
    {
        String title = item.title;

        if (title != null && title.length() > 0)
        {
            boolean hasArtist, hasAlbum, hasYear;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            hasArtist = (artist != null && artist.length() > 0);
            hasAlbum = (album != null && album.length() > 0);
            hasYear = (year != null && year.length() > 0);

            // Parenthesised parts are joined with ", ". Title "Song" with only artist "Band" and
            // year "1999" gives "Song (Band, 1999)". Title "Song" with only year "1999" gives
            // "Song (1999)".
            if (hasArtist == true || hasAlbum == true || hasYear == true)
            {
                title += " (";

                if (hasArtist == true)
                {
                    title += artist;

                    if (hasAlbum == true)
                    {
                        title += ", ";
                        title += album;
                    }

                    if (hasYear == true)
                    {
                        title += ", ";
                        title += year;
                    }
                }
                else if (hasAlbum == true)
                {
                    title += album;

                    if (hasYear == true)
                    {
                        title += ", ";
                        title += year;
                    }
                }
                else if (hasYear == true)
                {
                    title += year;
                }

                title += ")";
            }

            if (item.isRemote())
            {
                if (title.length() > 0)
                {
                    title += " ";
                }

                title += item.uri;
            }

            text = title;
        }
        else
        {
            String uri = item.uri;

            if (uri != null && uri.length() > 0)
            {
                text = item.uri;
            }
        }
    }

    return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
}

/**
 * Gives the string used in failure toasts. The callers pass only the three RingtoneManager types,
 * so the exception branch is not reached from them.
 */
private String getSoundTypeName(int ringtoneType)
{
    int resId;

    switch (ringtoneType)
    {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: "
                + ringtoneType);
    }

    return getString(resId);
}

/**
 * Records the pending action, then asks before leaving the app. OK opens
 * ACTION_MANAGE_WRITE_SETTINGS for the package and waits for REQUEST_WRITE_SETTINGS in
 * onActivityResult. Cancel, any other button and back all clear the pending state.
 */
private void requestWriteSettingsPermission(int requestCode, int trackIndex)
{
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String message =
        getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener()
    {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.parse("package:com.LanmeVel"));

                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }
        }
    };

    DialogInterface.OnCancelListener onCancelListener =
        new DialogInterface.OnCancelListener()
    {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };

    showPermissionDialog(message, onClickListener, onCancelListener);
}

private void applyToolbarColor(int textColor)
{
    // -1 means resolve the colour from the toolbar theme. If that theme attribute resolves to 0,
    // iconColor keeps its previous value.
    if (textColor == -1)
    {
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0)
        {
            textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            iconColor = textColor;
        }
    }
    else
    {
        iconColor = textColor;
    }

    // The secondary colour defaults to iconColor and is derived from the themed context when a
    // toolbar theme exists.
    secondaryIconColor = iconColor;

    int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    if (toolbarThemeAttr != 0)
    {
        secondaryIconColor = ThemeUtils.getSecondaryColor(
            ThemeUtils.getThemedContext(this, toolbarThemeAttr), iconColor);
    }

    ImageView imageView;

    imageView = (ImageView) findViewById(R.id.play);

    if (imageView != null)
    {
        imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);

    if (imageView != null)
    {
        imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv;

    tv = (TextView) findViewById(R.id.track_title);

    if (tv != null)
    {
        tv.setTextColor(iconColor);
    }

    tv = (TextView) findViewById(R.id.time_current);

    if (tv != null)
    {
        tv.setTextColor(iconColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);

    if (imageView != null)
    {
        imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
}

/**
 * Swaps the progress dialog for the track-info dialog for a live item. It is called with empty
 * stats when the uri matches lastBadHtml. The field updates are posted to the handler so they
 * happen on its thread.
 */
void showTrackInfo(final AudioItem item, final ListenerStats stats)
{
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null)
    {
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String trackInfo = "";

                // Stats that are null, or the same object as ListenerStats.empty() (compared by
                // reference), show only the item's title and an empty stats section.
                if (stats != null
                    && stats != ListenerStats.empty())
                {
                    String newLine = System.getProperty("line.separator");

                    // A non-zero online counts as online.
                    int id = stats.online != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline;

                    if (stats.getSongTitle().length() > 0)
                    {
                        // The stream's current song goes under the station title after a blank
                        // line. Example: title "Jazz Hour" and song "Blue" give "Jazz Hour", two
                        // line separators, then "Blue".
                        trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // The stats block lists, one per line: online or offline status, current and
                    // unique listeners, peak listeners, max listeners and bitrate.
                    trackInfo += getString(id);
                    trackInfo += newLine;
                    trackInfo += getString(R.
                        string.metadata_current_listeners,
                        stats.currentListeners,
                        stats.uniqueListeners);

                    trackInfo += newLine;
                    trackInfo += getString(R.
                        string.metadata_peak_listeners,
                        stats.peakListeners);

                    trackInfo += newLine;
                    trackInfo += getString(R.
                        string.metadata_max_listeners,
                        stats.maxListeners);

                    trackInfo += newLine;
                    trackInfo += getString(R.
                        string.metadata_bitrate,
                        stats.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = trackInfo;

                // Live streams have no tags, so those sections are blanked and onPrepareDialog
                // hides them.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }
}

/**
 * True for any non-null value that differs from lastBadHtml. A null lastBadHtml makes every
 * non-null uri new.
 */
private boolean isNewHtml(String html)
{
    return (html != null && !html.equals(lastBadHtml));
}

// Brings a freshly loaded or expanded playlist in line with the one the audio service is playing
private void syncServicePlaylist(Playlist newPlaylist)
{
    if (audioService != null && newPlaylist != null)
    {
        Playlist playerPlaylist = audioService.getPlaylist();

        if (playerPlaylist != null)
        {
            // When the service already holds the activity's old instance, index matching is
            // skipped and only the state is copied. A different instance must be isSameAs the new
            // playlist, or nothing changes at all.
            if (playerPlaylist != playlist)
            {
                if (playerPlaylist.isSameAs(newPlaylist) == false)
                {
                    return;
                }

                // The service's index is trusted only when it points at the item the service is
                // actually playing. Otherwise that item is looked up in the new playlist, first
                // with indexOf and then by uri. The new playlist adopts the index only if it is
                // valid there.
                int playerIndex = playerPlaylist.getCurrentIndex();

                // Update the current index of the loaded playlist

                if (playerIndex == -1
                    || playerPlaylist.getItem(playerIndex) == null
                    || playerPlaylist.getItem(playerIndex).isSameAs(
                    audioService.getCurrentItem()) == false)
                {
                    AudioItem playerItem = audioService.getCurrentItem();

                    if (playerItem != null)
                    {
                        playerIndex = newPlaylist.indexOf(playerItem);

                        if (playerIndex == -1)
                        {
                            playerIndex = newPlaylist.indexOfUri(playerItem.uri);
                        }
                    }
                    else
                    {
                        playerIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(playerIndex))
                {
                    newPlaylist.setCurrentIndex(playerIndex);
                }
            }

            // The new playlist takes the service's playback state. It is then installed into the
            // service, and also when the service had no playlist.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE_RADIO;
    }
}

private boolean cachedFileExists(String fileName)
{
    // True only with a bound cache service and a non-empty name whose cache path exists on disk.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
}

private static boolean isExternalStorageMounted()
{
    // Writing a sound needs external storage in the MEDIA_MOUNTED state.
    return Environment.MEDIA_MOUNTED
        .equals(Environment.getExternalStorageState());
}

private boolean hasCellularPhone()
{
    TelephonyManager tm =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE blocks the ringtone
    // option and the ringtone action.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
}

/*
 * Inner classes
 */

public class SetRingtoneReceiver
    extends BroadcastReceiver
{
/**
 * Receives both the success and the error result of setting a sound, and changes nothing on screen
 * for either.
 */
@Override
public void onReceive(Context context, Intent intent)
{
    String action = intent.getAction();

    if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action) == true)
    {
        // Do nothing
    }
    else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action) == true)
    {
        // Do nothing
    }
}

}

/**
 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the local one,
 * a failed load starts an expand, and an expand error stops the refresh progress.
 */
public class PlaylistManagerReceiver
    extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent)
{
    String action = intent.getAction();

    if ("com.LanmeVel.Radio178976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
    {
        boolean updateAudioService;

        // The playlist was loaded from disk

        if (audioService != null)
        {
            // This is decided before the playlist is replaced, against the old local one. The
            // service is updated later if it had no playlist or held one isSameAs the old local
            // playlist.
            updateAudioService = audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist) == true;
        }
        else
        {
            updateAudioService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        // The shuffle mode is read before the swap, so the new playlist keeps the mode of the old
        // one or the service's. Repeat is reset to OFF.
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();

        Playlist loadedPlaylist = Radio178976_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            // The service's playlist is reconciled first, then the list is rebuilt, which may
            // auto-start. The loaded playlist is then saved again through the manager.
            syncServicePlaylist(playlist);

            refreshPlaylistView();

            savePlaylist();

            if (updateAudioService == true)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
            }

            updatePlaybackUi();

            // If the service is paused on this playlist, the time label starts blinking, just as
            // the Paused broadcast would have made it.
            if (audioService != null && isPlayingCurrentPlaylist() == true
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }
        }
    }
    else if ("com.LanmeVel.Radio178976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
    {
        // The playlist wasn't loaded, start expanding
        expandPlaylist();
    }
    else if ("com.LanmeVel.Radio178976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
    {
        boolean updateAudioService;

        // The playlist is expanded

        if (audioService != null)
        {
            updateAudioService = audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist) == true;
        }
        else
        {
            updateAudioService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        Playlist.ShuffleMode shuffleMode = getPlaybackMode();

        Playlist loadedPlaylist = Radio178976_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncServicePlaylist(playlist);

            refreshPlaylistView();

            if (updateAudioService == true)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
            }
        }

        // Progress ends after every PLAYLIST_EXPANDED broadcast, even when no playlist was
        // returned.
        hideRefreshProgress();
    }
    else if ("com.LanmeVel.Radio178976.PlaylistManager.broadcast.ERROR".equals(action) == true)
    {
        // An error occurred

        String extra = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");

        if (extra != null)
        {
            // The status extra is the name of a PlaylistStatus constant. Only ERROR_EXPANDING has
            // an effect, which is to stop the refresh progress.
            PlaylistStatus status = PlaylistStatus.valueOf(extra);

            switch (status)
            {
                case ERROR_EXPANDING:
                    hideRefreshProgress();
                    break;

                default:
                    break;
            }
        }
    }
}

}

public class AudioCacheServiceReceiver
    extends BroadcastReceiver
{
@Override
public void onReceive(Context context, Intent intent)
{
}

}

/**
 * Applies AudioService broadcasts to the controls. All of them are ignored unless the service is
 * playing this activity's playlist.
 */
public class AudioServiceReceiver
    extends BroadcastReceiver
{
@Override
public void onReceive(final Context context, final Intent intent)
{
    String action = intent.getAction();

    if (isPlayingCurrentPlaylist() == false)
    {
        return;
    }

    if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action) == true)
    {
        String extra = intent.getStringExtra("com.LanmeVel.extra.STATE");

        intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

        // The STATE extra is the name of a PlaybackState constant and is parsed with valueOf.
        switch (AudioService.PlaybackState.valueOf(extra))
        {
            // Preparing shows the service's title and the pause button, stops any blink and resets
            // the position to 0:00.
            case Preparing:
                if (audioService != null)
                {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                updatePlayPauseButtons(true);

                if (progressBlinker != null && currentTimeView != null)
                {
                    progressBlinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                if (seekBar != null)
                {
                    seekBar.setProgress(0);
                }

                setCurrentTimeText("0:00");
                break;

            case Stopped:
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if (seekBar != null)
                {
                    seekBar.setProgress(0);
                }

                setCurrentTimeText("0:00");

                updatePlayPauseButtons(false);

                if (progressBlinker != null && currentTimeView != null)
                {
                    progressBlinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                // A stop blanks the title unless it already reads no_track.
                if (statusText != null
                    && statusText.equals(getString(
                    R.string.no_track)) == false)
                {
                    setTrackTitle("");
                }
                break;

            case Playing:
                // Playing goes through updatePlaybackUi, which restarts the one-second tick, and
                // stops any blink.
                updatePlaybackUi();
                updatePlayPauseButtons(true);

                if (progressBlinker != null && currentTimeView != null)
                {
                    progressBlinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                break;

            case Paused:
                // Paused shows the play button and starts the time label blinking until the next
                // Preparing, Playing or Stopped broadcast, or onStop.
                updatePlayPauseButtons(false);

                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
                break;

            default:
                break;
        }

        // After any state change the list redraws, so its rows can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
    else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action) == true)
    {
        // A missing SEEK_POSITION extra counts as 0. The label is updated with or without a seek
        // bar.
        int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);

        if (seekBar != null)
        {
            seekBar.setProgress(position);
            setCurrentTimeText(
                TimeFormatter.format(position));
        }
        else
        {
            setCurrentTimeText(
                TimeFormatter.format(position));
        }
    }
    else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action) == true)
    {
        String nowPlayingText =
            intent.getStringExtra(
                "com.LanmeVel.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track. Non-empty text is blanked when the service is stopped and the
        // title does not already read no_track.
        if (nowPlayingText != null && nowPlayingText.length() != 0)
        {
            if (audioService != null
                && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null
                && statusText.equals(getString(
                R.string.no_track)) == false)
            {
                nowPlayingText = "";
            }
        }
        else
        {
            nowPlayingText = getString(R.string.no_track);
        }

        setTrackTitle(nowPlayingText);
    }
    else if ("com.LanmeVel.broadcast.ERROR".equals(action) == true)
    {
        String extra = intent.getStringExtra(
            "com.LanmeVel.extra.ERROR_MESSAGE");

        // The service's error message replaces the title when present.
        if (extra != null)
        {
            setTrackTitle(extra);
        }
    }
}

}

/**
 * Reconciles each playlist item's cache record with the files on disk and with live playback. Its
 * activity field must be set before execute. doInBackground returns whether any record changed,
 * and onPostExecute then redraws the list.
 */
final class CacheSyncTask
    extends AsyncTask
{
Radio178976 activity;

@Override
protected final Object doInBackground(Object[] params)
{
    boolean changed = false;

    if (activity.playlist != null && activity.audioCacheService != null)
    {
        // These two NetworkState checks are taken once per run. Storage availability decides
        // whether a cached file counts, and download permission decides whether queued items
        // start.
        boolean isCacheEnabled = NetworkState.isStorageAvailable();
        boolean isOnline = NetworkState.isDownloadAllowed();

        if (activity.audioService != null)
        {
            boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
            // Outside the current playlist, AudioItem.empty() is used as the current item.
            AudioItem currentItem = (isCurrentPlaylist == true)
                ? activity.audioService.getCurrentItem()
                : AudioItem.empty();

            int count = activity.playlist.size();

            for (int i = 0; i < count && isCancelled() == false; i++)
            {
                AudioItem item = activity.playlist.getItem(i);

                if (item == null)
                {
                    continue;
                }

                String uri = item.uri;

                boolean isCurrentItem = item.isSameAs(currentItem);

                // Check existence of item

                if (activity.audioCacheService.containsItem(uri) == true)
                {
                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                    // A flagged record keeps its flag only while storage is available and its file
                    // exists.
                    if (cacheItem.flagged)
                    {
                        if ((isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)) == false)
                        {
                            activity.audioCacheService.setItemFlag(uri, false);

                            changed = true;
                        }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                        {
                            activity.audioCacheService.setItemFlag(uri, true);
                        }
                        else
                        {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }

                        changed = true;
                    }

                    CacheItem.CacheState cacheState = cacheItem.state;

                    // With downloads allowed, a QUEUED downloadable, non-live item starts
                    // downloading.
                    if (isOnline == true
                        && cacheState == CacheItem.CacheState.QUEUED)
                    {
                        if (item.isDownloadable() && !item.type.isLive())
                        {
                            activity.audioCacheService.downloadFile(item.uri);
                        }
                    }
                    else if ((cacheState == CacheItem.CacheState.PLAYING
                        || cacheState == CacheItem.CacheState.STREAMING)
                        && (isCurrentPlaylist == false
                        || isCurrentItem == false))
                    {
                        activity.audioCacheService.setItemStatus(
                            uri, CacheItem.CacheState.STOPPED);

                        changed = true;
                    }
                }

                // The current item's record follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused.
                if (isCurrentPlaylist == true && isCurrentItem == true)
                {
                    if (activity.audioService.isPlaying())
                    {
                        if (activity.audioService.isStreaming())
                        {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                        }

                        changed = true;
                    }
                    else if (activity.audioService.isPaused())
                    {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                        changed = true;
                    }
                }
            }
        }
        else
        {
            // No audio service, just check existence of all cache items

            int count = activity.playlist.size();

            for (int i = 0; i < count && isCancelled() == false; i++)
            {
                AudioItem item = activity.playlist.getItem(i);

                if (item == null)
                {
                    continue;
                }

                String uri = item.uri;

                if (activity.audioCacheService.containsItem(uri) == true)
                {
                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                    if (cacheItem.flagged)
                    {
                        if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                        {
                            continue;
                        }

                        activity.audioCacheService.setItemFlag(uri, false);
                    }
                    else
                    {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                        {
                            continue;
                        }

                        if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                        {
                            activity.audioCacheService.setItemFlag(uri, true);
                        }
                        else
                        {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                    }

                    changed = true;
                }
            }
        }
    }

    return changed;
}

@Override
protected final void onCancelled()
{
}

@Override
protected final void onPostExecute(Object result)
{
    // The Boolean from doInBackground is unboxed here. The list redraws only for an uncancelled
    // run that changed something and when a RecyclerView exists.
    boolean changed = (Boolean) result;

    if (isCancelled() == false && changed == true && activity.recyclerView != null)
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
