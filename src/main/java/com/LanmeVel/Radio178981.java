/*
 * Runs a radio screen that shows a playlist in a RecyclerView and controls playback by sending
 * Intents to a bound AudioService, while a bound AudioCacheService keeps per-track download state.
 * onCreate either builds the playlist from resource arrays or asks Radio178981_PlaylistManager to
 * load or expand it. The manager answers with local broadcasts that replace the shared playlist
 * field, hand it to the audio service and refresh the list. onStart binds the audio service and
 * registers the receivers, and onStop unbinds and unregisters them, so service state reaches the
 * screen only between those two calls. Context-menu and options-menu handlers route ringtone,
 * share, track-info, download and transport actions, and any pending permission request is kept in
 * two fields that survive recreation through the saved instance state.
 */
package com.LanmeVel;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio178981 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them: 2 is the track info dialog and 3 is the indeterminate "getting track info" progress
     * dialog.
     */
    private static final int MSG_SHOW_TRACK_INFO = 2;
    private static final int MSG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The playlist this screen lists and plays. Playlist broadcasts replace it, and it is compared
     * with the service's playlist through isSameAs rather than by reference, because the service
     * may hold an equal but separate instance.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on first use and then reused by showToast, so a new message replaces the text of the
     * visible toast instead of queueing a second one.
     */
    private Toast toast = null;

    /**
     * Views found lazily with findViewById. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so they are looked up again later.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * The list of tracks. Its adapter is created by updateTrackList, and the layout manager is
     * also used to save and restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It is null until onCreateOptionsMenu runs and also
     * when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the playlist can be expanded, and decides whether the refresh item stays in the
     * options menu.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of the service
     * connection or updateTrackList runs first with a playlist and a service consumes it once,
     * then resets it.
     */
    private boolean startupAutoPlay;
    private boolean retainingInstance;
    /**
     * Remembers a refresh that started before the menu existed, so onCreateOptionsMenu can expand
     * the refresh action when it builds the menu.
     */
    private boolean startProgressWhenReady;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index taken from the launch Intent's "AutoPlayTrack" extra on a fresh start, where -1
     * means none. It takes precedence over startupAutoPlay and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Flipped on each blinker tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. showTrackInfo posts through it so the dialog
     * work runs there even when the info tasks call back from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Starting values, replaced by applyToolbarColor in onCreate and whenever a toolbar swatch
     * arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * The display rotation recorded at the end of onCreate, with -1 until then.
     */
    private int lastRotation = -1;
    /**
     * String resource for the station name, resolved once in onCreate. It is used as the share
     * text when nothing better is available.
     */
    int stationNameRes = -1;

    /**
     * Cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The running track-info fetch. The progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog renders them,
     * and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A URI that isNewHtml treats as already seen. A live item whose URI equals it gets the dialog
     * with empty stats instead of a remote fetch. It is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * knows a fetch was in progress and restarts it when the progress dialog is prepared again.
     */
    AudioItem pendingInfoItem;
    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * Feature switches. The three sound flags gate both the context-menu entries and the handlers
     * in onContextItemSelected, shareEnabled gates the per-track share entry, and
     * optionsShareEnabled keeps or removes the share item in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundTask pendingLoader;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set and clears both, so the next onStart binds again.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * Receives the audio service from the binder and reconciles it with this screen's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder keeps the service in a reference whose get() can return null, which is
            // why every later use checks audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refresh the title, time and buttons first. If this playlist is loaded but paused,
            // resume the blinking time display that onStop turned off.
            updateNowPlaying();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // When the service has no tracks, it adopts this playlist without starting
                // playback.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Idle means the service is stopped, or paused on a different playlist. For
                // example, if it is paused on this playlist, idle is false and no auto-play
                // happens, so the listener's paused position is kept.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit auto-play track wins over the startup default of track 0. Both flags
                // are reset even when the service was busy, so auto-play is tried only once.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                } else {
                    if (startupAutoPlay) {
                        if (idle) {
                            playTrack(0);
                        }
                        startupAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    private AudioCacheService audioCacheService;
    /**
     * Receives the cache service. Once bound, it selects the shared audio cache file and then
     * loads this screen's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178981_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Runs on each blinker tick while playback is paused, and toggles the time label. stopBlinking
     * and onStop make the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the playback position once per second. It reposts itself only while the service
     * reports playing, so the chain ends by itself after a pause or a stop, and updateNowPlaying
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The seek bar path and the label-only path differ only in the view used to repost. A
            // position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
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
     * Builds the share text. Example: title "Song", album "A", no artist and year "1999" give
     * "Song (A, 1999)". With a web URL, the URL follows after a space. Without a title, only the
     * URL is used. The result is wrapped in the listening_to string, or is empty when there is
     * nothing to describe.
     */
    private String describeItem(final AudioItem item) {
        // Stays empty when the item is null or has neither a title nor a URI. The caller then
        // falls back to the station name.
        String description = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear) {
                    description = itemTitle + " (";

                    // Album, artist and year are joined with ", " in that fixed order. For
                    // example, artist "B" with year "2001" and no album give "Song (B, 2001)".
                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = itemTitle;
                }

                // Only remote items get their URI appended, so local and asset tracks never expose
                // a file path in the share text.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the chosen track as a ringtone (1), notification sound (2) or alarm (3). The type also
     * serves as the permission request code, so onRequestPermissionsResult can map it back. The
     * type and track are stored first, because the permission answer arrives later in a separate
     * callback.
     */
    private void checkPermissionThenSet(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the confirm dialog is shown first. OK starts
            // the real request with the stored type as its code, while Cancel, another button or
            // dismissing the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio178981.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending pair is
            // cleared, because no callback will follow.
            switch (type) {
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * -1 in both fields means no request is pending. They are saved in onSaveInstanceState and
     * restored in onCreate, so a request survives recreation while the system screen is in front.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Used when the app may not change system settings. It explains why, then opens the system
     * "manage write settings" screen for this package with request code 50. onActivityResult
     * resumes the flow from there if the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;

        // The same listener serves both buttons. Only OK leaves the pending pair in place for
        // onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the "which" argument. Back
     * or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog yesNoDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        yesNoDialog.show();
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state. It is not a check that audio is currently sounding.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the result is always
     * true there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, and
     * onContextItemSelected reads both back. Invalid indexes get no menu items at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone radio, matching the
            // check in setSoundFromTrack.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178981_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        // A swatch value of -1 means none arrived, so the controls bar keeps its background. The
        // title colour is applied in either case, and -1 there also selects the theme colour.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTitleColor);
    }

    /**
     * Text and icon tint for the controls bar. A value of -1 falls back to the text colour of the
     * theme's toolbar_theme. The secondary colour is derived from the primary one when that theme
     * attribute resolves, and otherwise equals it.
     */
    private void applyToolbarColor(int titleColorRgb) {
        if (titleColorRgb == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = titleColorRgb;
        }

        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so only the icon shape takes the colour.
        // The title and time text take the same colour.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index gives an
     * item, and the item is not a live stream. A ringtone also needs a phone radio, while
     * notification and alarm sounds do not. Once all pass, the work goes to SetRingtoneService
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromTrack(final int index, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be saved as a sound, so the toast names which kind of
                    // sound failed, using getSoundTypeLabel.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (hasCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three sound types.
     */
    private String getSoundTypeLabel(final int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only devices that report
     * PHONE_TYPE_NONE are treated as lacking one.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Starts a track through the service. The index is set on the playlist, but the item is read
     * from the adapter, so the index must be valid in the adapter's list. Nothing is sent when no
     * item is found or the service is not connected.
     */
    private void playTrack(final int index) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The play Intent goes through startService so the service keeps running after
                // this screen unbinds. TRACK_INDEX tells it which entry to play.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying look it up again and write
                // the new track's title, because it writes the title only when that field is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, and stores it under PLAYLIST_MODE with a synchronous commit. A toast appears only
     * for a non-empty message, so the menu callers pass null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        Playlist audioPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: this screen's playlist, then the service's shuffle mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * The service gets the mode through its setter and this playlist through its field. The mode
     * is stored as REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing. The single reused toast changes its text and is shown
     * again.
     */
    private void showToast(final String message) {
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
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles. For example, 86400000 ms accepts a file up to 24 hours old,
     * and 0 is also passed by onCreate.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.LanmeVel.Radio178981.PlaylistManager.action.LOAD", null, this, Radio178981_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178981_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * Intent starts, because the Intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.LanmeVel.Radio178981.PlaylistManager.action.SAVE", null, this, Radio178981_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178981_playlist.json");
        Radio178981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the service already plays it.
     */
    private void setCurrentPlaylistInline(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist
        // yet, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The remap is needed only when the service holds a different instance. If that
                // instance is not the same playlist as the new one, the service is left untouched.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item now
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI. For example, if the playing stream moved from entry
                    // 3 to entry 5, the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || servicePlaylist.getItem(index) == null || !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state keeps the list showing a paused or playing marker
                // after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Static and given the activity explicitly so CacheSyncTask can call it. A cache file counts
     * only when the cache service is bound, the name is non-empty and the file exists on disk.
     */
    private static boolean isCachedFile(Radio178981 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The blinker may have stopped in its hidden phase, so the time label is forced visible again.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it. The time label reads 0:00 even when there is no
     * seek bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant is now in place, the stored request continues through the storage-permission step.
        // Otherwise the pending pair is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                        checkPermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes by checkPermissionThenSet. A
        // denied permission sets nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every answer, granted or not, so a later answer cannot
        // reuse an old track index.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with the service's playback state. It returns a Boolean telling whether any record
     * changed. The activity field must be assigned before execute, because doInBackground reads
     * the playlist, the services and isCachedFile through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Radio178981 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            AudioItem currentItem;
            String itemUrl;

            // Without a cache service nothing is reconciled and the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean online = NetworkState.isStorageAvailable();
                boolean onCellular = NetworkState.isDownloadAllowed();
                // With a service, records are also matched against what the service is playing.
                // Without one, only the flag and download records are checked in the loop further
                // down.
                if (activity.audioService != null) {
                    boolean thisPlaylistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is loaded, the current item is AudioItem.empty() and
                    // thisPlaylistLoaded is false. That skips the status block at the end of the
                    // loop for every entry.
                    if (thisPlaylistLoaded) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int lastIndex = activity.playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel end the loop early.
                    for (int index = 0; (index < lastIndex) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            itemUrl = item.uri;
                            boolean itemIsCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                CacheItem.CacheState cacheState;
                                // A flagged record loses its flag when isStorageAvailable reports
                                // false or its cache file no longer exists.
                                if (cacheItem.flagged) {
                                    if (!online || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    // An unflagged record marked DOWNLOADED is flagged when its
                                    // file is present and storage is available. Otherwise it falls
                                    // back to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (online && isCachedFile(activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // A queued record starts downloading only when isDownloadAllowed
                                // is true and the item is downloadable and not live.
                                if (onCellular && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!thisPlaylistLoaded || !itemIsCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while paused. A stopped service changes nothing here.
                            if (thisPlaylistLoaded && itemIsCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int lastIndex = activity.playlist.size();
                    for (int index = 0; (index < lastIndex) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            itemUrl = item.uri;
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.flagged) {
                                    if (!online || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (online && isCachedFile(activity, cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(itemUrl, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it.
            Boolean result = dataChanged;
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and a record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Null is never new. Any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(final String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Finishes a track-info request and may be called off the main thread, since the dialog work
     * is posted to the handler. The task and pending item are cleared first, so a later
     * instance-state save does not ask for the fetch again.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is created fresh
                    // and its prepare step runs again the next time it is shown.
                    removeDialog(MSG_GETTING_TRACK_INFO);
                    String rtnTint;
                    // With listener stats, the title gets the stream's song title after a blank
                    // line. The stats block has one line each for online status, current and
                    // unique listeners, peak, maximum and bitrate, joined by the platform line
                    // separator.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String cr = System.getProperty("line.separator");
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + cr + cr + stats.getSongTitle() : item.title;
                        rtnTint = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + cr +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + cr +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + cr +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        rtnTint = "";
                    }
                    trackInfoShoutcast = rtnTint;
                    // Artist, album and year are cleared, which hides those rows in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top. Only a restored dialog reuses the saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(MSG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * If the menu is not built yet, the request is remembered so onCreateOptionsMenu can start the
     * spinner.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu rebuilt later does not start a spinner that
     * was already finished.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to expand the track list from the four resource arrays and save
     * the result. The manager answers with PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178981.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio178981_PlaylistManager.class);
        // The built playlist goes to the manager through its static setter. Its id ends up as this
        // class's name, because that is assigned after the fixed id. It keeps the current shuffle
        // mode and has repeat set to OFF.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178981/radio_playlist_52";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Playlist currentPlaylist = builder.build();
        Radio178981_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178981_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178981_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178981_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178981_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178981_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later calls. It then
     * restores the saved scroll position and tries any pending auto-play.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio178981));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist;
            // Auto-play runs here only while the service is preparing, or paused on a different
            // playlist. Either way the request is consumed.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || ((audioService.isPaused() && !samePlaylist))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                startupAutoPlay = false;
            } else if (startupAutoPlay) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || ((audioService.isPaused() && !samePlaylist))) {
                    playTrack(0);
                }

                startupAutoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences. When a playlist exists, its playback state and current index are stored
     * too.
     */
    private void saveListPosition() {
        SharedPreferences prefs;

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Only the list index is restored. The stored player state and track are written but not read
     * back here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Looks up the label again if it was cleared. A missing label is skipped without an error.
     */
    private void setTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String title) {
        // Stored even when the view is missing, so the text can be saved in onSaveInstanceState
        // and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the display only when the service holds this playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // The title is written only when the title view was cleared, by onStop or
                    // playTrack. The title view is set again in setTrackTitle, so repeated
                    // refreshes leave the title alone.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && (currentTimeView != null)) {
                        // Removing any queued updater before posting keeps a single
                        // once-per-second chain running.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Play and pause swap visibility. Pause shows only while playing this playlist, and play shows
     * in every other case.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean playlistPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up views, restores saved state, then loads or builds the playlist. Only the saved
     * fields are restored here; the services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio178981_activity_title);

        // music_controls starts as a ViewStub, which is filled with the radio controls layout.
        // NO_ID lets the inflated layout keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain the recycler, because it is used without a null check. A fixed
        // size lets RecyclerView skip a relayout when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameRes == -1) {
            stationNameRes = AppUtils.getStationNameRes(this);
        }

        boolean trackInfoPending;
        // Restores the track info fields and the pending permission pair. A saved pending item
        // also counts as track info being in progress, which affects how old a loaded playlist may
        // be below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            pendingPermissionRequest = bundle.getInt("PermissionRequestCode", -1);
            pendingPermissionTrack = bundle.getInt("PendingRingtoneTrack", -1);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Auto-play comes from the launch Intent only on a fresh start. A recreated activity
            // never replays it.
            autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        startupAutoPlay = (bundle == null) && !fromNotification;

        // When the manager is not already loading, an expandable playlist is requested from saved
        // JSON. The limit is 86400000 ms (24 hours), or 0 when track info is showing or pending. A
        // fixed playlist is built from resources at once.
        if (!Radio178981_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio178981_track_types, R.array.Radio178981_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178981/radio_playlist_52";
                // The resource arrays give files, titles, descriptions and types in that order.
                // The id is replaced by this class's name before build.
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio178981_track_files,
                        R.array.Radio178981_track_titles,
                        R.array.Radio178981_track_descriptions,
                        R.array.Radio178981_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateTrackList();
            }
        } else {
            // A load is already running, so its broadcast will bring the playlist. On a fresh
            // start only the expandable flags are worked out, and the spinner starts if the
            // manager is expanding.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio178981_track_types, R.array.Radio178981_track_files);
            }
            if (Radio178981_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust music playback while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme's toolbar text colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem optionsShare;
        MenuInflater menuInflater = getMenuInflater();

        // The share item is pinned to the action bar with its icon when sharing is enabled, and
        // removed otherwise.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (optionsShareEnabled) {
            optionsShare = menu.findItem(R.id.share);
            if (optionsShare != null) {
                optionsShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (optionsShare != null) {
                    optionsShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    optionsShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a request remembered by
        // startRefreshing starts its spinner now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu, with false passed as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action, as set by
        // onCreateItemContextMenu. An id of -1 does not refer to a track and goes to the base
        // class.
        int index = item.getItemId();
        int type = item.getGroupId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (type) {
            case 1:
                // The sound actions run only when enabled. When the app may write settings, the
                // flow goes straight to the storage-permission step. Otherwise the user is sent to
                // the system settings screen first.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                // Shares a text/plain message built by describeItem. If that is empty, "listening
                // to" plus the station name is sent instead.
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

            // Only records the item and shows the progress dialog. The fetch itself starts in
            // onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(MSG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads a track and plays it when done. The play request is packed into a
            // PendingIntent for AudioService, which carries the track index, player type 3, the
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // PendingIntents with equal Intents and the same code would be shared.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178981_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio178981_PlaylistManager.createLoadIntent(this, "Radio178981_playlist.json");
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // When bound, the cache service is called directly. Otherwise a
                            // DOWNLOAD Intent carries the same URI and auto-play request, with
                            // AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloads without auto-play. Live and non-downloadable items are ignored.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service. It has no Intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the track, like a row click.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track, so other rows cannot halt the playback.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    // Resets the saved progress to 0. If the row is the current track of this
                    // playlist, the service is stopped first. The list is redrawn only when
                    // something changed.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (playlistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached copy, directly when the cache service is bound, otherwise
                // through a DELETE Intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(final View view) {
        Intent intent;
        int playlistIndex;

        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the service this playlist and starts the current index, or 0 when
                    // there is no playlist. Nothing happens before the service connects.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        if (playlist != null) {
                            playlistIndex = playlist.getCurrentIndex();
                        } else {
                            playlistIndex = 0;
                        }
                        intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlistIndex);
                        intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);

                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // While the service plays this playlist, prev and next go to the service.
                    // Otherwise only the local current index moves and the list is redrawn,
                    // without starting playback.
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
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
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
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
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlayOrder's answer,
                    // and shows a toast.
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The current mode comes from this playlist, then the service's playlist, then
                    // OFF. Each click moves one step through OFF, ONE_TRACK, ALL_TRACKS and back
                    // to OFF.
                    Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode
                            : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                            : Playlist.RepeatMode.OFF;

                    switch (currentMode) {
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
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result lets the base class handle the item too. The two shuffle items always
        // return false, and the repeat items return false when there is no playlist.
        boolean processed = true;
        String message;
        Playlist.RepeatMode mode;
        String title;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                message = "";
                // While the service has a track, its title is used unless it is empty or equals
                // the no_track text. A remote item's URI is appended after it. Otherwise the
                // playlist's current item is described.
                if ((audioService != null) && audioService.hasTrack()) {
                    title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the message falls back to "listening to" plus the
                // station name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so updateTrackList can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog
        // fills them each time they are shown.
        Dialog dialog;

        switch (id) {
            case MSG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view. OK and cancel both
                // clear showingTrackInfo so the dialog is not restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;

            case MSG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and clears the pending item, so
                // the fetch does not restart after recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(MSG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Handles preparing a dialog to be displayed.
     * @param id Identifies the dialog that needs to be prepared.
     * @param dialog the dialog resource to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView view;
        View priorLine;
        View nextLine;

        switch (id) {
            case MSG_SHOW_TRACK_INFO:
                // Filled only while showingTrackInfo is set. A missing title shows the
                // track_has_no_title text.
                if (showingTrackInfo && (trackInfoView != null)) {
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // The artist, album, year, listener and description sections share one
                    // pattern. Each has a heading, a divider line and a text view, and all three
                    // are hidden when the value is null or empty.
                    priorLine = trackInfoView.findViewById(R.id.artist_heading);
                    nextLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    priorLine = trackInfoView.findViewById(R.id.album_heading);
                    nextLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    priorLine = trackInfoView.findViewById(R.id.year_heading);
                    nextLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    priorLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    nextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    priorLine = trackInfoView.findViewById(R.id.description_heading);
                    nextLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.VISIBLE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the restored
                                // offset can be applied to measured content.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (priorLine != null) {
                            priorLine.setVisibility(View.GONE);
                        }
                        if (nextLine != null) {
                            nextLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case MSG_GETTING_TRACK_INFO:
                // Each time the progress dialog is prepared, the fetch for the pending item
                // starts, including after recreation with a saved pending item.
                final AudioItem infoItem = pendingInfoItem;
                if (infoItem != null) {
                    // A live item gets a remote listener-info fetch, unless its URI equals
                    // lastBadHtml. In that case the dialog opens at once with empty stats.
                    if (infoItem.type.isLive()) {
                        if (isNewHtml(infoItem.uri)) {
                            pendingInfoItem = infoItem;

                            RemoteInfoTask task = new RemoteInfoTask(new Radio178981TrackInfoResultCallback(this, infoItem));

                            trackInfoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, ListenerStats.empty());
                        }
                    } else {
                        pendingInfoItem = infoItem;

                        TrackInfoTask.Listener callback = new Radio178981TrackInfoLoadCallback(this, infoItem);

                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                        if (infoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = infoItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                // Get the file as a file descriptor so we can process it
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the info dialog still opens with
                                // the item's own title and description. The pending fields are cleared first so the saved
                                // state does not ask for the fetch again.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio178981ShowTrackInfoRunnable(this, infoItem));
                                }
                            }
                        } else {
                            // Other non-live items are read from their URI by a StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // No pending item means nothing to fetch, so the spinner is removed on the
                    // next pass of the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(MSG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter;

        // Re-read on every start, so a preference changed elsewhere is picked up.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The START Intent carries player type 3. BIND_AUTO_CREATE creates the service if needed,
        // and the result arrives in audioServiceConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start with the local broadcast manager and
        // unregistered in onStop, so it receives broadcasts only while the screen is visible.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.LanmeVel.Radio178981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows any state the service already had before the connection callback arrives.
        updateNowPlaying();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless a save is already in progress.
        if (playlistExpandable && !Radio178981_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stopping cancels the cache pass, so it cannot post a list refresh while the screen is
        // stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested. Both flags are reset so that onStart binds again.
        if (serviceBinding || serviceBound) {
            // Unbinds whenever a bind was requested. Both flags are reset so that onStart binds
            // again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Both possible views are cleared of queued position updates, because progressUpdater
        // reposts on either one.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped so they are looked up again after the next start. Any
        // spinner is stopped, and startRefreshing will ask again when needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resume ads and reload here. The manager's saved status decides
        // the step: EXPANDED expands again, and SAVED reloads a file up to 86400000 ms (24 hours)
        // old.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio178981_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so onCreate or updateTrackList can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried through a configuration change. onPause resets
        // the flag.
        this.retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the service reference dropped, so no later callback
        // reaches this activity through them.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // These keys match the ones onCreate reads. The pending item is stored only when present,
        // and its presence alone tells onCreate that track info was in progress.
        if (pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putInt("PermissionRequestCode", pendingPermissionRequest);
        state.putInt("PendingRingtoneTrack", pendingPermissionTrack);
        state.putString("StatusText", statusText);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * This method is called when the receiver is receiving a broadcast Intent.
         *
         * @param context the context object provided to the
         *                <code>BroadcastReceiver</code> class when <code>onReceive()</code>
         *                is called.
         * @param intent  the <code>Intent</code> that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LanmeVel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles broadcasts from the playlist manager for the load, expand, save and error steps.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * This method is called when the receiver is receiving a broadcast Intent.
         *
         * @param context the context object provided to the
         *                <code>BroadcastReceiver</code> class when <code>onReceive()</code>
         *                is called.
         * @param intent  the <code>Intent</code> that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeVel.Radio178981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playlistsAreSame;

                // Worked out before the field is replaced, so it compares the service's playlist
                // with the old one. It is also true when the service has no playlist, and false
                // when there is no service.
                playlistsAreSame = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(Radio178981.this.playlist)));

                // Repeat is reset to OFF. The shuffle mode is read before the field changes, so
                // the user's current choice carries over to the loaded list.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlayOrder();

                playlist = Radio178981_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio178981.this.playlist = playlist;
                    Radio178981.this.playlist.repeatMode = repeatMode;
                    Radio178981.this.playlist.shuffleMode = shuffleMode;
                    // The service is reconciled first, so it keeps its current track. Then the
                    // list is redrawn and the playlist saved back.
                    Radio178981.this.setCurrentPlaylistInline(Radio178981.this.playlist);

                    updateTrackList();
                    savePlaylist();

                    if (playlistsAreSame) {
                        audioService.setPlaylist(Radio178981.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A loaded playlist that the service has paused gets the blinking time display
                    // again.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.LanmeVel.Radio178981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is expanded from resources instead.
                expandPlaylist();

            } else if ("com.LanmeVel.Radio178981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsAreSame;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist playlist;

                // Mirrors the loaded case but skips the save, since the expand request already
                // asked the manager to save.
                playlistsAreSame = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(Radio178981.this.playlist)));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlayOrder();

                playlist = Radio178981_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio178981.this.playlist = playlist;
                    Radio178981.this.playlist.repeatMode = repeatMode;
                    Radio178981.this.playlist.shuffleMode = shuffleMode;
                    Radio178981.this.setCurrentPlaylistInline(Radio178981.this.playlist);

                    updateTrackList();

                    if (playlistsAreSame) {
                        audioService.setPlaylist(Radio178981.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshing();

            } else if ("com.LanmeVel.Radio178981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved

            } else if ("com.LanmeVel.Radio178981.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status;

                // The status is a PlaylistStatus name. valueOf throws on any other name, and only
                // ERROR_EXPANDING stops the spinner.
                status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;

                    playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshing();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * This method is called when the receiver is receiving a broadcast Intent.
         *
         * @param context the context object provided to the
         *                <code>BroadcastReceiver</code> class when <code>onReceive()</code>
         *                is called.
         * @param intent  the <code>Intent</code> that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the audio service. Every broadcast is ignored unless the
     * service holds this playlist, so updates about another screen's playlist do not reach these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcast Intent handler.
         * @param context the context provided to the broadcast receiver.
         * @param intent the Intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String playbackState;
            String extra;
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter;

                    playbackState = intent.getStringExtra("com.LanmeVel.extra.STATE");
                    intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                    switch (state) {
                        // Playing refreshes the display and stops blinking, and Paused starts
                        // blinking. Stopped resets progress and clears a real title. Preparing
                        // shows the new title with the pause button and resets the time to 0:00.
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;


                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;


                        default:
                            break;
                    }

                    // The list is redrawn after every state change so each row can show its play
                    // marker.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;

                    // Both branches read SEEK_POSITION, which defaults to 0. Only the first also
                    // moves the seek bar.
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    extra = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, incoming text is
                    // blanked when a real title is showing, so the title stays cleared after a
                    // stop.
                    if ((extra != null) && (extra.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                extra = "";
                            }
                        }
                    } else {
                        extra = getString(R.string.no_track);
                    }
                    setTrackTitle(extra);

                } else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title. A null message leaves the title as it
                    // is.
                    extra = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        setTrackTitle(extra); // error message
                    }
                }
            }
        }
    }

}
