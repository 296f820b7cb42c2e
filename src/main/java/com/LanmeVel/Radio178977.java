/*
 * Runs a radio screen: a RecyclerView playlist with play, pause and stop controls, backed by a
 * bound AudioService for playback, an AudioCacheService reached through a bound instance when one
 * is set or by intents otherwise, and a playlist manager service that loads, expands and saves the
 * playlist as JSON. Commands go out as intents or as direct calls on the bound service, and
 * results come back as local broadcasts handled by the inner receivers. Those receivers update the
 * shared playlist field, the title and time views and the list adapter. onCreate builds or
 * requests the playlist, onStart binds the player and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Setting a track as ringtone, notification or alarm sound is a
 * multi-step flow whose state lives in pendingPermissionType and pendingItemIndex across dialogs,
 * permission callbacks and activity recreation.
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

public class Radio178977 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes 1, 2 and 3 are the values requestStorageAndSetSound passes to
     * requestPermissions, one per menu group. Each case sets the type only while ringtoneType is
     * still -1 and then continues into the next case. So code 1 ends with TYPE_RINGTONE, code 2
     * enters at the second case and ends with TYPE_NOTIFICATION, and code 3 ends with TYPE_ALARM;
     * all three share the grant check in the last case. The pending pair is cleared on every path,
     * including denial and codes passed to super, so a later callback cannot reuse a stale track
     * index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType = -1;

        switch (requestCode) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                // Intentional fall-through to next case
            case 2:
                if (ringtoneType == -1) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                }
                // Intentional fall-through to next case
            case 3:
                if (ringtoneType == -1) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                }
                // An empty grantResults array counts as a denial. Only the first entry is read
                // because exactly one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * A swatch color of -1 leaves the controls background as it was. Any other value is remembered
     * in toolbarSwatchColor and painted onto the music_controls bar when that view exists. The
     * title text color is then passed on to applyToolbarColor, where -1 again selects the toolbar
     * theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE permission if needed, otherwise sets the track as the chosen sound
     */
    private void requestStorageAndSetSound(int ringtoneType, int trackIndex) {
        // The track and type are stored before any dialog or permission request because the
        // platform callbacks receive only a request code; onRequestPermissionsResult reads
        // pendingItemIndex back from here. The type value 1, 2 or 3 is the context menu group and
        // doubles as the permission request code.
        pendingPermissionType = ringtoneType;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the platform reports that a rationale
            // should be shown. Otherwise the system permission prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK requests the permission with the stored type as request
                                    // code. Cancel lands in the default branch, because
                                    // showConfirmDialog gives both buttons this one listener, and
                                    // clears the pending pair.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio178977.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The permission is already held, so the track is set at once. The values 1, 2 and 3
            // map to the ringtone, notification and alarm types, and any other value sets nothing.
            // The pending pair is cleared right after because no callback will follow.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the pending pair, then asks the user to grant the system write-settings permission.
     * On OK the system screen opens with request code 50, and onActivityResult checks
     * canWriteSettings on return. If the permission was granted, it continues into
     * requestStorageAndSetSound with the stored pair. Cancel, Back or an outside tap clears the
     * pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingItemIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI scheme points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Builds an OK/Cancel dialog in which both buttons call the same listener, so the listener
     * must switch on its which argument (BUTTON_POSITIVE versus BUTTON_NEGATIVE). Dismissal
     * without a button, such as Back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Receives local broadcasts from the audio service and mirrors them into the controls. Every
     * broadcast is ignored unless the service is bound and holds this activity's playlist, so
     * playback started from another screen never changes this one's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is loading. The title is taken from the service, the pause
                    // button is shown, any blinking stops with the time left visible, and the seek
                    // bar and clock reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (timeCurrentView != null && timeBlinker != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    // While paused the elapsed time blinks: the blinker alternates the time view
                    // between visible and invisible until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeCurrentView != null && timeBlinker != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // onStop clears seekBar, so it is looked up again here before being reset. The
                    // title is cleared only when it does not already show the no_track text, which
                    // keeps that message in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeCurrentView != null && timeBlinker != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Handles results from Radio178977_PlaylistManager. The manager passes playlists through its
     * static loaded-playlist holder rather than in the intent, so each branch reads
     * getLoadedPlaylist after the broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeVel.Radio178977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service is bound and either has no playlist yet or
                // holds one that isSameAs the current one. Only then does the loaded playlist
                // replace the service's copy, so playback of a different playlist is not taken
                // over.
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist field is replaced, so the user's
                // current mode carries over to the new list. Repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio178977_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters here. Syncing first moves the new list's current index onto
                    // the track the service is on, the list is then redrawn with that index, and
                    // only after that is the result saved back through the manager.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If this playlist is paused in the service, the elapsed time starts blinking,
                    // as a Paused broadcast would have done.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.LanmeVel.Radio178977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No cached playlist could be used, so the list is rebuilt from the resource
                // arrays instead; that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.LanmeVel.Radio178977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeVel.Radio178977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // spinner is stopped even when no playlist was produced.
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio178977_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.LanmeVel.Radio178977.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect, which is to end the refresh spinner; other statuses and a missing extra
                // are ignored.
                String statusString = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on storage and with the
     * player's state, for each playlist track. The activity field must be set before execute,
     * because doInBackground reads the playlist and both services through it. The Boolean result
     * tells onPostExecute whether any record changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio178977 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both conditions are read once per run, so a storage or network change in the
                // middle of the loop is only seen on the next run.
                boolean haveExternalStorage = NetworkState.isStorageAvailable();
                boolean onWiFi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // current track. The per-track status update further down is then skipped
                    // because currentPlaylist is false.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // Checked before each track, so a cancel from onStop ends the scan at the
                        // next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean currentTrackItem = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                // A flagged record whose file cannot be confirmed loses its flag;
                                // that covers no storage, no file name, or a missing cache file.
                                // For example, a flagged item whose cached file was deleted is
                                // unflagged and the list is marked changed.
                                if (cacheItem.flagged) {
                                    boolean fileOkay = (
                                            haveExternalStorage &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                    );
                                    if (!fileOkay) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOkay = (
                                            haveExternalStorage &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                    );
                                    if (fileOkay) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Restore queued download if we just got onto WiFi
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when downloads are allowed,
                                // and only for downloadable items that are not live streams.
                                // Records left as PLAYING or STREAMING for a track that is not the
                                // one now playing in this playlist are set to STOPPED.
                                if (onWiFi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!currentPlaylist || !currentTrackItem)) {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and no change otherwise. This runs
                            // whether or not the cache already held a record for that track.
                            if (currentPlaylist && currentTrackItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the storage checks run, and no playback status
                    // is written.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.audioCacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                if (cacheItem.flagged) {
                                    boolean fileOkay = (
                                            haveExternalStorage &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                    );
                                    if (!fileOkay) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOkay = (
                                            haveExternalStorage &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()
                                    );
                                    if (fileOkay) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * AsyncTask does not call onPostExecute after cancellation, and the isCancelled test
         * guards the same case. The whole adapter is redrawn only when the scan reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed;

            changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio178977_activity_title); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is asked again instead. If the permission was
     * granted and both pending values are set, the flow continues to the storage check; otherwise
     * the pending pair is cleared. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingItemIndex != -1) {
                        requestStorageAndSetSound(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Each branch returns on its own, and an unknown id
     * does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent controlIntent = null;

            // Play hands this activity's playlist to the service before starting it, so the
            // service plays this list from its current index, or 0 when there is no playlist. The
            // player type value 3 is set both on the service field and in the intent extra.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    controlIntent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    controlIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", startTrack);
                    controlIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(controlIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    controlIntent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                return;
            }
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    controlIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                return;
            }
            // Previous and Next go through the service only when it holds this playlist. Otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback; with no playlist a toast is shown.
            if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    controlIntent = new Intent(audioService.getPrevAction(),
                            null, this,
                            audioService.getClass());
                    startService(controlIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    controlIntent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(controlIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE and any other mode
            // becomes SEQUENTIAL, with a toast naming the new state.
            if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            // The current repeat mode comes from the local playlist, else the service's playlist,
            // else OFF. Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF.
            if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                        : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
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
                }
                return;
            }
        }
    }

    /**
     * Context menu items carry the action in their group id and the track index in their item id,
     * as onCreateItemContextMenu adds them. Each recognised group returns true even when its
     * action is disabled or finds no item. An item id of -1 or an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;

        int position = item.getItemId();
        if (position != -1) {
            boolean handled = false;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound when that
                // menu is enabled. Write-settings permission is obtained first when missing, and
                // onActivityResult then continues into requestStorageAndSetSound.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    // Sharing uses buildNowPlayingText for the chosen row. If that yields nothing,
                    // the text falls back to listening_to with the station name. The share
                    // activity is started only when an intent was built.
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String text = buildNowPlayingText(playlistItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getStationName(this, stationNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    handled = true;
                    break;
                // Group 19 deletes the track's cached copy. It calls the bound cache service
                // directly when one is available, and otherwise starts AudioCacheService with a
                // DELETE intent carrying the URI.
                case 19:
                    handled = true;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            Intent cacheIntent = null;
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", playlistItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCache(playlistItem.uri);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, and only through a bound cache service; with none
                // bound nothing happens.
                case 13:
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Group 12 downloads without autoplay. Live and non-downloadable items are
                // skipped.
                case 12: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null &&
                                playlistItem.isDownloadable() &&
                                !playlistItem.type.isLive()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFile(playlistItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Group 11 downloads and then plays. A PLAY intent for AudioService is wrapped in
                // a PendingIntent that the cache service receives to fire later. The intent
                // carries the track index, the playlist id, the manager's action prefix, the
                // title, and a nested PendingIntent that reloads the playlist JSON.
                case 11: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null &&
                                playlistItem.isDownloadable() &&
                                !playlistItem.type.isLive()) {
                            // Fresh request codes from RequestCodes.next keep these PendingIntents
                            // from being matched to earlier ones. With flags 0, getService returns
                            // an existing PendingIntent for an equal intent and request code, and
                            // extras do not take part in that equality.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio178977_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Radio178977_PlaylistManager.buildLoadIntent(
                                    this, "Radio178977_playlist.json");
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", playlistItem.uri);
                                    cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at the chosen index.
                case 14:
                case 15:
                    handled = true;
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist; on any other row the item is handled but nothing is sent.
                // Autoplay is turned off on the service first.
                case 16: {
                    Intent playerIntent = null;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            playerIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                        }
                    }
                    handled = true;
                    if (playerIntent != null) {
                        startService(playerIntent);
                    }
                    break;
                }
                case 17: {
                    Intent playerIntent = null;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            playerIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                        }
                    }
                    handled = true;
                    if (playerIntent != null) {
                        startService(playerIntent);
                    }
                    break;
                }
                // Rewind: for the playing row the service rewinds and the cached progress is set
                // to 0. For another row only the cached progress is reset, which needs a bound
                // cache service. isPlaying is reused as a redraw flag, so the list refreshes
                // whenever progress was reset.
                case 18: {
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            isPlaying = true;
                        }
                        if (isPlaying) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Track info stores the item and shows the progress dialog with id 3.
                // onPrepareDialog for that id starts the metadata fetch, whose callback ends in
                // showTrackInfo.
                case 6: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            pendingTrackInfoItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }

            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order: the controls stub is inflated, the buttons are wired, the list is created,
     * saved state is restored and autoplay is decided. The playlist is then built directly,
     * requested from the manager's cache, or left to a running manager job whose broadcast will
     * deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio178977_activity_title);
        // The music_controls stub is replaced by the radio_controls layout, and setInflatedId(-1)
        // leaves the inflated root's own id in place. A null result hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        // Fixed size lets RecyclerView skip re-measuring itself when rows change. The adapter is
        // attached later, by refreshTrackList.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameRes == -1) {
            stationNameRes = AppUtils.getStationNameRes(this);
        }

        // needCheckCache is set when the previous instance was still fetching track info, and
        // later forces a zero maximum age on the cached playlist.
        boolean needCheckCache = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needCheckCache = true;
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
                setTrackTitle(statusText);
            }
            // The pending permission pair is restored so that a permission or settings result
            // arriving after recreation still finds its track.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingPermissionType = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingItemIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honored only on a fresh launch; a recreated activity gets
            // -1. autoPlayPending plays track 0 on a fresh launch that did not come from a
            // notification. Both are acted on in refreshTrackList or onServiceConnected, whichever
            // first has both the playlist and the service.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        if (!Radio178977_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not loading or expanding, so show the initial list
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio178977_track_types,
                    R.array.Radio178977_track_files);
            // An expandable playlist is loaded from the manager's JSON cache with a maximum age of
            // 86400000 ms (24 hours), or 0 while a track info dialog is showing or pending. A
            // non-expandable one is built at once from the four resource arrays, with shuffle
            // carried over and repeat OFF.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !needCheckCache) ?
                        86400000L :
                        0;
                loadPlaylistFromCache(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178977/radio_playlist_20";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio178977_track_files,
                        R.array.Radio178977_track_titles,
                        R.array.Radio178977_track_descriptions,
                        R.array.Radio178977_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // A manager job is running, so the playlist will arrive by broadcast. On a fresh
            // launch the expandable flag is computed here; after recreation it already came from
            // the saved state. The spinner runs only while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio178977_track_types,
                        R.array.Radio178977_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio178977_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor use the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track details in an inflated view kept in trackInfoView, so onPrepareDialog
     * and onSaveInstanceState can reach it; OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        AlertDialog.Builder alert;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                alert = new AlertDialog.Builder(this);
                return alert.setTitle(R.string.track_info_dialog_title)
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
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog(3) builds a fresh one. With no task running, cancelling
                // only dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                return progress;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown in the toolbar when there is room, and it is removed from the
        // menu when sharing is off.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. If a refresh was started
        // before the menu existed, startProgressWhenReady is set and the spinner starts now that
        // refreshMenuItem is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);
    }

    /**
     * Cancels a pending metadata fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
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

    /**
     * The shuffle menu items change mode without a toast and leave handled false, so they also
     * reach super. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Refresh saves the scroll position first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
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
            // Share prefers the service's current track: listening_to with its title, unless the
            // title is empty or no_track, plus the URI when the item is remote. Without a track it
            // uses the local current item, and when both give nothing it names the station. For
            // example, title "Song" on remote URI u gives the listening_to text for "Song", then a
            // space and u.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String rawTitle = audioService.getCurrentTitle();
                    if (rawTitle != null && rawTitle.length() > 0 && !rawTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, rawTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(selectedItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getStationName(this, stationNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The scroll position, playback state and current index are written on every pause, so the
     * list reopens where it was.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each detail section has a heading, a divider line and a text view. All three show
            // when the matching trackInfo string is non-empty, and all three hide otherwise. The
            // title always shows, falling back to track_has_no_title.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posting runs the scroll after layout, when the description's height
                            // is known. trackInfoScrollY is the offset saved in
                            // onSaveInstanceState, or 0 when it was set by showTrackInfo.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Showing the progress dialog starts the fetch. Live items use RemoteInfoTask for
            // listener stats, unless the URI equals lastErrorHtml, in which case the dialog is
            // filled at once with empty stats. Asset items are read through an asset file
            // descriptor, and other items go to StreamInfoTask. The task is kept in trackInfoTask
            // so that cancel and onDestroy can stop it.
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLive()) {
                        // Get Shoutcast metadata from stream
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            RemoteInfoTask task = new RemoteInfoTask(new Radio178977TrackInfoResultCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // Get metadata
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener metadataCallback = new Radio178977TrackInfoLoadCallback(this, item);
                        // Asset paths are prefixed with the playlist folder when it is non-empty,
                        // so item "a.mp3" in folder "music" opens "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(metadataCallback);
                            trackInfoTask = infoTask;
                            try {
                                String fileUri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileUri = folder + "/" + fileUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileUri);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Assume non-streaming URL
                            StreamInfoTask streamTask = new StreamInfoTask(metadataCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A tap plays the track at that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each item uses its action as group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the row index as item id, which
     * onContextItemSelected decodes. Nothing is added for an invalid index, and the ringtone item
     * also needs a phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onResume() { super.onResume(); }

    /**
     * On return to the screen, an expandable playlist is brought up to date from the manager's
     * stored status. EXPANDED triggers a new expansion, SAVED reloads the JSON cache with the
     * 24-hour maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio178977_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Set while the instance is being retained for a configuration change; the next onPause resets
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, the track info strings and dialog
     * scroll offset, the refresh flags, the pending permission pair and the title text. The scroll
     * offset is written only while the dialog is showing; otherwise it is absent and a recreated
     * dialog starts at 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("PermissionRequestCode", pendingPermissionType);
        outState.putInt("PendingRingtoneTrack", pendingItemIndex);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding is requested once, guarded by serviceBound and serviceBindRequested, so repeated
     * starts do not bind twice; onServiceConnected sets audioService. Each receiver is registered
     * only when its field is null, and onStop unregisters it and nulls the field, so registrations
     * stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is re-read from preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent controlIntent = new Intent("com.LanmeVel.audio.action.START",
                    null, this,
                    AudioService.class);
            controlIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(controlIntent,
                    playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.LanmeVel.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178977.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved through the manager on each stop, except while a save or
     * expansion is already running.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio178977_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also runs when a bind was only requested. Both flags are reset so that the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // progressUpdater reposts itself on either the seek bar or the time view, so callbacks are
        // removed from both. trackTitleView and seekBar are cleared so they are looked up again
        // after a restart, which also makes updatePlaybackUi refresh the title.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores three values in this activity's private preferences: the first fully visible row
     * (with -1, meaning no such row, saved as 0), the playlist's playback state name and its
     * current index. restoreListScrollPosition reads back only listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist isSameAs
     * this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as having phone service. Otherwise any phone type
     * other than PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(externalStorageState));
    }

    /**
     * When the refresh item exists, its action view is expanded as the spinner. Otherwise the
     * request is remembered in startProgressWhenReady and honored by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if it is shown and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the controls only when the service holds this playlist. The title is fetched from
     * the service only when trackTitleView is null, which happens after onStop or playTrackAt. A
     * position of -1 shows 0:00. While playing, progressUpdater is rescheduled one second later,
     * with any earlier post removed first so only one update loop runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int updateTime = audioService.getPosition();
                if (updateTime != -1) {
                    setTimeCurrentText(TimeFormatter.format(updateTime));
                } else {
                    setTimeCurrentText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText keeps the text even when the view is missing. It is saved in onSaveInstanceState
     * and compared against no_track by the receiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * For example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
     * shareable URI is appended after a space. Without a title only the URI is used. A non-empty
     * result is wrapped in the listening_to string; otherwise it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String rawTitle = item.title;
            if (rawTitle != null && rawTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    rawTitle += " (";
                    if (hasArtist) {
                        rawTitle += artist;
                        if (hasAlbum) {
                            rawTitle += ", " + album;
                        }
                        if (hasYear) {
                            rawTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        rawTitle += album;
                        if (hasYear) {
                            rawTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        rawTitle += year;
                    }
                    rawTitle += ")";
                }
                if (item.isRemote()) {
                    if (rawTitle.length() > 0) {
                        rawTitle += " ";
                    }
                    rawTitle += item.uri;
                }
                nowPlaying = rawTitle;
            } else {
                // With no title the URI alone is used. An empty URI leaves the result empty, so
                // callers fall back to the station name.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Writes the mode into both the local playlist and the service's playlist, which can be
     * different objects. It also persists the mode under PLAYLIST_MODE in the shared
     * com.LanmeVel.AudioActivity preferences. A null or empty toast message, as the menu path
     * passes, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told through setRepeatMode rather than by editing its playlist. The mode is
     * also stored in the local playlist and persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sources are checked in order: the local playlist's mode, then the service's mode, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldShowPause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A color of -1 takes the text color of the toolbar theme; if that theme attribute does not
     * resolve, toolbarColor keeps its previous value. The secondary color is derived from the
     * primary through the same theme. Only the primary color tints play, pause, stop, the title
     * and the time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarColor = color;
        }
        toolbarSecondaryColor = toolbarColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local index is set first, so the list highlights the chosen row even when nothing plays.
     * The item is looked up through the adapter, and a null item, as for an index outside the
     * list, starts nothing. With a service, the playlist is handed over and a PLAY intent with the
     * index is started. If not yet bound, it binds with the same intent; otherwise the controls
     * update at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing the cached title view makes updatePlaybackUi fetch the new track's
                // title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent,
                            playerServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist JSON, passing a maximum age in milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(long tooOldMilliseconds) {
        Intent playlistIntent = new Intent("com.LanmeVel.Radio178977.PlaylistManager.action.LOAD", null, this,
                Radio178977_PlaylistManager.class);
        playlistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178977_playlist.json");
        playlistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", tooOldMilliseconds);
        startService(playlistIntent);
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent is started,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.LanmeVel.Radio178977.PlaylistManager.action.SAVE", null, this,
                Radio178977_PlaylistManager.class);
        playlistIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178977_playlist.json");
        Radio178977_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Attaches the adapter on first use or swaps in the current playlist, restores the scroll
     * position, then handles autoplay if the service is bound. An explicit autoPlayTrackIndex wins
     * and is consumed once; otherwise a pending autoplay starts track 0. Both need the service
     * idle, meaning stopped or paused on another playlist. Without a service nothing is consumed,
     * and onServiceConnected takes over.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_radio178977));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean wasPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.getState() == AudioService.PlaybackState.Stopped ||
                        (audioService.isPaused() && !wasPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean wasPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.getState() == AudioService.PlaybackState.Stopped ||
                        (audioService.isPaused() && !wasPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands newPlaylist to the service after aligning it. When the service's playlist is a
     * different object that isSameAs newPlaylist, the service's index is kept if its item matches
     * the service's current item. Otherwise the current item is found in newPlaylist by item, then
     * by URI. For example, a service at index 4 whose current item sits at index 6 of the new list
     * moves the new list to 6. An invalid result leaves the index alone, and a service playlist
     * that is not the same playlist returns without handing anything over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // First, make sure currently playing track is current
                    if (currentTrack == -1 ||
                            servicePlaylist.getItem(currentTrack) == null ||
                            !servicePlaylist.getItem(currentTrack).isSameAs(audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Now make sure playlist is on the same track
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // that playlist is the activity's own object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Seeds the manager's holder with a playlist built without resource arrays, carrying the id,
     * shuffle mode, repeat OFF and owner class. The manager is then asked to fill it from the four
     * resource arrays and to save it to the JSON file afterwards. The spinner starts here and
     * stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent rebuildIntent = new Intent("com.LanmeVel.Radio178977.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio178977_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178977/radio_playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio178977_PlaylistManager.setLoadedPlaylist(builder.build());
        rebuildIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178977_track_files);
        rebuildIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178977_track_titles);
        rebuildIntent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178977_track_descriptions);
        rebuildIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178977_track_types);
        rebuildIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178977_playlist.json");
        rebuildIntent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(rebuildIntent);
        startRefreshAnimation();
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text instead of queueing
     * separate toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastErrorHtml; a null URI counts as not new.
     */
    private boolean isNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /**
     * Called by the track info callbacks. The task fields are cleared at once. The dialog work is
     * posted to the Handler created with the activity, so it runs on that thread: the progress
     * dialog is removed, the fields are filled, the scroll is reset to 0 and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * ListenerStats.empty() is compared by reference. For example, title "Radio" with current song
     * "X" becomes "Radio", a blank line, then "X". A nonzero streamStatus reads as online. Artist,
     * album and year are cleared so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats listenerStats) {
        // The stats text has five lines in fixed order: status, current with unique listeners,
        // peak, maximum and bitrate. It becomes trackInfoShoutcast, whose section onPrepareDialog
        // hides when the string is empty.
        String trackInfoDataString;
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = listenerStats.getSongTitle().length() > 0 ?
                    item.title + newLine + newLine + listenerStats.getSongTitle() :
                    item.title;
            trackInfoDataString = getString((listenerStats.online != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners,
                            listenerStats.currentListeners, listenerStats.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, listenerStats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoDataString = "";
        }
        trackInfoShoutcast = trackInfoDataString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Checks run in order, and each failure shows a toast and stops. External storage must be
     * mounted, a playlist must exist, the index must hold an item, the item must not be a live
     * stream, and a ringtone also needs a phone service. The item, the playlist folder and the
     * type then go to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        AudioItem track = null;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(trackIndex)) {
            track = playlist.getItem(trackIndex);
        }

        if (track == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (track.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", track);
        setRingtoneIntent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Accepts only the three RingtoneManager types that setTrackAsSound is called with; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    private static boolean firstRunPending = true;

    private int toolbarSwatchColor;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Text last put in the title line; it is saved across recreation.
     */
    String statusText;
    /**
     * The trackInfo strings are what dialog 2 shows. fillTrackInfo sets them and
     * onSaveInstanceState saves them, so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    View trackInfoView;
    /**
     * The running metadata task, or null. It is cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. A non-null value makes the progress dialog start a fetch
     * when it is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI compared by isNewErrorHtml; a live item whose URI equals it skips the remote fetch.
     */
    volatile String lastErrorHtml;
    /**
     * True while dialog 2 should be visible. It is saved so that a recreated activity picks the
     * zero cache age and keeps the scroll offset.
     */
    boolean showingTrackInfo;
    private CacheSyncTask cacheSyncTask;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private BackgroundTask cacheConnectionHelper;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * Menu group 1, 2 or 3 of a ringtone request in progress, also used as the permission request
     * code; -1 when none.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index for that request; -1 when none.
     */
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean retainingInstance;
    private int toolbarColor = -0x20000001;
    private int toolbarSecondaryColor = -0x20000001;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested marks a
     * bindService call made before that point.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Set on a fresh launch not opened from a notification, and cleared once autoplay has been
     * decided.
     */
    private boolean autoPlayPending;
    private BlinkTimer timeBlinker;
    private boolean timeBlinkState;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no explicit autoplay track.
     */
    private int autoPlayTrackIndex;

    /**
     * -1 until onCreate looks up the station name resource.
     */
    int stationNameRes = -1;

    /**
     * Each blinker tick sets the time view to the current blink state and flips it. Because
     * timeBlinkState starts false, the first tick hides the time.
     */
    public Radio178977() {
        timeBlinkState = false;
        autoPlayTrackIndex = -1;
        timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    int visibility = (timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                    timeCurrentView.setVisibility(visibility);
                    timeBlinkState = !timeBlinkState;
                }
            }
        });
    }

    /**
     * Receives the bound AudioService, marks the binding complete and refreshes the controls. If
     * this playlist is paused there, the time starts blinking.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder)binder;
            audioService = (AudioService)playerBinder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }

            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's object so both share one index and state. A service
            // with no playlist or an empty one is given this one. A different non-empty playlist
            // in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter chapterListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (chapterListAdapter != null) {
                            chapterListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay mirrors refreshTrackList: it runs only when the service is stopped or
                // paused on another playlist, and an explicit index wins over track 0. The flags
                // are cleared whether or not playback started.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service switches to audio_cache.dat and then loads
     * Radio178977_cache.dat, in that order. A disconnect clears cacheServiceBound and drops the
     * helper reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178977_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnectionHelper = null;
        }
    };

    /**
     * Refreshes the seek bar and clock from the service, and reposts itself after 1000 ms while
     * playing: on the seek bar when present, on the time view otherwise. A position of -1 shows
     * 0:00. The loop ends on its own when playback stops, and onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeCurrentText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
