/*
 * Runs a radio playback screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and mode commands to a bound AudioService as startService intents.
 * onStart binds the audio service and registers three local broadcast receivers; their messages
 * about playback state, position, now-playing text and playlist loading drive the title, time
 * text, seek bar, buttons and list. onStop unbinds and unregisters them again. Expandable
 * playlists are loaded, expanded and saved by a separate playlist manager service, which returns
 * its result through a static current playlist and a broadcast. Row context menus lead to track
 * info dialogs, ringtone assignment behind permission checks, sharing, and cache download or
 * deletion requests.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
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

public class Radio178950 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. It is saved under StatusText so it survives recreation,
     * and the Stopped and now-playing handlers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    private BackgroundTask backgroundTask;

    // UI
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText. The blink timer and progressUpdater both act on this view, and
     * onStop makes it visible again so a blink cycle cut off by stopping never leaves it hidden.
     */
    private TextView timeCurrentView;
    /**
     * Cached title view. onStop and playTrack set it to null, and updatePlaybackUi only copies the
     * service title while it is null, so clearing it makes the next UI update load the title
     * afresh.
     */
    private TextView trackTitleView;
    /**
     * Play and pause are shown one at a time by updatePlayPauseButtons, which looks them up again
     * if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the controls' background; it
     * stays at the int default 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is stored by saveListPosition in onPause and before a
     * refresh, and scrolled back to by restoreListPosition inside refreshList.
     */
    protected LinearLayoutManager layoutManager;


    // Broadcast Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice, and onStop sets them back to null after unregistering.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Services
    private AudioService audioService;
    /**
     * Null unless cacheConnection has connected. Each cache action checks it and, where the code
     * offers one, falls back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Local broadcaster
    private LocalBroadcastManager broadcastManager;

    // Playlist Data
    private Playlist currentPlaylist;

    /**
     * Cancelled and cleared in onStop when present; its activity field must point here before it
     * runs, since doInBackground reads it without a null check.
     */
    private CacheRefreshTask cacheTask;

    /**
     * String resource for the station name, used in share text when a track yields no description.
     * onCreate resolves it once while it is still -1.
     */
    int fallbackTitleRes = -1;

    /**
     * Index taken from the AutoPlayTrack launch extra, only on a fresh start. Whichever of
     * refreshList or onServiceConnected first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only for a fresh launch that did not come from the notification. It asks for track 0 to
     * play once, under the same service-state rule as autoPlayTrackIndex, and is then cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the refresh action view should be expanded but the menu item does not exist yet;
     * onCreateOptionsMenu reads it and expands the item once it is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the menu lacks the refresh item or has not been created, which makes
     * showRefreshAction record the request instead of expanding anything.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. Then the
     * playlist comes from the manager service, onRestart reloads it and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Overwritten in onStart from PodcastPreferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // track info display
    private View trackInfoView;
    /**
     * True while the track info dialog, id 2, is open. Its OK and cancel handlers clear it, and it
     * is saved so a recreated activity fills the dialog again in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog scrolls back to it after layout; showTrackInfo resets it to 0 for
     * a new track.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog; onPrepareDialog hides the heading, divider and text
     * of any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set from the context menu before dialog 3 is shown
     * and cleared by showTrackInfo, resetTrackInfo or a cancel. Saved as a Parcelable, its
     * presence at creation gives the playlist load a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile; restored from the LastBad7Html key, saved back in onSaveInstanceState,
     * and compared with a stream URI by isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Ringtone kind 1, 2 or 3, matching the ringtone, notification and alarm menu groups, that
     * waits on a permission; -1 means nothing is pending. The same number serves as the permission
     * request code, so onRequestPermissionsResult cases 1 to 3 map straight back to it.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row whose sound assignment waits on a permission; -1 when nothing is pending. Both pending
     * fields are saved and restored with the instance state.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reused by showToast, so quick mode changes replace the text of a single toast instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Initial value only; applyToolbarTheme replaces it once the toolbar theme resolves or a
     * swatch color arrives, and it tints the play, pause and stop icons and the title and time
     * texts.
     */
    private int accentColor = -536870913;
    private int accentColorVariant = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. bindingInProgress covers the time between
     * bindService and that callback so onStart does not bind twice, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Each switch gates both the entry added in onCreateItemContextMenu and its handling in
     * onContextItemSelected.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the material
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Visibility the next blink tick applies; the tick flips it after use, so consecutive ticks
     * alternate shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text between visible and invisible. It starts on Paused and stops on
     * Stopped, Preparing and Playing.
     */
    private BlinkTimer repeatTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // A tick arriving before the time view has been found changes nothing,
                    // including blinkVisible.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted from task callbacks update views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio178950_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names used for parent navigation come from a resource array rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Handles the return from the system write-settings screen that requestWriteSettings opens
     * with request code 50. If the grant is now present and a ringtone request is still pending,
     * it resumes that request; otherwise the pending request is dropped so no later result can act
     * on it.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRingtoneType  != -1) && (this.pendingTrackIndex != -1)) {
                    this.requestSetRingtone(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop need a known service and go out as
     * startService intents built from the service's own action strings. Previous and next reach
     * the service only when it already plays this playlist; otherwise they move the local current
     * index and redraw the list so the highlighted row follows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service is pointed at this playlist before the play intent, so the
                    // TRACK_INDEX extra indexes into it; with no local playlist the index sent is
                    // 0.
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", (this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                return;
            }

            if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (viewId == R.id.prev) {
                // When another playlist is playing, skipping here moves only the local index and
                // leaves playback alone; with no playlist at all an error toast appears.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            if (viewId == R.id.indicator_repeat) {
                // The current mode is read from the local playlist first, then from the service's
                // playlist, else taken as OFF. Each press steps OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                switch (this.currentPlaylist != null ? this.currentPlaylist.repeatMode
                        : this.audioService != null && this.audioService.getPlaylist() != null ? this.audioService.getPlaylist().repeatMode
                        : Playlist.RepeatMode.OFF) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. Actions that need a
     * service start leave an intent in intent, which is started after the switch, and played marks
     * actions that began playback. Unknown groups and a position of -1 go to the superclass; any
     * handled group returns true even when its option switch is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent intent = null;
            boolean played = false;
            switch (menuItem.getGroupId()) {
                // track info
                case 6: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                            // pendingItem, so pendingItem has to be set before the dialog is
                            // requested.
                            this.showDialog(3);
                        }
                    }
                    return true;
                }

                // ringtone
                case 1: {
                    if (this.showRingtoneOption) {
                        // Setting a system sound needs the write-settings grant first; without it
                        // the user is sent to grant it, and onActivityResult resumes the request
                        // with the stored kind and row.
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                }

                // notification sound
                case 2: {
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                }

                // alarm sound
                case 3: {
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                }

                // share
                case 4: {
                    if (this.showShareOption) {
                        Intent shareIntent = null;
                        String detail;
                        if (this.currentPlaylist != null) {
                            AudioItem audioItem = this.currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                detail = this.describeItem(audioItem);
                                // describeItem returns an empty string when the item has neither
                                // title nor URI, and then the station name is shared instead.
                                if (detail.length() == 0) {
                                    detail = getString(R.string.listening_to, AppUtils.getStationName(this, this.fallbackTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, detail);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // download and play when done
                case 11: {
                    // Downloads a downloadable, non-live track and plays it when done. A
                    // PendingIntent for the audio service's PLAY action, carrying the row index,
                    // playlist id, manager prefix, title and a second PendingIntent that reloads
                    // the saved playlist file, is handed to the cache service to fire after the
                    // download.
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // A fresh request code matters because PendingIntent matching ignores
                            // extras: with flags 0 and a reused code, an earlier PendingIntent for
                            // the same play action would come back still holding its old track
                            // index.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.currentPlaylist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178950_PlaylistManager.getActionPrefix());

                            if ((itemTitle != null) && (!itemTitle.isEmpty()))
                                playIntent.putExtra("com.LanmeVel.extra.TITLE", itemTitle);

                            Intent loadIntent = Radio178950_PlaylistManager.createLoadIntent(this, "Radio178950_playlist.json");
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request, with AUTOPLAY true and the autoplay
                                // PendingIntent, goes out as a DOWNLOAD intent that starts the
                                // service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(serviceIntent);
                                }
                                played = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // download only
                case 12: {
                    // Download only. Without a bound cache service the DOWNLOAD intent with
                    // AUTOPLAY false is left in intent and started after the switch; with one,
                    // downloadFile is called directly.
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            } else {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // cancel download
                case 13: {
                    // Cancelling a download goes only through the bound cache service; with none
                    // bound, or no playlist, nothing is sent.
                    if ((this.currentPlaylist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // play
                case 14:
                // Both play groups go to playTrack, which moves the local index, installs this
                // playlist in the service and sends the play intent.
                case 15: {
                    this.playTrack(position);
                    played = true;
                    break;
                }

                // pause
                case 16: {
                    // Pause applies only when the service holds this playlist and the row is its
                    // current track; auto-play is turned off on the service before the pause
                    // intent is built.
                    if ((this.audioService != null) && (this.currentPlaylist != null)
                            && this.currentPlaylist.isSameAs(this.audioService.getPlaylist())
                            && this.currentPlaylist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    }
                    break;
                }

                // stop
                case 17: {
                    if ((this.audioService != null) && (this.currentPlaylist != null)
                            && this.currentPlaylist.isSameAs(this.audioService.getPlaylist())
                            && this.currentPlaylist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    }
                    break;
                }

                // reset playback position
                case 18: {
                    // Resetting the position of the track that is current in the service also
                    // stops playback, then sets the cache's stored progress to 0 if the cache
                    // service is bound. For any other row only the stored progress is reset, which
                    // needs the bound cache service. A success redraws the list so rows reflect
                    // the change.
                    boolean success = false;
                    if ((this.audioService != null) && (this.currentPlaylist != null)) {
                        boolean sameList = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                        if (sameList && this.currentPlaylist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);

                            this.audioService.stop();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(position), 0);
                            }
                            success = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(position), 0);
                                success = true;
                            }
                        }

                        if (success) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // remove from cache
                case 19: {
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Only the download-only, pause, stop and remove-from-cache cases can leave an intent
            // here.
            if (intent != null) {
                this.startService(intent);
            }

            if (played) {
                getEventName();
                this.getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * view gets its layout manager before refreshList can attach an adapter, and saved state is
     * read before the playlist's maximum age is chosen.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio178950_activity_title);

        // The music_controls stub is replaced by the radio_controls layout; with NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub albumView = (ViewStub) findViewById(R.id.music_controls);
        if (albumView != null) {
            albumView.setLayoutResource(R.layout.radio_controls);
            albumView.setInflatedId(View.NO_ID);
            View footerView = albumView.inflate();
            if (footerView == null) {
                albumView.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated controls; a layout lacking one of them simply leaves
        // that field null and gets no listener.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null)
            this.stopButton = (ImageButton) findViewById(R.id.stop);

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // item updates avoid a full layout of the parent.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.fallbackTitleRes == -1) {
            this.fallbackTitleRes = AppUtils.getStationNameRes(this);
        }

        boolean restored = false;
        boolean gettingTrackInfo = false;
        // Any restored state also marks the launch as not fresh, which keeps autoPlayOnStart false
        // below.
        if (savedInstanceState != null) {
            restored = true;

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info fetch was interrupted by recreation; this
            // later forces a maximum age of 0 for the playlist load.
            if (this.pendingItem != null) {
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
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.pendingRingtoneType = savedInstanceState.getInt("PermissionRequestCode", -1);
            this.pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only when there is no saved state, so a rotation
            // does not start the track again.
            this.autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a launch with fromNotification
        // set, or any recreation, gives false.
        this.autoPlayOnStart = (!restored) && (!fromNotification);

        // While the manager service is loading or expanding, no new load is started here; the
        // activity waits for that work's broadcast instead.
        if (!Radio178950_PlaylistManager.isLoadingOrExpanding(this)) {
            int playlistResId;
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio178950_track_types,
                    R.array.Radio178950_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age is 0 when track info was showing or being fetched, otherwise
                // 86,400,000 ms, which is 24 hours; loadPlaylist passes it as MAX_AGE_MILLISECS.
                long maxAge = (this.showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with the fixed id, the shuffle mode from getPlaylistMode and repeat OFF, and
                // shown at once through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio178950/radio_playlist_2";
                playlistResId = R.array.Radio178950_track_files;
                int strArrayId1 = R.array.Radio178950_track_titles;
                int strArrayId2 = R.array.Radio178950_track_descriptions;
                int trackTypesResId = R.array.Radio178950_track_types;

                builder = builder.withResources(this, playlistResId, strArrayId1, strArrayId2, trackTypesResId);
                builder.source = (Playlist.PlaylistSource.AUTOMATIC);
                builder.shuffleMode = (this.getPlaylistMode());
                builder.repeatMode = (Playlist.RepeatMode.OFF);
                String name = this.getClass().getName();
                builder.ownerClassName = (name);
                this.currentPlaylist = builder.build();

                this.refreshList();
            }
        } else {
            // On a fresh start during a load the two flags are computed again; after recreation
            // they already came from the saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio178950_track_types,
                                R.array.Radio178950_track_files);
            }
            // Only an expansion, not a plain load, shows the refresh action view here.
            if (Radio178950_PlaylistManager.isExpanding(this))
                this.showRefreshAction();
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the toolbar theme's text color until a palette swatch
        // arrives.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds each managed dialog once per id; their contents are filled in onPrepareDialog every
     * time they are shown, and removeDialog(3) discards the progress dialog so the next request
     * builds and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;

        switch (i) {
            // progress while track info is loading
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // track info
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, (ViewGroup) null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int n) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                dialog = super.onCreateDialog(i);
        }
        return dialog;
    }

    /**
     * Inflates the options, then removes share or refresh when they are not wanted. The refresh
     * item is remembered so showRefreshAction can expand it, and a request recorded before the
     * menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady)
                this.showRefreshAction();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * ret starts true and is cleared for items not fully handled here; the final expression passes
     * those items to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The scroll position is stored before expanding, so refreshList can bring the
                // rebuilt list back to the same row.
                this.saveListPosition();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                return true;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.repeat_mode_off:
                // Repeat items need a local playlist; without one they fall through to the
                // superclass.
                if (this.currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                ret = false;
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                ret = false;
                break;

            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                ret = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                ret = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                ret = false;
                break;

            case R.id.share: {
                String description = "";
                // Share text prefers the service's now-playing title, skipping an empty title or
                // the no_track text, and adds the URI for remote items. Example: title X on a
                // remote item gives the listening_to text for X, a space, then the URI. With no
                // service track the local current item is described, and if everything is empty
                // the station name is used.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(this.getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                } else if ((this.currentPlaylist != null) && (this.currentPlaylist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = this.currentPlaylist.getCurrentItem();
                    description = this.describeItem(currentItem);
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppUtils.getStationName(this, this.fallbackTitleRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(intent);

                return true;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;

            default:
                ret = false;
        }
        return ret || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the scroll position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveListPosition();
        this.retainedInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the track info dialog it copies the stored
     * fields into the view; for the progress dialog it starts the fetch for pendingItem, choosing
     * the task by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View divider;

        switch (id) {
            case 2:
                // Each section below follows one rule: a non-empty value shows heading, divider
                // and text, otherwise all three are set to GONE so no empty heading is left
                // behind.
                if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        if ((title == null) || (title.length() == 0))
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    divider = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    divider = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    divider = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    divider = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its text
                            // and the scroll view has content height to move within.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    // A live item gets a remote statistics task only when isNewBadHtml reports its
                    // URI differs from lastBadHtml; otherwise the dialog opens at once with empty
                    // statistics.
                    if (item.type.isLive()) {
                        if (this.isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            RemoteInfoTask infoTask = new RemoteInfoTask(new Radio178950TrackInfoResultCallback(this, item));
                            this.pendingTask = infoTask;
                            infoTask.execute(item.uri);
                        } else {
                            this.showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        Radio178950TrackInfoLoadCallback taskCallback = new Radio178950TrackInfoLoadCallback(this, item);

                        // Asset tracks are opened from the app assets, under the playlist folder
                        // when one is set. Example: folder music and uri a.mp3 give music/a.mp3; a
                        // null or empty folder leaves the uri as is.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
                            this.pendingTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                    uri = folder + "/" + uri;
                                assetInfoTask.execute(this.getAssets().openFd(uri));
                            } catch (IOException x) {
                                x.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Radio178950ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(taskCallback);
                            this.pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed from a posted
                    // runnable, after preparation has finished, and an error toast is shown.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio178950.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind from requestSetRingtone, so 1, 2 and 3 map to the
     * ringtone, notification and alarm types. The pending fields are cleared after every result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped screen rereads the manager's status for an expandable playlist:
     * EXPANDED starts a new expansion, SAVED a load that accepts a copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio178950_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Called when the activity is being recreated for a configuration change; the flag stays set
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back, under the same keys. The scroll offset is taken from
     * the live dialog only while it is showing; otherwise no offset is saved and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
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
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putInt("PermissionRequestCode", this.pendingRingtoneType);
        outState.putInt("PendingRingtoneTrack", this.pendingTrackIndex);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent, registers the three receivers on the local
     * broadcast manager, then refreshes the controls from whatever service is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress is set before bindService so a second onStart arriving before the
        // connection callback does not bind again; BIND_AUTO_CREATE creates the service when it is
        // not running.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            // Local broadcasts reach only receivers registered through the same
            // LocalBroadcastManager in this process, so the audio service must send through it for
            // these actions to arrive.
            IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeVel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Tears down in order: save an expandable playlist unless the manager is already saving or
     * expanding, cancel the cache task, stop the blink and show the time text, unbind, unregister
     * the receivers, drop queued progress updates, forget cached views and collapse the refresh
     * action.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Radio178950_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.repeatTimer != null) {
            this.repeatTimer.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (this.serviceBound || this.bindingInProgress) {
            // unbindService also runs while binding is still in progress, which cancels the
            // pending connection before its callback.
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // progressUpdater can be queued on either the time view or the seek bar, so callbacks are
        // removed from both.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Cleared so later lookups find the views again and updatePlaybackUi copies the title on
        // the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the icon color is passed on either way,
     * and -1 there makes applyToolbarTheme use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconVariantColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.toolbarColor);
        }

        this.applyToolbarTheme(iconVariantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999", with a URL. This gives "Song (A,
     * 1999) <url>", wrapped in the listening_to string. Without a title the URL alone is used.
     * With neither, the result is empty.
     */
    private String describeItem(AudioItem audioItem) {
        // Stays empty when the item is null or has neither title nor URI.
        String itemDesc = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            if ((title != null) && (title.length() > 0)) {
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                String musicInfo = null;
                // The parts share one pair of parentheses, joined by commas in the order artist,
                // album, year, and absent parts are skipped; a title with no parts stays bare.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    musicInfo = title + " (";
                    if (hasArtist) {
                        musicInfo += artist;
                        if (hasAlbum)
                            musicInfo += ", " + album;
                        if (hasYear)
                            musicInfo += ", " + year;
                    } else if (hasAlbum) {
                        musicInfo += album;
                        if (hasYear)
                            musicInfo += ", " + year;
                    } else if (hasYear) {
                        musicInfo += year;
                    }
                    musicInfo += ")";
                } else {
                    musicInfo = title;
                }
                // Remote items get their URI appended after a space.
                if (audioItem.isRemote()) {
                    if (musicInfo.length() > 0)
                        musicInfo += " ";
                    musicInfo += audioItem.uri;
                }
                itemDesc = musicInfo;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                itemDesc = audioItem.uri;
            }
        }
        // Only a non-empty description is wrapped in listening_to, so callers can test for the
        // empty string and substitute the station name.
        return itemDesc.length() > 0 ? getString(R.string.listening_to, itemDesc) : "";
    }

    /**
     * Records the request, then assigns the sound at once when storage write permission is held,
     * or asks for it with the ringtone kind as the request code so onRequestPermissionsResult can
     * finish the job. When the system reports a rationale is due, a confirm dialog explains first;
     * declining or cancelling drops the pending request.
     */
    private void requestSetRingtone(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                switch (id) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio178950.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after an immediate assignment, since nothing waits on a permission.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is not older than
     * maxAgeMillis; the outcome is handled as a broadcast by PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.LanmeVel.Radio178950.PlaylistManager.action.LOAD", null, this, Radio178950_PlaylistManager.class);
        loadIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178950_playlist.json");
        loadIntent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * The track-info fetch is over: no task or item is pending.
     */
    void resetTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Receives listener statistics, or ListenerStats.empty() when there are none. It clears the
     * pending fetch at once, then on the handler removes the progress dialog, fills the track info
     * fields and shows dialog 2; artist, album and year are set empty, so only title, statistics
     * and description appear.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;

                    // Only an object other than the one ListenerStats.empty() returns counts as
                    // statistics here.
                    if ((stats != null) && (stats != ListenerStats.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune; an empty song title leaves just Radio.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String statusText;
                        // Any non-zero online value reads as online.
                        if (stats.online != 0)
                            statusText = getString(R.string.metadata_status_online);
                        else
                            statusText = getString(R.string.metadata_status_offline);

                        // The listener, peak, maximum and bitrate lines follow the status, each on
                        // its own line.
                        shoutcast = statusText + lineSep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += lineSep + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += lineSep + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += lineSep + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, which may be different objects,
     * and stores its name under PLAYLIST_MODE; commit writes synchronously. An empty or null
     * toastText shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playlist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode through the service's setter and on the local playlist, then stores its
     * name under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            this.showToast(toastText);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button id; a back press or
     * outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The argument is combined with isPlayingCurrentPlaylist, so while another playlist plays this
     * screen always offers Play. Example: true with this playlist in the service hides Play and
     * shows Pause.
     */
    private void updatePlayPauseButtons(boolean useThisPlaylist) {
        useThisPlaylist = ((useThisPlaylist) && (isPlayingCurrentPlaylist()));
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (useThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (useThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String nowPlaying) {
        return ((nowPlaying != null) && (!nowPlaying.equals(this.lastBadHtml)));
    }

    /**
     * Sends the user to the system write-settings screen for this app's package with request code
     * 50, which onActivityResult checks; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.LanmeVel");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. If the service
     * holds a different object for the same list, the index carries over when it still names the
     * service's current item; otherwise that item is looked up in the new list by identity, then
     * by URI. A service playlist for another list leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if ((this.audioService != null) && (playlist != null)) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (oldPlaylist != this.currentPlaylist) {
                    if (!oldPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    // Example: old index 3 holds a different item from the one playing, and the
                    // playing item sits at 5 in the new list, so the new index becomes 5; an item
                    // not found gives -1 and the new list's index is left as it was.
                    if ((currentTrackIndex == -1) || (oldPlaylist.getItem(currentTrackIndex) == null)
                            || !oldPlaylist.getItem(currentTrackIndex).isSameAs(this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = playlist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // This also runs when the service already holds this activity's playlist object.
                playlist.playbackState = this.audioService.getState();
            }
            // With no service playlist at all, the new one is installed directly.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * accentColor comes from the argument, or with -1 from the toolbar theme's text color; with -1
     * and no toolbar theme the previous value stays. The variant is the theme's secondary color
     * for it. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyToolbarTheme(int mainColor) {
        if (mainColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = mainColor;
        }

        this.accentColorVariant = this.accentColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColorVariant =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live item, and for
     * ringtones a phone radio; the first failure shows a toast. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the RingtoneManager type, which must be one of the three
     * getRingtoneTypeName accepts.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.currentPlaylist != null) {

                AudioItem audioItem = null;

                if (this.currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = (AudioItem) currentPlaylist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((!isTelephonyAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use; text sent before the view exists is dropped.
     */
    private void setTimeText(String s) {
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(s);
    }

    /**
     * Moves the local index, then, when the adapter has the item and a service is known, installs
     * this playlist in the service and sends a play intent for the row. trackTitleView is cleared
     * so the title is reloaded; if not yet bound, the same intent is used to bind and the
     * connection callback refreshes the UI.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if ((audioItem != null) && (audioService != null)) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;

            if (!this.serviceBound) {
                this.bindingInProgress = true;
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when no view is found, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitle(String s) {
        this.statusText = s;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(s);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Takes the mode from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                shuffleMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Hands the manager, through setCurrentPlaylist, a playlist built with the fixed id, the
     * current shuffle mode and repeat OFF, then starts the EXPAND action with the four resource
     * array ids, the JSON file name and SAVE_AFTER_EXPANDING. The refresh action view stays
     * expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.LanmeVel.Radio178950.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio178950_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built in onCreate.
        String key = "Radio178950/radio_playlist_2";
        builder.id = (key);
        builder.source = (Playlist.PlaylistSource.AUTOMATIC);
        Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
        builder.shuffleMode = (shuffleMode);
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        builder.repeatMode = (repeatMode);
        String name = this.getClass().getName();
        builder.ownerClassName = (name);
        Radio178950_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178950_track_files);
        expandIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178950_track_titles);
        expandIntent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178950_track_descriptions);
        expandIntent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178950_track_types);
        expandIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178950_playlist.json");
        expandIntent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, else swaps in the current playlist, then restores the
     * saved scroll. With a service known it consumes a pending auto-play request: the requested
     * row, or row 0 on a fresh start, plays only if the service is stopped, or paused on another
     * playlist. Example: paused on this same playlist, the request is dropped and nothing plays.
     */
    private void refreshList() {
        if (this.recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    this.currentPlaylist,
                    R.layout.audio_list_row_radio178950);
            this.recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(this.currentPlaylist);
        }

        this.restoreListPosition();

        if ((this.currentPlaylist != null) && (this.audioService != null)) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || (this.audioService.isPaused() && (!samePlaylist))) {
                    this.playTrack(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
                this.autoPlayOnStart = (false);
            } else if (this.autoPlayOnStart) {
                boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || (this.audioService.isPaused() && (!samePlaylist))) {
                    this.playTrack(0);
                }

                this.autoPlayOnStart = (false);
            }
        }
    }

    /**
     * Mode preferences live in a shared file named for the audio activity, apart from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The first fully visible row is stored, and -1, when no row is fully visible, becomes 0.
     * Playback state and current track go beside it when a playlist exists; nothing is stored
     * without a layout manager.
     */
    private void saveListPosition() {
        int index = -1;
        if (this.layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses isSameAs rather than identity, because the service may hold a different object for the
     * same list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((this.audioService != null) && (this.currentPlaylist != null) &&
                (this.currentPlaylist.isSameAs(this.audioService.getPlaylist())));
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE rules telephony out.
     */
    private boolean isTelephonyAvailable() {
        boolean available = false;
        TelephonyManager telMan = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            if (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                available = true;
            }
        } else {
            available = true;
        }
        return available;
    }

    /**
     * Compares the storage state with the mounted value Environment reports for usable storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; with no item yet it records the request so
     * onCreateOptionsMenu can carry it out.
     */
    private void showRefreshAction() {
        boolean needPending = false;
        if (this.refreshMenuItem != null)
            this.refreshMenuItem.expandActionView();
        else
            needPending = true;
        this.startProgressWhenActionReady = (needPending);
    }

    /**
     * Also clears any recorded request, so a menu created later does not expand the item.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null)
            this.refreshMenuItem.collapseActionView();
        this.startProgressWhenActionReady = (false);
    }

    /**
     * Acts only while the service plays this playlist. It shows the position, or 0:00 when the
     * position is -1 or there is no track, copies the title only when no title view is cached,
     * restarts the one-second progressUpdater while playing and sets the buttons.
     */
    private void updatePlaybackUi() {
        String text;
        int position;
        if ((this.audioService != null) && (this.isPlayingCurrentPlaylist())) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null)
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                position = this.audioService.getPosition();
                if (position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }
                this.setTimeText(text);
                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        // Removing first keeps a single queued updater, so repeated calls do not
                        // make the ticks run faster.
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist object goes through the manager's static slot, and the file name through the
     * intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.LanmeVel.Radio178950.PlaylistManager.action.SAVE", null, this, Radio178950_PlaylistManager.class);
        saveIntent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178950_playlist.json");
        Radio178950_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(saveIntent);
    }

    private ServiceConnection playlistConnection = new ServiceConnection() {

        // Takes the service from the binder's reference, refreshes the UI and restarts the blink
        // if paused, then reconciles playlists: an empty service gets this playlist, a matching
        // one replaces the local object, and a different one keeps playing. A pending auto-play
        // request is then handled by the same rule as refreshList.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (repeatTimer != null) {
                        repeatTimer.start();
                    }
                }
            }

            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(oldPlaylist)) {
                    // Adopting the service's object means later index and mode changes act on the
                    // very list the service plays.
                    currentPlaylist = oldPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }

                }

                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Example: the service paused on another playlist gives true; paused on this one
                // gives false; stopped always gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!samePlaylist));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the service switches to audio_cache.dat and then loads this screen's
            // cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178950_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            backgroundTask = null;
        }

    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        this.playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Item id carries the row position and group id the action, both read back by
     * onContextItemSelected. The track info entry needs an actual item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.currentPlaylist != null) && (this.currentPlaylist.isValidIndex(position))) {
            AudioItem audioItem = this.currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.showRingtoneOption) && (this.isTelephonyAvailable())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback. A
     * flagged item loses its flag when storage is unavailable or its file is gone; an unflagged
     * DOWNLOADED item gains the flag if its file exists, else drops to NONE. With a service known,
     * queued items start downloading when allowed, stale PLAYING or STREAMING marks become
     * STOPPED, and the playing row gets PLAYING, STREAMING or PAUSED.
     */
    final class CacheRefreshTask extends AsyncTask {

        Radio178950 activity;

        /**
         * Returns whether any record changed; the loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] object) {
            boolean modified = false;
            boolean isCurrent;
            String uri;

            if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean isCachingAllowed = NetworkState.isStorageAvailable();
                boolean allowCachingOverMetered = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    isCurrent = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, nowPlaying is AudioItem.empty(), and the
                    // isCurrent checks below keep any row from being marked as playing.
                    AudioItem nowPlaying = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        CacheItem cacheItem;
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.containsItem(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(isCachingAllowed &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((isCachingAllowed) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if ((allowCachingOverMetered) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isCurrent || !isPlaying)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // This runs whether or not the URI was already in the cache.
                            if (isCurrent) {
                                if (isPlaying) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                        activity.audioCacheService.setItemStatus(uri, state);
                                        modified = true;
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;

                                        activity.audioCacheService.setItemStatus(uri, state);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file and flag checks apply.
                    int len = activity.currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if ((activity.audioCacheService.containsItem(uri))) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(isCachingAllowed &&
                                            (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((isCachingAllowed) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A modified pass redraws the whole list, unless the task was cancelled.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean modified = (Boolean) object;
            if (!isCancelled()) {
                if (modified) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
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
     * Reacts only while the service plays this playlist. STATE_CHANGED resets or refreshes the
     * controls per state and redraws the list; POSITION_CHANGED moves the seek bar and time text;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            String text;

            RecyclerView.Adapter adapter;

            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
                // and NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((repeatTimer != null) && (timeCurrentView != null)) {
                            repeatTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if ((repeatTimer != null) && (timeCurrentView != null)) {
                            repeatTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((repeatTimer != null) && (timeCurrentView != null)) {
                            repeatTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinking time text; Stopped, Preparing and Playing stop it
                    // and leave the text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (repeatTimer != null)
                            repeatTimer.start();
                        break;
                    default:
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Example: while Stopped with a real title showing, an incoming text blanks
                    // the title instead of showing; empty or missing text always becomes no_track.
                    if ((audioService != null) &&
                            ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Reads the service position once and reschedules itself one second later while playing, on
     * the seek bar if known, else on the time view. updatePlaybackUi queues it and onStop removes
     * it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles the manager's results. A loaded or expanded list replaces the local one with repeat
     * OFF and the current shuffle mode, is synced to the service and shown; a loaded one is also
     * saved back. NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING collapses the
     * refresh action view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old local playlist before it is replaced; true when the
                // service has no playlist or the same one, so the service then takes the new list.
                // A false here also covers a missing service.
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(currentPlaylist))));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the swap, so the new list keeps the mode in effect.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio178950_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (repeatTimer != null) {
                                repeatTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(currentPlaylist))));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio178950_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh action view is collapsed even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeVel.Radio178950.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a name outside the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
