/*
 * Drives a radio-style audio screen: it builds a playlist from resource arrays or asks
 * Radio178971_PlaylistManager to load or expand one, shows it in a RecyclerView through
 * PlaylistAdapter, and forwards play, pause, stop, skip and mode changes to AudioService as
 * intents. Most methods read two pieces of shared state: the playlist field and the bound
 * audioService. Playlist loads come back asynchronously through PlaylistManagerReceiver, which
 * swaps in the new playlist and re-syncs it with the service. onStart binds the service and
 * registers three local broadcast receivers. onStop saves the playlist, unbinds, unregisters the
 * receivers and stops UI timers. Context-menu actions add track info lookups, sharing, cache
 * control, and setting a track as ringtone, notification or alarm sound after a permission flow.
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
 * PlaylistAdapter calls back into onItemClick and onCreateItemContextMenu, and the player control
 * buttons route their taps to onClick, so user input from the list and the controls ends up in
 * this class.
 */
public class Radio178971 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // static members
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // request codes
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * Together with the ringtone code above, these codes serve two roles: requestStoragePermission
     * passes them to the permission request and switches on them when permission is already held,
     * and onRequestPermissionsResult switches on them to pick the RingtoneManager type (ringtone
     * 1, notification 2, alarm 3).
     */
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the stored ringtone request, and it stays apart from
     * the storage codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // dialog ids
    private static final int IDD_TRACK_INFO = 2;
    /**
     * Managed dialog ids: the retrieve id shows a spinner while onPrepareDialog starts a lookup,
     * and the track-info id shows the finished result; both go through showDialog, onCreateDialog
     * and onPrepareDialog.
     */
    private static final int IDD_RETRIEVE_TRACK_INFO = 3;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context menu entries carry the action in their group id and the track index in their item
     * id, so onContextItemSelected reads item.getItemId() as the row and switches on
     * item.getGroupId().
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Cache-related groups handled in onContextItemSelected: download then play, download only,
     * cancel a download, play a streaming or cached copy, pause or stop the current track, reset
     * saved progress, and delete the cached file.
     */
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CACHE_STOP = 13;
    private static final int GROUP_STREAMING_TRACK = 14;
    private static final int GROUP_CACHED_TRACK = 15;
    private static final int GROUP_TRACK_PAUSE = 16;
    private static final int GROUP_TRACK_STOP = 17;
    private static final int GROUP_TRACK_PROGRESS = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    private static boolean firstLaunch = true;

    // permission request state
    private int pendingPermissionAction = -1;
    private int pendingPermissionType = -1;

    // player type
    private PlayerType playerMode = PlayerType.STREAM;

    // toast
    private Toast toast = null;

    // current track text
    private String statusText;

    // theme accent color
    private int accentColor = -536870913, swatchColor, toolbarColor = -536870913;

    // play action buttons
    private ImageButton playButton, pauseButton, stopButton;

    // seekbar update
    private SeekBar seekBar;
    /**
     * Cached view lookups. onStop sets trackTitleView and seekBar back to null, and playTrack
     * clears trackTitleView so that updateNowPlaying fetches the title again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; playback paths
     * check it for null because it is absent until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives; bindPending is set as soon as bindService
     * is called. onStart uses both to avoid binding twice, and onStop unbinds when either is set,
     * because a bind that has not yet connected still has to be released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // audio cache service
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection when the cache service connects. While it is null, the cache actions
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    // config
    // - ringtone
    private boolean ringtoneAllowed = false;
    // - notification sound
    private boolean notificationAllowed = false;
    // - alarm sound
    private boolean alarmAllowed = false;
    // - share
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; otherwise
     * the item is removed. The allowed flags above gate the matching context menu entries and
     * their handlers.
     */
    private boolean shareInMenu = true;

    // playlist
    private Playlist playlist;
    /**
     * Set on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it by starting track 0 when nothing else is playing, then clears
     * it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state so a rotation does not restart it. -1 means none, and the value is reset to -1
     * after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It enables
     * the load, save and status checks in onCreate, onRestart and onStop, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefreshAction;

    // progress state
    private boolean progressWhenReady;
    /**
     * progressWhenReady records that refresh progress was requested before the menu existed, and
     * labelBlinkOn is the next visibility the blinker applies to the time label.
     */
    private boolean labelBlinkOn = false;

    // track info
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is in progress; non-null means a lookup has started or is waiting to
     * start in onPrepareDialog. It is saved as a parcelable so onCreate can tell that a lookup was
     * interrupted and ask for a fresh playlist load.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * Texts shown by the track info dialog, kept in fields so onPrepareDialog can refill the view
     * after recreation; they are saved and restored with instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Compared against a live item's URI by isNewBadHtml: while they match, the remote statistics
     * lookup is skipped and the dialog shows empty stats. It is volatile so a write from another
     * thread is seen here, and it is saved with instance state.
     */
    volatile String lastBadHtml;

    /**
     * infoTask is the running track info lookup; the progress dialog's cancel handler and
     * onDestroy cancel it.
     */
    private BackgroundTask infoLoadTask;
    TrackInfoTask infoTask;

    /**
     * Index passed to AppUtils.getStationName when a share message has no track text.
     */
    int defaultTrackIndex = -1;

    /**
     * Created with the activity, so it posts to the thread that built the activity; lookup results
     * use it to update dialogs and fields on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set up in onCreate; the layout manager supplies the first fully visible row that
     * saveListPosition stores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // menu items
    private MenuItem refreshMenuItem;
    /**
     * refreshMenuItem is the menu's refresh entry when needRefreshAction kept it, otherwise null.
     * retainingInstance is true between onRetainCustomNonConfigurationInstance and the next
     * onPause.
     */
    private boolean retainingInstance;

    // receivers
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a start registers a single instance of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    //broadcast manager
    private LocalBroadcastManager broadcastManager;

    // cache syncing
    private CacheSyncTask cacheSyncTask;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ignores null or empty text. The Toast is created on first use with an empty string, and
     * later calls replace its text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; if the
     * service is unavailable, the device is assumed to have telephony. The result hides the
     * ringtone menu entry and blocks setting a ringtone on devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Uses isSameAs instead of identity, so a reloaded playlist with the same content still counts
     * as the one the service is playing. It is false while unbound or before a playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Preferences file named from the package prefix plus AudioActivity, holding PLAYLIST_MODE and
     * REPEAT_MODE; the list position uses this activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.LanmeVel." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode from the local playlist first, then from the bound service, and
     * otherwise defaults to SEQUENTIAL, so it works before either exists.
     */
    private Playlist.ShuffleMode getPlaybackModeState() {
        Playlist.ShuffleMode playbackMode = null;

        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // use live playback instance state
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Scrolls to the saved listIndex, or to 0 when nothing was saved; refreshList calls it after
     * setting the adapter.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when no row is fully visible
     * (NO_POSITION), plus the playlist's playback state name and current index. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // remember player state
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant, so this returns true; from that
     * version on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.System.canWrite(this)) {
                // user has not yet granted us permission
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only and other states count
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks up the time label lazily and does nothing when the layout lacks it.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives even when the title view
     * is not present yet.
     */
    private void setTrackTitle(String text) {
        // save for later if view not loaded yet
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The mode is written to both the local playlist and the service's playlist, which may be
     * separate objects, then persisted as PLAYLIST_MODE. Menu callers pass a null description and
     * change the mode silently; the toolbar toggle passes a message and gets a toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Same pattern as setPlaybackMode, except that the service goes through its own setRepeatMode
     * and the name is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178971_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchMatchColor, int swatchDarkColor) {
        // -1 means the palette offered no match: the controls bar keeps its color, but the toolbar
        // theme is still applied so the icons get the default accent.
        if (swatchMatchColor != -1) {
            // save swatch color
            swatchColor = swatchMatchColor;
            // set the matching color
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(swatchDarkColor);
    }

    private void applyToolbarTheme(int swatchDarkColor) {
        // With -1, the accent is the text color of the toolbar theme style; if that attribute does
        // not resolve, accentColor keeps its previous value. toolbarColor is then derived from the
        // accent through ThemeUtils.getSecondaryColor.
        if (swatchDarkColor == -1) {
            // get default accent color
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                swatchDarkColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
                accentColor = swatchDarkColor;
            }
        } else {
            // get accent color from palette
            accentColor = swatchDarkColor;
        }
        toolbarColor = accentColor;
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleResId), accentColor);
        }

        // set it
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in a fixed order, and each failure shows its own long toast: storage mounted,
     * playlist present, index valid with an item, item not a live stream, and telephony present
     * when the type is a ringtone. When all pass, the item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService, whose outcome comes back as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // cannot be set as live stream ringtone
                        CharSequence text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // cannot be set as ringtone without a telephony service
                        CharSequence text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    CharSequence text = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                CharSequence text = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value; the callers in this class pass only the three types matched here.
     */
    private String getRingtoneTypeName(int type) {
        int typeResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                typeResId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeResId = R.string.ringtone;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    /**
     * The local current index is set first, so the list highlight moves even without a service.
     * Playback needs both the adapter's item and a service reference. Clearing trackTitleView
     * matters because updateNowPlaying writes the title only when that view is null. If the
     * service is not yet bound, the same play intent is used to bind, and onServiceConnected
     * updates the display.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assigned in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // 3 is the player type value this class uses in every place it sets playerType or the
            // PLAYER_TYPE extra.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Exactly one of play and pause stays visible. The flag is narrowed with
     * isPlayingThisPlaylist. For example, if the service is playing another list, true becomes
     * false, play shows and pause hides.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is published through the
     * manager's static setter before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178971.PlaylistManager.action.SAVE", null, this, Radio178971_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178971_playlist.json");
        Radio178971_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and afterwards only handed the new playlist, then the scroll
     * position is restored. Auto-play needs both a playlist and a service: a requested track wins
     * over the start-up flag, and either plays only when the service is stopped or is paused on a
     * different playlist. For example, if the service is paused on this same playlist, nothing
     * starts. If the service is not bound yet, onServiceConnected repeats this check.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio178971));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (!thisPlaylist))) {
                    // play requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (!thisPlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist. Callers pass 0 or 86,400,000 ms (one day)
     * as the maximum cache age, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.LanmeVel.Radio178971.PlaylistManager.action.LOAD", null, this, Radio178971_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178971_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Registers a playlist shell with the same id, modes and owner as the internal build in
     * onCreate but no tracks. It passes the four resource array ids so the manager can fill the
     * shell, and asks the manager to save afterwards. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio178971_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178971/radio_playlist_46";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackModeState();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio178971_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178971_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178971_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178971_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178971_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178971_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Fixed switches for this screen: no artwork, time and now-playing labels present, service
     * auto-play off, and repeat OFF by default. isAutoPlayEnabled feeds audioService.setAutoPlay,
     * and getDefaultRepeatMode is applied to each loaded or expanded playlist.
     */
    private static boolean hasArtwork() {
        return false;
    }

    private static boolean hasTimeLabel() {
        return true;
    }

    private static boolean hasNowPlayingLabel() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Binding callback used by both onStart and playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            hasTimeLabel();
            // Refreshes the title, time and buttons as soon as the service is available.
            // bindPending is left set here; onStop resets both flags.
            updateNowPlaying();
            // check blinker (in case service was recreated)
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist with the same content, the
            // activity adopts the service's object so both share one current index and mode, and
            // the adapter is pointed at it. A service without tracks receives the activity's
            // playlist instead. A non-empty service playlist with different content is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // replace local playlist with service playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        // make sure adapter isn't holding a reference to old one
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no playlist loaded in new instance:  load the playlist from activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A requested track plays here without checking the service state and clears both
                // flags. The start-up flag plays track 0 only when the service is stopped or
                // paused on another playlist, as in refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && (!thisPlaylist))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect, the service switches to the shared audio_cache.dat cache first, then
            // loads this screen's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178971_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnect clears the bound flag and the info load task reference; audioCacheService
            // keeps its last value.
            cacheServiceBound = false;
            infoLoadTask = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Alternates the time label between visible and invisible on each tick and does nothing until
     * currentTimeView has been looked up; it runs while playback is paused.
     */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelBlinkOn ? View.VISIBLE : View.INVISIBLE);
                labelBlinkOn = !labelBlinkOn;
            }
        }
    });

    private void startBlinking() {
        if (labelBlinker != null) {
            labelBlinker.start();
        }
    }

    /**
     * Stops the timer and forces the label visible so it cannot stay hidden mid-blink. Nothing
     * happens while the time view is unknown.
     */
    private void stopBlinking() {
        if (labelBlinker != null && currentTimeView != null) {
            labelBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looked up lazily, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service is on this playlist. The title is written only when
     * trackTitleView is null, which is the case after playTrack or onStop cleared it. A position
     * of -1 shows 0:00. While playing, any queued tick is removed before a new one is posted a
     * second later, so repeated calls do not stack tickers.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                String currentTime = "0:00";
                setTimeText(currentTime);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ticks once a second while the service plays and stops rescheduling itself once playback
     * pauses or stops. With a seek bar it updates the bar and the label; without one, only the
     * label. A position of -1 shows 0:00, and the bar receives -1, which a SeekBar clamps to its
     * minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String currentTime = formatTime(pos);
                        setTimeText(currentTime);
                    } else {
                        seekBar.setProgress(pos);
                        String currentTime = "0:00";
                        setTimeText(currentTime);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                hasTimeLabel();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    String currentTime = formatTime(pos);
                    setTimeText(currentTime);
                } else {
                    String currentTime = "0:00";
                    setTimeText(currentTime);
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds a share line from the item's tags: album, artist and year go in parentheses, joined
     * by commas, with empty ones skipped, and remote items also get their URI after a space.
     * Example: title Song, album A, empty artist, year 1999 and remote uri u give "Song (A, 1999)
     * u". Without a title, the URI alone is used. The result is wrapped in the listening_to
     * format.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            String uri = item.uri;
            if (trackTitle != null && trackTitle.length() > 0) {
                title = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (uri != null && uri.length() > 0) {
                // no ID3 tag
                title = item.uri;
            }
        }
        // An empty title gives an empty result, so callers can fall back to the station name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * True when the cache service is bound, the name is non-empty, and a file exists at the
     * service's cache path for that name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping its playing track in place. Callers have
     * already stored newPlaylist in the playlist field, so index recovery runs only when the
     * service holds a different object, and it returns early if that object's content differs. The
     * service's own index is trusted only if it still points at the service's current item;
     * otherwise indexOf, then indexOfUri, locate that item. Example: after a re-sort the item sits
     * at 5, so 5 becomes current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // have same items, but position may have changed (sorting or shuffle change)
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1
                            || servicePlaylist.getItem(newTrackIndex) == null
                            || !servicePlaylist.getItem(newTrackIndex).isSameAs(audioService.getCurrentItem())) {
                        // try by similar item
                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                        if (servicePlaylistItem != null) {
                            newTrackIndex = newPlaylist.indexOf(servicePlaylistItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(servicePlaylistItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // finish updating setting
                    if (pendingPermissionAction != -1 && pendingPermissionType != -1) {
                        requestStoragePermission(pendingPermissionAction, pendingPermissionType);
                    }
                } else {
                    pendingPermissionAction = -1;
                    pendingPermissionType = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The action and track are stored first because the dialog and the permission callback need
     * them later. If storage permission is already granted, the ringtone is set at once and the
     * pending state cleared. Otherwise the request is made directly, or after a confirmation
     * dialog when a rationale should be shown. The requestCode doubles as the permission request
     * code so onRequestPermissionsResult can tell the three sound types apart.
     */
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        pendingPermissionAction = requestCode;
        pendingPermissionType = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // inform user and request if OK
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog wires this one listener to both buttons, so
                                // the which value decides: only the positive button continues.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio178971.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionAction);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // cancel action
                                        pendingPermissionAction = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionAction = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes other than the three ringtone codes fall through and only clear the
            // pending state.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_STORAGE_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_STORAGE_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // clear pending
            pendingPermissionAction = -1;
            pendingPermissionType = -1;
        }
    }


    /**
     * Shows a confirmation first. The positive button opens the system write-settings screen for
     * this package, and onActivityResult picks the request up when that screen returns; negative
     * or cancel drop the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingPermissionAction = requestCode;
        pendingPermissionType = trackIndex;
        // inform user and request if OK
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // start the system screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // cancel action
                                pendingPermissionAction = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel action
                        pendingPermissionAction = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Play pushes this playlist to the service and starts at its current index, or at 0 without a
     * playlist. Pause and stop only send the service's action. Previous and next go to the service
     * when it is playing this playlist; otherwise they move the local selection and refresh the
     * list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // start playing
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // let service to continue
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // update new track selection
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String missingPlaylistText = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, missingPlaylistText, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // let service to continue
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // update new track selection
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String missingPlaylistText = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, missingPlaylistText, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // toggle
                Playlist.ShuffleMode mode = getPlaybackModeState();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,  getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // toggle
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
                        : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. The current mode comes
                // from the local playlist, else from the service's playlist, else OFF; for
                // example, a service-only ALL_TRACKS becomes OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,  getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the controls stub is inflated before the buttons are looked up, the
        // RecyclerView and layout manager exist before refreshList can run, and saved state is
        // read before the playlist load is chosen.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio178971_activity_title);
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null) {
            int stubResId = R.layout.radio_controls;
            int playerResId = View.NO_ID;
            playerStub.setLayoutResource(stubResId);
            playerStub.setInflatedId(playerResId);
            // The inflated controls get no id; if inflation yields nothing, the stub is hidden.
            View playerView = playerStub.inflate();
            if (playerView == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // set actions
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // check restorable values
        boolean hasPendingItem = false;
        // Restores the dialog, lookup, title and permission state written by onSaveInstanceState;
        // hasPendingItem records whether a track info lookup was interrupted.
        if (savedInstanceState != null) {
            // check if showing track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingItem = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // restore status text (may get overriden when service broadcasts new state)
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            pendingPermissionAction = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingPermissionType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        // get requested track
        boolean startFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The requested track is honored only on a fresh start; after recreation it is -1, so
            // a rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 auto-plays only on a fresh launch that was not opened from the playback
        // notification.
        if (savedInstanceState == null && !startFromNotification) {
            // auto start first track
            autoPlayOnStart = true;
        }

        // create playlist
        if (!Radio178971_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved JSON with
            // the refresh action enabled, while a plain one is built straight from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio178971_track_types,
                    R.array.Radio178971_track_files);
            if (playlistExpandable) {
                // external playlist
                needRefreshAction = true;
                // An open or interrupted track info dialog asks for maximum age 0; otherwise saved
                // data up to one day old is accepted.
                loadPlaylist((showingTrackInfo || hasPendingItem) ? 0L : 86400000L);
            } else {
                // internal playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178971/radio_playlist_46";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
                        R.array.Radio178971_track_files,
                        R.array.Radio178971_track_titles,
                        R.array.Radio178971_track_descriptions,
                        R.array.Radio178971_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaybackModeState();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy. A fresh instance derives the expandable flags from
            // resources, while a recreated one keeps the restored values; an expansion in progress
            // shows the refresh progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio178971_track_types,
                        R.array.Radio178971_track_files);
            }
            if (Radio178971_PlaylistManager.isExpanding(this)) {
                // old playlist
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ads
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // track default rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Default theme colors apply until a palette swatch arrives in onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // update share item
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove share item
            menu.removeItem(R.id.share);
        }

        // conditional menu items
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.goto_current_track: {
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            }
            case R.id.share: {
                // launch chooser
                Intent intent = null;
                String message = "";

                // see if playing
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getCurrentTitle();
                    if (titleText != null) {
                        if (titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, titleText);
                        }
                    }
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem !=  null && shareItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // stopped: format message
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // use default
                    message = getString(R.string.listening_to, AppUtils.getStationName(this, defaultTrackIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.refresh: {
                // save current list position
                saveListPosition();
                // saveListPosition just ran, so refreshList can restore this scroll once the
                // expanded list arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(trackIndex);
                        if (menuItem != null) {
                            // The lookup starts in onPrepareDialog, which reads pendingItem when
                            // the progress dialog is shown.
                            pendingItem = menuItem;
                            showDialog(IDD_RETRIEVE_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        // Without the write-settings grant, that grant is requested first, and
                        // onActivityResult then continues with the storage permission for the same
                        // track.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, trackIndex);
                        } else {
                            // will try again if user grants
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex);
                        } else {
                            // will try again if user grants
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_STORAGE_ALARM, trackIndex);
                        } else {
                            // will try again if user grants
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                case GROUP_SHARE: {
                    if (shareAllowed) {
                        // launch chooser
                        Intent intent = null;

                        // get item title
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                // format message
                                String message = describeItem(shareItem);
                                if (message.length() == 0) {
                                    // use default
                                    message = getString(R.string.listening_to, AppUtils.getStationName(this, defaultTrackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                // should not happen
                                String missingTrackText = getString(R.string.error_could_not_get_selected_item);
                                Toast toast = Toast.makeText(this, missingTrackText, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            String missingTrackText = getString(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this, missingTrackText, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case GROUP_CACHE_AND_PLAY: {
                    // live streams cannot be cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Fresh request codes from RequestCodes.next keep both PendingIntents
                            // distinct from earlier ones.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio178971_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio178971_PlaylistManager.createLoadIntent(this, "Radio178971_playlist.json");
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent starts the service with the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    // start direct
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                CharSequence errorText = getString(R.string.error_unable_to_start_audio_service);
                                Toast errorToast = Toast.makeText(this, errorText, Toast.LENGTH_LONG);
                                errorToast.show();
                            }
                        }
                    }
                    break;
                }
                case GROUP_CACHE: {
                    // live streams cannot be cached
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case GROUP_CACHE_STOP: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case GROUP_STREAMING_TRACK:
                case GROUP_CACHED_TRACK: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_TRACK_PAUSE: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSameAs(servicePlaylist);
                        isPlaying = isPlaying && playlist.isCurrentIndex(trackIndex);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case GROUP_TRACK_STOP: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaying = playlist.isSameAs(servicePlaylist);
                        isPlaying = isPlaying && playlist.isCurrentIndex(trackIndex);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case GROUP_TRACK_PROGRESS: {
                    // Resets the row's saved progress to 0, stopping playback first if the row is
                    // the service's current track on this playlist. The list is refreshed when
                    // either path ran.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        isPlaying = playlist.isSameAs(servicePlaylist);
                        isPlaying = isPlaying && playlist.isCurrentIndex(trackIndex);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            isPlaying = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            isPlaying = true;
                        }
                        if (isPlaying) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case IDD_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(android.R.string.ok, onClickListener);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(onCancelListener);
                dialog = builder.create();
                break;
            }
            case IDD_RETRIEVE_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(IDD_RETRIEVE_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Shows the refresh progress in the menu item's action view when the menu exists; otherwise
     * sets progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshItem() {
        boolean startTimer = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startTimer = false;
        }
        progressWhenReady = startTimer;
    }

    /**
     * Collapses the progress view and clears any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Both buttons share positiveListener, so that listener has to check which button was pressed;
     * the cancel listener covers back or a tap outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == IDD_TRACK_INFO) {
            // dialog's view may be recreated
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the description has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == IDD_RETRIEVE_TRACK_INFO) {
            // need to launch info task
            final AudioItem item = pendingItem;
            // Showing the progress dialog starts the lookup for pendingItem. A live item queries
            // listener statistics with RemoteInfoTask unless its URI equals lastBadHtml, in which
            // case the dialog opens with empty stats. An asset is read from a file descriptor, and
            // anything else is read as a stream by URI.
            if (item != null) {
                if (item.type.isLive()) {
                    // live streams report listener statistics
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        DownloadResultListener listener = new DownloadResultListener(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingItem = item;
                // Dialog updates are posted to mainHandler so they run on the activity's thread.
                // An empty tag title falls back to the item's own title, and the description comes
                // from the item.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        infoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(IDD_RETRIEVE_TRACK_INFO);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(IDD_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String resourceId = item.uri;
                        String folder = playlist.folder;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + resourceId : resourceId;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(IDD_RETRIEVE_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(IDD_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, the progress dialog is removed and no lookup starts.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(IDD_RETRIEVE_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = html != null && (!html.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Called by the lookup helpers with the statistics: clears the pending lookup at once and
     * posts the dialog switch to the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(IDD_RETRIEVE_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(IDD_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Called by the track info helpers: the finished lookup is no longer pending.
    void cancelProgressTask() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * With real statistics, the title gains the current song after a blank line, and the
     * statistics text lists online state, current and unique listeners, peak, maximum and bitrate,
     * one per line. Without them, that text is empty and its section hides. Artist, album and year
     * are blanked so those sections hide. Example: title Radio X with song Tune gives Radio X, two
     * line separators, then Tune.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String trackInfoText;
        // Empty stats are recognized by a reference comparison with ListenerStats.empty(), as well
        // as by null.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoText = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoText = "";
        }
        trackInfoShoutcast = trackInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // dialog's view may be recreated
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PermissionRequestCode", pendingPermissionAction);
        outState.putInt("PendingRingtoneTrack", pendingPermissionType);

        // save transient UI titles
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // clear pending
        pendingPermissionAction = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad layout once the delayed load fires.
        AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioServiceReceiver.AUDIO_SERVICE_PLAYSTATE_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.AUDIO_SERVICE_POSITION_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.AUDIO_SERVICE_TRACK_CHANGED);
            intentFilter.addAction(AudioServiceReceiver.AUDIO_SERVICE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // check playlist cache status
            AdManager.resume();
            PlaylistStatus cacheStatus = Radio178971_PlaylistManager.readStatus(this);
            if (cacheStatus == PlaylistStatus.EXPANDED) {
                // refresh possibly new tracks
                expandPlaylist();
            } else if (cacheStatus == PlaylistStatus.SAVED) {
                // force load
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // save current state
            if (!Radio178971_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is needed for a pending bind too, because bindService was already called.
        if (serviceBound || bindPending) {
            this.unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (labelBlinker != null) {
            labelBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results broadcast by the playlist manager service, registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // intent actions
        public static final String ACTION_PLAYLIST_LOADED =
                "com.LanmeVel.Radio178971.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_SAVED =
                "com.LanmeVel.Radio178971.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ACTION_PLAYLIST_NOT_LOADED =
                "com.LanmeVel.Radio178971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_EXPANDED =
                "com.LanmeVel.Radio178971.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_PLAYLIST_ERROR =
                "com.LanmeVel.Radio178971.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlaying is computed before the playlist field is replaced, so it compares the
            // service against the old playlist, and a service with no playlist also counts. The
            // shuffle mode is read from the old playlist too, while repeat resets to the default
            // OFF. After syncing and refreshing, the loaded list is saved again and pushed to the
            // service when isPlaying held.
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // if service is currently playing replacement playlist, don't start over
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playbackMode = getPlaybackModeState();
                Playlist loadedPlaylist = Radio178971_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);
                    // repopulate adapter items and update any selection/highlighting
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasArtwork();
                    hasTimeLabel();
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources through
                // expansion.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // if service is currently playing replacement playlist, don't start over
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Same steps as a load, but nothing is saved here because expandPlaylist asked the
                // manager to save after expanding; the refresh progress ends either way.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playbackMode = getPlaybackModeState();
                // retrieve expanded playlist
                Playlist expandedPlaylist = Radio178971_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshItem();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // nothing to do
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws for a name
                // that is not a constant; only ERROR_EXPANDING has an effect, ending the refresh
                // progress.
                String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus reason = PlaylistStatus.valueOf(status);
                    switch (reason) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * Receives the two ringtone service outcomes registered in onStart; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playback updates from AudioService, ignored unless the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // intent actions
        public static final String AUDIO_SERVICE_PLAYSTATE_CHANGED =
                "com.LanmeVel.broadcast.STATE_CHANGED";
        public static final String AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED =
                "com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String AUDIO_SERVICE_POSITION_CHANGED =
                "com.LanmeVel.broadcast.POSITION_CHANGED";
        public static final String AUDIO_SERVICE_TRACK_CHANGED =
                "com.LanmeVel.broadcast.TRACK_CHANGED";
        public static final String AUDIO_SERVICE_ERROR =
                "com.LanmeVel.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts if this audio URI set is not current
                return;
            }
            String errorMessage = null;
            if (AUDIO_SERVICE_PLAYSTATE_CHANGED.equals(action)) {
                // respond to various playback state
                String stateText = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf. Preparing shows pause and resets progress
                // at once. Stopped resets progress and clears the title unless it shows no_track.
                // Playing restarts the progress ticker through updateNowPlaying, and Paused shows
                // play and blinks the time label. The list is then refreshed so row highlighting
                // follows the state.
                AudioService.PlaybackState stateCode = AudioService.PlaybackState.valueOf(stateText);
                switch (stateCode) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // reset progress bar when starting
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String preparingText = "0:00";
                        setTimeText(preparingText);
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // only clear title text if not showing message
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        hasArtwork();
                        hasTimeLabel();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_SERVICE_POSITION_CHANGED.equals(action)) {
                // Position updates go to the seek bar when present, and to the time label in both
                // cases.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentPosition = formatTime(seekPosition);
                    setTimeText(currentPosition);
                } else {
                    hasTimeLabel();
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    String currentPositionText = formatTime(seekPosition);
                    setTimeText(currentPositionText);
                }
            } else if (AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                hasNowPlayingLabel();
                // changed for live streaming track update
                String nowPlaying = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows no_track. Non-empty text that arrives while the
                // service is stopped clears the title, unless the title already shows no_track (or
                // is unset), in which case the new text is shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    errorMessage = nowPlaying;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // stopping can send last title, but needs to clear it
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            errorMessage = "";
                        }
                    }
                } else {
                    // blank title
                    errorMessage = getString(R.string.no_track);
                }
                setTrackTitle(errorMessage);
            } else if (AUDIO_SERVICE_TRACK_CHANGED.equals(action)) {
                // nothing to do
            } else if (AUDIO_SERVICE_ERROR.equals(action)) {
                // An error message replaces the track title; a missing message leaves it
                // unchanged.
                errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache index with files on disk and with playback, off the UI thread. The
     * radio field must point at the activity before execute, since each step reads the playlist
     * and services through it. Cancellation is checked before each item, and onPostExecute
     * refreshes the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio178971 radio;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = radio.playlist;
            Boolean isModified = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // isHigh comes from NetworkState.isStorageAvailable; when it is false, every
                // flagged or downloaded item is treated as missing its file. onWifi gates the
                // start of queued downloads.
                boolean isHigh = NetworkState.isStorageAvailable();
                boolean onWifi = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isPlayingList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            return isModified;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // A flagged item whose file is gone is unflagged; a downloaded item is
                            // flagged when its file exists and reset to NONE when it does not.
                            if (radio.audioCacheService.containsItem(fileUri)) {
                                // in case of external changes (file deletion, cache deletion, configuration change)
                                CacheItem cacheItem = radio.audioCacheService.getItem(fileUri);
                                if (cacheItem.flagged) {
                                    // check if flagged as permanent cache, but missing its file
                                    boolean isCached = (isHigh && radio.isCacheFilePresent(cacheItem.fileName));
                                    if (!isCached) {
                                        // mark not cached in cache
                                        radio.audioCacheService.setItemFlag(fileUri, false);
                                        isModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (isHigh && radio.isCacheFilePresent(cacheItem.fileName));
                                    if (isCached) {
                                        // mark permanent in cache
                                        radio.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        // data removed, mark as not cached
                                        radio.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    isModified = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items start downloading once downloads are allowed,
                                // unless they are live or not downloadable. Items still marked
                                // playing or streaming become STOPPED when they are no longer the
                                // service's current track.
                                if (onWifi && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        // item has been queued, need to start downloading
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingList || !isCurrentItem)  {
                                        // was playing, but that track is no longer current
                                        radio.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        isModified = true;
                                    }
                                }
                            }
                            // check current no matter status in cache index
                            if (isPlayingList && isCurrentItem) {
                                CacheItem.CacheState cacheStatus;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    cacheStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    // track is no longer active
                                    continue;
                                }
                                radio.audioCacheService.setItemStatus(fileUri, cacheStatus);
                                isModified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and entries needing no change
                    // skip marking the result as modified.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            return isModified;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (radio.audioCacheService.containsItem(fileUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(fileUri);
                                if (cacheItem.flagged) {
                                    boolean isCached = (isHigh && radio.isCacheFilePresent(cacheItem.fileName));
                                    if (!isCached) {
                                        // mark not cached in cache
                                        radio.audioCacheService.setItemFlag(fileUri, false);
                                    } else {
                                        // no change needed
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (isHigh && radio.isCacheFilePresent(cacheItem.fileName));
                                    if (isCached) {
                                        // mark permanent in cache
                                        radio.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        // data removed, mark as not cached
                                        radio.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                isModified = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                // playlist wants cache, but cache is not ready yet
                AudioCacheService service = radio.audioCacheService;
            }
            return isModified;
        }

        @Override
        protected void onPostExecute(Boolean isModified) {
            if (!isCancelled()) {
                if (isModified) {
                    // refresh list
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Lowercases the analytics type label, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
}
