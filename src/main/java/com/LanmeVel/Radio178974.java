/*
 * Runs a radio playlist screen: a RecyclerView of stations from PlaylistAdapter, playback buttons,
 * a now-playing title and a time display, all driven by a bound AudioService. The playlist is
 * built in one of two ways. It is either built straight from resource arrays in onCreate, or
 * requested from Radio178974_PlaylistManager, whose LOAD, EXPAND and SAVE results come back as
 * local broadcasts to PlaylistManagerReceiver and are read from its static current playlist.
 * Service state broadcasts reach AudioServiceReceiver, which updates the title, buttons, blinking
 * time and list only while isPlaylistActive holds. onStart binds and registers receivers and
 * onStop undoes both, so those two must stay paired. Context-menu actions set sounds through a
 * WRITE_SETTINGS and storage permission chain, share text, manage cached downloads, or gather
 * track info through managed dialogs.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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
 * Audio list activity for a radio playlist, shown in a RecyclerView.
 */

@SuppressWarnings("deprecation")
public class Radio178974 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;
    /**
     * When true, track 0 is started once both the playlist and the audio service are available.
     * onCreate sets it false. onServiceConnected and refreshPlaylistView clear it after acting on
     * it, and onServiceConnected gives autoPlayTrack precedence over it.
     */
    private boolean pendingAutoPlay;
    /**
     * The playlist this activity manages
     */
    private Playlist playlist;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs while the activity is being
     * recreated for a configuration change, and reset to false in onPause.
     */
    private boolean configChanging = false;
    /**
     * Key and default for the first fully visible list row. saveListPosition stores it in the
     * activity's own private preferences, and restoreScrollPosition reads it back, falling back to
     * row 0.
     */
    private static final int DEF_LIST_INDEX = 0;
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * These keys name entries in the saved-instance-state bundle written by onSaveInstanceState
     * and read in onCreate. The exceptions are KEY_CURRENT_TRACK and KEY_PLAYER_STATE, which
     * saveListPosition writes to the activity preferences instead.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    /**
     * Ids for the two managed dialogs. Showing DIALOG_GET_TRACK_INFO makes onPrepareDialog start
     * loading metadata for pendingItem. Showing DIALOG_TRACK_INFO renders whatever is in the
     * trackInfo fields.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Created on first use by showToast and reused afterwards, so consecutive messages replace
	 * each other's text instead of queueing separate toasts.
	 */
	private Toast toast = null;
	/**
	 * Replaced in applyThemeColors, which tints the play, pause and stop buttons and colours the
	 * title and time text with it.
	 */
	private int accentColor = -536870913;
	/**
	 * Set by onToolbarSwatchReady for any swatch other than white and used as the background of
	 * the music controls layout.
	 */
	private int swatchColor;
	/**
	 * Derived in applyThemeColors: it starts equal to accentColor and is then replaced by the
	 * toolbar theme's secondary colour when that theme attribute resolves.
	 */
	private int secondaryColor = -536870913;
	/**
     * List UI
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate from the audio_main layout. playTrack, onClick and AudioServiceReceiver
     * read its adapter without a null check on the view itself, so the layout has to provide the
     * recycler id.
     */
    protected RecyclerView recyclerView;

    /**
     * Local broadcast events manager
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding is set as soon as bindService is requested, and serviceBound is set once
     * onServiceConnected runs. onStart binds only when both are false. onStop unbinds if either is
     * set and clears both, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only
     * while its field is null, and unregistered and nulled in onStop. The null test is what keeps
     * a second onStart from registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These menu flags decide which sound entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start false; share starts
     * true.
     */
    private boolean ringtoneMenuEnabled = false;
    private Radio178974.AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained from the binder in onServiceConnected and set to null in onDestroy. Most methods
     * test it for null because clicks, broadcasts and menu actions can arrive before the bind
     * completes.
     */
    private AudioService audioService;

    /**
     * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and re-applied in
     * onCreate. It is also compared with the no_track string to decide whether the title is
     * blanked when playback stops.
     */
    private String statusText;
    /**
     * Flipped by the blinkTimer runnable on each tick, so the time view alternates between visible
     * and invisible while paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Cancelled with interruption and cleared in onStop so a background cache sync does not
     * outlive the started state.
     */
    private CacheSyncTask cacheTask;
    /**
     * Shows the now playing text.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily by setTimeText. updateNowPlaying and progressUpdater also use it as the
     * view that the one-second progress runnable is posted through.
     */
    private TextView currentTimeView;

    private BackgroundTask cacheLoadTask;

    /**
     * Looked up lazily by resetSeekDisplay and nulled in onStop. progressUpdater posts itself
     * through the seek bar when it exists, and through the time view otherwise.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Display rotation captured once in onCreate; -1 means the display could not be read.
     */
    private int rotation = -1;
    private AudioCacheService cacheService;
    /**
     * Track index to start automatically. onCreate reads it from the launching intent's
     * AutoPlayTrack extra only on a fresh start, never when restoring from a bundle. -1 means
     * none, and it is reset to -1 once consumed by onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * Together with ringtoneMenuEnabled, these gate the notification, alarm and share context-menu
     * entries. showShareAction separately decides whether the toolbar share action stays in the
     * options menu.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * playlistExpandable tells whether the playlist goes through the playlist manager service
     * rather than being built directly from resources. refreshNeeded keeps the refresh menu item
     * in the options menu. startProgressWhenReady records a refresh animation that was requested
     * before that menu item existed. All three survive recreation through the bundle.
     */
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;
    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true, and null otherwise; the refresh
     * animation methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    private boolean cacheBound;
    private View trackInfoView;

    /**
     * Passed to AppUtils.getStationName to build fallback share text when neither the service nor
     * the playlist yields a now-playing string.
     */
    int trackIndex = -1;
    /**
     * Track info dialog state. showTrackInfo or onPrepareDialog fills these fields,
     * onPrepareDialog renders them, and onSaveInstanceState keeps them so the dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog re-applies it; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Set to the Item for the media source we are gathering track info on
     */
    AudioItem pendingItem;
    /**
     * Set while gathering metadata when track info is needed
     */
    TrackInfoTask trackInfoLoadTask;
    /**
     * Compared with a stream URL to decide whether its listener stats are fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Holds the sound type code (1 ringtone, 2 notification, 3 alarm) across a permission round
     * trip, with pendingPermissionTrack holding the row. -1 in both means nothing is pending. Both
     * are saved in the bundle so a request survives recreation while the system settings screen is
     * open.
     */
    private int pendingPermissionCode = -1;

    private int pendingPermissionTrack = -1;

    /**
     * Created with the default constructor while the activity instance is built, so it posts to
     * the main thread's looper. That lets showTrackInfo and onPrepareDialog run dialog work on the
     * UI thread whatever thread reaches them.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService binder. On connect it reconciles the activity and service
     * playlists and then performs any pending automatic start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The service is read from its serviceReference,
            // and the checks below allow for a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the title, time and buttons at once, since broadcasts sent before the bind
            // would have been missed.
            updateNowPlaying();

            // A service that is already paused on this playlist resumes the blinking time display.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkOn();
            }

            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance, so both share one current index and state,
            // and the adapter is pointed at it. If the service has no playlist or an empty one,
            // this activity's playlist is handed over. A non-empty but different service playlist
            // is left untouched.
            if (Radio178974.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio178974.this.playlist.isSameAs(servicePlaylist)) {
                        Radio178974.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // update the adapter with the new playlist
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio178974.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoPlayTrack wins. The early return also clears pendingAutoPlay, so
                // at most one automatic start happens per connection. Neither start runs when
                // this.playlist is null.
                if (autoPlayTrack >= 0) {
                    Radio178974.this.playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }

                if (pendingAutoPlay) {
                    Radio178974.this.playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder. It first switches the service to the shared
     * audio_cache.dat file and then loads this activity's own cache file; that order is kept on
     * every connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Radio178974_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Toggles the visibility of the current time text while playback is paused.
     */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
        	// Sets the visibility from the current flag and then inverts it, so successive ticks
        	// alternate. blinkOff and onStop force the view back to VISIBLE so it is not left
        	// hidden.
        	if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible
						? View.VISIBLE
						: View.INVISIBLE
				);
	            timeBlinkVisible = !timeBlinkVisible;
        	}
        }
    });

    /**
     * Runs the progress updater. We use this runnable to update the display, and schedule repetition every second.
     */
    private Runnable progressUpdater = new Runnable()
    {
    	// Reads the service position each run. A position of -1 shows 0:00 (the seek bar receives
    	// -1 as progress). The runnable re-posts itself one second later only while the service
    	// reports playing, so the loop ends by itself after a pause or stop. It posts through the
    	// seek bar when one exists, otherwise through currentTimeView.
    	@Override
    	public void run()
    	{
    		if (audioService != null) {
	    		if(seekBar != null) {
	    			int pos = audioService.getPosition();
	    			if (pos != -1) {
	    				seekBar.setProgress(pos);
	    				setTimeText(TimeFormatter.format(pos));
	    			} else {
	    				seekBar.setProgress(pos);
						setTimeText("0:00");
	    			}
	    			
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
		            }
	    		} else {
	    			int pos = audioService.getPosition();
	    			if (pos != -1) {
	    				setTimeText(TimeFormatter.format(pos));
	    			} else {
						setTimeText("0:00");
	    			}
	    			
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
		            }
	    		}
    		}
    	}
    };

    /**
     * Builds the share and now-playing text from an item. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". For a remote item, a space and the URI are
     * appended. An item without a title falls back to its URI alone. The result is wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Put artist, album, and year (if present) in parentheses after the track title.
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtistName = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbumName = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and it joins the present ones with commas.
                if (hasArtistName || hasAlbumName || hasYear) {
                    trackTitle += " (";

                    if (hasArtistName) {
                        trackTitle += trackArtist;
                        if (hasAlbumName) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbumName) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                // When isRemote() is true, the URL is appended after a space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // track has no title. Use the URL instead.
                trackTitle = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor URL, gives an empty string.
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * First records code and track as pending. Without WRITE_EXTERNAL_STORAGE, it asks for the
     * permission, through a rationale dialog when the system advises one, using code as the
     * request code, and onRequestPermissionsResult finishes the job. With the permission granted,
     * codes 1, 2 and 3 map to ringtone, notification and alarm and go straight to setAsSound; any
     * other code does nothing. The pending values are cleared afterwards.
     */
    private void handleSoundRequest(int code, int track) {
        pendingPermissionCode = code;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(Radio178974.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code becomes the request code, which lets
                                // onRequestPermissionsResult map the result back to the sound type
                                // with the same 1 to 3 values.
                                ActivityCompat.requestPermissions(Radio178974.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode
                                );
                                break;
                            // showConfirmDialog gives both buttons this listener, so the negative
                            // button lands here and abandons the pending request.
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code
                );
            }
        } else {
            // Permission has already been granted
            switch (code) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Load the playlist file
     *
     * @param maxAge The maximum age of the playlist file in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // Starts a LOAD request on the playlist manager service with the playlist file name and
        // maximum age. The outcome arrives asynchronously as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver.
        Intent intent = new Intent("com.LanmeVel.Radio178974.PlaylistManager.action.LOAD",
                null,
                this,
                Radio178974_PlaylistManager.class
        );

        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178974_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows the track info dialog with the given item and listener statistics
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The task and pending item are cleared before posting, so the progress dialog's cancel
        // listener finds no task to cancel once results exist. The dialog work itself runs on the
        // handler's thread.
        trackInfoLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // The != test compares references with the object ListenerStats.empty()
                    // returns. Any other non-null stats produce the listener block.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0) {
                            // The stream's current song is appended below the item title after two
                            // line separators. For example, "Station" and "Artist - Song" give
                            // "Station", a blank line, then "Artist - Song".
                            trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds one line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        trackInfoShoutcast = getString(
                                stats.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(
                                        R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners)
                                + newLine
                                + getString(
                                        R.string.metadata_peak_listeners,
                                        stats.peakListeners)
                                + newLine
                                + getString(
                                        R.string.metadata_max_listeners,
                                        stats.maxListeners)
                                + newLine
                                + getString(
                                        R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag has to be true before showDialog, because onPrepareDialog fills the
                    // view only while showingTrackInfo is set.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode
     *
     * @param newMode the new shuffle mode
     * @param text    the text to be displayed in a toast, can be null if no toast is to be displayed
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String text) {
        // Applies the mode to the activity's playlist and separately to the service's playlist,
        // since the two can be different objects. It then stores the mode's enum name under
        // PLAYLIST_MODE in the shared audio preferences with a synchronous commit. A null or empty
        // text skips the toast.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Updates the service first, then the activity's playlist, then stores the enum name under
     * REPEAT_MODE in the shared audio preferences. Menu callers pass null text to skip the toast,
     * while the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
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

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shows a dialog with the given message; both buttons report to the same listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Because one listener serves both buttons, callers switch on which: BUTTON_POSITIVE
        // proceeds and anything else clears the pending request. The cancel listener covers
        // dismissal with the back key or an outside touch.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when playing is true and this activity's playlist is the
     * service's; in every other case play is shown and pause is gone. Both buttons are looked up
     * on first use and cached.
     */
    private void updateControlButtons(boolean playing) {
		boolean fromPlaylist = playing && isPlaylistActive();

		if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    
		if (playButton != null) {
			playButton.setVisibility(fromPlaylist ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	if(fromPlaylist) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

    /**
     * Returns true if the cached file for the given cache key exists.
     */
    private boolean isCacheFilePresent(String key) {
        // Requires a connected cache service and a non-empty key. The key is turned into a path by
        // the service, and the result is whether that file exists on disk.
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getCachePath(key)).exists();
    }

	/**
	 * True when the string is non-null and differs from lastBadHtml, so a null lastBadHtml lets
	 * any non-null string through. onPrepareDialog uses it with a stream URI to decide whether
	 * listener stats are fetched.
	 */
	private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Request that the system grant this application WRITE_SETTINGS permission
     *
     * @param code the access code (1=RINGTONE, 2=NOTIFICATION, 3=ALARM)
     * @param track the track number
     */
    private void requestWriteSettingsPermission(int code, int track) {
        // Stores the pending request and asks for confirmation. On OK it opens the system
        // WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
        // resumes the request through handleSoundRequest when the permission was granted.
        pendingPermissionCode = code;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.LanmeVel"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Makes the service playlist match the newly loaded playlist, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both the service and the new playlist. If the service holds a different object
        // that is not isSameAs the new list, nothing changes. Otherwise it keeps the service's
        // current track: it uses the service list's current index when that item matches the
        // service's current item, else it looks up that item in the new list, then its URI. A
        // valid result becomes the new list's current index. The playback state is copied and the
        // new list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers assign newPlaylist to this.playlist before calling, so this
                // inequality holds whenever the service still has its earlier instance.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || servicePlaylist.getItem(index) == null
                            || !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Falls back to matching by URI when the item itself is not found. If
                            // that also gives -1, isValidIndex rejects it and the new list keeps
                            // its own current index.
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
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Displays a short-duration toast.
     * <p/>
     * Reuses the existing toast object if possible.
     *
     * @param text the message to be displayed.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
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
     * Applies the current theme colors to various views.
     *
     * @param accentColor The accent color for the Player, or white to derive it from the toolbar theme.
     */
    private void applyThemeColors(int accentColor) {
        // White is the signal to take the accent from the toolbar theme's text colour; if that
        // theme attribute resolves to 0, the previous accent is kept. onCreate passes white, and
        // onToolbarSwatchReady passes the swatch's dark primary colour.
        if (accentColor == Color.WHITE) {
            int swatchThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (swatchThemeStyle != 0) {
                this.accentColor
                        = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, swatchThemeStyle)
                );
            }
        } else {
            this.accentColor = accentColor;
        }

        // secondaryColor starts as the accent and is replaced by the theme's secondary colour only
        // when the toolbar theme resolves.
        this.secondaryColor = this.accentColor;

        int swatchThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (swatchThemeStyle != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, swatchThemeStyle), this.accentColor
            );
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

       button = (ImageView) findViewById(R.id.stop);
       if (button != null) {
        	button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
       }
    }

    /**
     * Asks SetRingtoneService to set the given track as ringtone, notification sound or alarm sound.
     *
     * @param track the track index
     * @param type  the RingtoneManager sound type
     */
    private void setAsSound(int track, int type) {
        // Checks, in order: external storage is mounted, a playlist exists, the index is valid and
        // yields an item, the item is not a live stream, and a ringtone also needs phone service.
        // Each failure shows a long toast and returns. On success the item, the playlist folder
        // and the sound type are sent to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the RingtoneManager type to the display string used in the failure toasts. Any type
     * other than alarm, ringtone or notification throws IllegalArgumentException, so callers pass
     * only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Gets the SharedPreferences used by this Activity.
     *
     * @return the preferences, or null if they cannot be accessed.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the play mode (shuffle or sequential).
     *
     * @return the shuffle mode setting
     */
    private Playlist.ShuffleMode getPlayMode() {
        // Prefers the activity's playlist, then the service's shuffle mode, and falls back to
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Reads from the activity-specific preferences written by saveListPosition, not from the
     * shared audio preferences, so each activity keeps its own scroll row.
     */
    private void restoreScrollPosition() {
        // Restore previous position of the list view
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt(KEY_LIST_INDEX, DEF_LIST_INDEX);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current location in the list and the player state and last track
     */
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0. The playback state name and current index are added only when a playlist
        // exists. It runs on every pause and before a manual refresh.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if (this.playlist != null) {
                        editor.putString(KEY_PLAYER_STATE,  playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates and all AudioServiceReceiver handling hinge on this. It is true only when
     * the service is known and its playlist isSameAs this activity's.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install time, so there is nothing to ask for and
     * the method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Creates the name of the analytics event for this activity.
     */
    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null TelephonyManager counts as having phone service. Only a device reporting
     * PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and makes setAsSound
     * refuse ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return phoneManager == null
                || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenReady, and onCreateOptionsMenu starts the animation once the
     * item is created.
     */
    private void startRefreshAnimation() {
        boolean animateWhenReady = false;

        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        } else {
            animateWhenReady = true;
        }

        startProgressWhenReady = animateWhenReady;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start an animation that is
     * no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless this activity's playlist is the service's. With a current track it shows
     * the position, or 0:00 for -1, and while playing it restarts the one-second progress loop.
     * Without a track it shows 0:00. The buttons follow isPlaying in both cases.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                // playTrack and onStop null trackTitleView, so the title is re-read from the
                // service after those; setTrackTitle then caches the view again.
                if (trackTitleView == null) {
            		setTrackTitle(audioService.getCurrentTitle());
            	}
            	
                int pos = audioService.getPosition();

                if (pos != -1) {
                	setTimeText(TimeFormatter.format(pos));
	            } else {
					setTimeText("0:00");
	            }
                
            	if (audioService.isPlaying() && currentTimeView != null) {
        			// Removing queued runs before posting keeps a single progress loop, even when
        			// this is reached repeatedly from broadcasts and service connection.
        			currentTimeView.removeCallbacks(progressUpdater);
        			currentTimeView.postDelayed(progressUpdater, 1000);
        		}
    		} else {
    			setTimeText("0:00");
    		}
            
            updateControlButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistFile() {
        // The current playlist is placed in the manager's static holder before the SAVE request
        // starts, so the list is in place before the service handles the intent.
        Intent intent = new Intent("com.LanmeVel.Radio178974.PlaylistManager.action.SAVE",
                null,
                this,
                Radio178974_PlaylistManager.class
        );

        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178974_playlist.json");
        Radio178974_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
	public void onItemClick(int position) {
		// Negative positions are ignored; valid ones start playback of that row.
		if (position >= 0) {
	        playTrack(position);

	        getEventName();
	        getActivityTitleForAnalytics();
		}
	}

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids carry the row position; onContextItemSelected
        // decodes them. Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound and
        // 4 share. Nothing is added for an invalid position.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Initiates the playback of a track.
     *
     * @param index the index in the Playlist's list of the item to play
     */
    private void playTrack(final int index) {
        // set the current playlist
        if (this.playlist != null) {
            // The current index is set on the playlist even when the service is not yet known, so
            // the selection is kept for a later play.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter rather than the playlist. Without an adapter the item is
        // null and playback is not started.
        PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();

        // get the selected item
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && this.audioService != null) {
            // Hands the service this playlist and turns off its auto-play before sending the play
            // action with the row index.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

			Intent playIntent = new Intent(this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass()
            );

            playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);

			startService(playIntent);
	    	// Nulling the cached title view makes updateNowPlaying read the new title from the
	    	// service.
	    	trackTitleView = null;
            // If the service is not bound yet, the same play intent also binds it.
            // onServiceConnected then refreshes the display, which replaces the direct
            // updateNowPlaying call made when already bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
    		}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		
		// Play hands the service this playlist and restarts at the playlist's current index, or 0
		// when there is no playlist, with player type 3 on the intent. Nothing happens before the
		// service is known.
		if (id == R.id.play)
		{
            if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;

                Intent playIntent = new Intent(this.audioService.getPlayAction(),
                        null,
                        this,
                        this.audioService.getClass()
                );

                playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", this.playlist != null
                        ? this.playlist.getCurrentIndex()
                        : 0
                );
                playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);

				startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
            if (this.audioService != null) {
			Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
			                                null,
			                                this,
			                                this.audioService.getClass());
			
			startService(pauseIntent);
        }
        }
		else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass());

                startService(stopIntent);
            }
		}
        else if (id == R.id.prev)
        {
        	// Previous and next are sent to the service only while it plays this playlist, so
        	// those buttons cannot move another screen's playback.
        	if (isPlaylistActive()) {
			Intent playIntent = new Intent(this.audioService.getPrevAction(),
			                               null,
			                               this,
			                               this.audioService.getClass());
							           
			startService(playIntent);
		} else {
			// The service does not play this playlist, so only move the local selection.
	        if (playlist != null)
	        {
	        	playlist.previous();
	            
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else
	        {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		}
        }
        else if (id == R.id.next)
        {
        	if (isPlaylistActive()) {

			Intent playIntent = new Intent(this.audioService.getNextAction(),
			                               null,
			                               this,
			                               this.audioService.getClass());
			
			startService(playIntent);
		} else {
			// The service does not play this playlist, so only move the local selection.
	        if (playlist != null)
	        {
	        	playlist.advance(Playlist.AdvanceReason.MANUAL);
	            
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
	        }
	        else
	        {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
		}
        }
		else if(id == R.id.indicator_shuffle) {
		
			// Shuffle is a two-state toggle based on getPlayMode, with a toast naming the new
			// state.
			Playlist.ShuffleMode mode = getPlayMode();
	        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	        	setShuffleMode(
	                    Playlist.ShuffleMode.SHUFFLE,
	                    getString(R.string.audio_shuffle_is_on)
	            );
	        } else {
	        	setShuffleMode(
	                    Playlist.ShuffleMode.SEQUENTIAL,
	                    getString(R.string.audio_shuffle_is_off)
	            );
	        }
		} else if (id == R.id.indicator_repeat) {
			// The current repeat mode comes from the activity's playlist, then the service's
			// playlist, then OFF. Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to
			// OFF.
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
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 has no row and goes to the superclass. Handled groups return true even
        // when their menu flag is off and nothing runs.
        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Sound groups 1 to 3 first need WRITE_SETTINGS. If it is already allowed, the
                    // request continues to the storage check in handleSoundRequest; otherwise it
                    // goes through the system settings screen first.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleSoundRequest(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);

                            if (audioItem != null) {
                                // An item whose text comes out empty falls back to a listening_to
                                // line built from the station name.
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            AppUtils.getStationName(this, trackIndex)
                                    );
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            // Storing the item before showDialog matters: onPrepareDialog reads
                            // pendingItem to start the metadata task.
                            this.pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Download-and-play applies only to downloadable, non-live items. A PLAY
                        // intent for AudioService is wrapped in a PendingIntent to run after the
                        // download. A second PendingIntent, which reloads the playlist file, is
                        // carried inside it, and each takes its own request code from
                        // RequestCodes.next().
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // build intent to execute when download completes
                            int pendingIntentRequestCode = RequestCodes.next();
                            Playlist target = this.playlist;
                            String title = audioItem.title;

                            Intent downloadIntent = new Intent("com.LanmeVel.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );

                            downloadIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", itemId);
                            downloadIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);

                            if (target != null) {
                                downloadIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID",
                                        target.ownerClassName
                                );
                            }

                            downloadIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio178974_PlaylistManager.getActionPrefix()
                            );

                            // put the title of the track on the intent
                            if (title != null && !title.isEmpty()) {
                                downloadIntent.putExtra(
                                        "com.LanmeVel.extra.TITLE",
                                        title
                                );
                            }

                            // put a PendingIntent on the download intent for loading the playlist
                            Intent loadPlaylistIntent = Radio178974_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio178974_playlist.json"
                            );

                            downloadIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadPlaylistIntent,
                                            0
                                    )
                            );

                            PendingIntent onCompletionIntent = PendingIntent.getService(this,
                                    pendingIntentRequestCode,
                                    downloadIntent,
                                    0
                            );

                            if (onCompletionIntent != null) {
                                // With the cache service connected, the download is requested
                                // directly. Otherwise a DOWNLOAD intent carries the URI, AUTOPLAY
                                // true and the completion intent.
                                boolean bound = this.cacheService != null;
                                if (bound) {
                                    this.cacheService.download(audioItem.uri, false, true, onCompletionIntent);
                                } else {
                                    Intent intent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
                                    intent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", onCompletionIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Plain download without playback. It goes directly to the cache service
                        // when connected, else through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a connected cache service; there is no intent fallback for
                    // it.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when the row is the current track of the playlist the
                    // service is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass()
                        );

                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop has the same guard as pause: the row has to be the current track of the
                    // playlist the service is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);

                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass()
                        );

                        startService(intent);
                    }
                    break;
                case 18:
                    // Resets the row's saved progress to 0. When the row is the current track of
                    // the active playlist, the service is stopped first. The list is redrawn only
                    // when something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean adapterChanged = false;

                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stop();

                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }

                            adapterChanged = true;
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                adapterChanged = true;
                            }
                        }

                        if (adapterChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file, directly through the connected service or through a
                    // DELETE intent with the item URI.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio178974_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent activity is reachable under the "material"
        // key.
        return parentResolver.isReachable(this, "material");
    }

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Result of the WRITE_SETTINGS request started by requestWriteSettingsPermission()
                if (canWriteSettings()) {
                    // Resumes only when both pending values are set. handleSoundRequest then still
                    // checks the storage permission before setting the sound.
                    if (this.pendingPermissionCode != -1 && this.pendingPermissionTrack != -1) {
                        handleSoundRequest(this.pendingPermissionCode, this.pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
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

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls are inflated into the stub before the button lookups,
        // the list is set up before the playlist is loaded or built, and theme colours are applied
        // last, once every view exists.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio178974_activity_title);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    		    		
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.radio_controls);
    		
    		// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
    		stub.setInflatedId(-1);
    		
    		View inflated = stub.inflate();
    		
    		if (inflated == null) {
    			stub.setVisibility(View.GONE);
    		}
    	}
    	
        if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    
        if (playButton != null) {
	    	playButton.setOnClickListener(this);
	    }
	    
	    if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize the playlist recycleView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Becomes true when the bundle says the info dialog was showing or an item's metadata was
        // being gathered. It forces an immediate playlist reload instead of accepting a cached
        // file.
        boolean recoveringFromDestruction = false;

            recyclerView.setHasFixedSize(true);

            // use a linear layout manager
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            if(savedInstanceState != null) {
                // If recreating from a previous state, the savedInstanceState
                // bundle contains flags that need to be re-established
                recoveringFromDestruction = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
                this.showingTrackInfo = recoveringFromDestruction;
                this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
                this.pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
                if (this.pendingItem != null) {
                    recoveringFromDestruction = true;
                }
                this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
                this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
                this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
                this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
                this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
                this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
                this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
                this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
                if (this.statusText != null) {
                    setTrackTitle(this.statusText);
                }
                this.startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
                this.refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
                this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
                // A permission request in progress before recreation is restored here, so
                // onActivityResult or onRequestPermissionsResult can still complete it.
                this.pendingPermissionCode = savedInstanceState.getInt("PermissionRequestCode", -1);
                this.pendingPermissionTrack = savedInstanceState.getInt("PendingRingtoneTrack", -1);
            }

            Intent intent = getIntent();
            if (intent != null) {
                // The autoplay extra is honoured only on a fresh start, so recreating the
                // activity, for example on rotation, does not start the track again.
                this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
                intent.getBooleanExtra("fromNotification", false);
            }

            pendingAutoPlay = false;

            // Load the playlist file for this activity (if necessary).
    		// If the Playlist Manager is already loading or expanding, it will
    		// broadcast an event when the operation is complete.
    		if (!Radio178974_PlaylistManager.isLoadingOrExpanding(this)) {
    			// Decides from the track type and file arrays whether the playlist needs the
    			// manager service. If not, it is built here directly from the title, description,
    			// file and type arrays.
    			this.playlistExpandable = Playlist.isExpandable(
    					this,
    					R.array.Radio178974_track_types,
    					R.array.Radio178974_track_files
    			);

    			if (this.playlistExpandable) {
    				this.refreshNeeded = true; // flag indicates that we will display the refresh icon
    				
    				boolean recent = this.showingTrackInfo || recoveringFromDestruction;

                    // reload immediately when recovering, otherwise accept a playlist file up to a day old
                    loadPlaylist(recent ? 0L : 86400000L);

    			} else {
    				// Playlist doesn't need expanding, so create the playlist object for the adapter.
    				// Use the values from the resource arrays.
                    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                    // The same id is used by expandPlaylist, so lists built either way carry one
                    // identity.
                    playlistBuilder.id = "Radio178974/radio_playlist_49";
                    Playlist.PlaylistBuilder entriesBuilder = playlistBuilder.withResources(this,
                            R.array.Radio178974_track_files, 
                            R.array.Radio178974_track_titles,
                            R.array.Radio178974_track_descriptions, 
                            R.array.Radio178974_track_types
    						);
                    entriesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                    entriesBuilder.shuffleMode = getPlayMode();
                    entriesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                    entriesBuilder.ownerClassName = this.getClass().getName();

                    // Repeat starts OFF and shuffle comes from getPlayMode, which at this point
                    // falls back to the service's mode or SEQUENTIAL.
                    this.playlist = entriesBuilder.build();

                    refreshPlaylistView();
    			}
    		} else {
    			// While the manager is already busy, the flags are computed only on a fresh start;
    			// after recreation the values restored from the bundle stand.
    			if (savedInstanceState == null) {
    				this.playlistExpandable = Playlist.isExpandable(
        					this,
        					R.array.Radio178974_track_types,
        					R.array.Radio178974_track_files
        			);
    				
    				this.refreshNeeded = this.playlistExpandable;
    			}
    			
    			// If the Playlist Manager is expanding, show the refresh animation.
    			if (Radio178974_PlaylistManager.isExpanding(this)) {
    				startRefreshAnimation();
    			}
    		}

            // Hardware volume keys then adjust the music stream on this screen.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
            AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (disp != null) {
            this.rotation = disp.getRotation();
        }

    	// White tells applyThemeColors to derive the accent from the toolbar theme;
    	// onToolbarSwatchReady re-applies colours later with the swatch.
    	applyThemeColors(Color.WHITE);
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once here and refreshed by onPrepareDialog on each
        // showDialog. The info layout is kept in trackInfoView so those two methods and
        // onSaveInstanceState can reach its views. OK and cancel both clear showingTrackInfo.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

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
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and drops the pending
                // item. The dialog is removed so the next request builds it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoadTask != null) {
                            trackInfoLoadTask.cancel(true);
                            trackInfoLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	@Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.radio_list_options_menu, menu);

            // The share action is pinned to the toolbar when enabled and removed from the menu
            // otherwise.
            if (showShareAction) {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

	        // The refresh item survives only when refreshNeeded. An animation requested before the
	        // menu existed starts here.
	        if (refreshNeeded) {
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
		
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
    public void onDestroy() {
        // Cancels the metadata task with interruption and drops the item and service references,
        // so a late result does not reach a destroyed activity.
        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

	@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean handled = true;

	        switch (item.getItemId()) {
	            case R.id.goto_current_track:
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
	                break;
                // The list position is saved before expanding, so the reloaded list can restore it
                // through refreshPlaylistView.
                case R.id.refresh:{
                    saveListPosition();

                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
	            case R.id.repeat_mode_all:
	            	if (playlist != null) {
	            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            	} else {
	            		handled = false;
	            	}
	                break;
	            case R.id.repeat_mode_off:
	            	if (playlist != null) {
	            		setRepeatMode(Playlist.RepeatMode.OFF, null);
	            	} else {
	            		handled = false;
	            	}
	                break;
	            case R.id.repeat_mode_single:
	            	if (playlist != null) {
	            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            	} else {
	            		handled = false;
	            	}
	                break;
	            case R.id.share:	            	
	        		String text = "";
	        		
	        		// When the service has a track, its title is used unless it equals the
	        		// no_track string, and a remote item's URI is appended. Without a service
	        		// track, the playlist's current item is formatted instead. Empty text falls
	        		// back to the station name.
	        		if (audioService != null && audioService.hasTrack()) {
	        			String trackTitle = audioService.getCurrentTitle();
	    			
	    			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
	    				text = getString(R.string.listening_to, trackTitle);
	    			}
	    			
	    			AudioItem trackItem = audioService.getCurrentItem();
	    			if (trackItem != null && trackItem.isRemote()) {
	    				if (text.length() > 0) { text += " "; }
	    				
		        		text += trackItem.uri;
	    			}
	    		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    			text = buildNowPlayingText(playlist.getCurrentItem());
	    		}
	        	
                if (text.length() == 0) {
            		text = getString(R.string.listening_to, AppUtils.getStationName(this, trackIndex)
            				);
	            }
            	
            	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            	
            	shareIntent.setType("text/plain");
    			
        		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                
                startActivity(shareIntent);
        		
	            break;
	            case R.id.shuffle_mode_off:
	            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	            	// After the mode change, handled stays false, so the return falls through to
	            	// the superclass handler.
	            	handled = false;
	            	break;
	            case R.id.shuffle_mode_on:
	            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	            	handled = false;
	            	break;
	        	case R.id.stop:
	            {
	            	if (audioService != null) {
		            	Intent intent = new Intent(this.audioService.getStopAction(), null,
		            			this, this.audioService.getClass()
		            	);
		            	
		                startService(intent);
	            	}
	                break;
	            }
	            default:
	                handled = false;
	                break;
	        }

	        return handled || super.onOptionsItemSelected(item);
	}

	/**
     * Expand the playlist file for this activity
     */
    private void expandPlaylist() {
        // Publishes a playlist carrying only id, source, modes and owner through
        // setCurrentPlaylist, then sends EXPAND with the resource array ids and file name.
        // SAVE_AFTER_EXPANDING asks the manager to write the file as well. The refresh animation
        // runs until PLAYLIST_EXPANDED or an ERROR broadcast stops it.
        Intent intent = new Intent("com.LanmeVel.Radio178974.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio178974_PlaylistManager.class
        );

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio178974/radio_playlist_49";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlayMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();

        Radio178974_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // put the IDs for the data resource arrays on the intent
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio178974_track_files
        );
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio178974_track_titles
        );
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio178974_track_descriptions
        );
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio178974_track_types
        );

        intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178974_playlist.json");
        intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the saved scroll row.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio178974.this,
                    Radio178974.this, Radio178974.this, playlist, R.layout.audio_list_row_radio178974)
            );
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // An autoPlayTrack is started when the service has no track, or is paused on another
        // playlist, and is then cleared either way. Otherwise the method returns early unless
        // pendingAutoPlay is set, and track 0 starts when the service has a track or is paused on
        // another playlist.
        if (this.playlist != null && audioService != null) {
            // if specific track start requested, do so
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (!audioService.hasTrack() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }

                boolean playlistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (audioService.hasTrack() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    @Override
	    public boolean onPrepareOptionsMenu(Menu menu)
	    {
	        return super.onPrepareOptionsMenu(menu);
	    }
	    
	@Override
    public void onPause() {
        // Saving on every pause gives restoreScrollPosition a current row whichever way the
        // activity is left.
        super.onPause();

        saveListPosition();

    	configChanging = false;
    }

	/**
     * Prepares the specified dialog. Called just before the dialog is displayed after onCreateDialog() finishes
     * <p/>
     * This method updates the track information dialog with the chosen values, or starts gathering them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
        // task that gathers them.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
          // The title falls back to track_has_no_title. Artist, album, year, listener stats and
          // description each follow one pattern: heading, divider and text are visible for a
          // non-empty string and GONE otherwise, so empty sections take no space.
          if (this.showingTrackInfo
                && this.trackInfoView != null) {
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                                ? this.trackInfoTitle
                                : getString(R.string.track_has_no_title)
                );
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);

            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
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

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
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

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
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

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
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

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no content height to move within.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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

        } else if (id == DIALOG_GET_TRACK_INFO) {
          if (this.pendingItem != null) {
            final AudioItem item = this.pendingItem;

            // For a live stream, listener stats are fetched only when isNewHtml accepts the URI.
            // Otherwise the dialog shows at once with ListenerStats.empty(), which produces no
            // stats block.
            if (item.type.isLive()) {
                // Shoutcast Stream metadata
                if (isNewHtml(item.uri)) {
                    this.pendingItem = item;
                    this.trackInfoLoadTask = new RemoteInfoTask(new Radio178974TrackInfoResultCallback(this, item));
                    this.trackInfoLoadTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, ListenerStats.empty());
                }
            } else {
                // Audio media data (asset and disk file)
                this.pendingItem = item;
                // Asset items are read through an AssetFileDescriptor, and other items by URI with
                // the stream task.
                this.trackInfoLoadTask = item.isAsset()
                        ? new AssetInfoTask(new Radio178974TrackInfoLoadCallback(this, item))
                        : new StreamInfoTask(new Radio178974TrackInfoLoadCallback(this, item));
                if (item.isAsset()) {
                    try {
                        String source = item.uri;
                        // A non-empty playlist folder is prefixed, so for example folder "radio"
                        // and URI "a.mp3" open "radio/a.mp3" from the assets.
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            source = playlist.folder + "/" + source;
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(source);
                        this.trackInfoLoadTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task state is cleared and a
                        // runnable is posted to show the info from the item alone.
                        e.printStackTrace();
                        this.trackInfoLoadTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio178974ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    this.trackInfoLoadTask.execute(new String[]{item.uri});
                }
            }
          } else {
            // Without a pending item, for example after the pending item was cleared, an info
            // dialog with blank fields is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trackInfoTitle = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
          }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults
    ) {
        // Request codes 1 to 3 match the sound type codes from handleSoundRequest, and setAsSound
        // runs only when the first result is granted. The pending values are cleared afterwards in
        // every case, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

	@Override
    protected void onRestart() {
        super.onRestart();

       // Only expandable playlists act here: an EXPANDED status from the manager triggers a fresh
       // expansion, and SAVED reloads the file if it is less than a day old.
       if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio178974_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
     }
	}

	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
	
	@Override
    public void onResume() {
		super.onResume();
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {   
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item whose metadata was being gathered is saved, so onCreate knows to restart
        // loading after recreation.
        if (this.pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, this.pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise no scroll key is written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, this.refreshNeeded);

        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putInt("PermissionRequestCode", this.pendingPermissionCode);
        outState.putInt("PendingRingtoneTrack", this.pendingPermissionTrack);

        // save the status text
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds with a START action carrying player type 3 unless a bind is already done or in
        // progress. It then registers the three local receivers and refreshes the display, which
        // stays idle until the service connects.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.LanmeVel.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.LanmeVel.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceIntentFilter
                );
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneIntentFilter
                );
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.LanmeVel.Radio178974.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver,
                        playlistIntentFilter
                );
            }
        }

        // Before the service connects, audioService is null and this call changes nothing.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the Playlist Manager is already saving or expanding it.
        if (playlistExpandable && !Radio178974_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancel the cache synchronization operation
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds whenever a bind was requested; both flags are reset so onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        // stop blinker if running; it restarts when the service reconnects in a paused state
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping these view references makes the next updateNowPlaying and resetSeekDisplay look
        // the views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryDark) {
        // A white swatch leaves the controls background unchanged. The dark primary colour still
        // goes to applyThemeColors, where white means deriving the accent from the theme.
        if (swatch != Color.WHITE) {
            this.swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(primaryDark);
    }

	@Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives broadcasts from the AudioCacheService; no action is taken.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * statusText is recorded even when the title view is not found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
        
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the timer even before the time view is found, because the tick checks for the view
     * itself.
     */
    private void blinkOn()
    {
    	if (blinkTimer != null) {
			blinkTimer.start();
    	}
    }

    private void blinkOff()
    {
    	// Acts only once currentTimeView has been looked up, and leaves the view visible after
    	// stopping.
    	if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another screen's playlist are ignored, so this list's controls
            // never mirror foreign playback.
            if(!isPlaylistActive()){
                return;
            }
            
            if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
                // AudioService is telling us that the player has changed state
                String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
                intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; Enum.valueOf throws for a missing
                // or unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new title and the pause button, stops blinking and resets
                // the seek bar and time to zero.
                case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
                    updateControlButtons(true);
                    blinkOff();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");

                    break;
                // On stop, the title is blanked unless it currently reads no_track, so that
                // placeholder stays visible.
                case Stopped:
                    resetSeekDisplay();
                    updateControlButtons(false);

                    blinkOff();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

            		break;
                case Playing:
                	updateNowPlaying();
                	updateControlButtons(true);
                	blinkOff();
                	
                    break;
                case Paused:
                    updateControlButtons(false);
                    blinkOn();
                    
					break;
                default:
                    break;
                }

				// update the list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar position, if the seek bar is displayed.
            	if (seekBar != null) {
            		// A missing SEEK_POSITION extra counts as 0 and shows 0:00.
            		int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(position);
            		setTimeText(TimeFormatter.format(position));
            	} else {
            		int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
            		setTimeText(TimeFormatter.format(position));
            	}
            } else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// The stream has sent new now playing text, display it.
            	String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");

            	// Empty text shows the no_track placeholder. While the service is stopped, new
            	// text is replaced by an empty title unless the title already reads no_track.
            	if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Clear the text while the service is stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                
				setTrackTitle(text);
			} else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
	            // nothing to do
	        } else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title; a null message leaves it
				// unchanged.
				String error = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
				
	    		if (error != null) {
	    			setTrackTitle(error);
	    		}
	    	}
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// SetRingtoneService is telling us that the ringtone has been set
			} else if("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {
				// SetRingtoneService is telling us that an error has occurred
			}
		}
	}

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the activity's
     * playlist, is synced into the service and redrawn. A failed load triggers an expansion, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		 	
			if("com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist for this activity has been loaded.
                boolean existingPlaylistIsCurrent = (
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(Radio178974.this.playlist))
                );

                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                // getPlayMode runs before the replacement below, so the new list inherits the old
                // list's shuffle mode, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist serviceList = Radio178974_PlaylistManager.getCurrentPlaylist();

				if(serviceList != null) {
                    Radio178974.this.playlist = serviceList;
                    Radio178974.this.playlist.repeatMode = repeatMode;
                    Radio178974.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio178974.this.playlist);

                    refreshPlaylistView();

                    // The newly loaded list is written back at once through the manager's SAVE
                    // request.
                    savePlaylistFile();

                    // When the service had no playlist or the previous one, it is handed the new
                    // instance explicitly, even if syncServicePlaylist returned early for it.
                    if(existingPlaylistIsCurrent){
                        audioService.setPlaylist(Radio178974.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if(audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkOn();
                	}
				}
			} else if ("com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable playlist file was loaded, so expand the playlist instead.
				expandPlaylist();
			} else if ("com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded path mirrors the loaded one without saving, since the EXPAND
                // request already asked for a save. The animation stops even when no list is
                // available.
                boolean existingPlaylistIsCurrent = (
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(Radio178974.this.playlist))
                );

                    Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                    Playlist.ShuffleMode shuffleMode = getPlayMode();

                    Playlist serviceList = Radio178974_PlaylistManager.getCurrentPlaylist();
                    if(serviceList != null) {
                        Radio178974.this.playlist = serviceList;
                        Radio178974.this.playlist.repeatMode = repeatMode;
                        Radio178974.this.playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(Radio178974.this.playlist);

                        refreshPlaylistView();

                        if(existingPlaylistIsCurrent){
                            audioService.setPlaylist(Radio178974.this.playlist);
						    audioService.playerType = 3;
					    }
                    }
				
                    stopRefreshAnimation();
			} else if ("com.LanmeVel.Radio178974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist file has been saved; nothing to do.
			} else if ("com.LanmeVel.Radio178974.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING stops the
				// refresh animation; other statuses are ignored.
				String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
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
     * Compares the cache state of the playlist items with the cache service and the player, and updates the
     * cache item states. Returns true when an item state changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground reads the activity's playlist,
         * cache service and audio service from the background thread.
         */
        Radio178974 activity;

        /**
         * Walks every playlist item known to the cache service until cancelled. Flagged items lose
         * their flag when storage is unavailable or the file is gone. Unflagged DOWNLOADED items
         * gain the flag if the file exists, or revert to NONE. QUEUED items are downloaded when
         * downloads are allowed. Items marked PLAYING or STREAMING that are not the service's
         * current track become STOPPED.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cached = NetworkState.isStorageAvailable();
                boolean downloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentIsTheSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem activeItem = currentIsTheSame
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean activeItemMatch = item.isSameAs(activeItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (!(cached && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!currentIsTheSame || !activeItemMatch)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // from the player state. A stopped player leaves it unchanged through
                            // continue.
                            if (currentIsTheSame && activeItemMatch) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the flag and file checks run; play states are
                    // left alone.
                    int listSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (cached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cached && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when some item state changed and the task was not
            // cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	private void resetSeekDisplay() {
		// Looks the seek bar up if needed, zeroes it and shows 0:00; it is called when playback
		// stops.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if(seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	
		setTimeText("0:00");
	}

	private void setTimeText(String time)
    {
        // The time view is looked up on first use and cached; until the layout provides it, text
        // updates are dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
        	this.currentTimeView.setText(time);
        }
    }

    private Playlist.RepeatMode getRepeatModeForLoad() {
        // Loaded and expanded playlists both take their repeat mode from here, so any repeat mode
        // set before a reload does not carry over to the new list.
        return Playlist.RepeatMode.OFF;
    }
}
