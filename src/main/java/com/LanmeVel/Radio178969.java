/*
 * Screen that lists a fixed set of radio streams and controls their playback. The list is either
 * built at once from resource arrays or loaded, expanded and saved by Radio178969_PlaylistManager,
 * which answers through local broadcasts. Playback runs in AudioService and caching in
 * AudioCacheService. Both services are bound in onStart and unbound in onStop, and the three
 * receivers are registered and unregistered at the same two points. The play, pause, time and
 * title views follow the service through the broadcasts and a one-second progress runnable. A
 * context menu on each row shares a track, shows track info through dialogs 3 and 2, or sets it as
 * a system sound after the needed permissions are granted.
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
 * The activity listens to its own player buttons through onClick, and to row taps and row context
 * menus coming from PlaylistAdapter.
 */
@SuppressWarnings("Convert2Diamond")
public class Radio178969
       extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabledFlag = true;

	/**
	 * -1 means not yet resolved; onCreate replaces it with AppUtils.getStationNameRes, and the
	 * share actions use it for the station-name fallback.
	 */
	int stationId = -1;

	/**
	 * Holds the vibrant swatch color once onToolbarSwatchReady has run; it is painted as the
	 * background of the player controls.
	 */
	private int toolbarColor;

	// Request codes (sound type requests and the write-settings screen)
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 serve as both the selected sound kind and the runtime-permission request code,
	 * so onRequestPermissionsResult can switch on them directly.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen; it must differ from 1 to 3 so
	 * onActivityResult tells it apart.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Request kind and track index waiting on a permission dialog, with -1 meaning nothing
	 * pending. Both are saved in instance state and reset to -1 on every way out of the flow.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences in every onStart, while the service itself is always given
	 * player type 3 by this class.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
	 * across recreation and compared with R.string.no_track to decide whether the title gets
	 * blanked.
	 */
	private String statusText;
	/**
	 * The list view; its adapter is created lazily by refreshPlaylistView and replaced only
	 * through setPlaylist on the existing adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when needRefreshAction
	 * removes it; the refresh animation only touches it when non-null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Displayed playlist. When the service already holds an equal list (isSameAs), this field is
	 * swapped for the service's instance so both sides share current-index and state.
	 */
	private Playlist playlist;

	// Toast helper
	private Toast toast = null;

	// Cache update support
	private CacheSyncTask cacheTask;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private BackgroundTask cacheHelper;

	// Track information
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description, saved in onSaveInstanceState and applied
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Fields shown by dialog 2; they are filled before the dialog opens and saved and restored so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is visible. onPrepareDialog fills the dialog only when it is set, and
	 * onCreate then loads the saved playlist with a maximum age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info lookup is in flight. Non-null means dialog 3 is up, and it is parcelled into
	 * the saved state so the lookup can restart.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task; it is cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of a live item that hasNewHtml treats as already known, so opening its info skips the
	 * remote query. Volatile makes a write from any thread visible to the reads made here.
	 */
	volatile String lastBadHtml;

	// Widget controls
	private boolean blinkVisible = false;
	/**
	 * Player buttons are looked up lazily, so both onCreate and updatePlayPauseButtons may fill
	 * them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Reset to null in onStop and playTrack, so the next setTrackTitle looks the view up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Only resetProgress looks this up; until then, position updates fall back to changing the
	 * time text alone.
	 */
	private SeekBar seekBar;

	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted here
	 * run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation recorded once in onCreate.
	 */
	private int displayRotation = -1;

	// Player appearance
	private int textColor = -1 ^ (1 << 29);
	/**
	 * Starts equal to the textColor seed and is recomputed in applyToolbarColor from the theme's
	 * secondary color.
	 */
	private int accentColor = -1 ^ (1 << 29);

	/**
	 * Track index requested by the launch intent's "AutoPlayTrack" extra, -1 when none; it is
	 * consumed once, either at service connect or at the first list refresh.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the spinner when it sees it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; true only for playlists the manager must expand.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when Playlist.isExpandable says the resource tracks must be expanded by the playlist
	 * manager rather than built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; track 0 then starts once the
	 * service and list are both ready, if the service is idle.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Context-menu feature switches; each sound item is added and acted on only while its flag is
	 * true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Service Connections
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Together with bindingInProgress this stops onStart from binding twice and tells onStop
	 * whether unbindService is due.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean cacheBound;

	/**
	 * Broadcast receivers
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered with
	 * localBroadcastManager.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Runs when AudioService binding completes. It syncs the controls, decides which playlist
	 * instance both sides use, then performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; get() may yield null, which the checks
			// below guard against.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Refreshes the title, time and buttons before the playlist hand-off, in case the
			// service is already playing this list.
			updatePlaybackUi();

			// Sync up the blinking time display with the audio service
			// in case playback was paused before this activity started
			if (audioService != null && isServicePlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			// Load the playlist into the service if it does not have one,
			// or else load the service's playlist into the display if matching
			if (playlist != null && audioService != null)
			{
				// An empty service list gets ours. An equal list wins over ours, so the view shows
				// the service's current index. For example, a service still playing track 2 of the
				// same stations keeps track 2 highlighted.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					// Auto-play is switched off on the service so that loading the list alone
					// starts nothing.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(serviceList))
				{
					// Adopt the service's instance so later current-index changes made by the
					// service show in this list.
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Update the list display
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}

				// Idle means stopped, or paused on some other playlist; auto-play fires only then,
				// so a track already playing this list is never restarted.
				boolean idle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (idle)
					{
						playTrack(autoPlayTrack);
					}
					// Consumed whether or not it played, so a later connect does not trigger it
					// again.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (idle)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Binder unwrapped the same way as for the audio service; the download and
			// cache-status calls below use this reference directly.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Switches the cache service to the shared "audio_cache.dat" file, then loads this
			// screen's own cache file.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadCache("Radio178969_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The helper belongs to the cache connection, so it is released with it.
			cacheHelper = null;
		}
	};

	/**
	 * BroadcastReceivers
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the AudioService broadcasts on the main thread, as LocalBroadcastManager
		 * delivers them there. Broadcasts about another playlist are dropped by the guard below.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only respond to our playlist's playback
			if (!isServicePlaylist()) return;

			// The state extra must be an exact PlaybackState name, because valueOf accepts nothing
			// else.
			if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action))
			{
				String strState = intent.getStringExtra("com.LanmeVel.extra.STATE");
				intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

				switch (state)
				{
					// A new track is loading: show its title, show Pause, stop any blink and zero
					// the time.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					// On stop, the "no track" message is left in place and any other title is
					// blanked.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					}

					// Full refresh restarts the one-second progress updater as well.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused: show Play and blink the time display.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				// Highlight the item in the displayed list which matches the current track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows so the highlighted current track follows the
				// service.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra is in the unit TimeFormatter.format expects; with no seek
				// bar, only the time text changes.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty message falls back to the "no track" text. A non-empty one is blanked
				// when the service has stopped and the title already holds something other than
				// "no track".
				String message = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
				if (message == null || message.length() == 0)
				{
					message = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								message = "";
							}
						}
					}
				}

				setTrackTitle(message);
			}
			else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.LanmeVel.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a missing message leaves the title unchanged.
				String errorText = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles replies from Radio178969_PlaylistManager: loaded, not loaded, expanded and error. It
	 * installs the manager's current playlist as the displayed one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanmeVel.Radio178969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// False when the service is absent or holds a different non-null list; true when
				// its list is null or equal. Only in the true case is the new list pushed to the
				// service below.
				boolean hadSamePlaylist = true;
				if (audioService == null
				|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					hadSamePlaylist = false;
				}

				// Read before replacing the playlist, because both getters look at the current
				// playlist first; the user's modes thus carry over to the freshly loaded one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio178969_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Copies the service's current index and state onto the new list before it is
					// shown.
					applyPlaylistState(playlist);

					refreshPlaylistView();
					// Saved straight away so the stored JSON matches what is now displayed.
					savePlaylist();

					// Set the Playlist to the AudioService
					if (hadSamePlaylist)
					{
						// hadSamePlaylist true implies audioService is non-null, so this call
						// needs no extra check.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isServicePlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.LanmeVel.Radio178969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list (or too old): expand from the resource arrays instead, which later
				// replies with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.LanmeVel.Radio178969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-off as for a loaded list, minus the save, since expandPlaylist already
				// asked the manager to save after expanding.
				boolean hadSamePlaylist = true;
				if (audioService == null
				|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					hadSamePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist p = Radio178969_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistState(playlist);

					refreshPlaylistView();

					// Set the Playlist to the AudioService
					if (hadSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no playlist came back, so the spinner never stays on.
				stopRefreshAnimation();
			}
			else if ("com.LanmeVel.Radio178969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.LanmeVel.Radio178969.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must name a PlaylistStatus; only an expansion failure needs UI
				// work, namely stopping the spinner.
				String strStatus = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
				if (strStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status)
					{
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

	@SuppressWarnings("EmptyMethod")
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * On Track Selected
	 */
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored; any other index starts that track.
		if (index < 0) return;

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Context Menu
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		// The group id picks the action and the item id carries the track index, so
		// onContextItemSelected can recover both from the chosen MenuItem.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone item also needs a phone radio, as reported by hasTelephony.
		if (ringtoneEnabled)
		{
			if (hasTelephony())
			{
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationEnabled)
			contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareTrackEnabled)
		{
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set when the menu was built; the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		int index = menuItem.getItemId();

		// Item id -1 is not one of the row items built here, so it goes to the superclass.
		if (index == -1) return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			// Each sound action goes straight to the storage-permission step when system settings
			// can be written; otherwise the user is first sent to the write-settings screen.
			case 1:  // Set as Ringtone
			{
				handled = true;

				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						saveSoundWithPermission(REQUEST_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsAndSet(REQUEST_RINGTONE, index);
					}
				}
				break;
			}

			case 2:  // Set as Notification Sound
			{
				handled = true;

				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						saveSoundWithPermission(REQUEST_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsAndSet(REQUEST_NOTIFICATION, index);
					}
				}
				break;
			}

			case 3:  // Set as Alarm
			{
				handled = true;

				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						saveSoundWithPermission(REQUEST_ALARM, index);
					}
					else
					{
						requestWriteSettingsAndSet(REQUEST_ALARM, index);
					}
				}
				break;
			}

			case 4:  // Share Track
			{
				handled = true;

				if (!shareTrackEnabled)
					break;

				// Shares the item's now-playing text, or "listening to" plus the station name when
				// that text is empty.
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						String message = buildNowPlayingText(item);
						if (message.length() == 0)
						{
							String name = AppUtils.getStationName(this, stationId);
							message = getString(R.string.listening_to, name);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								       Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);

				break;
			}

			case 6:  // Track Info
			{
				handled = true;

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						// The item is remembered and the progress dialog is shown; its
						// onPrepareDialog starts the actual lookup.
						pendingTrackItem = item;
						showDialog(3);
					}
				}

				break;
			}

			// Downloads the track into the cache and hands the cache service a PendingIntent that
			// plays it once the download completes.
			case 11: // Download and play
			{
				handled = true;

				if (playlist == null) break;

				AudioItem item = playlist.getItem(index);
				if (item == null) break;
				// Live streams and non-downloadable items cannot be cached, so nothing happens for
				// them.
				if (!item.isDownloadable() || item.type.isLive()) break;

				// Separate RequestCodes.next() calls supply the codes for the play PendingIntent
				// here and for the load PendingIntent below.
				int requestCode = RequestCodes.next();

				Playlist localPlaylist = playlist;
				String title = item.title;
				Intent serviceIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
				serviceIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
				serviceIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
				if (localPlaylist != null)
					serviceIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", localPlaylist.id);
				serviceIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178969_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					serviceIntent.putExtra("com.LanmeVel.extra.TITLE", title);

				// Included so the service can reload this screen's saved playlist JSON when it
				// fires the play intent.
				Intent loadIntent = Radio178969_PlaylistManager.createLoadIntent(this, "Radio178969_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
				serviceIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

				PendingIntent serviceIntentSender = PendingIntent.getService(this, requestCode,
																			 serviceIntent, 0);
				if (serviceIntentSender != null)
				{
					// With the cache service bound it is called directly; otherwise the same
					// request is sent as a started-service intent carrying the URI, auto-play flag
					// and play intent.
					if (audioCacheService != null)
					{
						audioCacheService.download(item.uri, false, true, serviceIntentSender);
					}
					else
					{
						Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", serviceIntentSender);
						startService(downloadIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				else
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							       Toast.LENGTH_LONG).show();
				}

				break;
			}

			// Same cache path as above, but without any play intent, so the file is only stored.
			case 12: // Make available offline (without playing)
			{
				handled = true;

				if (playlist == null) break;

				AudioItem item = playlist.getItem(index);
				if (item == null) break;
				if (!item.isDownloadable() || item.type.isLive()) break;

				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(item.uri);
				}
				else
				{
					Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
					downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			}

			// Cancelling needs the bound cache service; without it nothing is sent.
			case 13: // Cancel download
			{
				handled = true;

				if (playlist == null) break;
				if (audioCacheService == null) break;

				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					audioCacheService.cancelDownload(item.uri);
				}
				break;
			}

			case 14: // Start Playback
			case 15: // Start Playback
			{
				handled = true;
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when this list is the service's and the chosen row is its
			// current track, so a menu on another row never halts playback.
			case 16: // Pause playback
			{
				handled = true;

				if (audioService == null) break;
				if (playlist == null) break;
				if (!playlist.isSameAs(audioService.getPlaylist())) break;
				if (!playlist.isCurrentIndex(index)) break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);

				break;
			}

			case 17: // Stop playback
			{
				handled = true;

				if (audioService == null) break;
				if (playlist == null) break;
				if (!playlist.isSameAs(audioService.getPlaylist())) break;
				if (!playlist.isCurrentIndex(index)) break;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);

				break;
			}

			// Rewinds the track's saved cache progress to 0. If it is the track now loaded in the
			// service, playback is stopped first.
			case 18: // Reset to beginning
			{
				handled = true;

				if (audioService == null) break;
				if (playlist == null) break;

				boolean update = false;

				// If this item is currently loaded into the AudioService, stop it
				// and reset its saved position
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stop();

					if (audioCacheService != null)
					{
						String url = playlist.getUri(index);
						audioCacheService.setItemProgress(url, 0);
					}
					update = true;
				}
				else if (audioCacheService != null)
				{
					String url = playlist.getUri(index);
					audioCacheService.setItemProgress(url, 0);
					update = true;
				}

				// Rows are redrawn only when a progress value changed.
				if (update)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}

				break;
			}

			// Deletes the cached copy, through the bound service or a DELETE intent when unbound.
			case 19: // Delete Cached File
			{
				handled = true;

				if (playlist == null) break;

				AudioItem item = playlist.getItem(index);
				if (item == null) break;

				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(item.uri);
				}
				else
				{
					Intent cacheIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
					startService(cacheIntent);
				}

				break;
			}
		}

		// Unmatched groups fall through to the superclass.
		return handled ? true : super.onContextItemSelected(menuItem);
	}

	/**
	 * On Create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and list, restores saved state, then builds the playlist directly or
		// asks the playlist manager for it. Service binding waits until onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the AppBar
		setToolbarTitle(R.string.Radio178969_activity_title);

		// The controls are inflated from radio_controls into the stub; passing -1 to setInflatedId
		// keeps the id declared in that layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);

			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up player controls
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// Play, pause and stop all route to onClick.
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Set up the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row size changes never resize the list view, which lets RecyclerView skip some layout
		// passes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, since -1 is the unset value.
		if (stationId == -1)
		{
			stationId = AppUtils.getStationNameRes(this);
		}

		// True when a track-info lookup was in flight at save time; it forces a fresh load of the
		// saved playlist below.
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the key written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) wasShowingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text into the view and statusText together.
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// Taken only on a fresh start, so a rotation does not replay the launch request.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A notification launch or a recreated activity must not start playback by itself.
		if (savedInstanceState == null && !fromNotification)
			autoPlayOnStart = true;

		// When the manager is idle, this screen decides how to obtain the list; when it is busy,
		// its reply broadcast will deliver the list instead.
		if (!Radio178969_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio178969_track_types, R.array.Radio178969_track_files);
			if (!playlistExpandable)
			{
				// Non-expandable tracks are built straight from the four resource arrays under a
				// fixed id, with repeat off and the current shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio178969/radio_playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio178969_track_files,
												 R.array.Radio178969_track_titles,
												 R.array.Radio178969_track_descriptions,
												 R.array.Radio178969_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
			else
			{
				needRefreshAction = true;

				// Load the saved playlist, unless it is older than a day
				long maxAgeMillisecs = ((showingTrackInfo || wasShowingTrackInfo) ? 0 : (24 * 3600 * 1000L));
				// The stored list is reused only when younger than the limit: 24 × 3600 × 1000 =
				// 86,400,000 ms, or 0 while track info is involved, which always forces a fresh
				// expansion.
				loadPlaylist(maxAgeMillisecs);
			}
		}
		else
		{
			// The manager is already working, so only the refresh item flags are set; a fresh
			// start recomputes whether the list is expandable.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio178969_track_types, R.array.Radio178969_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Keeps the spinner running while an expansion started earlier is still going.
			if (Radio178969_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display advertising if enabled
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display's orientation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// getDefaultDisplay may return null, so the rotation keeps -1 then.
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Set initial colors from the theme toolbar color,
		// because this function gets called before the toolbar color gets swatched.
		applyToolbarColor(-1);
	}

	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected void setContentView() { setContentView(R.layout.audio_main); }
	/**
	 * The static checker decides whether the parent screen can be navigated to.
	 */
	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override protected boolean isToolbarEnabled() { return true; }
	@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio178969_activity_title); }
	/**
	 * Parent activity class names come from a resource array.
	 */
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * Called once toolbar colors have been picked; -1 for either color means none was found.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor)
	{
		// Apply our custom color for the player background
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}

		// Apply our custom color for the player controls and text
		applyToolbarColor(vibrantDarkColor);
	}

	/**
	 * -1 means use the theme's toolbar text color. Play, pause, stop, title and time then take
	 * textColor, so the controls match the toolbar.
	 */
	private void applyToolbarColor(int vibrantDarkColor)
	{
		if (vibrantDarkColor == -1)
		{
			int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrId != 0)
			{
				vibrantDarkColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
				textColor = vibrantDarkColor;
			}
		}
		else
		{
			textColor = vibrantDarkColor;
		}

		// Defaults to textColor, then the themed secondary color derived from it when the toolbar
		// theme attribute resolves.
		accentColor = textColor;
		int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrId != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId), textColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(textColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Managed dialogs: 2 shows the gathered track info and 3 is the indeterminate "getting info"
	 * spinner; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:  // Track Info
			{
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();

				break;
			}

			case 3:  // Getting Track Information...
			{
				// Cancelling the spinner cancels the lookup and removes the dialog, so the next
				// request creates a new one.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog, so content is refreshed even for a dialog instance that is reused.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:  // Track Information
			{
				// Without the flag or the inflated view there is nothing to fill.
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText((trackInfoTitle == null || trackInfoTitle.length() == 0)
							? getString(R.string.track_has_no_title)
							: trackInfoTitle);
				}

				// Each optional section shows its heading, divider and text only when its value is
				// non-empty; otherwise all three are hidden.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Posted so the scroll happens after layout, when the description's height
						// is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				break;
			}

			// Starts the lookup for pendingTrackItem; the task callback later clears the pending
			// state and opens dialog 2.
			case 3: // getting track info...
			{
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					// Live streams query listener stats remotely, unless hasNewHtml reports the
					// URL as the one in lastBadHtml; then empty stats are shown at once.
					if (trackItem.type.isLive())
					{
						if (!hasNewHtml(trackItem.uri))
						{
							showTrackInfo(trackItem, ListenerStats.empty());
							break;
						}

						pendingTrackItem = trackItem;
						Radio178969TrackInfoResultCallback callback = new Radio178969TrackInfoResultCallback(this, trackItem);
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{ trackItem.uri });
						break;
					}
					else
					{
						pendingTrackItem = trackItem;

						Radio178969TrackInfoLoadCallback callback = new Radio178969TrackInfoLoadCallback(this, trackItem);
						// Asset paths are relative to the playlist folder; folder "audio" and uri
						// "a.mp3" open "audio/a.mp3".
						if (trackItem.isAsset())
						{
							// Read the metadata tags from the asset file
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try
							{
								String assetPath = trackItem.uri;
								String folder = playlist.folder;

								if (folder != null && !"".equals(folder))
									assetPath = folder + "/" + assetPath;

								// openFd throws IOException for a missing or compressed asset,
								// which the catch below turns into a toast.
								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								// Dialog removal and the toast are posted to the handler, after
								// this preparation callback has returned.
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);
											showToast(trackItem.uri);
										}
									});
								}
							}
						}
						else
						{
							// Read the metadata tags from the stream
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{ trackItem.uri });
						}
						break;
					}
				}

				// Reached only when no item was pending: drop the spinner and report the error.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(3);
							showToast(getString(R.string.error_could_not_get_selected_item));
						}
					});
				}

				break;
			}

			default:
				break;
		}

		return;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	// Create the Activity's options menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar or removed, and the refresh item is kept only
		// for expandable playlists.
		MenuItem item;

		// Inflate resource into the Menu specified by menu argument
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show the Share item as an action, or remove it
		if (shareActionEnabled)
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Keep the Refresh item only for expandable playlists
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that the item is
			// available.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's overload, which also takes the inflater and a false flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Call the super class implementation first
		super.onDelayedAdLoad();

		// Ads are loaded again into the same layout after the base class's delayed load.
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Handle selections from the options menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only handled items return true here; all others reach the superclass.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				handled = true;

				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}

			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			// Repeat choices take effect only when a playlist is shown.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.refresh:
			{
				handled = true;

				// The scroll position is saved first, so the list can be restored after the
				// expanded list replaces it.
				saveListPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Builds the share text with this priority: the service's current title plus the
			// stream URL when remote, then the shown list's current item, then the station name.
			case R.id.share:
			{
				handled = true;

				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null)
					{
						if (item2.isRemote())
						{
							if (message.length() > 0) message += " ";
							message += item2.uri;
						}
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (message.length() == 0)
				{
					String station = AppUtils.getStationName(this, stationId);
					message = getString(R.string.listening_to, station);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				break;
			}
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, year) url", with absent parts left out. Title "Song", artist
	 * "A", year "1999", url "u" gives "Song (A, 1999) u". Without a title only the URL is used.
	 * A non-empty result goes through R.string.listening_to; an empty one is returned as "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				message = item.title;
				if (hasArtist || hasAlbum || hasYear)
				{
					message += " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
						{
							message += ", " + album;
						}
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						message += album;
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasYear)
					{
						message += year;
					}
					message += ")";
				}
				if (item.isRemote())
				{
					if (message.length() > 0) message += " ";
					message += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					message = item.uri;
			}
		}
		// Wraps any text in R.string.listening_to; empty input stays "" so callers can detect it.
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * When coming back to an expandable list, the screen resyncs with whatever the manager
	 * finished while it was stopped: re-expand after EXPANDED, or reload a day-old save after
	 * SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Radio178969_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 × 3600 × 1000 = 86,400,000, which still fits in an int before the widening to
				// long.
				long maxAgeMillisecs = (24 * 3600 * 1000); // a day
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	/**
	 * Binds the audio service and registers the three receivers, each only if not already done;
	 * onStop undoes all of this.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// This value might have changed in Settings
		playerType = PodcastPreferences.getPlayerType(this);

		// Establish a connection with the audio service
		if (!serviceBound && !bindingInProgress)
		{
			// Set before bindService so a second onStart cannot bind again before the connection
			// callback arrives.
			bindingInProgress = true;
			Intent serviceIntent = new Intent("com.LanmeVel.audio.action.START",
					                          null, this, AudioService.class);
			serviceIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Enable receiving of messages from AudioService
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LanmeVel.Radio178969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeVel.Radio178969.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeVel.Radio178969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeVel.Radio178969.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Refreshes the controls straight away when the service reference survived from an earlier
		// start.
		updatePlaybackUi();
	}

	/**
	 * Syncs time text, title and play/pause buttons with the service, but only when the service
	 * holds this screen's playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isServicePlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is only filled while the title view is still unknown, so a title the
				// user already sees is left alone.
				if (trackTitleView == null) setTrackTitle(audioService.getCurrentTitle());
				int pos = audioService.getPosition();
				// The service reports -1 when it has no position, which shows as "0:00".
				String text = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
				setTimeText(text);

				if (audioService.isPlaying())
				{
					// progressUpdater then reposts itself every 1000 ms for as long as the service
					// reports that it is playing, until onStop removes it.
					if (currentTimeView != null)
					{
						// Removing first keeps only one updater chain on the view.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// The button state follows the service even when it has no track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list scroll, current track and state each time the screen leaves the
		// foreground.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Saves the list, cancels the cache task, unbinds, unregisters every receiver, stops the blink
	 * and progress updates, and drops view references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is saving or expanding.
		if (playlistExpandable && !Radio178969_PlaylistManager.isSavingOrExpanding(this))
		{
			// Maintain saved version while we're not running
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding is due even if the connection never arrived, because bindService was already
		// called.
		if (serviceBound || bindingInProgress)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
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
		if (blinker != null)
		{
			// The time text is made visible again so the blink cannot leave it hidden.
			blinker.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// The updater may be posted on either view, since it reposts on the seek bar when one
		// exists and on the time view otherwise, so it is removed from both.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cleared so the next start looks these views up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so no callback acts on this destroyed instance.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Set up for Save/Restore Instance State.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys written here are the ones onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save track info task
		if (pendingTrackItem != null)
		{
			// Written only when a lookup is pending, so onCreate sees null and does not restart
			// one otherwise.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// Save metadata retrieved from stream or asset file
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is captured only while dialog 2 is visible; otherwise the field keeps its
		// earlier value.
		if (showingTrackInfo && trackInfoView != null)
		{
			View tv = trackInfoView.findViewById(R.id.scrollview);
			if (tv != null)
			{
				trackInfoScrollY = tv.getScrollY();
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
		outState.putInt("PermissionRequestCode", pendingRequestType);
		outState.putInt("PendingRingtoneTrack", pendingTrackIndex);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Routes player buttons to the service as started-service intents, and handles the shuffle and
	 * repeat indicators locally.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			// Playback controls
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play pushes this list to the service before asking it to play, so playback
					// always comes from the shown list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the list's current index, or 0 when no playlist is shown.
					serviceIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}

			else if (id == R.id.prev)
			{
				// If the service has this playlist loaded, call the service
				if (isServicePlaylist())
				{
					// isServicePlaylist true implies audioService is non-null.
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				// Otherwise update the playlist and the view directly
				else if (playlist != null)
				{
					// When the service holds another list, only this list's current position
					// moves; nothing plays.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// If the service has this playlist loaded, call the service
				if (isServicePlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				// Otherwise update the playlist and the view directly
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle based on current mode
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				}
				else
				{
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Toggle based on current mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (repeatMode)
				{
					case OFF:
					{
						String msg = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
						break;
					}

					case ONE_TRACK:
					{
						String msg = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
						break;
					}

					case ALL_TRACKS:
					{
						String msg = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, msg);
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Play and pause are mutually exclusive.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playback counts only for this list, so another list playing in the service leaves Play
		// visible here.
		boolean wasPlaying = (playing && isServicePlaylist());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (wasPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (wasPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the service's position into the seek bar and time text. It reposts itself every 1000
	 * ms only while the service says it is playing, so the chain ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int pos = audioService.getPosition();
						if (pos != -1)
						{
							seekBar.setProgress(pos);
							setTimeText(TimeFormatter.format(pos));
						}
						else
						{
							// Position -1 is passed to the seek bar unchanged, while the time
							// shows "0:00".
							seekBar.setProgress(pos);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
					}
					else
					{
						int pos = audioService.getPosition();
						if (pos != -1)
						{
							setTimeText(TimeFormatter.format(pos));
						}
						else
						{
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * Each tick shows or hides the time text and flips blinkVisible, so the display flashes while
	 * paused; the tick rate is set inside BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	// Stop blinking the time display and leave it visible
	private void stopBlinking()
	{
		// Stops only when the time view is known, so the blink never halts with the text left
		// hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Looks up the seek bar if needed, then zeroes both the bar and the time text.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * statusText is recorded even when the view is missing, so the text survives into saved state.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Sound type codes are 1 ringtone, 2 notification, 4 alarm, as passed to setItemAsSound; any
	 * other value throws.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
			case 1:
				return getString(R.string.ringtone);

			case 2:
				return getString(R.string.notification_sound);

			case 4:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Takes the shown list's mode, else the service list's mode, else OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode
			: audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
			: Playlist.RepeatMode.OFF;
	}

	/**
	 * Records the pending request, then either asks for storage permission (with a rationale
	 * dialog when Android advises one) or sets the sound at once when already granted.
	 */
	private void saveSoundWithPermission(final int requestType, final int index)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted, so request it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						// AlertDialog button click handler
						new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Show the system permission dialog
										ActivityCompat.requestPermissions(Radio178969.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Declining clears the pending request so nothing runs
										// later.
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						// Dialog cancel listener
						new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// Show the system permission dialog
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}

		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4.
		switch (requestType)
		{
			case REQUEST_RINGTONE:      setItemAsSound(index, 1); break;
			case REQUEST_NOTIFICATION:  setItemAsSound(index, 2); break;
			case REQUEST_ALARM:         setItemAsSound(index, 4); break;
			default:                    break;
		}

		// The pending state is cleared once the sound has been handed off.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Back from the write-settings screen: resume the pending request if the permission is now
	 * granted, otherwise drop it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					saveSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grant array means the request was cancelled; either way the pending state is
	 * cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, 1);
				}
				break;
			}

			case REQUEST_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, 2);
				}
				break;
			}

			case REQUEST_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, 4);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks, in order, for mounted external storage, a shown playlist, a valid index, a non-live
	 * item, and a phone radio for ringtones, with a toast for each failure. Only then does
	 * SetRingtoneService start.
	 */
	private void setItemAsSound(int index, int type)
	{
		if (!isExternalStorageMounted())
		{
			String soundName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, soundName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = (playlist.isValidIndex(index)
							  ? playlist.getItem(index)
							  : null);

			if (item != null)
			{
				if (item.type.isLive())
				{
					String soundName = getSoundTypeName(type);
					String message = this.getString(R.string.unable_to_set_live_stream, soundName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == 1)
				{
					String message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The service receives the item itself, the playlist folder for asset paths,
					// and the sound type code.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				String message = this.getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = this.getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < 23)
			return true;

		return (Settings.System.canWrite(this));
	}

	/**
	 * Asks the user to open the system write-settings screen for this package; the result arrives
	 * in onActivityResult with code 50.
	 */
	private void requestWriteSettingsAndSet(final int requestType, final int index)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				// AlertDialog button click handler
				new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.LanmeVel"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				// Dialog cancel listener
				new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Applies the repeat mode to the service and the shown list, stores it under "REPEAT_MODE",
	 * and toasts any non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Remember this selection
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the choice is stored before this returns.
				editor.commit();
			}
		}

		// Announce the repeat state to the user (if provided)
		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	/**
	 * Sets the shuffle mode on the shown list and on the service's list object, then stores it
	 * under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		if (audioService != null)
		{
			Playlist p = audioService.getPlaylist();
			if (p != null) p.shuffleMode = shuffleMode;
		}

		// Remember this selection
		SharedPreferences settings = getSettingsPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Announce the shuffle state to the user (if provided)
		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
			{
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Repeat and shuffle choices live in the "com.LanmeVel.AudioActivity" preferences file.
	 */
	private SharedPreferences getSettingsPrefs()
	{
		return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the list index written by saveListPosition from this activity's private preferences,
	 * defaulting to 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 when no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// Playback state and current track are saved next to the scroll position
						// when a list is shown.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a list equal to the shown one.
	 */
	private boolean isServicePlaylist()
	{
		return (audioService != null
		&& playlist != null
		&& playlist.isSameAs(audioService.getPlaylist()));
	}

	// Carry the service's current track and state over to a newly loaded playlist
	private void applyPlaylistState(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// Identity check: the index repair below is needed only when the service's list is
				// another object, and is skipped when it is not equal to the new list.
				if (serviceList != playlist)
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}
					// The service list's index is trusted only when its item matches the service's
					// current item. Otherwise the new list is searched for that item, then for its
					// URI. For example, after reordering, a current item now at row 5 gives index
					// 5.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || serviceList.getItem(index) == null
							|| !serviceList.getItem(index).isSameAs(audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// Invalid or -1 indexes leave the new list's current index untouched.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// The service always ends up holding the new list, with player type 3.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The file counts as present only with the cache service bound and a non-empty name whose
	 * cache path exists.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
			&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Clears the pending lookup, then posts the dialog swap so it runs on the handler's thread,
	 * replacing spinner 3 with filled dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Called by the track info helpers: the finished lookup is no longer pending.
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Non-empty stats put the song title under the stream title and list listener and bitrate
	 * figures. Title "Jazz" with song "Blue" gives "Jazz", two line separators, "Blue". Artist,
	 * album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats)
	{
		String info;
		if (stats != null && stats != ListenerStats.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0
					? item.title + separator + separator + stats.getSongTitle()
					: item.title;
			info = new StringBuilder()
					.append(getString(stats.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Hands the playlist to the manager through its static holder, then starts the SAVE action for
	 * the JSON file.
	 */
	private void savePlaylist()
	{
		Intent service = new Intent(
				"com.LanmeVel.Radio178969.PlaylistManager.action.SAVE", null,
								    this, Radio178969_PlaylistManager.class);
		service.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178969_playlist.json");
		// Must be set before startService so the manager finds the list when the action runs.
		Radio178969_PlaylistManager.setCurrentPlaylist(playlist);

		startService(service);
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no file exists or it
	 * is older than the limit.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		long ageMillisecs = maxAgeMillisecs;

		// Load the list of tracks from the saved JSON file
		Intent service = new Intent(
				"com.LanmeVel.Radio178969.PlaylistManager.action.LOAD", null,
					                this, Radio178969_PlaylistManager.class);
		service.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178969_playlist.json");
		service.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
		startService(service);
	}

	/**
	 * Seeds the manager with an empty list carrying the id and modes, passes the four resource
	 * array ids, asks it to save after expanding, and starts the spinner until the reply arrives.
	 */
	private void expandPlaylist()
	{
		Intent service = new Intent(
				"com.LanmeVel.Radio178969.PlaylistManager.action.EXPAND", null,
								    getApplicationContext(), Radio178969_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio178969/radio_playlist_0";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio178969_PlaylistManager.setCurrentPlaylist(builder.build());

		// Track URLs, titles, descriptions and types from resources
		service.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178969_track_files);
		service.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178969_track_titles);
		service.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178969_track_descriptions);
		service.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178969_track_types);

		// Save the expanded playlist afterwards
		service.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178969_playlist.json");
		service.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, otherwise swaps in the current list. It then restores
	 * the scroll position and performs any pending auto-play once the service is known.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
							        playlist,
									R.layout.audio_list_row_radio178969));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play fires only while the service is preparing or paused on another list.
				if (audioService.isPreparing()
				|| (audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Returns without clearing autoPlayOnStart, so the service-connect path can still
				// use it.
				if (!autoPlayOnStart) return;

				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing()
				|| (audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Sets the current index, takes the item from the adapter, then has the service play that
	 * index; nothing plays if the adapter has no item there.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Get the AudioItem at the specified index
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item == null) return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Cleared so the next title update looks the view up again.
			trackTitleView = null;

			// Binds again if the connection was lost, otherwise refreshes the controls at once.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * True for any non-null URL other than lastBadHtml.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Without a menu item yet, the flag stays set and onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenReady = true;
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	// Checks the cache entries of the playlist's items against the files and playback state
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Task state is read and written through this activity reference.
		 */
		Radio178969 activity;

		/**
		 * Walks every playlist item, stopping early on cancel, and corrects its cache entry. A
		 * flag is kept only while its file exists, downloaded files get flagged or reset, queued
		 * items download when allowed, and stale play states become STOPPED. Returns whether
		 * anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Outside the service's list no item can match the empty item, so none is
					// treated as current.
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged entry whose file is gone, or whose storage is
								// unavailable, loses its flag.
								if (cacheItem.flagged)
								{
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads start only when downloads are allowed and the
								// item is a downloadable non-live track.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentList || !isCurrentItem))
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentList && isCurrentItem)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										// Neither playing nor paused: leave the entry as it is.
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only flag and downloaded-file checks run; no play states
					// are touched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.flagged)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Rows are redrawn only when the task finished uncancelled and changed an entry.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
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
