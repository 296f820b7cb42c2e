/*
 * Shows a radio playlist as a list with play, pause, stop, previous, next, shuffle and repeat
 * controls. Playback is driven by sending intents to a bound AudioService, and the screen follows
 * the player's state through local broadcasts. The playlist either comes straight from resource
 * arrays or, when it is expandable, from Radio178980_PlaylistManager. That manager loads, expands
 * and saves it and hands results back through the static setLoadedPlaylist/getLoadedPlaylist slot
 * plus broadcasts. onStart binds the player and registers the receivers, and onStop saves, unbinds
 * and unregisters, so each visible period pairs them. Track details, set-as
 * ringtone/notification/alarm with a two-step permission flow, sharing and cache downloads hang
 * off a per-row context menu.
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
 * Acts as its own button, row-tap and row-context-menu listener; refreshList passes this activity
 * to PlaylistAdapter in all three roles.
 */
public class Radio178980 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Value handed to AppUtils.getStationName for the fallback share text; -1 until onCreate fills
     * it from AppUtils.getStationNameRes.
     */
    int radioId = -1;

    /**
     * Last primary color other than -1 from onToolbarSwatchReady, painted as the controls bar
     * background.
     */
    private int toolbarSwatchColor;

    /**
     * True when the track list goes through Radio178980_PlaylistManager (load, expand, save)
     * instead of being built directly from resource arrays; saved across recreation and read by
     * onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate only for a fresh launch not opened from a notification. Cleared by the first
     * onServiceConnected or refreshList that sees both playlist and service, so launch playback
     * starts at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * request code used for runtime permission - set as ringtone
     */
    private int pendingRequestCode = -1;
    /**
     * index of audio file that user choose to set as ringtone. This is stored
     * and then passed to the SetRingtoneService when permission,
     * if needed, is approved
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    // used for theme color
    private int accentColor = 0xDFFFFFFF;
    /**
     * Derived in applyToolbarColors from the toolbar theme's secondary color for the accent;
     * starts equal to accentColor.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * Row list; its adapter is created once in refreshList and afterwards only given new
     * playlists. The layout manager is used to save and restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Delivers the in-process broadcasts from the audio service, the ringtone service and the
     * playlist manager to the three receivers below.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart registers only null ones, and onStop
     * unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Obtained in onServiceConnected; play, pause and stop do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is true from any bindService call until onStop, which keeps onStart from
     * binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set only through cacheConnection; while it is null, cache actions go to AudioCacheService as
     * intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private BackgroundTask cacheListener;
    /**
     * Background pass that reconciles cache flags with the playlist; onStop cancels it.
     */
    private Radio178980.CacheSyncTask cacheSyncTask;

    /**
     * Text last shown in the track title. It is saved across recreation and compared with the
     * no_track string to tell a real status from the placeholder.
     */
    private String statusText;
    /**
     * These views are looked up lazily and set to null in onStop (trackTitleView also in
     * playTrack), so the next access finds the current view again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Refresh action whose action view spins while the playlist is expanding; null when the menu
     * has no such item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState and onCreate can
     * carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; null when no fetch is under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live item's uri by isNewErrorHtml. It is volatile, so a value written on
     * another thread is seen by the main thread.
     */
    volatile String lastErrorHtml;
    /**
     * True while dialog 2 is up; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by this activity; it may be the very object the audio service plays, or a
     * distinct one that isSameAs matches.
     */
    private Playlist playlist;

    /**
     * needsRefresh keeps the refresh menu item. progressRunning records that its spinner should
     * start once the menu exists.
     */
    private boolean needsRefresh;
    private boolean progressRunning;

    /**
     * Gates for the context menu entries and their handlers. With these values the ringtone,
     * notification and alarm entries are not offered, while both share paths are.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Current blink phase of the elapsed-time label.
     */
    private boolean labelHidden = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; metadata callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It takes priority over
     * autoPlayOnStart and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the AudioService bound in onStart or playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder and refreshes the controls, then reconciles playlists.
        // If the service holds a non-empty playlist that isSameAs this one, the activity adopts
        // the service's instance so both share one cursor. If the service holds none, it gets this
        // playlist. A service playlist that differs is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Shows the current title, time and play/pause state, but only when the service is on
            // this playlist.
            updatePlaybackUi();

            // A player paused on this playlist makes the elapsed time blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Taking the service's instance means index changes made by either side
                        // are seen by both.
                        playlist = audioPlaylist;
                        // Player type 3 is the value this activity always gives the service, both
                        // in this field and in PLAYER_TYPE extras.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // idle means nothing is playing, or the player is paused on another playlist; only
                // then may auto-play take over. Example: paused on this same playlist, idle is
                // false and playback is left for the user to resume.
                boolean idle = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    // a specific track was requested when the activity was started
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    // Both auto-play requests are used up here even when the player was busy, so
                    // refreshList will not start them again.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0); // no specific track was selected, so start at the beginning of the playlist
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared here; bindRequested keeps its value until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; while it is bound, cache actions call the service
     * directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the service to audio_cache.dat and then loads Radio178980_cache.dat, in that
        // order.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Radio178980_cache.dat");
        }

        // The cache listener is dropped together with the binding.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; BlinkTimer decides the
     * tick rate. Nothing happens while the label has not been looked up yet.
     */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(labelHidden ? View.VISIBLE : View.INVISIBLE);
                labelHidden = !labelHidden;
            }
        }
    });

    // refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // With a seek bar it updates both bar and label and reschedules itself on the bar;
        // otherwise it updates only the label and reschedules on it. A position of -1 shows as
        // 0:00. The chain stops as soon as the player is not playing, and onStop removes pending
        // runs from both views.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title plus a parenthesised list of the non-empty
     * artist, album and year joined by ", ", then the uri for remote items. An item without a
     * title gives only its uri. Example: title Song, artist A, no album, year 1999 gives "Song (A,
     * 1999)", wrapped in the listening_to string. A null item or nothing to show gives "".
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {

                // The part of the label in parentheses is made of
                // some combo of artist, album, and year - add
                // those values if any aren't empty

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Parentheses appear only when at least one of the three is set; album Best alone
                // gives "Song (Best)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                label = title;
                // Remote items also carry their uri, separated from the title by a space.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }

                    label = label + item.uri;
                }
            } else {
                // No title: the uri alone is used, if there is one.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // A non-empty label is wrapped in the listening_to string; an empty one stays empty.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Sets accentColor from the given color or, for -1, from the toolbar theme's text color;
     * without that theme attribute accentColor keeps its previous value. toolbarAccentColor
     * becomes the theme's secondary color for that accent. The accent tints the play, pause and
     * stop images and colors the title and elapsed-time texts; views missing from the layout are
     * skipped.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }
        toolbarAccentColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called when a Toolbar swatch color is determined.
     *
     * @param primaryColor Color that should be used as the background of the player controls,
     *                     or -1 to keep the current one.
     * @param accentColor  Color that should be used for text and buttons,
     *                     or -1 to pick one from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 keeps the current background; any other value is stored and painted on the controls
        // bar.
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // The accent is applied even when the primary color is -1, so the theme fallback still
        // runs.
        applyToolbarColors(accentColor);
    }

    /**
     * Final step of the set-as flow, reached once permissions are in place. It checks in turn:
     * storage mounted, playlist present, valid index, non-live item, and telephony when type is 1.
     * The first failing check shows a toast and stops. Otherwise SetRingtoneService is started
     * with the item, the playlist folder and the type. The toasts call getSetAsTypeLabel, which
     * throws for any type but 1, 2 and 4.
     */
    private void setItemAs(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index is treated like a missing item.
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones (type 1) need telephony; notification and alarm sounds skip this check.
        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which also checks it
     * against the adapter.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. Each entry's item id is the track index and its group id selects
     * the action, matching the cases of onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. An invalid index adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Track info is offered only for an existing item; otherwise only a generic header is set.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // only allow a chance to set ringtone on a device with telephony capability
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178980_activity_title);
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
     * Names of the activities treated as parents, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * that permission now holds and a request is pending, the flow moves on to the storage
     * permission step with the saved code and track; otherwise the pending request is dropped. All
     * codes, 50 included, are then passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            if (canWriteSettings()) {
                // user has approved SETTINGS permission

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetAsPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // user still has not approved SETTINGS permission, so can't set ringtone
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop need a bound service. Previous and
     * next move the player when it is on this playlist, or else only the local cursor. Shuffle
     * toggles and repeat cycles its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // user clicked play button - start playing current track
            if (audioService != null) {
                // The service is handed this playlist before play, so play always targets the
                // shown list even if the service held another.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // if playlist is not null, get index of current track
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // user clicked pause button - pause playback
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist guarantees audioService is non-null inside this branch.
            if (isPlayingThisPlaylist()) {
                // user clicked prev button while playing - go to previous track in playlist
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Not playing this list: only the playlist's own current index moves, and the rows
                // redraw to show it.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // user clicked next button while playing - go to next track in playlist
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, with a toast
            // saying which.
            Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. The current mode is read from
            // the shown playlist, else from the service's playlist, else taken as OFF. Example:
            // with no playlist anywhere, the first tap sets ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode
                    : audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
                    : Playlist.RepeatMode.OFF) {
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

    /**
     * Carries out a row menu action: the item id is the track index and the group id picks the
     * action. Id -1 and unknown groups go to super. Every handled group returns true, even when
     * its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Remembers the item and opens progress dialog 3; onPrepareDialog starts the fetch,
            // which ends by swapping in dialog 2.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Set-as entries pass request codes 1 to 3. If write-settings is already allowed they
            // go to the storage permission step; otherwise the write-settings dialog comes first.
            case 1: // set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: { // share
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text is the item label; an item with neither title nor uri
                            // falls back to the station name.
                            String shareText = buildTrackLabel(audioItem);

                            // if no track info, use generic text
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getStationName(this, radioId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Downloads the track and hands the cache service playAfterCachingIntent. The play
            // intent names the playlist by id and by the manager's prefix, and carries a
            // PendingIntent that starts a load of Radio178980_playlist.json.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent here gets its own code from RequestCodes.next(), so
                        // it does not match an earlier PendingIntent created with the same code.
                        int intentCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // need to know which playlist manager has previously saved the playlist
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio178980_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.LanmeVel.extra.TITLE", trackTitle);
                        }

                        // intent to fetch the current playlist if needed
                        Intent loadIntent = Radio178980_PlaylistManager.createLoadIntent(this,
                                "Radio178980_playlist.json");
                        playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playAfterCachingIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                        // On null, only a toast is shown and nothing is downloaded.
                        if (playAfterCachingIntent != null) {
                            // Bound cache service: direct call. Otherwise the same request goes
                            // out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playAfterCachingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT",
                                        playAfterCachingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download: same item checks as group 11, with AUTOPLAY false on the intent
            // path.
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancel works only through a bound cache service; there is no intent path for it.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both play groups start the row's track.
            case 14:
            case 15: { // play
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the player's playlist;
            // otherwise nothing is sent.
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the row's saved progress to 0, stopping the player first when this row is
            // what it is playing. The list redraws after a playing row is stopped, or after a
            // reset done through a bound cache service.
            case 18: { // reset progress
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isPlayingTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stop();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        refreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: { // remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, decides auto-play and obtains the
     * playlist. The controls stub is inflated before the play, pause and stop buttons are looked
     * up and wired to onClick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio178980_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // -1 lets the inflated layout keep its own root id instead of taking the stub's.
            controlStub.setInflatedId(-1);
            View controlView = controlStub.inflate();
            // If inflation gives no view, the stub is hidden.
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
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

        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (radioId == -1) {
            radioId = AppUtils.getStationNameRes(this);
        }

        // true when the track info dialog is shown or its data is being fetched
        boolean trackInfoPending;
        // Restores the track-info and menu state written by onSaveInstanceState; the keys must
        // match the ones written there.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was interrupted, so trackInfoPending makes the
            // playlist load below use max age 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // Puts the last status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        } else {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            // The AutoPlayTrack extra counts only on a fresh start, so a recreation does not
            // replay the launch track.
            autoPlayTrack = savedInstanceState == null ? startupIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startupIntent.getBooleanExtra("fromNotification", false);
        }

        // If this is the first time the activity has been created, we will
        // automatically play the current playlist item unless launched from a notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // if playlist manager is busy loading or expanding a playlist, we cannot start a
        // new load or expand operation.
        if (!Radio178980_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager as a load of the saved JSON. Its max age
            // is 86400000 ms (24 hours), or 0 while track info is shown or pending. The answer
            // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise the list is built here
            // from the resource arrays with repeat OFF and the current shuffle mode.
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Radio178980_track_types, R.array.Radio178980_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                long expiration = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(expiration);
            } else {
                // build the playlist directly from resources and populate the list view
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id, source and owner as in expandPlaylist.
                builder.id = "Radio178980/radio_playlist_51";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio178980_track_files, R.array.Radio178980_track_titles,
                        R.array.Radio178980_track_descriptions, R.array.Radio178980_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // The manager is busy, so no new request is started. On a fresh start the flags are
            // worked out here because no saved state holds them, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio178980_track_types, R.array.Radio178980_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio178980_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // use the stream-music volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded only when a default display exists.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1); // pick a color based on the theme
    }

    /**
     * Creates dialog 2 (track details with an OK button) and dialog 3 (indeterminate progress
     * while details are fetched); other ids go to super. Both ways of closing dialog 2 clear
     * showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: { // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: { // progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so a
                // later request builds a fresh one. With no task running, the cancel only closes
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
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
     * Pins share to the action bar with its icon when allowed. The refresh item exists only when
     * needsRefresh. A spinner request made before the menu existed (progressRunning) is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference before
     * super.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions; anything not marked handled also goes to super. The shuffle items
     * change the mode without a toast and leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // remember the list position before expanding the playlist
                saveScrollPosition();

                // The expansion result reaches refreshList, which scrolls back to the row saved
                // just above.
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    // Menu repeat items pass no message, so they change the mode silently, and
                    // they act only with a playlist.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share text prefers the player's title, skipping the no_track placeholder, and
                // appends the uri for a remote item. Without a loaded track it uses the label of
                // the playlist's current item, and finally the station name. Example: title X on a
                // remote item with uri U gives the listening_to text for X, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                // if no track info, use generic "I'm listening to" text
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getStationName(this, radioId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stop is sent when the service is bound, and the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause and resets retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For dialog 2 it fills the details view from the trackInfo fields.
     * For dialog 3 it starts the fetch for pendingItem, which ends by opening dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section below (artist, album, year, stream stats, description) shows its
            // heading, divider and text only when its value is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    :
                                    getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // queue a runnable to scroll to the proper position
                        // once the ScrollView is ready
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live items whose uri passes isNewErrorHtml get a remote lookup reporting to
            // Radio178980TrackInfoResultCallback. For a uri equal to lastErrorHtml the dialog
            // opens at once with empty stats.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;

                        RemoteInfoTask.ResultCallback taskHandler = new Radio178980TrackInfoResultCallback(this, item);

                        RemoteInfoTask task = new RemoteInfoTask(taskHandler);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;

                    // Shared by the asset and stream fetches. It clears the task state, then posts
                    // the dialog swap to handler so the UI work runs on the main thread.
                    TrackInfoTask.Listener taskHandler = new TrackInfoTask.Listener() {
                        public final void onTrackInfo(String title, final String artist,
                                final String album, final String year) {
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);

                                        // An empty fetched title falls back to the item title. A
                                        // null artist clears artist, album and year together, so
                                        // album and year appear only with a non-null artist.
                                        trackInfoTitle = title.length() > 0 ? title : item.title;
                                        if (artist != null) {
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        // Non-live tracks have no stream stats, and the
                                        // description comes from the playlist item.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set: folder music and uri a.mp3 give music/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskHandler);
                        metadataTask = assetTask;
                        try {
                            String filePath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + item.uri;
                            }

                            assetTask.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio178980ShowTrackInfoRunnable(this, item));
                            }
                        }
                        // Returns so the stream fetch below is not started as well.
                        return;
                    }

                    // Any other non-live item is read from its uri.
                    StreamInfoTask streamTask = new StreamInfoTask(taskHandler);
                    metadataTask = streamTask;
                    streamTask.execute(item.uri);
                }
            } else {
                // With no pending item, the progress dialog is closed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio178980.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step. Request codes 1, 2 and 3 map to set-as types 1, 2 and
     * 4, and the action runs only when the first result is granted. The pending code and track are
     * cleared afterwards whatever the outcome, including for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, 4);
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
     * For an expandable list, coming back from stopped re-syncs with the manager. An EXPANDED
     * status triggers a new expansion; a SAVED one reloads the JSON with a max age of 86400000 ms
     * (24 hours). Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // restore ads
            AdManager.resume();

            PlaylistStatus status = Radio178980_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll offset is taken live from its
     * view while it is showing; otherwise the key is left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastErrorHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // store the latest scroll position of the track info dialog
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putInt("PermissionRequestCode", pendingRequestCode);
        bundle.putInt("PendingRingtoneTrack", pendingTrackIndex);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reloads the player type, binds AudioService at most once per start with BIND_AUTO_CREATE,
     * and registers the three local receivers. It then refreshes the controls from whatever
     * service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 3 travel on the bind intent.
            Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for player state, now-playing text, position, track change and error broadcasts.
        if (audioServiceReceiver == null) {
            // create filter and register receiver
            IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.LanmeVel.Radio178980.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart in this order: it asks the manager to save the playlist (unless the manager
     * is saving or expanding), cancels the cache sync, unbinds the player and unregisters the
     * receivers. It then stops the progress updates, forgets cached views, and stops the blink and
     * the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio178980_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // bindRequested alone is enough to unbind, since it is set only when bindService was
            // called.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cleared so the next updatePlaybackUi writes the title again and resetProgress looks the
        // seek bar up afresh.
        trackTitleView = null;
        seekBar = null;

        // The blinker is started again by onServiceConnected after the next bind.
        stopBlinking();

        // Stops any spinner and resets progressRunning, so the menu will not start it again.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load Radio178980_playlist.json with expiration as MAX_AGE_MILLISECS.
     * PlaylistManagerReceiver handles the answer: LOADED adopts the list, and NOT_LOADED falls
     * back to expandPlaylist.
     */
    private void loadPlaylist(long expiration) {
        Intent intent = new Intent("com.LanmeVel.Radio178980.PlaylistManager.action.LOAD", null, this,
                Radio178980_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178980_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    /**
     * Starts an expansion of the resource arrays in the manager. A playlist carrying only the id,
     * source, modes and owner is handed over first through setLoadedPlaylist. SAVE_AFTER_EXPANDING
     * goes along with the same JSON file name. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178980.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio178980_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio178980/radio_playlist_51";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio178980_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178980_track_files);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178980_track_titles);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio178980_track_descriptions);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178980_track_types);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178980_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * The playlist goes into the manager's static setLoadedPlaylist slot before the SAVE intent is
     * sent, so the save has something to read.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeVel.Radio178980.PlaylistManager.action.SAVE", null, this,
                Radio178980_PlaylistManager.class);
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178980_playlist.json");
        Radio178980_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps set-as type 1 to the ringtone label, 2 to notification sound and 4 to alarm sound. Any
     * other value, 3 included, throws IllegalArgumentException.
     */
    private String getSetAsTypeLabel(int type) {
        int typeLabel;

        if (type != 4) {
            switch (type) {
                case 1:
                    typeLabel = R.string.ringtone;
                    break;
                case 2:
                    typeLabel = R.string.notification_sound;
                    break;
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        } else {
            typeLabel = R.string.alarm_sound;
        }

        return getString(typeLabel);
    }

    /**
     * Gives "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Private preference file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode source, in order: the shown playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist (these may be one
     * object). It stores the mode's name under PLAYLIST_MODE with a synchronous commit and toasts
     * a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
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
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service gets the mode through setRepeatMode
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and afterwards only
     * given the new playlist, then the saved scroll position is restored. When both playlist and
     * service exist, pending auto-play runs under the same idle rule as onServiceConnected and is
     * then cleared. So whichever of the two first sees playlist and service does the starting.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio178980));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Stopped, or paused on a different playlist (&& binds tighter than ||). Example:
                // a player paused on this same list stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the row index saved under listIndex in this activity's own preferences, or to 0
     * if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager reports -1 because no
     * row is fully visible. With a playlist it also stores its playback state name and current
     * index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Moves the playlist cursor to trackIndex, then starts that track on the player if the adapter
     * has an item there and the service is bound; otherwise only the cursor moves. The service is
     * given this playlist first, so the index in the play intent refers to it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces updatePlaybackUi to write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                // request the service - will invoke onServiceConnected()
                bindRequested = true;
                // The play intent doubles as the bind intent.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // service is already bound, but we need to manually force an update
            updatePlaybackUi();
        }
    }

    /**
     * True only with a service and a playlist that isSameAs the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the title, elapsed time, progress chain and play/pause buttons from the service,
     * only when it is on this playlist. The title is written only when trackTitleView is null, so
     * text set by broadcasts is not replaced on every refresh.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single updater chain running.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the refresh spinner now if the menu item exists; otherwise it records progressRunning
     * so onCreateOptionsMenu starts it later. progressRunning is saved across recreation.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            pending = false;
        } else {
            // menu not created yet - start the progress once it is
            pending = true;
        }
        progressRunning = pending;
    }

    /**
     * Stops the spinner if the item exists and always clears progressRunning, so a pending start
     * is dropped too.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressRunning = false;
    }

    private void startBlinking() {
        if (labelBlinker != null) {
            labelBlinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, since the blink may have left it hidden; nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (labelBlinker != null && timeCurrentView != null) {
            labelBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Completes a live-stream fetch: it clears the task state, then on the handler swaps progress
     * dialog 3 for details dialog 2, filled from the item and stats and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live item. Real stats are anything but the
     * ListenerStats.empty() instance, compared by reference. With them, the stream's song title
     * goes two line breaks below the item title, and the stream section lists online status,
     * current/unique, peak and max listeners and bitrate on five lines. Artist, album and year are
     * always cleared.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastInfo;
        if (stats != null && stats != ListenerStats.empty()) {
            String newline = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0) {
                // show station name below the title
                trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String online = getString(stats.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, stats.currentListeners,
                    stats.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
            String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);

            shoutcastInfo = online + newline +
                    listeners + newline +
                    peak + newline +
                    max + newline +
                    bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // brings the playlist held by the audio service in line with the given playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing changes without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service already holds the shown playlist object, the index is its own
                // and only the playback state is copied. A different object must isSameAs the new
                // list; otherwise the service keeps its playlist untouched.
                if (oldPlaylist != playlist) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The old index is kept when its item matches the player's current item;
                    // otherwise the current item is looked up in the new list by item, then by
                    // uri. Example: old index 3 holds X but the player is on Y at position 5 of
                    // the new list, so the new index is 5. If Y is not found, the cursor is left
                    // as it is.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || oldPlaylist.getItem(index) == null || !oldPlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        // the old playlist does not have the current item at the expected index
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

                // The new list takes the player's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Records the text as statusText even when no view is found, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    /**
     * Storage-permission step of the set-as flow. The code and track are stored first so
     * onRequestPermissionsResult can finish after the system prompt. If the permission is missing,
     * either an explanation dialog leads to the prompt or the prompt is shown directly. If it is
     * held, the action runs now, with codes 1, 2 and 3 mapped to types 1, 2 and 4, and the pending
     * values are cleared.
     */
    private void requestSetAsPermission(int requestCode, int trackIndex) {
        // save the things that will allow a 2nd attempt, this time successful, if user says yes
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User clicked "Yes" button so we show the permission request
                                        ActivityCompat.requestPermissions(Radio178980.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User cancelled the dialog - reset the stored request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // already have permission, so request the set operation
        switch (requestCode) {
            case 1:
                setItemAs(trackIndex, 1);
                break;
            case 2:
                setItemAs(trackIndex, 2);
                break;
            case 3:
                setItemAs(trackIndex, 4);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks for the write-settings permission first. OK opens the system screen for this package
     * with request code 50, which onActivityResult handles. Cancel or dismissing the dialog drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // save the things that will allow a 2nd attempt, this time successful, if user says yes
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names the package com.LanmeVel.
                                intent.setData(Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled the dialog - reset the stored request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a confirm dialog with the specified message.
     *
     * @param message          text of the dialog
     * @param onClickListener  listener for both buttons
     * @param onCancelListener listener called when the dialog is cancelled
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Dismissing without a button reaches only onCancelListener, which is why callers also
        // clear their pending state there.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Display the specified message as Toast, as long as message length is at least one character.
     * If the message is empty, do nothing.
     *
     * @param message The message to display. If the message is empty, do nothing.
     */
    private void showToast(String message) {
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
     * True for a non-null url that differs from lastErrorHtml; null gives false.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * True only with a bound cache service, a non-empty key and an existing file at that key's
     * cache path.
     */
    private boolean cacheFileExists(String cacheKey) {
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(audioCacheService.getCachePath(cacheKey)).exists();
    }

    /**
     * Before Android M there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telManager == null ||
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Receives the RINGTONE_SET and ERROR results from SetRingtoneService.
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
     * Applies manager results to this activity. LOADED and EXPANDED adopt the manager's static
     * loaded playlist, give it repeat OFF and the current shuffle mode, sync it with the service
     * and redraw. NOT_LOADED falls back to expanding from resources, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list, before playlist is replaced; also true when the
                // service holds no playlist.
                boolean isPlayerPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The broadcasted Playlist has no repeat or shuffle modes yet,
                // so use the current values.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist receivedPlaylist = Radio178980_PlaylistManager.getLoadedPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // The adopted list is saved back through the manager.
                    savePlaylist();

                    // replace the instance in the service if it is playing this playlist
                    if (isPlayerPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Paused on this list: the elapsed time blinks.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            } else if ("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without saving (the expansion was requested
                // with SAVE_AFTER_EXPANDING) and with the spinner stopped whether or not a
                // playlist arrived.
                boolean isPlayerPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist receivedPlaylist = Radio178980_PlaylistManager.getLoadedPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (isPlayerPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.LanmeVel.Radio178980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.LanmeVel.Radio178980.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                String statusName = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player's broadcasts in the controls, and ignores all of them while the player is
     * on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // nothing to do if playlist has changed out from under us
                return;
            }

            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title with the pause button and zeroed progress. Stopped
                // resets progress and shows play. Playing refreshes from the service. Paused shows
                // play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // keep a status text that reports a problem
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Any status text other than the no_track string is cleared here; the
                            // no_track text stays.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // blink the elapsed time while paused
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // make sure the playing/paused indicator in the list is updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the label is updated; a missing position extra counts as
                // 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text becomes empty while the
                // player is stopped with a status other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // do not overwrite an error message while stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
                // The error message replaces the title and, through setTrackTitle, statusText.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Executes in the background, iterating over playlist and player service data to keep the
     * cache information in sync.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity to work on; it must be set before execute, since doInBackground reads it
         * directly.
         */
        Radio178980 owner;

        /**
         * Walks the playlist, stopping early once cancelled, and looks at each item the cache
         * service knows. A flagged item is unflagged unless onWifi holds and its file exists. An
         * unflagged DOWNLOADED item is flagged under that same condition, or else reset to NONE.
         * Returns whether anything changed, as a Boolean for onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updatedFlags = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean onWifi = NetworkState.isStorageAvailable();
                boolean cachingOnMobile = NetworkState.isDownloadAllowed();

                // With a player: queued items are downloaded when cachingOnMobile holds, PLAYING
                // or STREAMING states on other rows become STOPPED, and the player's current item
                // takes its state from the player.
                if (owner.audioService != null) {
                    boolean trackingPlayerPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // With the player on another playlist, AudioItem.empty() is used so that no row
                    // is treated as current.
                    AudioItem ignoreItem = trackingPlayerPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean ignoreCurrentItem = audioItem.isSameAs(ignoreItem);

                        if (owner.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                // Example: flagged item with onWifi false is unflagged whatever
                                // the file; with onWifi true and the file present it stays
                                // flagged.
                                if (!(onWifi && owner.cacheFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    updatedFlags = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                updatedFlags = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items that are downloadable and not live are started only
                            // when cachingOnMobile holds.
                            if (cachingOnMobile && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    owner.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!trackingPlayerPlaylist || !ignoreCurrentItem)) {
                                // Only the player's current row may keep PLAYING or STREAMING;
                                // other rows in those states are set to STOPPED.
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updatedFlags = true;
                            }
                        }

                        // the item being played gets its state from the player
                        if (trackingPlayerPlaylist && ignoreCurrentItem) {
                            // Streaming playback maps to STREAMING, other playback to PLAYING, and
                            // a pause to PAUSED; a stopped player leaves the row's state as it is.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updatedFlags = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updatedFlags = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the flag pass runs. Items with nothing to change are
                    // skipped by continue, so updatedFlags is set only for real changes.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        if (owner.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                owner.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (onWifi && owner.cacheFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            updatedFlags = true;
                        }
                    }
                }
            }

            return updatedFlags;
        }

        /**
         * Redraws the list only when not cancelled, something changed and the list view still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedFlags = (Boolean) result;
            if (!isCancelled() && updatedFlags && owner.recyclerView != null) {
                // if any flags changed, refresh the list
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
