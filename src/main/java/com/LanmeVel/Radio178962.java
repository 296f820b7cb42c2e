/*
 * Shows one radio playlist in a RecyclerView, with play, pause and stop controls, and drives
 * playback through a bound AudioService. The playlist is either built directly from resource
 * arrays or requested from Radio178962_PlaylistManager, which replies through local broadcasts
 * that replace the playlist field and push it to the service. onStart binds the service and
 * registers three receivers, and onStop undoes both, so the receivers and ticker runnables always
 * check for null views and services. Row context menus lead to track-info dialogs, cache
 * downloads, sharing, and a two-step permission flow for setting a track as ringtone, notification
 * or alarm sound.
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
 * Receives clicks from the control buttons and, through PlaylistAdapter, row clicks and
 * context-menu creation. Many handlers compare this screen's playlist with the service's playlist
 * before acting.
 */
public class Radio178962 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. It stays null until the bind
	 * completes, which is why every use checks it first.
	 */
	private AudioService audioService = null;
	/**
	 * The list the adapter shows. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it,
	 * and isSameAs against the service's playlist decides whether the buttons act on the service
	 * or only on this local copy.
	 */
	private Playlist playlist;

	/**
	 * Looked up lazily with findViewById. onStop nulls seekBar and titleView, so code that uses
	 * them either looks them up again or skips the update.
	 */
	private SeekBar seekBar;
	private TextView titleView, timeView;
	private ImageButton playButton, pauseButton, stopButton;
	
	/**
	 * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, as mapped in
	 * requestSoundPermissionAndSet. -1 means nothing is pending. It is saved in instance state so
	 * it survives a restart while a system settings screen is open.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Row position paired with pendingPermissionType. Both are reset to -1 together on every
	 * outcome of the permission flow.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * playlistExpandable says the playlist comes from the manager service rather than straight
	 * from resources. autoPlayOnStart is true only on a fresh launch that did not come from a
	 * notification, and is cleared after its first use.
	 */
	private boolean playlistExpandable, autoPlayOnStart;

	/**
	 * Last text given to setTitleText, kept even when the view is missing so onSaveInstanceState
	 * can restore it. Comparing it with the no_track string keeps that placeholder from being
	 * blanked out.
	 */
	private String statusText;

	// Animations:
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinning marks a spin that was requested before the menu item existed.
	 * onCreateOptionsMenu applies it later. refreshAvailable decides whether the refresh item
	 * stays in the menu.
	 */
	private boolean refreshSpinning, refreshAvailable;

	// Playback options:
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart registers
	 * only when the field is null, and onStop unregisters and nulls it.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private BackgroundTask playlistLoader;
	/**
	 * onStop cancels it with interruption and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	// Track info dialog:
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each one and onPrepareDialog fills it
	 * in.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * True while the info dialog should be visible. It is saved in instance state and cleared by
	 * the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	
	private Toast toast = null;

	/**
	 * stationNameRes of -1 means it is not resolved yet, and onCreate fills it in.
	 * trackInfoScrollY restores the info dialog's scroll offset after recreation.
	 */
	int stationNameRes = -1, trackInfoScrollY;

	// Colors:
	private int themeColor = 0xDFFFFFFF, darkThemeColor = 0xDFFFFFFF,
			toolbarColor;

	/**
	 * bindRequested stops onStart from binding a second time while a connection is still pending.
	 * onStop unbinds when either flag is set, then clears both.
	 */
	private boolean serviceBound = false, bindRequested = false;

	/**
	 * Shared by all instances and created once in the static block. It answers isParentReachable.
	 */
	private static AndromoActivity.ParentChecker activityHelper;

	// First time load?
	private static boolean initialLoadPending = true;

	// Track requested for auto-play:
	private int autoPlayTrack = -1;

	// Permissions:
	private boolean canSetRingtone = false, canSetNotification = false,
			canSetAlarm = false, canShare = true;

	// Show share action?
	private boolean showShareAction = true;

	// List:
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Set while the instance is being retained:
	private boolean retainingInstance;

	// Blink helper:
	private boolean timeVisible = false;
	
	// Handler for delayed runnable:
	private final Handler handler = new Handler();

	// Display rotation at creation:
	private int displayRotation = -1;

	static {
		// Runs once per class load. The static initialLoadPending flag is therefore shared by
		// every instance of this activity.
		activityHelper = new AndromoActivity.ParentChecker();
		initialLoadPending = true;
	}
	
	//----------------------------------------------
	// Remote stream info and track info fields:
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is stored as a Parcelable in instance state, so a
	 * recreated activity resumes the fetch when the progress dialog is prepared again.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Read by isNewBadHtml. A live item whose URI equals this value skips the remote fetch and
	 * shows empty listener stats instead. It is volatile because it is read while info tasks run.
	 */
	volatile String lastBadHtml; // avoid duplicate URL failures

	//-----------------------------------------------------------------
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the service's broadcasts into the controls. Anything received while the service
		 * plays a different playlist is dropped first, so another list's progress never shows
		 * here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent
						.getStringExtra("com.LanmeVel.extra.STATE");

				intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState constant name. Enum valueOf throws on a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting, so the pause button shows, the seek bar and time
					// reset, and any paused blinking stops with the time forced visible.
					case Preparing:
						// Copy the track title:
						if (audioService != null)
							setTitleText(audioService.getCurrentTitle());
	
						updatePlayPauseButtons(true);
						if (blinkHelper != null && timeView != null) {
							blinkHelper.stop();
							timeView.setVisibility(View.VISIBLE);
						}
	
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeText("0:00");
						break;
						
					// onStop may have nulled seekBar, so it is found again before being reset to
					// zero.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						
						// Clear the seekbar:
						if (seekBar != null)
							seekBar.setProgress(0);
	
						setTimeText("0:00");
						
						updatePlayPauseButtons(false);
			
						if (blinkHelper != null && timeView != null) {
							blinkHelper.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						
						// Blanks the title on stop unless it already shows the no_track
						// placeholder, which is left in place.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
						
					// updatePlaybackUi restarts the one-second progress ticker and refreshes the
					// title and time.
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						
						if (blinkHelper != null && timeView != null) {
							blinkHelper.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
						
					// While paused the time text blinks. BlinkTimer toggles its visibility until a
					// later state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;

					default:
						break;
				}
			
				// Every state change redraws all rows, because rows show their playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			
			else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int progress = intent.getIntExtra(
							"com.LanmeVel.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					final int progress = intent.getIntExtra(
							"com.LanmeVel.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(progress));
				}
			}
			
			else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent
						.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
				
				// An empty title becomes the no_track text. A real title that arrives while the
				// service is stopped is blanked, unless the placeholder is already showing.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				
				// if the audio is stopped, clear the title instead:
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				
				setTitleText(title);
			}

			else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
				// Errors appear in the title slot. A missing message leaves the title as it is.
				final String errorText = intent
						.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
				
				if (errorText != null)
					setTitleText(errorText);
			}
		}
	}

	//-----------------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {}
		}
	}
	
	//-----------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies results from the playlist manager service, either swapping in its latest
		 * playlist or reacting to a failed load by expanding from resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.LanmeVel.Radio178962.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local list. It is also true when the service holds no playlist, so the fresh
				// list is handed over then as well.
				final boolean isCurrentList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// A reloaded list always starts with repeat off and keeps the shuffle order
				// currently in effect.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode order = getCurrentPlaylistOrder();
				// The manager passes its result through this static slot rather than through the
				// intent, so it must be read while handling the broadcast.
				final Playlist freshPlaylist = Radio178962_PlaylistManager.getLastPlaylist();
				
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					
					// Runs before the adapter refresh so the new list carries the service's
					// current index and state when it is drawn.
					syncServicePlaylist(playlist);
					
					refreshTrackList();
					
					// Writes the reloaded list back through the manager, which also resets the
					// manager's static last playlist to this one.
					savePlaylistToFile();

					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// A fresh list does not change the service state. When the service is paused
					// on this list, the blinking time display is restarted.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						if (blinkHelper != null)
							blinkHelper.start();
				}
			}
			
			else if ("com.LanmeVel.Radio178962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list was usable, so the list is rebuilt from resource arrays. That in
				// turn leads to PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			
			else if ("com.LanmeVel.Radio178962.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-over as PLAYLIST_LOADED but without saving here, because
				// expandPlaylist already asked the manager to save after expanding. The spinner
				// stops even if no list came back.
				final boolean isCurrentList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode order = getCurrentPlaylistOrder();
				final Playlist freshPlaylist = Radio178962_PlaylistManager.getLastPlaylist();
				
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					
					syncServicePlaylist(playlist);
					
					refreshTrackList();
					
					if (isCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshSpin();
			}
			
			else if ("com.LanmeVel.Radio178962.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			
			else if ("com.LanmeVel.Radio178962.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// This local shadows the statusText field, so the title text is not touched. The
				// extra must be a PlaylistStatus name, and only ERROR_EXPANDING has an effect
				// here.
				final String statusText = intent
						.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
				
				if (statusText != null) {
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);
					
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					
					default:
						break;
					}
				}
			}
		}
	}

	//-----------------------------------------------------------------
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//-----------------------------------------------------------------

	final class CacheSyncTask extends AsyncTask {
		Radio178962 radio;
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Without a cache service nothing is checked, and the result stays false.
			final Playlist currentPlaylist = radio.playlist;
			boolean updated = false;

			if (currentPlaylist != null && radio.cacheService != null) {
				// Check cache for this playlist:
				final boolean hasNetwork = NetworkState.isStorageAvailable();
				final boolean downloadState = NetworkState.isDownloadAllowed();
				
				if (radio.audioService != null) {
					final boolean samePlaylist = radio.playlist
							.isSameAs(radio.audioService.getPlaylist());
					
					// When the service plays another list, an empty item stands in for its current
					// track so that no row matches it.
					final AudioItem currentTrack = samePlaylist ? radio.audioService
							.getCurrentItem() : AudioItem.empty();

					final int count = radio.playlist.size();
					
					for (int i = 0; i < count; i++) {
						// Checked once per item, so cancel(true) from onStop ends the loop early
						// with whatever changes were already made.
						if (isCancelled())
							break;
						
						final AudioItem item = radio.playlist.getItem(i);
						
						if (item != null) {
							final String key = item.uri;
							final boolean sameTrack = item.isSameAs(currentTrack);

							if (radio.cacheService.containsItem(key)) {
								final CacheItem cacheItem = radio.cacheService.getItem(key);
								
								// A flagged entry whose file is gone, or whose name is empty, is
								// unflagged. A flagged entry whose file exists is left alone.
								if (cacheItem.flagged) {
									final boolean cacheExists = hasNetwork
											&& radio.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(radio.cacheService.getCachePath(cacheItem.fileName))
													.exists();

									if (!cacheExists) {
										radio.cacheService.setItemFlag(key, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean cacheExists = hasNetwork
											&& radio.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(radio.cacheService.getCachePath(cacheItem.fileName))
													.exists();
									
									if (cacheExists)
										radio.cacheService.setItemFlag(key, true);
									else
										radio.cacheService.setItemStatus(key,
												CacheItem.CacheState.NONE);

									updated = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
									
								// queued downloads only get started when allowed:
								if (downloadState && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										radio.cacheService.downloadFile(item.uri);
									}
								}
								
								// playing items that are no longer current are set to stopped:
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !sameTrack) {
										radio.cacheService.setItemStatus(key,
												CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// set status if track is currently playing...
							if (samePlaylist && sameTrack) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming())
										radio.cacheService.setItemStatus(key,
												CacheItem.CacheState.STREAMING);
									else
										radio.cacheService.setItemStatus(key,
												CacheItem.CacheState.PLAYING);
								} else if (radio.audioService.isPaused())
									radio.cacheService.setItemStatus(key,
											CacheItem.CacheState.PAUSED);
								else
									continue;
								
								updated = true;
							}
						}
					}
				} else {
					final int count = radio.playlist.size();

					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;

						final AudioItem item = radio.playlist.getItem(i);

						if (item != null) {
							final String key = item.uri;

							if (radio.cacheService.containsItem(key)) {
								final CacheItem cacheItem = radio.cacheService.getItem(key);

								final boolean cacheExists = hasNetwork
										&& radio.cacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(radio.cacheService.getCachePath(cacheItem.fileName))
												.exists();

								if (cacheItem.flagged) {
									if (cacheExists)
										continue;

									radio.cacheService.setItemFlag(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (cacheExists)
										radio.cacheService.setItemFlag(key, true);
									else
										radio.cacheService.setItemStatus(key,
												CacheItem.CacheState.NONE);
								}

								updated = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}
			
			return updated;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast holds. A cancelled task or an
			// unchanged cache causes no redraw.
			final Boolean updated = (Boolean) result;
			
			if (!isCancelled() && updated && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onCancelled() {}
	}

	//-----------------------------------------------------------------

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder holds a reference to the service rather than the service itself, so get() may
		// yield null. The null checks below cover that.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get(); 
			serviceBound = true;
			
			// Update state & title:
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null)
					blinkHelper.start();
			}
			
			// Update playlist:
			if (playlist != null && audioService != null) {
				final Playlist loadedPlaylist = audioService.getPlaylist();
				
				if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(loadedPlaylist)) {
					playlist = loadedPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					// Update the list view:
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(loadedPlaylist);
					}
				}
				
				// Is there a pending "play" command?
				boolean idle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSameAs(audioService.getPlaylist()));
				// A track index from the launch intent wins over playing from the start. Both
				// requests are cleared whether or not they fired, so each runs at most once.
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrackAt(autoPlayTrack);
					}
					
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart){
					if (idle) {
						playTrackAt(0);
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
			// Points the cache service at a shared cache file, then loads this screen's own cache
			// data.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get(); 
			cacheBound = true;
			
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadCache("Radio178962_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	//----------------------------------------------------------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsPermission. If writing is now allowed, the stored sound request
		// moves on to the storage-permission step. Otherwise it is dropped.
		switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Let super class handle this press:
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		
		// Handle playback clicks:
		final int id = v.getId();
		
		// Play hands this screen's playlist to the service and starts it at the playlist's current
		// index, or at index 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				
				audioService.playerType = 3;
				
				// Start playback:
				final Intent service = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				
				service.putExtra("com.LanmeVel.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				
				service.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);

				startService(service);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent service = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
	
				startService(service);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent service = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
	
				startService(service);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, it moves to the previous track. Otherwise only the
			// local current index moves and the rows redraw, and nothing starts playing.
			if (isPlayingThisPlaylist()) {
				final Intent service = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
	
				startService(service);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			// Mirrors prev: the service skips when it plays this list. Otherwise the local
			// playlist advances as a manual step and nothing plays.
			if (isPlayingThisPlaylist()) {
				final Intent service = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
	
				startService(service);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE. Any other order switches to SEQUENTIAL.
			Playlist.ShuffleMode order = getCurrentPlaylistOrder();

			if (order == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The mode is read from the local playlist first, then the service's playlist, and
			// falls back to OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
					: audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
					: Playlist.RepeatMode.OFF;

			// Each tap steps through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			switch (mode) {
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get position and check it:
		final int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		// Handle menu item:
		final int groupId = item.getGroupId();

		// Groups 1 to 3 need system-settings write access first, then storage access. For example,
		// group 3 on row 4 without write access stores 3 and 4, opens the settings screen, and on
		// return onActivityResult continues to setTrackAsSound(4, TYPE_ALARM).
		switch (groupId) {
        case 1:
			if (canSetRingtone) {
                if (canWriteSettings()) {
                    requestSoundPermissionAndSet(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
			}
			
			break;

        case 2:
			if (canSetNotification) {
                if (canWriteSettings()) {
                    requestSoundPermissionAndSet(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
			}
			
			break;

        case 3:
			if (canSetAlarm) {
                if (canWriteSettings()) {
                    requestSoundPermissionAndSet(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
			}
			
			break;

        case 4:
			if (canShare) {
				Intent intent = null;
				
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					
					if (selectedItem != null) {
						String extraText = buildListeningText(selectedItem);
						
						// An item with neither a title nor a URI shares a generic listening-to
						// line built from the station name.
						if (extraText.length() == 0) {
							extraText = getString(R.string.listening_to,
									AppUtils.getStationName(this, stationNameRes));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, extraText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
					startActivity(intent);
			}
			
			break;
			
		// Only records the item and opens the progress dialog. The actual fetch starts in
		// onPrepareDialog, which also runs again for the restored dialog after a restart.
		case 6:	// get track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				
				if (selectedItem != null) {
					// remember info data:
					pendingItem = selectedItem;

					// Show progress dialog:
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			
			break;

		// Play through the cache. The AudioService play command is wrapped in a PendingIntent and
		// given to the cache download, which starts it. A second PendingIntent asks the playlist
		// manager to reload the saved list. Each PendingIntent gets its own code from
		// RequestCodes.next().
		case 11: // play track
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				
				if (selectedItem != null && selectedItem.isDownloadable()
						&& !selectedItem.type.isLive()) {

					int callbackRequestCode = RequestCodes.next();
					Playlist playlistToPlay = playlist;
					String selectedTitle = selectedItem.title;

					Intent intent = new Intent("com.LanmeVel.audio.action.PLAY",
							null, this, AudioService.class);
					
					intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
					intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
					
					if (playlistToPlay != null)
						intent.putExtra("com.LanmeVel.extra.PLAYLIST_ID",
								playlistToPlay.id);

					intent.putExtra(
							"com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
							Radio178962_PlaylistManager.getActionPrefix());
					
					if (selectedTitle != null && !selectedTitle.isEmpty())
						intent.putExtra("com.LanmeVel.extra.TITLE",
								selectedTitle);
					
					Intent callback = Radio178962_PlaylistManager
							.createLoadIntent(this, "Radio178962_playlist.json");
					
					intent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(), callback, 0));
					
					PendingIntent startIntent = PendingIntent.getService(this,
							callbackRequestCode, intent, 0);
					
					// A bound cache service is called directly. Otherwise the same request goes to
					// AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
					if (startIntent != null) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false,
									true, startIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.LanmeVel.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							
							cacheIntent.putExtra(
									"com.LanmeVel.extra.FROM_URI",
									selectedItem.uri);
							cacheIntent.putExtra(
									"com.LanmeVel.extra.AUTOPLAY", true);
							cacheIntent.putExtra(
									"com.LanmeVel.extra.AUTOPLAY_INTENT",
									startIntent);

							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
				}
			}
			
			break;

		// Download only. The intent fallback sets AUTOPLAY to false and passes no play intent.
		case 12: // download track
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				
				if (selectedItem != null && selectedItem.isDownloadable()
						&& !selectedItem.type.isLive()) {
					
					if (cacheService != null) {
						cacheService.downloadFile(selectedItem.uri);
					} else {
						Intent service = new Intent(
								"com.LanmeVel.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						
						service.putExtra("com.LanmeVel.extra.FROM_URI",
								selectedItem.uri);
						service.putExtra("com.LanmeVel.extra.AUTOPLAY",
								false);

						startService(service);
					}
				}
			}
			
			break;

		// Cancelling needs a connected cache service. There is no intent fallback here.
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				
				if (selectedItem != null)
					cacheService.cancelDownload(selectedItem.uri);
			}
			
			break;

		// Both groups play the row. playTrackAt makes it this list's current index and sends the
		// service a play command.
		case 14: // play
		case 15:
			playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only on the row the service is currently playing in this list. Any
		// other row is ignored.
		case 16: // pause
			if (audioService != null) {
				boolean isSelectedItemPlaying = isPlayingThisPlaylist()
						&& playlist.isCurrentIndex(position);

				if (isSelectedItemPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					final Intent service = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
		
					startService(service);
				}
			}
			
			break;

		case 17: // stop
			if (audioService != null) {
				boolean isSelectedItemPlaying = isPlayingThisPlaylist()
						&& playlist.isCurrentIndex(position);

				if (isSelectedItemPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					final Intent service = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
		
					startService(service);
				}
			}
			
			break;

		// Resets the row's cache progress to 0. If that row is playing, playback stops first so
		// the service does not keep using the entry.
		case 18: // clear download
			if (audioService != null && playlist != null) {
				boolean isSelectedItemPlaying = isPlayingThisPlaylist()
						&& playlist.isCurrentIndex(position);

				boolean cacheUpdated = false;
				
				if (isSelectedItemPlaying) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stop();
					
					if (cacheService != null)
						cacheService.setItemProgress(playlist.getUri(position), 0);
					
					cacheUpdated = true;
				} else {
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						cacheUpdated = true;
					}
				}

				if (cacheUpdated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			
			break;

		// Deletes through the bound cache service, or through a DELETE intent to AudioCacheService
		// when it is not bound.
		case 19: // delete cache
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				
				if (selectedItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(selectedItem.uri);
					} else {
						Intent intent = new Intent(
								"com.LanmeVel.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						
						intent.putExtra("com.LanmeVel.extra.FROM_URI",
								selectedItem.uri);
						
						startService(intent);
					}
				}
			}
			
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Handled groups report true even when a guard skipped the action, so the event goes no
		// further.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored once here and used by onStart and onStop to register and unregister the
		// receivers.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		// set activity data:
		setToolbarTitle(R.string.Radio178962_activity_title);
		
		// Find audio controls:
		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		
		// The stub is swapped for the radio_controls layout before the buttons are looked up,
		// because the buttons live in that layout.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		
		// Attach play button:
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		// Attach pause button:
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// Attach stop button:
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Get list view:
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The row count changes through adapter notifications only, so the list can keep a fixed
		// size.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (stationNameRes == -1)
			stationNameRes = AppUtils.getStationNameRes(this);
		
		// Load settings:
		boolean showingTrackInfoNow = false;
		
		// Restores the info-dialog, title, spinner and permission state written by
		// onSaveInstanceState. The keys must match exactly, including "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfoNow = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoNow;
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); 
			
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A restored pending item means an info fetch was interrupted, so the track-info state
			// counts as showing.
			if (pendingItem != null)
				showingTrackInfoNow = true;
				
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTitleText(statusText);
			
			// Get animation status:
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			refreshAvailable = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");

			pendingPermissionType = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}

		// Get playlist:
		boolean fromNotification = false;
		
		Intent intent = getIntent();
		
		if (intent != null) {
			// Launch extras are read only on a fresh start. A recreated activity must not
			// auto-play again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
			
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		
		// When the manager is idle, an expandable list is requested by loading the saved file, and
		// a fixed list is built straight from the resource arrays.
		if (!Radio178962_PlaylistManager
				.isLoadingOrExpanding(this)) {
			// Check whether the playlist can be expanded:
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio178962_track_types,
					R.array.Radio178962_track_files);

			if (playlistExpandable) {
				// Mark this as the refresh button:
				refreshAvailable = true;

				// Reload immediately when track info is being restored:
				long maxPlaylistAge = 1000L * 60L * 60L * 24L; // millisecs
																
				// When track info is being restored, a max age of 0 ms is sent instead of
				// 86,400,000 ms (24 × 60 × 60 × 1000).
				if (showingTrackInfoNow)
					maxPlaylistAge = 0L;
				
				loadPlaylist(maxPlaylistAge);
			} else {
				// Uses the same id and ownerClassName as the placeholder in expandPlaylist, with a
				// repeat of OFF and the current shuffle order.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio178962/radio_playlist_8";
				Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this,
						R.array.Radio178962_track_files,
						R.array.Radio178962_track_titles,
						R.array.Radio178962_track_descriptions,
						R.array.Radio178962_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getCurrentPlaylistOrder();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, its result arrives later by broadcast. Expandability is
			// recomputed only on a fresh start because a restart restored it, and the spinner
			// resumes if an expansion is running.
			if (savedInstanceState == null) {
				// Check whether the playlist can be expanded:
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio178962_track_types,
						R.array.Radio178962_track_files);
				refreshAvailable = playlistExpandable;
			}

			// Are we already expanding?
			if (Radio178962_PlaylistManager
					.isExpanding(this))
				startRefreshSpin();
		}
		
		// Allow hardware volume control keys to adjust music volume:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load native ads:
		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Check current orientation (to detect orientation changes):
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		// The rotation at creation is kept in displayRotation.
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Apply a style based on default colors:
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		// Both OK and cancel clear showingTrackInfo, so a closed dialog is not restored on the
		// next recreation.
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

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
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					}).create();
			break;
			
		// Cancelling stops the running info task and discards the dialog. This happens only when a
		// task exists.
		case TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel download:
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						
						pendingItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set options:
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When showShareAction is set, the share item is pinned to the toolbar with its icon.
		// Otherwise it is removed.
		if (showShareAction) {
			// Map share action:
			MenuItem shareAction = menu.findItem(R.id.share);
	
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareAction.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);
		
		// Refresh action:
		if (refreshAvailable) {
			// The refresh item exists only after this inflation. A spin requested earlier and left
			// pending in refreshSpinning is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
				startRefreshSpin();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu to the base class's own three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadInto(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// An info fetch still running is cancelled, so its callback does not act on this destroyed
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
		boolean handled = false;

		// Handle menu items:
		final int itemId = item.getItemId();

		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		// The text comes from the service's current title, with the URI added for remote items.
		// Failing that it comes from the local current item, and failing that from the station
		// name.
		case R.id.share:
			String extraText = "";
			
			// Get current track info, if any:
			if (audioService != null && audioService.hasTrack()) {
				String name = audioService.getCurrentTitle();
				
				if (name != null && name.length() > 0
						&& !name.equals(getString(R.string.no_track)))
					extraText = getString(R.string.listening_to, name);
				
				AudioItem info = audioService.getCurrentItem();
				
				if (info != null && info.isRemote()) {
					if (extraText.length() > 0)
						extraText = extraText + " ";
					
					extraText = extraText + info.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem info = playlist.getCurrentItem();

				extraText = buildListeningText(info);
			}

			if (extraText.length() == 0)
				extraText = getString(R.string.listening_to,
						AppUtils.getStationName(this, stationNameRes));
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, extraText);
			startActivity(intent);
			handled = true;
			break;
			
		// The scroll position is saved first, because refreshTrackList restores it once the
		// expanded list arrives.
		case R.id.refresh:
			saveListPosition();
			
			expandPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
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
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		
		// The shuffle items leave handled false, so the base class also receives them.
		case R.id.shuffle_mode_off:
			setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				final Intent service = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
	
				startService(service);
			}

			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The list position and playback index are written on every pause, so the next load or
		// refresh restores them.
		saveListPosition();

		retainingInstance = false;
	}

	//-----------------------------------------------------------------

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each optional field hides its heading, underline and text when it is empty or null, and
		// shows all three otherwise. The title instead falls back to a track_has_no_title string.
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (titleText != null)
					titleText.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				TextView artistText;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistUnderline = trackInfoView.findViewById(R.id.artist_line);

				if (!(trackInfoArtist != null && trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					
					if (artistUnderline != null)
						artistUnderline.setVisibility(View.GONE);
					
					artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					
					if (artistUnderline != null)
						artistUnderline.setVisibility(View.VISIBLE);

					artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				TextView albumText;
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumUnderline = trackInfoView.findViewById(R.id.album_line);

				if (!(trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumUnderline != null)
						albumUnderline.setVisibility(View.GONE);

					albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumUnderline != null)
						albumUnderline.setVisibility(View.VISIBLE);

					albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				TextView yearText;
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearUnderline = trackInfoView.findViewById(R.id.year_line);

				if (!(trackInfoYear != null && trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearUnderline != null)
						yearUnderline.setVisibility(View.GONE);
					
					yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearUnderline != null)
						yearUnderline.setVisibility(View.VISIBLE);
					
					yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				TextView shoutcastText;
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				
				View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);

				if (!(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastUnderline != null)
						shoutcastUnderline.setVisibility(View.GONE);
					
					shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastUnderline != null)
						shoutcastUnderline.setVisibility(View.VISIBLE);
					
					shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				TextView descriptionText;
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				
				View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);

				if (!(trackInfoDescription != null && trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionUnderline != null)
						descriptionUnderline.setVisibility(View.GONE);
					
					descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionUnderline != null)
						descriptionUnderline.setVisibility(View.VISIBLE);
					
					descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scroller != null) {
							// Posted so the scroll runs after the new description text has been
							// laid out. Otherwise the saved offset could exceed the current
							// content height.
							scroller.post(new Runnable() {
								@Override
					            public void run() {
					            	scroller.scrollTo(0, trackInfoScrollY);
					            }
					        });
						}
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Runs whenever the progress dialog is shown, including after recreation with a
			// restored pendingItem. That item picks which info task to start.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLive()) {
					// A live stream fetches remote listener stats unless its URI matches
					// lastBadHtml. In that case the info shows at once with empty stats.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						
						RemoteInfoTask remoteTask = new RemoteInfoTask(
								new Radio178962TrackInfoResultCallback(this, item));
						
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					pendingItem = item;
					
					Radio178962TrackInfoLoadCallback callback = new Radio178962TrackInfoLoadCallback(this, item);
					
					// Asset paths are prefixed with the playlist folder. For example, folder
					// "audio" and URI "a.mp3" open "audio/a.mp3". If opening fails, the info shows
					// from the item alone through a posted runnable.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								callback);
						
						infoTask = assetTask;
						
						try {
							String filePath = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								filePath = playlistFolder + "/" + filePath;
							}
							
							assetTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(filePath) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							
							if (handler != null)
								handler.post(new Radio178962ShowTrackInfoRunnable(this, item));
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(
								callback);
						
						infoTask = streamTask;
						
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed. The removal is posted because the dialog is still being prepared here.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	//-----------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request codes are the pendingPermissionType values 1 to 3 passed to
		// requestPermissions. A grant sets the stored row as the matching sound type.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			
			break;
			
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			
			break;
			
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		
		// The pending request is cleared whatever the outcome, so a later grant cannot reuse a
		// stale row.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand when restarting?
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio178962_PlaylistManager
					.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxPlaylistAge = 1000L * 60L * 60L * 24L; // millisecs
				loadPlaylist(maxPlaylistAge);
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
		// Marks that the instance is being retained across a configuration change. onPause clears
		// the mark again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Persist state:
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				
				savedInstanceState
						.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		// Update animation status:
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		
		savedInstanceState.putBoolean("NeedRefreshAction",
				refreshAvailable);

		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putInt("PermissionRequestCode", pendingPermissionType);
		savedInstanceState.putInt("PendingRingtoneTrack", pendingTrackIndex);
	
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		// Invoke "super" method:
		super.onStart();

		// Get playback mode:
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Open connection to audio service:
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			final Intent intent = new Intent("com.LanmeVel.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
			
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Register for broadcast events:
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.LanmeVel.broadcast.STATE_CHANGED");

			filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
				localBroadcast.registerReceiver(audioReceiver,
						filter);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.LanmeVel.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver,
						filter);
		}
		
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.LanmeVel.Radio178962.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.LanmeVel.Radio178962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeVel.Radio178962.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeVel.Radio178962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeVel.Radio178962.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver,
						filter);
		}

		// Update state & title:
		updatePlaybackUi();
	}
	
	@Override
	public void onStop() {
		// Invoke "super" method:
		super.onStop();
 
		// The current list is saved through the manager unless it is already saving or expanding.
		if (playlistExpandable) {
			boolean busy = Radio178962_PlaylistManager
					.isSavingOrExpanding(this);

			if (!busy)
				savePlaylistToFile();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding also covers a bind that was requested but has not connected yet, since
		// bindService was already called.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			
			playlistReceiver = null;
		}
		
		// stop blinker if running; it restarts when the service reconnects in a paused state
		if (blinkHelper != null) {
			blinkHelper.stop();
			if (timeView != null) {
				timeView.setVisibility(View.VISIBLE);
			}
		}
		if (timeView != null) {
			// progressRunnable reposts itself on whichever view is present, so it is removed from
			// both to stop the ticker.
			timeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}
		
		// clear common fields:
		titleView = null;
		seekBar = null;

		// stop spinner (if spinning):
		stopRefreshSpin();
	}

	//-----------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// -1 means no title colour. The body colour is still applied below.
		if (titleColor != -1) {
			toolbarColor = titleColor;
			
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(bodyColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	//-----------------------------------------------------------------
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu,
			int position) {
		// Menu entries are added only for valid positions. Each entry uses the action as its group
		// id and the position as its item id, which onContextItemSelected decodes. The ringtone
		// entry also needs phone capability.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem info = playlist.getItem(position);

			// if the item has a title, make that the header:
			if (info != null) {
				menu.setHeaderTitle(info.title);
				
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && isPhoneCapable())
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			
			if (canSetNotification)
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			
			if (canSetAlarm)
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			
			if (canShare)
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions come from rows with no adapter position and are ignored.
		if (position < 0)
			return;
			
		// Play the audio item at this position:
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	//-----------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio178962_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	//-----------------------------------------------------------------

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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	//----------------------------------------------
	// Private methods
	//----------------------------------------------

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for an item. Title "Song", album "A", artist "B", year "1999" gives
	 * "Song (A, B, 1999)". Missing parts are skipped with their commas, and a remote item adds a
	 * space and its URI. Without a title, the URI alone is used. A non-empty result is wrapped in
	 * the listening_to string; an empty one stays empty.
	 */
	private String buildListeningText(AudioItem selectedItem) {
		String extraText = "";

		if (selectedItem != null) {
			final String title = selectedItem.title;

			if (title != null && title.length() > 0) {
				final String album = selectedItem.album;
				final String artist = selectedItem.artist;
				final String year = selectedItem.year;
				
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				
				extraText = title;

				if (hasAlbum || hasArtist || hasYear) {
					extraText = extraText + " (";

					if (hasAlbum) {
						extraText = extraText + album;

						if (hasArtist)
							extraText = extraText + ", " + artist;

						if (hasYear)
							extraText = extraText + ", " + year;
					} else if (hasArtist) {
						extraText = extraText + artist;

						if (hasYear)
							extraText = extraText + ", " + year;
					} else if (hasYear)
						extraText = extraText + year;

					extraText = extraText + ")";
				}
				
				if (selectedItem.isRemote())
					extraText = (extraText.length() > 0 ? extraText + " "
							: extraText) + selectedItem.uri;
			} else {
				// A title-less item falls back to its URI. A null or empty URI leaves the text
				// empty, so no listening_to wrapper is added.
				String desc = selectedItem.uri;

				if (desc != null && desc.length() > 0)
					extraText = selectedItem.uri;
			}
		}

		return extraText.length() > 0 ? getString(R.string.listening_to, extraText) : "";
	}
	
	/**
	 * The order is written to the local playlist, the service's playlist and the player
	 * preferences, so both lists agree. commit writes the preferences synchronously.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode order, String toastMessage) {
		// Cache the setting:
		if (playlist != null)
			playlist.shuffleMode = order;

		Playlist podPlaylist = null;

		if (audioService != null)
			podPlaylist = audioService.getPlaylist();

		if (podPlaylist != null)
			podPlaylist.shuffleMode = order;
		
		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Same pattern as setPlaylistOrder, saved under REPEAT_MODE. The service gets the mode through
	 * its own setter.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Cache the setting:
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// Hands the new playlist to the service, keeping the current track and state:
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A service list that is a different playlist is kept and the new one is not handed over.
		// When the same list is held as a separate instance, the current index is carried across.
		// For example, if the service's index 2 no longer matches its playing track X and X sits
		// at index 5 in newPlaylist, index 5 is set.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || servicePlaylist.getItem(index) == null
							|| !servicePlaylist.getItem(index).isSameAs(audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							// When the item cannot be matched directly, its URI is tried. An index
							// still at -1 fails isValidIndex, and the current index is left as it
							// is.
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copies the service state even when the service already holds this exact
				// instance.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaylistToFile() {
		final Intent saveIntent = new Intent(
				"com.LanmeVel.Radio178962.PlaylistManager.action.SAVE",
				null, this, Radio178962_PlaylistManager.class);
		saveIntent.putExtra(
				"com.LanmeVel.PlaylistManager.extra.FILENAME",
				"Radio178962_playlist.json");
		// The manager reads the list from this static slot, so it must be set before the service
		// is started.
		Radio178962_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isPhoneCapable() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

        // With no telephony service the device counts as phone-capable. Only PHONE_TYPE_NONE
        // blocks the ringtone entries.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		// Is there a "external storage" path available?
		final String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Asks the manager to load the saved JSON list if it is no older than maxPlaylistAge. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		final Intent loadIntent = new Intent(
				"com.LanmeVel.Radio178962.PlaylistManager.action.LOAD",
				null, this, Radio178962_PlaylistManager.class);
		loadIntent.putExtra(
				"com.LanmeVel.PlaylistManager.extra.FILENAME",
				"Radio178962_playlist.json");
		loadIntent.putExtra(
				"com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);
		startService(loadIntent);
	}
	
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// With no saved index the list scrolls to 0.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// When no row is completely visible the position saved is 0. The playlist's state and
			// current index are stored next to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState
								.name());
						
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	private void refreshTrackList() {
		if (recyclerView == null)
			return;
		
		// Refresh track list:
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as context, click listener and
			// context-menu listener. Later lists are swapped into the same adapter.
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio178962));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// Is there a pending "play" command?
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist
						.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped())
					playTrackAt(autoPlayTrack);
				else if (audioService.isPaused() && !sameList)
					playTrackAt(autoPlayTrack);
				
				autoPlayTrack = -1;
			} else if (autoPlayOnStart){
				boolean sameList = playlist
						.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped())
					playTrackAt(0);
				else if (audioService.isPaused() && !sameList)
					playTrackAt(0);
			} else
				return;
			
			autoPlayOnStart = false;
		}
	}
	
	/**
	 * The item is read from the adapter, so nothing plays without an adapter or when the position
	 * is out of range, even though the playlist index has already moved.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null 
				? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);

			startService(intent);

			// A null titleView lets updatePlaybackUi write the new track's title.
			titleView = null;

			// When the service is not bound yet, the play intent is also used to bind, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else
				updatePlaybackUi();
		}
	}
	
	/**
	 * Called by the info task callbacks. The task state is cleared at once, and the dialog work is
	 * posted to the main thread through the handler.
	 */
	void showTrackInfo(final AudioItem item,
			final ListenerStats stats) {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					String newShoutcast;
					
					// Compares identity with the shared empty instance. A non-empty song title is
					// appended to the item title after a blank line.
					if (stats != null && stats != ListenerStats.empty()) {
						String lineSep = System.getProperty("line.separator");

						trackInfoTitle = stats.getSongTitle()
								.length() > 0 ? item.title
								+ lineSep + lineSep + stats.getSongTitle()
								: item.title;

						// Builds one line each for online status, current and unique listeners,
						// peak listeners, maximum listeners and bitrate.
						newShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSep
								+ getString(
										R.string.metadata_current_listeners,
										stats.currentListeners, stats.uniqueListeners)
								+ lineSep
								+ getString(
										R.string.metadata_peak_listeners,
										stats.peakListeners)
								+ lineSep
								+ getString(R.string.metadata_max_listeners,
										stats.maxListeners)
								+ lineSep
								+ getString(R.string.metadata_bitrate,
										stats.bitrate);
					} else {
						trackInfoTitle = item.title;

						newShoutcast = "";
					}

					trackInfoShoutcast = newShoutcast;

					// Only the title, stats and description apply to this path, so artist, album
					// and year are blanked. onPrepareDialog then hides their rows.
					trackInfoArtist = "";
					
					trackInfoAlbum = "";
					
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// show track info dialog:
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
	}
	
	/**
	 * True for a non-null URI that differs from lastBadHtml. A null URI gives false.
	 */
	private boolean isNewBadHtml(String newLastBad) {
		final boolean result = newLastBad != null
				&& !newLastBad.equals(lastBadHtml);
		
		return result;
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only while playing and while the
		// service holds this screen's list.
		final boolean pauseVisible = isPlaying
				&& isPlayingThisPlaylist();
		
		// Restore visibility:
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (pauseVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		// Restore visibility:
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (pauseVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void applyToolbarColors(int bodyColor) {
		// -1 takes the text colour of the toolbar theme. A theme attribute that resolves to 0
		// leaves themeColor at its previous value, initially 0xDFFFFFFF.
		if (bodyColor == -1) {
			int toolbarStyle = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);

			if (toolbarStyle != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
			}
		} else
			themeColor = bodyColor;
		
		// darkThemeColor defaults to themeColor and becomes the theme's secondary colour when a
		// toolbar style exists.
		darkThemeColor = themeColor;

		int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		
		if (toolbarStyle != 0) {
			darkThemeColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarStyle), themeColor);
		}

		// set icon colors:
		ImageView iconView = (ImageView) findViewById(R.id.play);
		
		if (iconView != null)
			iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		
		iconView = (ImageView) findViewById(R.id.pause);
		
		if (iconView != null)
			iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		
		if (text != null)
			text.setTextColor(themeColor);

		text = (TextView) findViewById(R.id.time_current);
		
		if (text != null)
			text.setTextColor(themeColor);
		
		iconView = (ImageView) findViewById(R.id.stop);
		
		if (iconView != null)
			iconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Set only by cacheConnection. Until it connects, cache actions fall back to intents sent to
	 * AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	private void updatePlaybackUi() {
		// Does nothing unless the service plays this list, so another list's progress never
		// appears here.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null)
					setTitleText(audioService.getCurrentTitle());
				
				// A position of -1 shows as "0:00".
				final int seek = audioService.getPosition();
				setTimeText(seek != -1 ? TimeFormatter.format(seek) : "0:00");
		
				if (audioService.isPlaying()) {
					if (timeView != null) {
						// Removing before posting keeps at most one pending tick on timeView.
						timeView.removeCallbacks(progressRunnable);
						timeView.postDelayed(progressRunnable, 1000L);
					}
				}
			} else
				setTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private Playlist.ShuffleMode getCurrentPlaylistOrder() {
		// The order comes from the local playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
	
		return mode;
	}
	
	private SharedPreferences getPlayerPreferences() {
		// The same preference file holds PLAYLIST_MODE and REPEAT_MODE. getPreferences holds the
		// list position separately.
		return getSharedPreferences("com.LanmeVel.AudioActivity",
				Context.MODE_PRIVATE);
	}
	
	private String getSoundTypeName(int type) {
		int resId = 0;
		
		// Only the three RingtoneManager types are accepted. Any other value throws
		// IllegalArgumentException.
		switch (type) {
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
					+ String.valueOf(type));
		}
		
		String typeName = getString(resId);
		
		return typeName;
	}
	
	/**
	 * Ticks every 1000 ms while the service plays, reposting itself on the seek bar when present
	 * and on timeView otherwise. It stops rescheduling once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seek = audioService.getPosition();

					if (seek != -1) {
						seekBar.setProgress(seek);
						
						setTimeText(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(seek);

						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					final int seek = audioService.getPosition();

					if (seek != -1)
						setTimeText(TimeFormatter.format(seek));
					else
						setTimeText("0:00");
	
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Each BlinkTimer tick flips the time text between visible and invisible. The stop paths force
	 * it visible again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView
						.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}});
	
	/**
	 * The view is looked up on first use and reused after that.
	 */
	private void setTimeText(String time) {
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);

		if (timeView != null) {
			timeView.setText(time);
		}
	}
	
	private void setTitleText(String title) {
		// statusText is recorded even if the view is missing, so the title can be restored from
		// instance state.
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void startRefreshSpin() {
		// Before the menu exists, refreshSpinning stays true and onCreateOptionsMenu starts the
		// spin later. Once the action view expands, the flag is cleared.
		refreshSpinning = true;

		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			
			// Flag that this is started:
			refreshSpinning = false;
		}
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		refreshSpinning = false;
	}
	
	/**
	 * A single Toast is reused, so quick toggles replace the previous message instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void expandPlaylist() {
		// ask the playlist manager to refresh now:
		final Intent expandIntent = new Intent(
				"com.LanmeVel.Radio178962.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio178962_PlaylistManager.class);
		
		// A placeholder with a fixed id, current shuffle order and repeat OFF is published before
		// the manager starts. The manager gets the resource array ids to expand it from.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio178962/radio_playlist_8";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getCurrentPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		
		Radio178962_PlaylistManager.setLastPlaylist(builder.build());
		
		expandIntent
				.putExtra(
						"com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio178962_track_files);
		expandIntent
				.putExtra(
						"com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio178962_track_titles);
		expandIntent
				.putExtra(
						"com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio178962_track_descriptions);
		expandIntent
				.putExtra(
						"com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio178962_track_types);
		expandIntent
				.putExtra(
						"com.LanmeVel.PlaylistManager.extra.FILENAME",
						"Radio178962_playlist.json");
		
		// The expanded list is saved to the JSON file. PLAYLIST_EXPANDED or ERROR_EXPANDING stops
		// the spinner started below.
		expandIntent
				.putExtra(
						"com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		
		startService(expandIntent);
		
		startRefreshSpin();
	}
	
	private void setTrackAsSound(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone-capable device for ringtones. Each failure shows its own toast.
		if (isStorageMounted())  {
			AudioItem info = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(position))
					info = playlist.getItem(position);
				
				if (info != null) {
					if (info.type.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						
						return;
					} else if (!isPhoneCapable()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						
						return;
					}
					
					// SetRingtoneService gets the item, the playlist folder and the
					// RingtoneManager type.
					final Intent service = new Intent(this,
							SetRingtoneService.class);
					
					service.putExtra(
							"com.LanmeVel.SetRingtoneService.AUDIO_ITEM",
							info);

					service.putExtra(
							"com.LanmeVel.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					
					service.putExtra(
							"com.LanmeVel.SetRingtoneService.RINGTONE_TYPE",
							type);
					
					startService(service);
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
	}
	
	/**
	 * The pending fields are set first because a grant arrives later in
	 * onRequestPermissionsResult, with permType as the request code.
	 */
	private void requestSoundPermissionAndSet(int permType, int position) {
		// request permission in case we don't have it yet:
		pendingPermissionType = permType;
		
		pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(Radio178962.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms. Declining
            // or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio178962.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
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

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permType);
            }
            
            return;
        }

		// Storage access is already granted, so the sound is set at once and the pending request
		// is cleared.
		switch (permType) {
		case 1:
			setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
			break;
		
		case 2:
			setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		
		case 3:
			setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

    private void requestWriteSettingsPermission(int permType, int position) {
        // request permission in case we don't have it yet:
        pendingPermissionType = permType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package.
                        // onActivityResult picks up request code 50 and continues the stored
                        // request.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanmeVel"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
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

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart through which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) write access to system settings needs no runtime grant, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
}
