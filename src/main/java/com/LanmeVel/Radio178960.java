/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * turns button, row and menu actions into start-service intents for a bound AudioService. When the
 * playlist is expandable, Radio178960_PlaylistManager loads, expands and saves it in the
 * background. The result comes back as local broadcasts, and PlaylistManagerReceiver then swaps
 * the playlist, syncs it into the service and redraws the list. The AudioService connection opens
 * in onStart and closes in onStop. Between those two calls, AudioServiceReceiver updates the
 * title, the elapsed time, the play and pause buttons and the blinking. Row context menus lead to
 * the cache service, the ringtone service (after the write-settings and storage-permission
 * prompts), share intents, and a track-info dialog filled by background info tasks.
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
 * PlaylistAdapter gets this activity as its click and context-menu listener in updatePlaylistView,
 * so row taps come back to onItemClick and long presses come back to onCreateItemContextMenu.
 */
public class Radio178960 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	//----------------------------------------------------------------------------------------------

	private static boolean initialized = true;
	/**
	 * Static, so every instance of the activity shares it; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils.getStationNameRes. Both share
	 * paths use it to name the station when no track text can be built.
	 */
	int stationId = -1;

	/**
	 * Holds the last text passed to setTrackTitle. It is saved under "StatusText" and restored in
	 * onCreate, and the Stopped and now-playing handlers compare it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Set in onCreate. All three receivers register on it in onStart and unregister in onStop, so
	 * the service and the playlist manager can only reach the activity between those two calls.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Each receiver field is non-null only while that receiver is registered; the null checks in
	 * onStart rely on this so a second onStart does not register the same receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver setRingtoneReceiver = null;
	private PlaylistManagerReceiver playlistManagerReceiver = null;

	/**
	 * onCreate looks it up without a null check, and onClick, playTrack and the receivers call
	 * getAdapter on it directly, so the layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager = null;

	/**
	 * Looked up lazily by setCurrentTimeText. The blinker toggles its visibility and
	 * progressUpdater is posted on it, so onStop removes those callbacks and makes it visible
	 * again.
	 */
	private TextView currentTimeView = null;
	/**
	 * Only the Stopped branch of AudioServiceReceiver looks this up, and onStop clears it.
	 * progressUpdater and the position handler branch on whether it is null.
	 */
	private SeekBar seekBar = null;

	/**
	 * Cached by setTrackTitle. playTrack and onStop set it to null on purpose, because
	 * updatePlaybackUi only copies the service's title while this is null.
	 */
	private TextView trackTitleView = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;

	/**
	 * Together with pendingTrackIndex, this describes one set-as-sound request that is waiting for
	 * a permission answer: the menu group (1 ringtone, 2 notification, 3 alarm) and the row
	 * position, or -1 for none. Both are saved in the instance state so the answer can still be
	 * used after the activity is recreated.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Comes from the binder's serviceReference in onServiceConnected and is null before that;
	 * onDestroy clears it. Most controls do nothing while it is null.
	 */
	private AudioService audioService = null;
	/**
	 * Set only by cacheConnection. When it is null, the context-menu cache actions send DOWNLOAD
	 * or DELETE intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService = null;

	private BackgroundTask cacheBinding = null;
	/**
	 * onStop cancels it so a background pass does not keep running against a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask = null;

	private boolean cacheConnected = false;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused by showToast, so quick shuffle or repeat toggles replace the shown
	 * text instead of queueing more toasts.
	 */
	private Toast toast = null;
	/**
	 * The central shared state. It is replaced on load or expansion, handed to the service by
	 * syncServicePlaylist, playTrack and onClick, and compared with the service's playlist by
	 * isPlaybackActive.
	 */
	private Playlist playlist;

	/**
	 * swatchColor comes from onToolbarSwatchReady. The two toolbar colours start from a fixed
	 * value and are rewritten by applyColorTheme, which onCreate already calls.
	 */
	private int swatchColor;
	private int toolbarColor = -536870913;
	private int toolbarColorDark = -536870913;

	/**
	 * bindPending is set as soon as bindService is called, and serviceBound is set once the
	 * connection arrives. onStart binds only when both are false, and onStop unbinds when either
	 * is true, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the matching cases in
	 * onContextItemSelected, so an entry that is not allowed is neither shown nor acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
	 * removed.
	 */
	private boolean showShareInMenu = true;

	/**
	 * Non-null only when the menu was built with needRefresh set. startRefreshAnimation and
	 * stopRefreshAnimation expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers that a refresh animation was asked for before the menu existed, so
	 * onCreateOptionsMenu can start it later; it is also kept across recreation.
	 */
	private boolean showProgress = false;
	/**
	 * Flipped on every blinker tick to alternate the visibility of the time view.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so the runnables posted from the info-task callbacks run on the
	 * thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * needRefresh decides whether the refresh menu item exists. playlistExpandable says the
	 * playlist comes from Radio178960_PlaylistManager rather than straight from resources, and
	 * turns on the saving and reloading in onStop and onRestart.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;

	/**
	 * autoPlayTrack is the "AutoPlayTrack" extra read on a fresh launch, or -1. autoPlayOnStart
	 * asks for track 0. Both are used and cleared by whichever of onServiceConnected and
	 * updatePlaylistView gets there with both the playlist and the service available.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;

	/**
	 * The track-info dialog's state. Each of these fields is saved in onSaveInstanceState and read
	 * back in onCreate, so the dialog can be filled again after a rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml; only the instance-state restore in onCreate writes it in this class.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info the progress dialog (id 3) is fetching. Keeping it in the instance state
	 * lets onCreate see that a fetch was in progress.
	 */
	AudioItem pendingItem;

	//----------------------------------------------------------------------------------------------

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs when the bind from onStart or playTrack completes. It records the service,
		// refreshes the controls, restarts the blinker for a paused track, reconciles the two
		// playlists and then performs any pending autoplay.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// onStart's own call to updatePlaybackUi ran before the service existed, so the
			// controls are brought up to date here.
			updatePlaybackUi();

			// A paused service blinks the time view.
			if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (titleBlinker != null)
				{
					titleBlinker.start();
				}
			}

			// There are three cases. A service with no playlist gets ours. A service holding an
			// equivalent playlist keeps its own instance, and we adopt that instance (and give it
			// to the adapter) so both sides share one current index and state. A service busy with
			// another playlist is left alone.
			if ((playlist != null) && (null != audioService))
			{
				Playlist serviceList = audioService.getPlaylist();

				if ((null == serviceList) || (0 == serviceList.size())) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

                // An explicit AutoPlayTrack wins over the plain start-up autoplay of track 0. Both
                // flags are cleared here, and updatePlaylistView clears them too, so whichever of
                // binding and playlist loading finishes last handles autoplay exactly once.
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                // Example: if the service is paused on a different playlist, active is false and
                // the paused check passes, so autoplay may replace it. If it is paused on this
                // playlist, canStart is false and the paused track is not restarted.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !active);
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so a later updatePlaylistView does
                    // not try again.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Radio178960.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
			Radio178960.this.cacheConnected = true;

			Radio178960.this.audioCacheService.switchCache("audio_cache.dat");
			Radio178960.this.audioCacheService.loadCache("Radio178960_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing cacheBinding here lets a new cache binding be made after a disconnect.
			Radio178960.this.cacheConnected = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each run first applies titleVisible to the time view and then flips it, so successive ticks
	 * alternate between visible and invisible. start and stop come from BlinkTimer.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Shows the service position as text (and on the seek bar if present) and posts itself again
	 * after 1000 ms only while the service reports playing, so the chain ends by itself on pause
	 * or stop. Because it may be posted on either view, onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 from the service means no position is known, and the text
					// falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(Radio178960.this.progressUpdater, 1000L);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio178960.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//----------------------------------------------------------------------------------------------

	// Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheSyncTask
            extends AsyncTask {

        /**
         * The task reads the playlist, both services and cachedFileExists through this reference.
         */
        Radio178960 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both network checks are read once, before the loop, and every item is judged
                // against the same values.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() serves as
                    // the current item, and the isCurrent checks below are also gated on active.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so cancel(true) from onStop stops the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry whose file is gone, or whose storage is
                                // unavailable, loses its flag.
                                if (cacheItem.flagged) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries restart their download only while a connection is
                                // allowed and the item is downloadable and not live.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row follows the service: STREAMING or PLAYING while it
                            // plays, PAUSED while it is paused. When the service is neither
                            // playing nor paused, the row is left unchanged through continue.
                            if (active && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the flag and the file on disk are reconciled;
                    // playback states are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A flagged entry whose file is present needs no change,
                                        // and continue skips the changed mark below.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list redraws only when the pass was not cancelled,
            // something changed and the adapter exists.
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	//----------------------------------------------------------------------------------------------

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds share text from the item's fields. Example: title "Song", album "A", no artist
		// and year "1999" give "Song (A, 1999)". A remote item also gets " " followed by its uri.
		// With no title, the uri alone is used. A non-empty result is wrapped in the listening_to
		// string; otherwise the method returns "".
		String nowPlayingText = "";

		if (audioItem != null) {

			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);

				// Details in parentheses are added only when at least one of album, artist or year
				// is non-empty; the order is album, then artist, then year.
				if (haveAlbum || haveArtist || haveYear) {
					String details = title + " (";
					if (haveAlbum) {
						details += album;
						if (haveArtist) {
							details += ", " + artist;
						}
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveArtist) {
						details += artist;
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveYear) {
						details += year;
					}
					details += ")";

					title = details;
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += audioItem.uri;
				}

				nowPlayingText = title;
			}
			else {
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0))
				{
					nowPlayingText = audioItem.uri;
				}
			}
		}

		// An empty string tells callers to fall back to the station name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if(canWriteSettings()) {
                    // Both halves must still be set; any cancel or negative answer has already
                    // reset them to -1.
                    if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestSetAsSound(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
	 * whether a live item needs a remote fetch.
	 */
	private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise
	 * getCachePath resolves the name and the disk is checked. CacheSyncTask calls it from its
	 * background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play gives our playlist to the service and starts the service with the
				// playlist's current index (0 when there is no playlist). startService keeps
				// playback going after the activity unbinds.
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
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service is on our playlist it changes tracks itself. Otherwise only
				// the local playlist cursor moves, and the list redraws to show the new selection
				// without starting playback.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The current mode comes from our playlist, then from the service's playlist, then
				// OFF, and advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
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

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();
		if (index != -1) {

			int groupId = item.getGroupId();
			if (groupId == 6) {
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						// onPrepareDialog case 3 starts the fetch for pendingItem while the
						// progress dialog shows.
						showDialog(3);
					}
				}
				return true;
			}

			switch (groupId) {

				// Groups 1, 2 and 3 set the row as ringtone, notification or alarm sound. On API
				// 23 and up, write-settings access must be granted before requestSetAsSound goes
				// on to the storage-permission step.
				case 1:

					if (ringtoneAllowed) {
						if(canWriteSettings()) {
							requestSetAsSound(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2:

					if (notificationAllowed) {
						if(canWriteSettings()) {
							requestSetAsSound(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3:

					if (alarmAllowed) {
						if(canWriteSettings()) {
							requestSetAsSound(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				case 4:

					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									// Used when the item gives no title and no uri.
									nowPlayingText = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					break;

				case 11:
					// download into the cache and play once it is there
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// Builds a play PendingIntent that carries the track index, the
							// playlist id, the manager prefix, the title and a nested
							// PendingIntent that reloads the saved playlist file. This lets the
							// cache service start playback once the download finishes, without the
							// activity. Each PendingIntent gets its own code from
							// RequestCodes.next so neither one replaces an existing PendingIntent
							// with the same code.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178960_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
							}
							Intent loadIntent = Radio178960_PlaylistManager.createLoadIntent(this, "Radio178960_playlist.json");
							playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// When the cache service is bound it is called directly; otherwise
								// a DOWNLOAD intent with the autoplay extras starts it.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", playPendingIntent);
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
					// download into the cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// Group 12 downloads the file without autoplay, sending an intent when
							// the cache service is not bound.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback in
					// this case.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause (16) and stop (17) act only when the row is the service's current
					// track on this same playlist; other rows are ignored.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case 18:
					// Resets the row's saved progress to 0 and stops playback first if the row is
					// the one playing. The list redraws only when something changed, which
					// requires a bound cache service or a playing row.
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stop();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// remove from the cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteFile(audioItem.uri);
							}
						}
					}
					break;

				default:
					// Unknown groups go to the superclass, which owns any other context menu.
					return super.onContextItemSelected(item);

			}
			return true;
		}
		// An item id of -1 carries no row, so it is left to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio178960_activity_title);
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

	/**
	 * Delegates to the shared static checker using the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio178960_activity_title);
		// The stub is replaced by the radio_controls layout. An inflated id of -1 keeps the root
		// id defined in that layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View stubClone = stub.inflate();
			if (stubClone == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppUtils.getStationNameRes(this);
		}

		boolean gettingTrackInfo = false;

		// On recreation the dialog, refresh, permission and title state come back from the bundle;
		// the autoplay flags are not kept.
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			showProgress = state.getBoolean("StartProgressWhenActionReady");
			needRefresh = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
			pendingPermissionType = state.getInt("PermissionRequestCode", -1);
			pendingTrackIndex = state.getInt("PendingRingtoneTrack", -1);
		}

		boolean doAutoPlay = true;
        boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// The extra is read only on a fresh launch, so a rotation does not start the requested
			// track again.
			autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

        // Starting track 0 automatically happens only on a fresh launch that did not come from the
        // notification.
        if ((state != null) || fromNotification) {
            doAutoPlay = false;
        }

        autoPlayOnStart = doAutoPlay;

		// If the manager is already loading or expanding, no new request is sent and its broadcast
		// will deliver the playlist. Otherwise an expandable playlist is loaded in the background
		// and the refresh item is enabled, while a fixed one is built from resources right here
		// and shown at once.
		if (!Radio178960_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio178960_track_types, R.array.Radio178960_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				long maxAge = 86400000L; // 1 day

				if (gettingTrackInfo || showingTrackInfo) {
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is given in expandPlaylist, so the fixed and the expanded forms of
				// this playlist carry one id.
				builder.id = "Radio178960/radio_playlist_6";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio178960_track_files, R.array.Radio178960_track_titles, R.array.Radio178960_track_descriptions, R.array.Radio178960_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		} else {
			// Only a fresh start recomputes these flags; on recreation the values restored from
			// the bundle stay.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio178960_track_types, R.array.Radio178960_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio178960_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is the WINDOW_SERVICE name; the rotation is stored in the rotation field.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 makes applyColorTheme take the toolbar text colour from the theme.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch(id) {
			case 3:
				final Dialog d = new ProgressDialog(this);
				((ProgressDialog) d).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) d).setIndeterminate(true);
				((ProgressDialog) d).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch, drops pendingItem and removes the dialog, so
						// the next showDialog(3) builds a new one and onPrepareDialog starts a new
						// fetch.
						if (Radio178960.this.infoTask != null) {
							Radio178960.this.infoTask.cancel(true);
							Radio178960.this.infoTask = null;
							Radio178960.this.pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return d;
			case 2:

				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Clearing the flag on OK or cancel means onSaveInstanceState
								// stores false, and a recreation does not treat the info as still
								// shown.
								Radio178960.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio178960.this.showingTrackInfo = false;
							}
						})
						.create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareInMenu) {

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

		// The refresh item stays only while needRefresh is set. A spinner requested earlier
		// through showProgress is started now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (showProgress) {
				startRefreshAnimation();
			}
		} else {

			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Returns the superclass overload that takes the inflater and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

        // The running info task is cancelled and the pending item dropped before the superclass
        // teardown.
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
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can return to it in
				// updatePlaylistView.
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(Radio178960.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle entries leave handled false, so the superclass also sees these ids.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_single:
				// The repeat entries count as handled only when a playlist exists; with none they
				// fall to the superclass.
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

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
				String nowPlayingText = "";

				// Prefers the service's own title unless it is the no_track text, adds the uri of
				// a remote item, and otherwise builds the text from the playlist's current item.
				// If every source is empty, it falls back to the station name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if ((title != null) && (title.length() > 0)) {
						if (!title.equals(getString(R.string.no_track))) {
							nowPlayingText = getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getStationName(this, stationId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				handled = true;
				break;
		}

		if (!handled) {

			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is stored each time the screen leaves the foreground, and
		// configRetained is reset.
		saveScrollPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {

				// Filling is skipped when the dialog is not meant to show.
				if (!showingTrackInfo) {
					break;
				}

				if (trackInfoView != null) {

					// Each section below shows its heading, divider and text only when its field
					// is non-empty, and hides all three otherwise, so empty fields leave no blank
					// headings.
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}

						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The saved offset is applied in a posted runnable, after the new text
							// has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
				break;
			}

			case 3: {

				// Picks the fetch by item kind. A live item gets a RemoteInfoTask, unless its uri
				// equals lastBadHtml, in which case the info shows at once with empty stats. An
				// asset item is read through AssetInfoTask from an asset file descriptor. Anything
				// else uses StreamInfoTask on the uri.
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {

					if (audioItem.type.isLive()) {
						if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;

							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new TrackInfoDownloadListener(this, audioItem));
							infoTask = remoteInfoTask;

							remoteInfoTask.execute(new String[]{audioItem.uri});
						} else {

							showTrackInfo(audioItem, ListenerStats.empty());
						}

						break;
					}

					pendingItem = audioItem;

					TrackInfoLoadCallback infoListener = new TrackInfoLoadCallback(this, audioItem);

					if (audioItem.isAsset()) {

						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						this.infoTask = assetInfoTask;

						try {
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetPath;
							// Example: folder "music" and uri "a.mp3" give the asset path
							// "music/a.mp3"; a null or empty folder leaves the uri unchanged.
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + fileName;
							} else {
								assetPath = fileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					}
				} else {
					// With no pending item, for example after a cancel, the progress dialog is
					// only removed, from the handler.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case 1:
				// An empty results array, which Android reports when the request is interrupted,
				// counts as denied.
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Radio178960_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", showProgress);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putInt("PermissionRequestCode", pendingPermissionType);
		state.putInt("PendingRingtoneTrack", pendingTrackIndex);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.LanmeVel.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.LanmeVel.Radio178960.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.LanmeVel.Radio178960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.LanmeVel.Radio178960.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.LanmeVel.Radio178960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.LanmeVel.Radio178960.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio178960_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// A binding that is still pending is also released, because bindService has already been
		// called for it.
		if (serviceBound || bindPending) {
			this.unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// stop blinker if running; it restarts when the service reconnects in a paused state
		if (this.titleBlinker != null) {
			this.titleBlinker.stop();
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

		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {

		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.swatchColor);
			}
		}

		applyColorTheme(toolbarColor);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony; setTrackAsSound repeats that check.
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, which RecyclerView uses for rows no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int pos)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;

		if ((audioItem == null) || (audioService == null)) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", pos);
		startService(intent);

		// Clearing the cached view makes updatePlaybackUi rewrite the title for the new track.
		trackTitleView = null;

		if (serviceBound)
		{
			updatePlaybackUi();
		}
		else {
			bindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.LanmeVel.Radio178960.PlaylistManager.action.SAVE", null, this, Radio178960_PlaylistManager.class);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178960_playlist.json");
		Radio178960_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.LanmeVel.Radio178960.PlaylistManager.action.LOAD", null, this, Radio178960_PlaylistManager.class);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178960_playlist.json");
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.LanmeVel.Radio178960.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio178960_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio178960/radio_playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio178960_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178960_track_files);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178960_track_titles);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178960_track_descriptions);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178960_track_types);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178960_playlist.json");
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void updatePlaylistView()
	{
		if(this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio178960);
			this.recyclerView.setAdapter(adapter);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {

			if (autoPlayTrack >= 0) {
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !active)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else if(!autoPlayOnStart) {
				// Without a pending track or start-up autoplay, the flags are left as they are.
				return;
			} else {
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !active)) {
					playTrack(0);
				}

			}
			autoPlayOnStart = false;
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens. If the service holds our own
		// current instance, the index search is skipped, but the playback state is still copied
		// and the new list handed over. If the service holds an unrelated playlist, it is left
		// untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's own index does not point at its current item, the item is
					// looked up in the new list, first by identity and then by uri. Example: a
					// current item found at position 4 of the new list makes 4 the new current
					// index; if it is not found, the index stays -1 and the cursor is left alone.
					if (index == -1 || servicePlaylist.getItem(index) == null
							|| !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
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
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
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

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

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

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void restoreScrollPosition() {

		int scrollPosition = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			scrollPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	private void saveScrollPosition() {

		if (layoutManager != null) {

			// -1 means no row is fully visible, so 0 is stored instead. The playlist's playback
			// state and current index are written in the same commit.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", pos);

					if (playlist != null) {

						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlaybackActive() {
		// This is the gate used across the class to decide whether service state describes this
		// screen's playlist; the receiver ignores service broadcasts when it is false.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Write-settings access exists as a runtime check only from API 23; earlier versions are
		// treated as granted.
		boolean status = true;
		if (Build.VERSION.SDK_INT >= 23) {
			status = Settings.System.canWrite(Radio178960.this);
		}
		return status;
	}

	private boolean hasPhoneService()
	{
		boolean result = true;

		TelephonyManager phoneManager = (TelephonyManager)getSystemService("phone");
		if (phoneManager != null) {
			int phoneType = phoneManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	private void showToast(String text) {

		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Radio178960.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3);

					String title = "";
					String shoutcast = "";
					if ((listenerStats != null) && (listenerStats != ListenerStats.empty())) {
						String separator = System.getProperty("line.separator");

						if (listenerStats.getSongTitle().length() > 0)
							title = audioItem.title + separator + separator + listenerStats.getSongTitle();
						else {
							title = audioItem.title;
						}

						// A non-zero online value selects the online status text.
						int statusRes = listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String s1 = getString(statusRes);
						String s2 = getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners) }) + separator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(listenerStats.peakListeners) }) + separator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(listenerStats.maxListeners) }) + separator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(listenerStats.bitrate) });

						shoutcast = s1 + separator + s2;
					} else {
						title = audioItem.title;
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private void applyColorTheme(int otherColor) {

		if (otherColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarColor = toolbarTextColor;
			}

		} else {
			this.toolbarColor = otherColor;
		}

		this.toolbarColorDark = this.toolbarColor;

		int otherToolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (otherToolbarTheme != 0) {
			this.toolbarColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, otherToolbarTheme), this.toolbarColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.toolbarColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.toolbarColor);
		}

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return "mounted".equals(state);
	}

	private String getSoundTypeName(int audioType) {
		// Only 1, 2 and 4 are accepted, so callers turn menu group 3 into 4 before calling; any
		// other value throws IllegalArgumentException.
		int resId;
		switch (audioType) {
			case 1: // Ringtone
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		return getString(resId);
	}

	private void startRefreshAnimation()
	{
		boolean progressNeeded = true;

		if (refreshMenuItem != null) {

			refreshMenuItem.expandActionView();
			progressNeeded = false;
		}

		this.showProgress = progressNeeded;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		this.showProgress = false;
	}

	private void updatePlaybackUi()
	{
		if ((audioService != null) && isPlaybackActive())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}

				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if ((audioService.isPlaying()) && (currentTimeView != null))
				{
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

	private void setTrackAsSound(int trackIndex, int audioType)
	{
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if(item != null) {
					if(item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Type 1, the ringtone, needs telephony; notification and alarm sounds do not.
					if(hasPhoneService() || audioType != 1) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", audioType);
						startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType)), Toast.LENGTH_LONG).show();
		}
	}


	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; a back
		// press goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(final int audioType, final int trackIndex) {
		// Stores the pending request, then explains the need. A positive answer opens the system
		// write-settings page for this package with code 50, and the request continues in
		// onActivityResult. Any other answer or a cancel clears the pending request.
		pendingPermissionType = audioType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						android.content.Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package string must match the app's package name, or the settings
						// page will not open for this app.
						intent.setData(Uri.parse("package:com.LanmeVel"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}

			}
		};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	private void requestSetAsSound(int audioType, final int trackIndex) {
		// Without storage permission, the request code sent to the system is the menu group, which
		// onRequestPermissionsResult decodes; a rationale dialog may come first. With permission
		// already granted, the sound is set at once (group 3 becomes type 4) and the pending
		// request is cleared.
		pendingPermissionType = audioType;
		pendingTrackIndex = trackIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio178960.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
			}
		} else {
			switch(audioType) {
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;
				case 2:
					setTrackAsSound(trackIndex, 2);
					break;
				case 3:
					setTrackAsSound(trackIndex, 4);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPauseButton = (isPlaying) && (isPlaybackActive());
		if(this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;

		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.LanmeVel.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's replies. A loaded or expanded playlist replaces ours (repeat reset
		 * to OFF, shuffle kept), is synced into the service and redrawn. A missing saved playlist
		 * starts an expansion. An expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.LanmeVel.Radio178960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is swapped: the service is updated when it has no
				// playlist or when its playlist matches the one being replaced.
				boolean updateService = false;
				if(Radio178960.this.audioService != null) {
					updateService = true;
					if(Radio178960.this.audioService.getPlaylist() != null) {
						updateService = Radio178960.this.audioService.getPlaylist().isSameAs(Radio178960.this.playlist);
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio178960.this.getPlaylistMode();
				Playlist loadedPlaylist = Radio178960_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					Radio178960.this.playlist = loadedPlaylist;
					Radio178960.this.playlist.repeatMode = repeatMode;
					Radio178960.this.playlist.shuffleMode = shuffleMode;
					Radio178960.this.syncServicePlaylist(Radio178960.this.playlist);
					Radio178960.this.updatePlaylistView();
					// A freshly loaded playlist is saved right back, which stores the mode values
					// set just above.
					Radio178960.this.savePlaylist();
					if(updateService) {
						Radio178960.this.audioService.setPlaylist(Radio178960.this.playlist);
						Radio178960.this.audioService.playerType = 3;
					}

					Radio178960.this.updatePlaybackUi();
					// Restarts the blinker when the service was already paused on this playlist.
					if(Radio178960.this.audioService != null && Radio178960.this.isPlaybackActive()
							&& Radio178960.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if(Radio178960.this.titleBlinker != null) {
							Radio178960.this.titleBlinker.start();
						}
					}
				}
				return;
			}

			if("com.LanmeVel.Radio178960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio178960.this.expandPlaylist();
				return;
			}

			if("com.LanmeVel.Radio178960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if(Radio178960.this.audioService != null) {
					updateService = true;
					if(Radio178960.this.audioService.getPlaylist() != null) {
						updateService = Radio178960.this.audioService.getPlaylist().isSameAs(Radio178960.this.playlist);
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio178960.this.getPlaylistMode();
				Playlist expandedPlaylist = Radio178960_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					Radio178960.this.playlist = expandedPlaylist;
					Radio178960.this.playlist.repeatMode = repeatMode;
					Radio178960.this.playlist.shuffleMode = shuffleMode;
					Radio178960.this.syncServicePlaylist(Radio178960.this.playlist);
					Radio178960.this.updatePlaylistView();
					if(updateService) {
						Radio178960.this.audioService.setPlaylist(Radio178960.this.playlist);
						Radio178960.this.audioService.playerType = 3;
					}
				}

				// The spinner stops even when no playlist came back.
				Radio178960.this.stopRefreshAnimation();
				return;
			}

			if(!"com.LanmeVel.Radio178960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.LanmeVel.Radio178960.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws for a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING needs action here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							Radio178960.this.stopRefreshAnimation();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Service broadcasts are ignored unless the service is on this playlist, so another
		 * screen's playback does not change these controls.
		 */
		@Override
 		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio178960.this.isPlaybackActive()) {
				return;
			}

			if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
				intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name, since valueOf throws on a null
				// or unknown value.
				switch (AudioService.PlaybackState.valueOf(state)) {

					// Preparing shows the new title, shows pause ahead of time, stops the blinking
					// and resets the time to 0:00.
					case Preparing:
						if (Radio178960.this.audioService != null) {
							Radio178960.this.setTrackTitle(Radio178960.this.audioService.getCurrentTitle());
						}
						Radio178960.this.updatePlayPauseButtons(true);
						if (Radio178960.this.titleBlinker != null && Radio178960.this.currentTimeView != null) {
							Radio178960.this.titleBlinker.stop();
							Radio178960.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio178960.this.seekBar != null) {
							Radio178960.this.seekBar.setProgress(0);
						}
						Radio178960.this.setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and time, shows play and stops the blinking. The
					// title is blanked unless it already shows no_track.
					case Stopped:
						if (Radio178960.this.seekBar == null) {
							Radio178960.this.seekBar = (SeekBar)Radio178960.this.findViewById(R.id.seekbar);
						}
						if (Radio178960.this.seekBar != null) {
							Radio178960.this.seekBar.setProgress(0);
						}

						Radio178960.this.setCurrentTimeText("0:00");
						Radio178960.this.updatePlayPauseButtons(false);
						if (Radio178960.this.titleBlinker != null && Radio178960.this.currentTimeView != null) {
							Radio178960.this.titleBlinker.stop();
							Radio178960.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio178960.this.statusText != null && !Radio178960.this.statusText.equals(Radio178960.this.getString(R.string.no_track))) {
							Radio178960.this.setTrackTitle("");
						}
						break;
					// Playing refreshes the title and time, restarts the progress chain through
					// updatePlaybackUi and stops the blinking.
					case Playing:
						Radio178960.this.updatePlaybackUi();
						Radio178960.this.updatePlayPauseButtons(true);
						if (Radio178960.this.titleBlinker != null && Radio178960.this.currentTimeView != null) {
							Radio178960.this.titleBlinker.stop();
							Radio178960.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						Radio178960.this.updatePlayPauseButtons(false);
						if (Radio178960.this.titleBlinker != null) {
							Radio178960.this.titleBlinker.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows so per-row playback indicators follow the
				// service.
				RecyclerView.Adapter adapter = Radio178960.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {

				if (Radio178960.this.seekBar != null) {
					// A missing position extra reads as 0, shown as the formatted zero time.
					int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					Radio178960.this.seekBar.setProgress(position);
					Radio178960.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					Radio178960.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title shows something other than no_track, so a late update does
				// not bring a title back after a stop.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Radio178960.this.audioService != null && Radio178960.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Radio178960.this.statusText != null
							&& !Radio178960.this.statusText.equals(Radio178960.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Radio178960.this.getString(R.string.no_track);
				}
				Radio178960.this.setTrackTitle(nowPlayingText);
				return;
			}

			if (!"com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)
					&& "com.LanmeVel.broadcast.ERROR".equals(action)) {
				// Error text from the service replaces the title; a missing message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio178960.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
