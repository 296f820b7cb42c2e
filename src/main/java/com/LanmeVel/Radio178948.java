/*
 * Runs a radio screen that lists stations in a RecyclerView and controls playback through a bound
 * AudioService, sending it start-service intents and hearing back through local broadcasts. The
 * playlist is either built at once from resource arrays or, when those arrays are expandable,
 * loaded, expanded and saved by a playlist manager service. That manager returns results as
 * broadcasts, which are then synced into the audio service so its current track is kept. The
 * service is bound in onStart and unbound in onStop, with serviceBound and bindPending tracking
 * the handshake; the three receivers are registered and unregistered in the same pair of
 * callbacks. Track details are fetched by background tasks behind a progress dialog and shown in
 * an info dialog whose fields survive recreation through the saved state bundle. Context menu
 * entries also share a track, set it as a ringtone, notification or alarm sound once settings and
 * storage permissions are granted, and manage cached downloads.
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
 * Implements the adapter's item-click and context-menu callbacks itself, so the PlaylistAdapter
 * created in refreshList reports taps and long presses straight back to this activity; the view
 * click listener serves the player buttons inflated into the controls stub.
 */
public class Radio178948 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Constants
	private static final int DIALOG_TRACK_LONG_INFO = 2;
	/**
	 * Ids of the two managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
	 * refills it every time showDialog is called, which is where the track info fetch actually
	 * starts.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static final String PACKAGE_NAME = "com.LanmeVel";

	/**
	 * Manager actions and broadcasts carry this screen's name in their prefix; the same broadcast
	 * strings make up the filter that onStart registers for PlaylistManagerReceiver.
	 */
	private static final String ACTION_LOAD = PACKAGE_NAME + ".Radio178948" + ".PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".Radio178948" + ".PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".Radio178948" + ".PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Radio178948" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Radio178948" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Radio178948" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Radio178948" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".Radio178948" + ".PlaylistManager.broadcast.ERROR";
	
	/**
	 * File the playlist manager reads and writes the expanded playlist to; the same name goes with
	 * load, save and expand requests and into the pending load intent of the download-then-play
	 * path.
	 */
	private static final String FILENAME_PLAYLIST = "Radio178948_playlist.json";

	/**
	 * Id set on every playlist builder in this activity (resource build in onCreate and the seed
	 * in expandPlaylist) and sent with the download-then-play intent.
	 */
	private static final String PLAYLIST_ID = "Radio178948/radio_playlist_43";

	// Static
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	// Instance Data
	String trackInfoTitle;
	/**
	 * The trackInfo strings hold what the info dialog shows. They are filled before
	 * showDialog(DIALOG_TRACK_LONG_INFO), saved in onSaveInstanceState and read back in onCreate,
	 * so onPrepareDialog can refill a dialog the system restores after rotation.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Null whenever onCreateOptionsMenu removed the refresh item; startRefreshAnimation then only
	 * records progressWhenReady, and the animation starts when the menu is built.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while a refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * consumes it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists only.
	 */
	private boolean refreshNeeded;
	/**
	 * Playlist shown in the list. onServiceConnected swaps it for the service's own instance when
	 * both are the same playlist, so index changes made by the service show up here without a
	 * copy.
	 */
	private Playlist playlist;
	private BackgroundTask playlistLoader;

	/**
	 * Set when a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private String statusText;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	
	/**
	 * Passed to AppUtils.getStationName when a share text would otherwise be empty.
	 */
	int currentIndex = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm, matching the context menu groups) waiting
	 * on a permission grant; -1 means nothing is pending. It and pendingTrackIndex are saved in
	 * the instance state so a pending request outlives recreation while the settings screen is
	 * open.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private int toolbarThemeColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected; bindPending is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is still on its
	 * way. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean cacheServiceBound;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareOptionVisible = true;
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there; task callbacks
	 * use it to close dialogs and fill the track info fields.
	 */
	private final Handler handler = new Handler();
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; one auto play attempt
	 * consumes it in onServiceConnected or refreshList.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read on a fresh start only; -1
	 * means none. It takes precedence over autoPlayOnStart and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each tick flips the time text between visible and invisible, making it blink while paused;
	 * every place in this code that stops the blinker also forces the time view visible so it is
	 * not left hidden.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	
	/**
	 * Refreshes the time display once a second. It reposts itself only while the service reports
	 * playing, so it stops on its own after a pause or stop; a position of -1 is shown as 0:00. It
	 * posts on the seek bar when one exists and on the time view otherwise, and onStop removes it
	 * from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
				else {
					showsTimeText();
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setTimeText("0:00");
					}					
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	private int rotation = -1;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Track whose info is being fetched. It is non-null while the progress dialog is up and is
	 * saved as a parcelable, so after recreation onPrepareDialog starts the fetch again for the
	 * same item.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status page failed; isDifferentFromLastHtml compares
	 * against it so the same stream is not queried again. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, read from the scroll view on save and reapplied
	 * when the dialog is prepared; 0 for a freshly opened dialog.
	 */
	int trackInfoScrollY;

	private Radio178948.CacheSyncTask cacheTask;

	/**
	 * Yields the string radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Fixed switches of this activity type.
	private static boolean showsSeekBar() {
		return false;
	}

	private static boolean showsTimeText() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Service-side auto play stays off; start-up playback is driven by this activity through
	 * autoPlayOnStart and autoPlayTrack instead, and setAutoPlay receives this false value
	 * whenever a playlist is handed over.
	 */
	private static boolean autoPlayEnabled() {
		return false;
	}

	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Plays by sending a play intent with the track index rather than calling the service
	 * directly, so the service is in the started state and is not torn down when onStop unbinds.
	 * The playlist's current index moves even when nothing is sent, which happens when the adapter
	 * has no item there or the service is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Dropping the cached title view makes updatePlayerUi look it up again and rewrite the
			// title from the service's current track.
			trackTitleView = null;
			// While still unbound, the play intent also serves as the bind intent; updatePlayerUi
			// then runs from onServiceConnected instead of here.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu aMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem pl_item = playlist.getItem(index);
			if (pl_item != null) {
				aMenu.setHeaderTitle(pl_item.title);
				aMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				aMenu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				aMenu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				aMenu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				aMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Clears the task state at once, then on the main thread closes the progress dialog and fills
	 * the info fields. With real stats the song title follows the station title after a blank
	 * line, so station "Jazz" with song "Tune" shows Jazz, an empty line, then Tune; the Shoutcast
	 * section lists online status, current and unique listeners, peak, maximum and bitrate, one
	 * per line. The empty ListenerStats marker is compared by identity and yields the title alone
	 * with no Shoutcast section.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio178948.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (stats != null && stats != ListenerStats.empty()) {
						String nlstr = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							Radio178948.this.trackInfoTitle = item.title + nlstr + nlstr + stats.getSongTitle();
						}
						else {
							Radio178948.this.trackInfoTitle = item.title;
						}
						Radio178948.this.trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline) + nlstr +
							getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nlstr +
							getString(R.string.metadata_peak_listeners, stats.peakListeners) + nlstr +
							getString(R.string.metadata_max_listeners, stats.maxListeners) + nlstr +
							getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {
						Radio178948.this.trackInfoTitle = item.title;
						Radio178948.this.trackInfoShoutcast = "";
					}
					Radio178948.this.trackInfoArtist = "";
					Radio178948.this.trackInfoAlbum = "";
					Radio178948.this.trackInfoYear = "";
					Radio178948.this.trackInfoDescription = item.description; 
					trackInfoScrollY = 0;
					Radio178948.this.showingTrackInfo = true;
					Radio178948.this.showDialog(DIALOG_TRACK_LONG_INFO);
					Radio178948.this.isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {
		// The item id is the track index and the group id the action. An id of -1 means the item
		// did not come from the track menu and goes straight to the base class; unknown groups
		// also end up there through handled being false.
		int index = aMenuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(aMenuItem);
		}
		boolean handled = true;
		AudioItem item;
		Intent intent = null;
		switch (aMenuItem.getGroupId()) {
		// Only records the item and opens the progress dialog; the fetch itself starts in
		// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
		case 6:		// Track info
			item = playlist != null ? playlist.getItem(index) : null;
			if (item != null) {
				pendingTrackItem = item;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			break;
		case 1:		// Ringtone
			// Without WRITE_SETTINGS the request is parked in permissionRequestCode and
			// pendingTrackIndex and the system settings screen is offered; onActivityResult
			// resumes it when access was granted.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, index);
				}
				else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:		// Notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, index);
				}
				else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:		// Alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, index);
				}
				else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:		// Share
			if (shareAllowed) {
				if (playlist != null) {
					item = playlist.getItem(index);
					if (item != null) {
						// buildTrackLabel returns empty only for an item with neither title nor
						// URI; the share then falls back to the listening-to text with the station
						// name.
						String stextshare = buildTrackLabel(item);
						if (stextshare.length() == 0) {
							stextshare = getString(R.string.listening_to,
									AppUtils.getStationName(this, currentIndex));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, stextshare);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Builds a pending play intent that is handed to the cache service with the download. It
		// carries the track index, player type, playlist id, manager action prefix, title when
		// present, and a pending intent asking the playlist manager to load FILENAME_PLAYLIST.
		case 11:	// Download, then play
			if (playlist != null) {
				item = playlist.getItem(index);
				// Live streams and items that are not downloadable are skipped without feedback.
				if (item != null && item.isDownloadable() && !item.type.isLive()) {
					int requestCode = RequestCodes.next();
					Playlist playlistToSave = playlist;
					String title = item.title;
					Intent playNext = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
					playNext.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
					playNext.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
					if (playlistToSave != null) {
						playNext.putExtra("com.LanmeVel.extra.PLAYLIST_ID", playlistToSave.id);
					}
					playNext.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
							Radio178948_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playNext.putExtra("com.LanmeVel.extra.TITLE", title);						
					}
					Intent loadPlaylistIntent =
							Radio178948_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
					playNext.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					PendingIntent pendingPlayNext =
							PendingIntent.getService(this, requestCode, playNext, 0);
					if (pendingPlayNext != null) {
						// A bound cache service gets the download call directly; otherwise the
						// service is started with a DOWNLOAD intent holding the same URI and
						// pending play intent.
						if (audioCacheService != null) {
							// Cache service is up, start download directly
							audioCacheService.download(item.uri, false, true, pendingPlayNext);
						}
						else {
							// Start AudioCacheService from here
							Intent downloadFileIntent = new Intent(
									"com.LanmeVel.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadFileIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
							downloadFileIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
							downloadFileIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingPlayNext);
							startService(downloadFileIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:	// Download file
			if (playlist != null) {
				item = playlist.getItem(index);
				// Same filter as download-then-play, but no play intent is attached and AUTOPLAY
				// is false.
				if (item != null && item.isDownloadable() && !item.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(item.uri);					
					}
					else {
						// Start AudioCacheService from here
						Intent downloadFileIntent = new Intent(
								"com.LanmeVel.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadFileIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
						downloadFileIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
						startService(downloadFileIntent);
					}
				}
			}
			break;
		case 13:	// Cancel download
			// Cancelling needs a bound cache service; unlike download and delete it does not start
			// one.
			if (playlist != null && audioCacheService != null) {
				item = playlist.getItem(index);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
		// Group 14 falls through to 15, so both play the track.
		case 15:	// Play
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:	// Pause
			// Pause and stop act only when the service holds this same playlist and the chosen row
			// is its current track, so a long press on another row cannot interrupt playback.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;
		case 17:	// Stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		case 18:	// Stop and reset the resume position
			// Resets the item's resume position to 0. If the row is the current track of the
			// playing playlist, playback is stopped first; otherwise the reset needs a bound cache
			// service. The list is redrawn only when something was reset.
			if (audioService != null && playlist != null) {
				boolean stopThis = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stop();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					}
					stopThis = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					stopThis = true;
				}
				if (stopThis) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:	// Delete from cache
			// A bound cache service deletes directly; otherwise the service is started with a
			// DELETE intent for the item's URI.
			if (playlist != null) {
				item = playlist.getItem(index);
				if (item != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item.uri);
					}
					else {
						// Start AudioCacheService from here
						Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", item.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			handled = false;
			break;
		}
		// A handled group returns true without the base class seeing the item.
		return handled || super.onContextItemSelected(aMenuItem);
	}	
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio178948_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		return Radio178948.parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio178948_activity_title);

		ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its own
			// layout.
			music_controls.setInflatedId(-1);
			View view = music_controls.inflate();
			if (view == null) {
				music_controls.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);		
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when recreation happens while track info was still being fetched; together with
        // showingTrackInfo it picks the max age passed to loadPlaylist.
        boolean restoredStateHasTrackInfo = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoredStateHasTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts back the title text the previous instance showed before the service
				// reconnects.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneTrack", -1);
        }

        // Check for possible intent
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh start, so rotation does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Start-up auto play is off after recreation and when the screen was opened from the
		// notification.
		autoPlayOnStart = !(savedInstanceState != null || fromNotification);

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started and only the refresh state is set up. Otherwise
        // expandable playlists are loaded from the file and plain ones are built from resources at
        // once.
        if (!Radio178948_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio178948_track_types, R.array.Radio178948_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Get expanded playlist from JSON file
				loadPlaylist(!showingTrackInfo && !restoredStateHasTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_ID;
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
						R.array.Radio178948_track_files,
						R.array.Radio178948_track_titles,
						R.array.Radio178948_track_descriptions,
						R.array.Radio178948_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Both playlist and audioService are still null in onCreate, so getPlaylistMode
				// yields SEQUENTIAL here.
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
	        	playlist = resourceBuilder.build();
	        	refreshList();
			}
		}
        else {
        	// On recreation the saved playlistExpandable and refreshNeeded values are kept; only a
        	// fresh start computes them.
        	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio178948_track_types, R.array.Radio178948_track_files);
				refreshNeeded = playlistExpandable;
        	}
        	// The animation is only recorded in progressWhenReady at this point, since the menu is
        	// not built yet.
        	if (Radio178948_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }
		
		// Make sure that hardware media keys affect the music stream for volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((android.view.WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * True only when bound and the service holds the same playlist as this screen; the receiver,
	 * updatePlayerUi and the prev and next buttons use it to ignore another screen's playback.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {	// Write settings request
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_LONG_INFO) {
			// trackInfoView comes from onCreateDialog; when showingTrackInfo is false the view
			// keeps whatever it showed last.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// A null or empty title shows the track_has_no_title text rather than a blank
					// line.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the new text is laid out;
						// trackInfoScrollY is the offset saved on rotation, or 0 for a newly
						// opened dialog.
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
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams query their status page through RemoteInfoTask unless the URI is
				// the one that failed last, in which case the info dialog opens at once with empty
				// stats.
				if (item.type.isLive()) {
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackItem = item;
						RemoteInfoTask.ResultCallback callback = new RemoteInfoTask.ResultCallback() {
							public void onResult(ListenerStats result) {
								showTrackInfo(item, result);
							}
							public void onError(String html, int code) {
								// The page is not asked again for this stream.
								lastBadHtml = html;
								trackInfoTask = null;
								pendingTrackItem = null;
								Radio178948.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio178948.this, R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
							}
				        };
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ListenerStats.empty());
					}
				}
				else {
					// File tracks read their tags instead; every outcome closes the progress
					// dialog and opens the info dialog through the handler, and the Shoutcast
					// section is always empty for them.
					pendingTrackItem = item;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						public void onTrackInfo(String tagTitle, final String artist,
								final String album, final String year) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								// The file's own title is shown when it has one.
								final String title = tagTitle.length() > 0 ? tagTitle : item.title;
								final String info = item.description;
								handler.post(new Runnable() {
									@Override
									public void run() {
										Radio178948.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										Radio178948.this.trackInfoTitle = title;
										Radio178948.this.trackInfoArtist = artist;
										Radio178948.this.trackInfoAlbum = album;
										Radio178948.this.trackInfoYear = year;
										Radio178948.this.trackInfoShoutcast = "";
										Radio178948.this.trackInfoDescription = info;
										trackInfoScrollY = 0;
										Radio178948.this.showingTrackInfo = true;
										Radio178948.this.showDialog(DIALOG_TRACK_LONG_INFO);
									}
								});
							}
						}
			        };
					// Asset tracks are opened from the app's assets, prefixed with playlist.folder
					// when it is set, so folder "music" and URI "a.mp3" open "music/a.mp3". If
					// opening fails, the info dialog shows the title with the
					// no_info_for_this_track text.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetName = item.uri;
							final String assetsFolder = playlist != null ? playlist.folder : null;
							if (assetsFolder != null && "".equals(assetsFolder) == false) {
								assetName = assetsFolder + "/" + assetName;
							}
				            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
				        } catch (IOException e1) {
							e1.printStackTrace();
							trackInfoTask = null;
				            pendingTrackItem = null;
				            if (handler != null) {
				            	handler.post(new Runnable() {
				            		@Override
									public void run() {
										Radio178948.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										Radio178948.this.trackInfoTitle =
												item.title != null ? item.title : "";
										Radio178948.this.trackInfoArtist = "";
										Radio178948.this.trackInfoAlbum = "";
										Radio178948.this.trackInfoYear = "";
										Radio178948.this.trackInfoShoutcast = "";
										Radio178948.this.trackInfoDescription =
												getString(R.string.no_info_for_this_track);
										trackInfoScrollY = 0;
										Radio178948.this.showingTrackInfo = true;
										Radio178948.this.showDialog(DIALOG_TRACK_LONG_INFO);
									}
				            	});
				            }
				        }
					}
					else {
						// Any other track is read from its URI by StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null) {
            	handler.post(new Runnable() {
            		@Override
					public void run() {
						Radio178948.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
            	});
            }
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						Radio178948.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		case DIALOG_TRACK_LONG_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// text and scroll views.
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
		if (shareOptionVisible) {
			// Set the Share Action
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			// Prefers the service's track: the listening-to text with its title, plus the URI for
			// remote items. Failing that, the playlist's current item is labelled, and an empty
			// result falls back to the station name.
			String stextshare = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getCurrentTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					stextshare = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (stextshare.length() > 0) {
						stextshare += " ";
					}
					stextshare += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				stextshare = buildTrackLabel(playlist.getCurrentItem());
			}
			if (stextshare.length() == 0) {
				stextshare = getString(R.string.listening_to,
						AppUtils.getStationName(this, currentIndex));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, stextshare);
			startActivity(intent);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intentstop = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intentstop);
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				handled = false;
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Before Android M no runtime check exists for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	    pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Radio178948_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Now restored in onCreate() 
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playintent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playintent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playintent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
				startService(playintent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intentpause = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());						
				startService(intentpause);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intentstop = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());						
				startService(intentstop);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());						
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());						
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The mode comes from this playlist, else the service's playlist, else OFF, and each
			// tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
					: audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
					: Playlist.RepeatMode.OFF;
			switch(mode) {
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
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);  
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewWindow = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewWindow != null) {
				trackInfoScrollY = scrollViewWindow.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
		savedInstanceState.putInt("PendingRingtoneTrack", pendingTrackIndex);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
			// Bind to the Service
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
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
        if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
	        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        filter.addAction(BROADCAST_PLAYLIST_SAVED);
	        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
	        filter.addAction(BROADCAST_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
		        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
        }
        updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// Saving is skipped while the manager is saving or expanding; the expand request
			// already asks it to save after expanding.
			boolean isRunning =  Radio178948_PlaylistManager.isSavingOrExpanding(this);
			if (isRunning == false) {
				savePlaylist();
			}
		}

		// cacheTask is cancelled so its result does not redraw a stopped screen.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding happens once a connection completed or a bind is still pending. The bind state
		// is reset with it so the next onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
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
		if (titleBlinker != null) {
			titleBlinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// The cached views are forgotten so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The binder is a ServiceBinder holding a reference to the service. After the UI refresh,
	 * blinking starts when the service is paused on this playlist, and the playlists are
	 * reconciled: the service's instance is adopted when it is the same playlist, and this one is
	 * handed over when the service has none or an empty one. One auto play attempt follows.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, 
				IBinder service) {
			// We've bound to AudioService, cast the IBinder and get the AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			showsTimeText();
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();
				if (playing != null && playing.size() != 0) {
					if (playlist.isSameAs(playing)) {
						// From here on both sides share one Playlist object, so the current index
						// and modes stay in step.
						playlist = playing;
						audioService.playerType = 3;
						audioService.setAutoPlay(autoPlayEnabled());
						autoPlayEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playing);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(autoPlayEnabled());
				}
				autoPlayEnabled();
				// An explicit track from the launching intent wins over plain auto play. Both are
				// cleared after one attempt so a reconnect does not replay. Auto play runs only when
				// the service is stopped, or paused on another playlist, so a session is not
				// interrupted.
				boolean mayAutoPlay = audioService.isStopped() ||
						audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// mayAutoPlay reads as stopped, or paused on another playlist, since && binds
				// tighter than ||. For example, with autoPlayTrack 2 and the service stopped,
				// track 2 plays; if the service was playing, nothing plays, but autoPlayTrack is
				// still cleared.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, 
				IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadCache("Radio178948_cache.dat");
			autoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playlistLoader = null;
			autoPlayEnabled();
		}
	};

	/**
	 * Also stores the text in statusText, which is saved with the instance state and compared
	 * against the no_track text by the receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Does nothing unless the service is bound and playing this playlist. The title is rewritten
	 * only when the title view is not cached, which playTrack and onStop force. The updater's
	 * callbacks are removed before reposting so repeated calls do not stack several runnables that
	 * would each tick once a second.
	 */
	private void updatePlayerUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getCurrentTitle());
			}
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				setTimeText(TimeFormatter.format(seekPosition));
			}
			else {
				setTimeText("0:00");
			}
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			setTimeText("0:00");
		}
		updateControls(audioService.isPlaying());
	}

	/**
	 * Expands the refresh item's action view as the progress indicator, or defers that through
	 * progressWhenReady until the menu exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressWhenReady = false;			
		}
		else {
			progressWhenReady = true;			
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressWhenReady = false;
	}
	
	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers an expand.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(ACTION_LOAD, null, this,
				Radio178948_PlaylistManager.class);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
				FILENAME_PLAYLIST);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE, null, this,
				Radio178948_PlaylistManager.class);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
				FILENAME_PLAYLIST);
		// The playlist is handed to the manager through its static slot before the save request is
		// sent.
		Radio178948_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist that carries the id and modes, then passes the
	 * resource array ids to expand from and asks it to save afterwards. The application context is
	 * used for the intent, and the refresh animation runs until PLAYLIST_EXPANDED or an expand
	 * error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND, null,
				getApplicationContext(), Radio178948_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio178948_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio178948_track_files);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio178948_track_titles);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio178948_track_descriptions);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio178948_track_types);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME",
				FILENAME_PLAYLIST);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * saved scroll position. One auto play attempt follows, and only with the service bound; here
     * a preparing service also qualifies. With neither auto play flag set the method returns
     * before clearing autoPlayOnStart.
     */
    private void refreshList() {
		if (recyclerView == null) {
			return;
		}
    	if (recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
	        		 playlist, R.layout.audio_list_row_radio178948));
    	}
    	else {
    		PlaylistAdapter adapter =(PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Auto play runs only when the service is preparing, stopped, or paused on another
			// playlist, so an already playing session is not interrupted. A track from the intent is consumed
			// even if not played.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isStopped() ||
						audioService.isPaused() && !playingThisPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean playingThisPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isStopped() ||
						audioService.isPaused() && !playingThisPlaylist) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoPlayOnStart = false;
		}
	}

	// Hands a loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist plist = audioService.getPlaylist();
			if (plist != null) {
				if (plist != playlist) {
					if (!plist.isSameAs(loadedPlaylist)) {
						return;
					}
					int plistIndex = plist.getCurrentIndex();
					if (plistIndex == -1 ||
							plist.getItem(plistIndex) == null ||
							!plist.getItem(plistIndex).isSameAs(audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							plistIndex = loadedPlaylist.indexOf(serviceTrack);
							if (plistIndex == -1) {
								plistIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
							}
						}
						else {
							plistIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(plistIndex)) {
						loadedPlaylist.setCurrentIndex(plistIndex);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Parks the request, then offers to open the system screen for this package's write-settings
	 * access. The result arrives in onActivityResult under request code 50; the negative button or
	 * a cancel drops the parked request.
	 */
	private void requestWriteSettingsPermission(final int soundType, int trackIndex) {
		permissionRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + PACKAGE_NAME));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
	    }, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
	    });
	}
	
	/**
	 * Writing the sound file needs storage permission first. The permission request code is the
	 * sound type 1 to 3, so onRequestPermissionsResult knows which sound was meant. With
	 * permission already granted, the sound is set at once; alarm, type 3, maps to 4 for
	 * setAsSound.
	 */
	private void setRingtoneWithPermission(int soundType, int trackIndex) {
		permissionRequestCode = soundType;
		pendingTrackIndex = trackIndex;
	    // Saving sound to SD Card must be accepted first.
	    if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            showConfirmDialog(getString(R.string.file_save_permission_request),
	            		new DialogInterface.OnClickListener() {
        			@Override
					public void onClick(DialogInterface dialog, int which) {
        				switch (which){
        				case DialogInterface.BUTTON_POSITIVE:
        					ActivityCompat.requestPermissions(Radio178948.this,
        	    			            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        	    			            permissionRequestCode);
        					break;
        				case DialogInterface.BUTTON_NEGATIVE:
        				default:
        					permissionRequestCode = -1;
        					pendingTrackIndex = -1;
        					break;
        				}
        			}
	            }, new DialogInterface.OnCancelListener() {
        			@Override
					public void onCancel(DialogInterface dialog) {
        				permissionRequestCode = -1;
    					pendingTrackIndex = -1;
        			}
	            });
	    	} else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    soundType);
	        }
	    } else {
	    	switch (soundType) {
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
			default:
				break;
			}					    	
	    	permissionRequestCode = -1;
	    	pendingTrackIndex = -1;
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		switch (requestCode) {
	    case 1: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setAsSound(pendingTrackIndex, 1);
	        }
	        break;
	    }
	    case 2: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setAsSound(pendingTrackIndex, 2);
	        }
	        break;
	    }
	    case 3: {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	setAsSound(pendingTrackIndex, 4);
	        }
	        break;
	    }
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * soundType is 1 for ringtone, 2 for notification and 4 for alarm, as getSoundTypeName maps
	 * them. It needs mounted external storage, a valid non-live item, and telephony for ringtones,
	 * then hands the item, playlist folder and type to SetRingtoneService.
	 */
	private void setAsSound(int index, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLive()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			    }
				else {
					boolean setTonePermission = hasTelephony() || soundType != 1;
					if (setTonePermission) {
					    Intent intentSetFileAsRingtone = new Intent(this, SetRingtoneService.class);
						intentSetFileAsRingtone.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);
						intentSetFileAsRingtone.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intentSetFileAsRingtone.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intentSetFileAsRingtone);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
	    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Play is shown unless this playlist is playing, and pause is shown exactly then; the stop
	 * button is left visible.
	 */
	private void updateControls(boolean isPlaying) {
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * -1 means take the text colour from the toolbar theme; when no theme attribute resolves, the
	 * previous toolbarThemeColor is kept. That colour then tints the play, pause and stop icons
	 * and the title and time texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context toolbarTheme =
						ThemeUtils.getThemedContext(this, toolbarThemeResId);			
				color = ThemeUtils.getTextColor(toolbarTheme);
				toolbarThemeColor = color;
			}
		}
		else {
			toolbarThemeColor = color;
		}
		toolbarAccentColor = toolbarThemeColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			toolbarAccentColor = ThemeUtils.getSecondaryColor(toolbarTheme,
					toolbarThemeColor);
		}
		
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleViewLocal = (TextView)findViewById(R.id.track_title);
		if (trackTitleViewLocal != null) {
			trackTitleViewLocal.setTextColor(toolbarThemeColor);
		}
		TextView timeCurrentViewLocal = (TextView)findViewById(R.id.time_current);
		if (timeCurrentViewLocal != null) {
			timeCurrentViewLocal.setTextColor(toolbarThemeColor);
		}
		ImageView stopImageView = (ImageView)findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or row 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * saved as 0. commit writes synchronously, so the values exist before the screen is paused
	 * further.
	 */
	private void saveListPosition() {
		int listIndex;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A null URI yields false, so such an item is treated like the failed one and shown with empty
	 * stats.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Maps 1, 2 and 4 to their display names; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case 1:
	        resId = R.string.ringtone;
	        break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(final String messageText,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
	    new AlertDialog.Builder(this)
	            .setMessage(messageText)
	            .setPositiveButton(android.R.string.ok, okListener)
	            .setNegativeButton(android.R.string.cancel, okListener)
	            .setOnCancelListener(cancelListener)
	            .create()
	            .show();
	}

	/**
	 * A missing telephony manager counts as telephony being present, so only a device reporting
	 * PHONE_TYPE_NONE blocks ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager tman = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ;
	}

	/**
	 * Falls back from this playlist to the service's shuffle mode and then to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);		
	}

	/**
	 * Updates this playlist, the service's playlist and the stored preference together; a null or
	 * empty popup text shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String popupText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (popupText != null && popupText.length() > 0) {
			showToast(popupText);
		}
	}

	/**
	 * The service receives the repeat mode through its setter, this playlist by field, and the
	 * preference stores the enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupText) {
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
		if (popupText != null && popupText.length() > 0) {
			showToast(popupText);
		}
	}

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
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
	 * Artist, album and year are appended in parentheses, skipping empty ones. For example, title
	 * "Song", artist "A" and album "B" give "Song (A, B)". An item with no title falls back to its
	 * URI. A non-empty result is wrapped in the "listening to" string; an empty one stays empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String stextshare = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean bArtist = artist != null && artist.length() > 0;
				boolean bAlbum = album != null && album.length() > 0;
				boolean bYear = year != null && year.length() > 0;
				// Year alone gives "Song (1999)" and artist with year gives "Song (A, 1999)".
				if (bArtist || bAlbum || bYear) {
					title += " (";
					if (bArtist) {
						title += artist;
						if (bAlbum) {
							title += ", " + album;
						}
						if (bYear) {
							title += ", " + year;
						}
					}
				  	else if (bAlbum) {
						title += album;
						if (bYear) {
							title += ", " + year;
						}
					}
				  	else if (bYear) {
						title += year;
					}
					title += ")";
				}
				stextshare = title;
				// Remote items append their URI, so "Song" at a remote stream URI becomes "Song"
				// followed by a space and that URI.
				if (item.isRemote()) {				
					if (stextshare.length() > 0) {
						stextshare += " ";
					}
					stextshare += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				stextshare = item.uri;
			}
		}
		return stextshare.length() > 0 ? getString(R.string.listening_to, stextshare) : "";
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. The state extra is parsed
	 * with valueOf, so it has to be an exact PlaybackState name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// Not for this activity
				return;
			}
		    if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(event)) {
		    	String stateValue = intent.getStringExtra("com.LanmeVel.extra.STATE");
		    	intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
		    	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
		    	switch (state) {
		        // Preparing shows the new title and the pause button and resets the time to 0:00.
		        case Preparing:
		        	if (audioService != null) {
		        		setTrackTitle(audioService.getCurrentTitle());
		        	}
		        	updateControls(true);
					if (titleBlinker != null && timeCurrentView != null) {
						titleBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
		        	break;
		        // Stopped resets the time and controls and blanks the title, unless it already
		        // shows the no_track text.
		        case Stopped:
		        	if (seekBar == null) {
		        		seekBar = (SeekBar)findViewById(R.id.seekbar);
		        	}
		        	if (seekBar != null) {
						seekBar.setProgress(0);
		        	}
					setTimeText("0:00");
		        	updateControls(false);
					if (titleBlinker != null && timeCurrentView != null) {
						titleBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
		            break;
		        case Playing:
		        	showsSeekBar();
		        	showsTimeText();
		        	updatePlayerUi();
		        	updateControls(true);
					if (titleBlinker != null && timeCurrentView != null) {
						titleBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
		        	break;
		        // Paused leaves the time as it is and starts blinking it.
		        case Paused:
		        	updateControls(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
		        	break;
		        default:
		        	break;
		    	}
            	// Every state change redraws the list so row indicators follow playback.
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
	            	adapter.notifyDataSetChanged();
            	}
		    }
		    else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(event)) {
		    	if (seekBar != null) {
		    		int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
		    	}
		    	else {
		    		showsTimeText();
		    		int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
		    	}
	    	}
		    else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
		    	showsNowPlayingText();
		    	String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
		    	String title;
		    	if (text == null || text.length() == 0) {
		    		title = getString(R.string.no_track);
		    	}
		    	else if (audioService != null &&
		    			audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    		title = "";
				}
				else {
					title = text;
				}
				setTrackTitle(title);
		    }
		    else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(event)) {
		    }
		    else if ("com.LanmeVel.broadcast.ERROR".equals(event)) {
		    	String text = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
		    	if (text != null) {
					setTrackTitle(text);
		    	}
	    	}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			autoPlayEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
		    if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(event)) {
		    }
		    else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(event)) {
	    	}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the current
	 * shuffle mode, sync it into the service and refresh the list. LOADED also saves it, and
	 * EXPANDED stops the refresh animation. NOT_LOADED starts an expand, and ERROR stops the
	 * animation only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
		    if (BROADCAST_PLAYLIST_LOADED.equals(event)) {
	        	// Worked out before playlist is replaced, so it compares the service's playlist
	        	// with the old one.
	        	boolean bindingPlaylist = audioService != null &&
	        			(audioService.getPlaylist() == null ||
	        				audioService.getPlaylist().isSameAs(playlist));
		    	Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		    	// Read before the swap, so the mode currently in use is kept on the new playlist.
		    	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		    	Playlist loadedPlaylist =
		    			Radio178948_PlaylistManager.getCurrentPlaylist();
		    	if (loadedPlaylist != null) {
		    		playlist = loadedPlaylist;
		        	playlist.repeatMode = mode;
		        	playlist.shuffleMode = shuffleMode;
		        	syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (bindingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					showsSeekBar();
					showsTimeText();
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
					autoPlayEnabled();
		        }
			}
		    else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(event)) {
		    	expandPlaylist();
		    }
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(event)) {
	        	boolean bindingPlaylist = audioService != null &&
	        			(audioService.getPlaylist() == null ||
	        				audioService.getPlaylist().isSameAs(playlist));
		    	Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		    	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		    	Playlist loadedPlaylist = 
		    			Radio178948_PlaylistManager.getCurrentPlaylist();
		    	if (loadedPlaylist != null) {
		        	playlist = loadedPlaylist;
		        	playlist.repeatMode = mode;
		        	playlist.shuffleMode = shuffleMode;
		        	syncServicePlaylist(playlist);
					refreshList();
					if (bindingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					autoPlayEnabled();
		        }
	    		stopRefreshAnimation();
		    }
		    else if (BROADCAST_PLAYLIST_SAVED.equals(event)) {
		    }
		    else if (BROADCAST_ERROR.equals(event)) {
		    	String errorStatus = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
		    	if (errorStatus != null) {
		    		// valueOf needs an exact PlaylistStatus name in the STATUS extra.
		    		PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
		    		switch (status) {
					case ERROR_EXPANDING:
			    		stopRefreshAnimation();
						break;
					default:
						break;
		    		}
		    	}
		    	// Note: Error loading? Continue using preloaded playlist.    	
		    }
		}
	}

	/**
	 * Walks every playlist item and reconciles the cache service's records with files on disk and
	 * with the player's state. It returns whether anything changed, and onPostExecute redraws the
	 * list only then. Without a bound audio service only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio178948 activity;

		@Override
		protected final Boolean doInBackground(Object[] args) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null ) {
				// fileExists below can only be true when wifiOnly holds; with it false, every
				// flagged item is unflagged and every DOWNLOADED record is reset to NONE.
				boolean wifiOnly = NetworkState.isStorageAvailable();
				boolean online = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item stands in, so isCurrentItem
					// is false for every row.
					AudioItem currentItem = isPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(filePath)) {
								CacheItem savedItem = activity.audioCacheService.getItem(filePath);
								if (savedItem.flagged) {
									boolean fileExists;
									fileExists = wifiOnly && activity.audioCacheService != null &&
											savedItem.fileName != null && savedItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachePath(
													savedItem.fileName))).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(filePath, false);
										changed = true;
									}
								}
								else if (savedItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists;
									fileExists = wifiOnly && activity.audioCacheService != null &&
											savedItem.fileName != null && savedItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachePath(
													savedItem.fileName))).exists();
									if (fileExists) {
										activity.audioCacheService.setItemFlag(filePath, true);
									}
									else {
										activity.audioCacheService.setItemStatus(
												filePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState oldState = savedItem.state;
								// QUEUED downloads are restarted only when online; PLAYING or
								// STREAMING records of rows that are not the current track become
								// STOPPED.
								if (online && oldState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((oldState == CacheItem.CacheState.PLAYING ||
										oldState == CacheItem.CacheState.STREAMING) &&
										(!isPlaying || !isCurrentItem)) {
							    	activity.audioCacheService.setItemStatus(
							    			filePath, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record is set from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
								    	activity.audioCacheService.setItemStatus(
								    			filePath, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
								    	activity.audioCacheService.setItemStatus(
								    			filePath, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
							    	activity.audioCacheService.setItemStatus(
							    			filePath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}							
					}
				}
				else {
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String filePath = item.uri;
							if (activity.audioCacheService.containsItem(filePath)) {
								CacheItem savedItem = activity.audioCacheService.getItem(filePath);
								if (savedItem.flagged) {
									boolean fileExists;
									fileExists = wifiOnly && activity.audioCacheService != null &&
											savedItem.fileName != null && savedItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachePath(
													savedItem.fileName))).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(filePath, false);
										changed = true;
									}
								}
								else if (savedItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists;
									fileExists = wifiOnly && activity.audioCacheService != null &&
											savedItem.fileName != null && savedItem.fileName.length() > 0 &&
											(new File(activity.audioCacheService.getCachePath(
													savedItem.fileName))).exists();
									if (fileExists) {
										activity.audioCacheService.setItemFlag(filePath, true);
									}
									else {
										activity.audioCacheService.setItemStatus(
												filePath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}							
						}							
					}
				}
			}
			else if (activity.playlist != null) {
	        	AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
        }

		@Override
        protected final void onPostExecute(Boolean changed) {
        	// A cancelled task, as after onStop, never redraws the list.
        	if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
        	}
        }

		@Override
        protected final void onCancelled() {
        }
    }
}
