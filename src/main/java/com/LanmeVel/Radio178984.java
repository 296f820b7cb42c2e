/*
 * Drives a radio playlist screen: it builds the playlist from resource arrays or gets it from a
 * separate playlist manager service, lists it in a RecyclerView, and controls an AudioService that
 * is bound in onStart and released in onStop. Broadcasts from the manager and the audio service
 * replace the playlist and update the buttons, title, elapsed time and blink state. A playlist
 * counts as current only while isSameAs matches the service's playlist, and most UI updates check
 * that first. Setting a system sound needs write-settings access, then storage permission;
 * pendingRequestCode and pendingTrackType carry the request across dialogs, results and
 * recreation.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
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
 * Serves as its own listener three ways: view clicks for the transport buttons and the shuffle and
 * repeat indicators, row clicks from the playlist adapter, and context menu creation for a row.
 */
public class Radio178984 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu categories
    private final static int MENU_GROUP_SET_RINGTONE = 1;
    private final static int MENU_GROUP_SET_NOTIFICATION = 2;
    private final static int MENU_GROUP_SET_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    /**
     * Each group id is both the menu group passed to menu.add and the case key in
     * onContextItemSelected, while the item id carries the row position, so one switch on
     * getGroupId picks the action and getItemId gives the track.
     */
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_KEEP_OFFLINE = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_RESUME = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESET = 18;
    private final static int MENU_GROUP_DELETE_CACHE = 19;

    // Permission request codes
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION = 2;
    private final static int REQUEST_SET_ALARM = 3;
    /**
     * The three REQUEST_SET_* codes are used as permission request codes, as values of
     * pendingRequestCode and as switch keys in onRequestPermissionsResult. REQUEST_WRITE_SETTINGS
     * is only an activity-result code for the system write-settings screen, and its value stays
     * apart from the others so the two kinds of result are not confused.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: showDialog builds them once through onCreateDialog,
     * onPrepareDialog refills them on each show, and removeDialog discards the getting-info dialog
     * so it is rebuilt next time.
     */
    private final static int DIALOG_GETTING_INFO = 3;

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra whenever this screen
     * hands a playlist or a play request to the service.
     */
    private final static int PLAYER_TYPE_RADIO = 3;

    /**
     * Intent extra holding a track index to start at; it is read only when the activity is created
     * without saved state.
     */
    private final static String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private final static String KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Whether the context menu offers setting a track as ringtone, notification or alarm sound, and sharing it
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Only sharing is enabled; the ringtone, notification and alarm entries are added to the
     * context menu, and acted on, only when their flags are true.
     */
    private boolean shareAllowed = true;
    private int secondaryColor;
    private String statusText;

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time; onStop unbinds when either this flag or serviceBound is set and then
     * clears both.
     */
    private boolean bindRequested = false;

    /**
     * Null until onServiceConnected runs and reset to null in onDestroy, so every use is guarded
     * by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private StreamInfoTask metadataTask;
    private CacheTask cacheTask;

    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; saved with the instance state and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, saved and restored with the instance
     * state, and rendered by onPrepareDialog; an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_INFO is shown, saved as a
     * parcelable so the fetch can restart after recreation, and cleared when the result is shown
     * or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against item URIs by isNewHtml; volatile so a value written on another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track arrays describe a playlist the manager service can expand; it decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared after the
     * first autoplay attempt so refreshes and reconnects do not restart playback.
     */
    private boolean autoPlayOnLoad;
    private boolean resumed;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can expand it once refreshItem is found.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh action stays in the options menu at all; it is removed when false.
     */
    private boolean refreshNeeded;

    boolean showingTrackInfo;

    // Player resources
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Minus one means the station name resource has not been looked up yet; onCreate resolves it
     * through AppUtils.
     */
    int stationNameRes = -1;
    /**
     * Minus one means no permission flow is pending. pendingTrackType holds the track index passed
     * to requestRingtonePermission or requestWriteSettings, not a sound type.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of stacking another
     * toast.
     */
    private Toast toast = null;
    /**
     * Initial text colours; applyThemeColor replaces both, from the toolbar swatch or the theme,
     * once onCreate runs.
     */
    private int textColor = -536870913;
    private int textColorSecondary = -536870913;
    private boolean shareAllowedDefault = true;

    private boolean blinkVisible = false;

    /**
     * Created with the thread that constructs the activity, so runnables posted from task
     * callbacks run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Index from the KEY_AUTO_PLAY_TRACK extra, or minus one; consumed by whichever of
     * onServiceConnected or refreshList can act on it first.
     */
    private int autoPlayTrack = -1;

    /**
     * On binding, either the service's playlist is adopted (when it is the same list) or the local
     * one is given to the service (when the service has none or an empty one). Then, if the service
     * is stopped or paused on another playlist, a track asked for by the intent is played; failing
     * that, track 0 is played if autoPlayOnLoad is set. Both flags are cleared so a later
     * refreshList does not start playback a second time.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference's get() may yield null, which is why audioService is checked before
            // each use below.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Run before any playlist change so the title, time and buttons reflect whatever the
            // service is already doing.
            updateProgress();

            // A service left paused on this playlist gets its blinking elapsed time back after
            // rebinding.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a different, non-empty playlist, neither branch hands it
                // the local one, so another screen's playback is not replaced just by binding.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's playlist so the current index and state are kept
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack holds the index from the KEY_AUTO_PLAY_TRACK extra, or -1 when
                // none was given. The return means the first-track autoplay below never runs once
                // an explicit track was requested.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                // idle is true when the service is stopped, or paused on a different playlist;
                // while it plays, or is paused on this list, nothing new is started. For example,
                // paused on this playlist with autoPlayTrack 3 gives no playback, yet both
                // autoplay values are still cleared.
                if (autoPlayTrack >= 0) {
                    // If track passed via intent then play it
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                    return;
                }

                if (autoPlayOnLoad) {
                    // If no track passed via intent, then play the first one
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and then this screen's own cache file is
            // loaded, in that order.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Radio178984_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, marking the paused
     * state; stopBlinking and onStop leave the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself once per second only while the service reports it is playing, so it stops
     * by itself on pause or stop. It posts through the seek bar when there is one, else through
     * the time view; onStop removes callbacks from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of minus one means no position is known, so the time shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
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
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text. With a title the form is "Title (Artist, Album, Year)", with
     * empty parts left out. For example title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Without a title the URL alone is used, and with neither an empty string is returned.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // Remote items also get their URI appended after a space; for example title
                // "Song", artist "A" and a remote URI give "Song (A)" followed by the URI.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                trackLabel = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }

        int id = R.string.listening_to;
        // The label is wrapped in the listening_to format string; an empty label gives an empty
        // result so callers can fall back to the station name.
        return trackLabel.length() > 0 ? getString(id, trackLabel) : "";
    }

    /**
     * Records the request first so the rationale dialog, the permission callback and a recreation
     * can all resume it. If storage permission is already granted, the sound is set at once and
     * the pending values are cleared; otherwise the system request or a rationale dialog is shown
     * and onRequestPermissionsResult finishes the work.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean needPermission = ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;

        if (needPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so the button id decides: OK
                        // asks for permission using the stored code, and Cancel drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Radio178984.this, new String[]{permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch drops the pending request
                // just as Cancel does.
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                };

                showConfirmDialog(message, positiveCallback, cancelCallback);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager sound type; any other code sets nothing
            // but still clears the pending state below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge as the allowed age
     * in milliseconds. onCreate passes a day, or zero while track info is shown or being fetched.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.LanmeVel.Radio178984.PlaylistManager.action.LOAD", null, this, Radio178984_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178984_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task and pending item at once, so a save of the instance state no longer records
     * a fetch in progress, then posts the dialog work to the handler. With stats, the title gains
     * the song title after a blank line and a multi-line listener summary is built; without them
     * only the item title is used.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so DIALOG_GETTING_INFO
                    // is built afresh the next time it is shown.
                    removeDialog(DIALOG_GETTING_INFO);

                    // Stats are used only when present and not the same object that
                    // ListenerStats.empty() returns.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String onlineStatus = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast = onlineStatus + newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                        getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for this dialog.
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

    // In PlaylistManagerActivity
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Sets the shuffle mode on both the local and the service playlist, since they may be
        // different objects, and stores its name under PLAYLIST_MODE in the shared preferences.
        // The toast appears only for a non-empty message, so options menu calls that pass null
        // stay silent.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before this method
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told through setRepeatMode, while the local playlist has its field set
        // directly; the mode name is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okButtonCallback, DialogInterface.OnCancelListener cancelCallback) {
        // Both buttons get the same click listener, which tells them apart by the button id; the
        // cancel listener covers back presses and outside touches.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okButtonCallback).setNegativeButton(android.R.string.cancel, okButtonCallback).setOnCancelListener(cancelCallback).create().show();
    }

    private void updatePlayControls(boolean isPlaying) {
        // The pause button shows only when the service is playing this screen's playlist; playing
        // another playlist shows the play button. For example, isPlaying true with a different
        // service playlist gives play VISIBLE and pause GONE.
        boolean playingCurrent = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playingCurrent ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrent ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCacheFileAvailable(String path) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // cache path exists.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    private boolean isNewHtml(String html) {
        // Null counts as not new; any other URI is new unless it equals lastBadHtml.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The screen's result comes back in onActivityResult under REQUEST_WRITE_SETTINGS,
     * which retries requestRingtonePermission with the stored code and track.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        };

        showConfirmDialog(message, positiveCallback, cancelCallback);
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object that isSameAs the new list, the current index
        // is carried over: the old index is kept if its item still matches the service's current
        // item; otherwise the item is looked up in the new list, first as an item and then by URI.
        // If the service holds an unrelated playlist, the method returns without changing the
        // service.
        if ((audioService != null) && (newPlaylist != null)) {
            // Compare the current index of the previous playlist with the current index of the audioService
            Playlist previous = audioService.getPlaylist();
            if (previous != null) {
                if (previous != playlist) {
                    if (!previous.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = previous.getCurrentIndex();
                    // For example, with an old index of 2 while the service plays an item at
                    // position 4 of the new list, the item check fails, indexOf returns 4 and 4
                    // becomes the new current index.
                    if ((index == -1) || previous.getItem(index) == null || !previous.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        // The index doesn't match the playing track, so look the track up in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of minus one, or one out of range, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied into the new list even when the service
                // already held the local playlist object.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; the single toast is created lazily and only has its
        // text replaced afterwards.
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
     * Minus one means no explicit colour, so the toolbar theme's text colour is used; if the theme
     * attribute resolves to zero, the previous textColor field is kept. The secondary colour is
     * derived from the chosen colour, and the play, pause and stop icons and the title and time
     * texts are tinted.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        this.textColorSecondary = this.textColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.textColorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in a fixed order, each failure giving its own toast: external storage mounted,
     * playlist present, valid index, not a live stream, and for ringtones a telephony-capable
     * device. Only then is SetRingtoneService started with the item, the playlist folder and the
     * sound type; its result comes back as a broadcast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        String typeName = getSoundName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String time) {
        // The view is looked up lazily and cached; it stays null and the text is dropped if the
        // layout has no time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The item is taken from the adapter, so the index refers to adapter rows; without an adapter,
     * an item or a service nothing plays, though the local current index has already moved.
     * titleView is nulled so the next updateProgress refreshes the title. When not yet bound, the
     * play intent itself is used to bind, and updateProgress then runs from onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            String PLAY = audioService.getPlayAction();
            Intent playIntent = new Intent(PLAY, null, this, audioService.getClass());
            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateProgress();
        }
    }

    private void setTitleText(String message) {
        // statusText is kept so it can be saved in the instance state and restored in onCreate.
        statusText = message;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private String getSoundName(int soundType) {
        int nameId;

        // Only the three RingtoneManager types are mapped; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameId);
    }

    private static String getEventName() {
        String eventName = "Radio";
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Builds a playlist carrying only identity and modes (id, automatic source, current shuffle
     * mode, repeat OFF, owner class) and hands it to the manager through its static setter before
     * starting the service. The intent names the four resource arrays to expand from and asks for
     * a save afterwards; the result arrives as PLAYLIST_EXPANDED. The refresh spinner shows until
     * then.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.LanmeVel.Radio178984.PlaylistManager.action.EXPAND", null, context, Radio178984_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178984/radio_playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio178984_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178984_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178984_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178984_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178984_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178984_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * The adapter is created on the first call and afterwards only given the new playlist.
     * Autoplay here starts only when the service is preparing, or paused on another playlist; an
     * explicit autoPlayTrack takes precedence over track 0. autoPlayOnLoad is cleared only when
     * both the playlist and the service exist, so a call made before binding leaves the autoplay
     * for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio178984));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistRegistered = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isPlaylistRegistered)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    return;
                }

                boolean isPlaylistRegistered = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isPlaylistRegistered)) {
                    playTrack(0);
                }
            }

            autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences holding PLAYLIST_MODE and REPEAT_MODE; scroll data goes instead to
        // the activity's own getPreferences file.
        return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // Falls back from the local playlist to the service's shuffle mode and then to
            // SEQUENTIAL; the stored PLAYLIST_MODE preference is not read here.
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

    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Position saved by saveScroll, defaulting to the top row.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScroll() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example while the list is
            // empty, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = (index != RecyclerView.NO_POSITION) ? index : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Playback state and current index are saved too, but only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The view is made visible again because the timer may stop during an invisible phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M no special permission is needed, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as telephony-capable; PHONE_TYPE_NONE marks a
        // device without a phone radio.
        return telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshItem() {
        // With no menu item yet, the request is remembered so onCreateOptionsMenu can expand the
        // spinner later.
        refreshPending = refreshItem == null;

        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }

        // Clearing the flag keeps a later onCreateOptionsMenu from showing the spinner again.
        refreshPending = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only while the service plays this screen's playlist. The title is fetched only when
     * titleView is null, which playTrack and onStop force. The updater is removed before it is
     * posted so repeated calls leave only one pending update.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE service
     * starts; the manager reports with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Context context = this;
        Intent intent = new Intent("com.LanmeVel.Radio178984.PlaylistManager.action.SAVE", null, context, Radio178984_PlaylistManager.class);
        String fileName = "Radio178984_playlist.json";
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", fileName);

        Radio178984_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pageIndex) {
        if (playlist != null && playlist.isValidIndex(pageIndex)) {
            AudioItem audioItem = playlist.getItem(pageIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(MENU_GROUP_TRACK_INFO, pageIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, pageIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, pageIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM, pageIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, pageIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178984_activity_title);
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
        Resources resources = getResources();
        int id = R.array.activity_000_classes;
        return resources.getStringArray(id);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a retry happens only if access is now granted and both
        // pending values are still set; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackType != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat mode comes from the local playlist, then the service playlist, then
                // OFF, and each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
                        : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;

                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                    }
                    break;
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;

                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                    }
                    break;
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;

                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; INVALID_POSITION means
        // the item is not one of these rows and goes to the base class.
        int selectedPosition = item.getItemId();
        boolean handled = false;

        if (selectedPosition != AdapterView.INVALID_POSITION) {
            handled = true;

            int groupId = item.getGroupId();

            switch (groupId) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null) {
                            // Only the item is recorded and the progress dialog shown;
                            // onPrepareDialog for DIALOG_GETTING_INFO starts the actual fetch.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first and storage permission second;
                        // each step resumes the next through the pending fields.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, selectedPosition);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, selectedPosition);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION, selectedPosition);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, selectedPosition);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM, selectedPosition);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, selectedPosition);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        int errorMessageId = -1;
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(selectedPosition);

                            if (selectedItem != null) {
                                String shareMessage = buildTrackLabel(selectedItem);
                                // When the item gives no label, the station name is shared inside
                                // the same listening_to text.
                                if (shareMessage.length() == 0) {
                                    String message = AppUtils.getStationName(this, stationNameRes);
                                    shareMessage = getString(R.string.listening_to, message);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            }
                        } else {
                            errorMessageId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, errorMessageId != -1 ? errorMessageId : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case MENU_GROUP_KEEP_OFFLINE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            // Two separate request codes keep the play and load PendingIntents
                            // distinct, since PendingIntents differing only in extras would
                            // otherwise match and share extras.
                            int requestCode = RequestCodes.next();

                            Playlist playlistCopy = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", selectedPosition);
                            playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                            if (playlistCopy != null) {
                                playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178984_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio178984_PlaylistManager.createLoadIntent(this, "Radio178984_playlist.json");
                            // The load intent travels inside the play intent, so the playlist can
                            // be reloaded from its file when the download finishes and playback
                            // starts.
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY and the pending play intent starts the
                                // cache service.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(selectedPosition);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop apply only when the chosen row is the current item of the
                    // playlist the service is playing; other rows do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        // The current track is stopped and its saved progress zeroed; any other
                        // track only has its progress zeroed, and only while the cache service is
                        // bound. The list redraws only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);

                            audioService.stop();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(selectedPosition), 0);
                            }

                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(selectedPosition), 0);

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

                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCache(selectedItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleId = R.string.Radio178984_activity_title;
        setToolbarTitle(titleId);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            int id = R.id.play;
            playButton = (ImageButton) findViewById(id);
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
            int id = R.id.stop;
            stopButton = (ImageButton) findViewById(id);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameRes == -1) {
            stationNameRes = AppUtils.getStationNameRes(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // A saved pendingItem also counts as an info fetch in progress, even when the dialog
            // flag was false.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start, so rotating the device does
            // not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        autoPlayOnLoad = (savedInstanceState == null) && !fromNotification;

        boolean isGenerating = Radio178984_PlaylistManager.isLoadingOrExpanding(this);
        if (!isGenerating) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio178984_track_types, R.array.Radio178984_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A day is allowed as the saved playlist's age unless track info is shown or being
                // fetched, in which case zero is passed.
                long age = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(age);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178984/radio_playlist_28";

                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio178984_track_files, R.array.Radio178984_track_titles, R.array.Radio178984_track_descriptions, R.array.Radio178984_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // With saved state the restored playlistExpandable and refreshNeeded are kept; without
            // it they are computed here, since no load is started.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio178984_track_types, R.array.Radio178984_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio178984_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the toolbar theme's default text color
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuId = R.menu.radio_list_options_menu;
        inflater.inflate(menuId, menu);

        if (shareAllowedDefault) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int drawableId = R.drawable.ic_share_black_24dp;
                    shareOption.setIcon(drawableId);
                }
            }
        } else {
            int id = R.id.share;
            menu.removeItem(id);
        }

        if (refreshNeeded) {
            int id = R.id.refresh;
            refreshItem = menu.findItem(id);

            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;

            int id = R.id.refresh;
            menu.removeItem(id);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not act on this destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                saveScroll();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String currentUrl = "";

                // With a track loaded, the text is listening_to with the service title, unless it
                // is the no_track text, and a remote item's URI is appended. Without one, the
                // local current item's label is used, and with neither the station name fills in.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            currentUrl = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (currentUrl.length() > 0) {
                            currentUrl += " ";
                        }

                        currentUrl += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    currentUrl = buildTrackLabel(selectedItem);
                }

                if (currentUrl.length() == 0) {
                    String message = AppUtils.getStationName(this, stationNameRes);
                    currentUrl = getString(R.string.listening_to, message);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentUrl);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position for refreshList and the next launch.
        saveScroll();

        resumed = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;

                        RemoteLoadCallback callback = new RemoteLoadCallback(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A live stream whose URI matches lastBadHtml skips the network and shows its
                    // info at once with empty stats.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                this.pendingItem = item;

                InfoLoadCallback callback = new InfoLoadCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;

                    try {
                        String filename = item.uri;
                        String folder = playlist.folder;
                        // The asset path is prefixed with the playlist folder when there is one;
                        // for example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + filename : filename;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item, as when the dialog is reshown without a request, posts a no-track
            // message instead of a fetch.
            if (handler != null) {
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as refused.
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setAsSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every outcome, granted or not, so a stale request cannot fire later.
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED manager status triggers a new
        // expansion, and SAVED a load that accepts a file up to a day old.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio178984_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Track info is stored whether or not the dialog is showing, but the scroll offset only
        // while it shows.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putInt("PermissionRequestCode", pendingRequestCode);
        outState.putInt("PendingRingtoneTrack", pendingTrackType);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // The player type is reread from preferences on each start. Binding uses a START intent
        // carrying the radio player type, and three receivers are registered on the local
        // broadcast manager for audio, ringtone and playlist events. Each registration is skipped
        // when its receiver already exists, and onStop unregisters them and sets them to null.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178984.PlaylistManager.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            filter.addCategory(category);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the UI up to date at once in case the service was already bound.
        updateProgress();
    }

    /**
     * The playlist is saved only if it is expandable and the manager is not already saving or
     * expanding. Unbinding happens after a requested or completed connection, and both flags are
     * reset so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio178984_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache task is cancelled so it does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending connection is released as well, so onStart can bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling titleView makes the next updateProgress refresh the title; seekBar is looked up
        // again by resetProgress.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch colour of minus one leaves the controls background unchanged; the text colour
        // is forwarded, where minus one means the theme colour.
        if (color != -1) {
            secondaryColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(secondaryColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Loads the audio_main layout, which holds the controls stub, the list and the ad area
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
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
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the local playlist, reset repeat to OFF
         * and keep the current shuffle mode, sync the service and refresh the list. startPlayback
         * and the shuffle mode are read before the replacement, so they compare against and come
         * from the old playlist. NOT_LOADED starts an expansion instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeVel.Radio178984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Apply the default repeat mode and the current shuffle mode to the loaded playlist
                Playlist.RepeatMode preservedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode preservedShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio178984_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.shuffleMode = preservedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // Only the loaded path saves here, since the expansion request already asks
                    // the manager to save afterwards.
                    savePlaylist();

                    // The service gets the new list only if it had none or was on the same list,
                    // so another screen's playback is not replaced.
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    updateProgress();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.LanmeVel.Radio178984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.LanmeVel.Radio178984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Apply the default repeat mode and the current shuffle mode to the expanded playlist
                Playlist.RepeatMode preservedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode preservedShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio178984_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = preservedRepeatMode;
                    playlist.shuffleMode = preservedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                hideRefreshItem();
                return;
            }

            if (!"com.LanmeVel.Radio178984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.LanmeVel.Radio178984.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus; only ERROR_EXPANDING changes anything, by hiding the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Every audio broadcast is ignored unless the service plays this screen's playlist, so another
     * player's events do not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

                // The state name must match a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }

                        updatePlayControls(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();

                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateProgress();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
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
                String nowPlaying = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTitleText(nowPlaying);
                return;
            }

            if (!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.LanmeVel.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, on a background thread,
     * through the activity field, which must be set before execute. An isUpdated result of true
     * makes onPostExecute redraw the list.
     */
    final class CacheTask extends AsyncTask {
        Radio178984 activity;

        @Override
        protected final Object doInBackground(Object[] newItems) {
            boolean isUpdated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean isWiFi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, current is AudioItem.empty(), and
                    // isCurrent is always checked together with isPlayingPlaylist.
                    AudioItem current = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String sourceUrl = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(current);

                            if (activity.cacheService.containsItem(sourceUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);

                                // A flagged entry whose file has gone, or whose storage is
                                // unavailable, loses its flag; a DOWNLOADED entry is flagged when
                                // its file exists and reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    boolean available = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        activity.cacheService.setItemFlag(sourceUrl, false);
                                        isUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        activity.cacheService.setItemFlag(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }

                                    isUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloadable, non-live items start downloading only when
                                // NetworkState allows downloads; PLAYING or STREAMING marks on
                                // items other than the current one become STOPPED.
                                if (isWiFi && (state == CacheItem.CacheState.QUEUED)) {
                                    // Start downloading queued files while on WiFi
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                    isUpdated = true;
                                }
                            }

                            // The item the service currently plays is marked STREAMING or PLAYING,
                            // or PAUSED when paused; other states leave it unchanged.
                            if (isPlayingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    isUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    isUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-presence checks run; no playback
                    // states are changed.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String sourceUrl = playlistItem.uri;

                            if (activity.cacheService.containsItem(sourceUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);

                                if (cacheItem.flagged) {
                                    boolean available = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        activity.cacheService.setItemFlag(sourceUrl, false);
                                        isUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        activity.cacheService.setItemFlag(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }

                                    isUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return isUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isUpdated = (Boolean) result;

            // The list redraws only when the task finished uncancelled and changed something.
            if (!isCancelled() && isUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
