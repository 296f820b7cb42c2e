/*
 * Runs a radio playlist screen: it loads or expands the track list through
 * Radio178975_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and controls
 * playback by starting AudioService with action intents while also binding it for direct state
 * queries. Local broadcasts from the audio service and the playlist manager drive the player
 * controls, the track title and the list rows. onStart binds the service (unless a bind is already
 * made or in flight) and registers the receivers; onStop unbinds, unregisters and drops cached
 * views. Long-press entries lead to ringtone setting through a chain of permission steps, sharing,
 * a track info dialog and cache downloads. An auto-play request waits until both a playlist and a
 * bound service exist and is used up by whichever of refreshTrackList or onServiceConnected sees
 * both first.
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

public class Radio178975 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves every instance of this activity; in this class only
	 * isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	private static boolean firstRun = true;

	/**
	 * Starts at -1 so onCreate fills it once from AppUtils.getStationNameRes; the value is then
	 * handed to AppUtils.getStationName to build the fallback share text when no track text is
	 * available.
	 */
	int appIndex = -1;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop, so a null field means that receiver is not
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
	 * the binding between onStop and a later onStart. Most handlers check it for null because
	 * clicks and broadcasts can arrive before the connection.
	 */
	private AudioService audioService;

	/**
	 * Filled by cacheServiceConnection. While audioCacheService is null, the download and delete
	 * menu actions fall back to starting AudioCacheService with intents, and cancel and
	 * reset-progress actions skip the cache step.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private BackgroundTask backgroundTask;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The list shown by the adapter. It can be a different object from the service's list even
	 * when isSameAs reports them equal; isPlaylistActive uses that comparison to decide whether
	 * prev and next go to the service or only move this list's index.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * autoPlayTrack holds the launching intent's AutoPlayTrack index (-1 for none) and takes
	 * precedence over autoPlayPending, which asks for track 0. Both are cleared as soon as a
	 * playlist and a bound service are both present, whether or not playback was actually started.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private MenuItem refreshMenuItem;
	/**
	 * These start as a fixed default and are overwritten by applyToolbarColor; accentDarkColor is
	 * derived from accentColor through ThemeUtils.getSecondaryColor when a toolbar theme attribute
	 * resolves.
	 */
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;
	private int accentDarkColor = 0xDFFFFFFF;

	/**
	 * refreshPending records a request to show the refresh spinner made while the menu item did
	 * not exist yet, and onCreateOptionsMenu replays it. needRefreshAction decides whether the
	 * refresh item stays in the menu at all. Both survive recreation through the saved state.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;

	/**
	 * Fixed switches for which long-press and action-bar entries are offered;
	 * onContextItemSelected checks the same switches again, so an entry whose switch is off does
	 * nothing even if selected.
	 */
	private boolean showRingtoneOption = false;
	private boolean showNotificationOption = false;
	private boolean showAlarmOption = false;
	private boolean showShareContext = true;
	private boolean showShareAction = true;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Both stay -1 while nothing is pending; together they carry one sound request across the
	 * rationale dialog, the system settings screen, the platform permission prompt and activity
	 * recreation.
	 */
	private int pendingRequestCode = -1; // Request code of the pending ringtone action
	private int pendingRingtoneType = -1; // List position of the item for the pending ringtone action

	/**
	 * Reused by showToast, so quick mode changes replace the text of one toast instead of queuing
	 * a new toast per tap.
	 */
	private Toast toast = null;

	// View for the media player controls
	private ImageButton playButton;
	/**
	 * Looked up lazily with findViewById and cached; onStop drops trackTitleView and seekBar so
	 * they are found again, but keeps these buttons.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flipped on every blink tick; its value decides whether the next tick shows or hides the time
	 * text.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is written to the saved state, shown again in
	 * onCreate, and compared with the no_track string to decide whether stop and now-playing
	 * broadcasts blank the title.
	 */
	private String statusText;

	/**
	 * Created on the thread that builds the activity and used to post dialog removal and display
	 * so they run after the current callback finishes.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Values copied into the track info dialog (id 2) by onPrepareDialog; onSaveInstanceState and
	 * onCreate carry them across recreation, and trackInfoScrollY restores the description's
	 * scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the wait dialog (id 3) is up. It is saved under
	 * GettingTrackInfo, and a restored value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Uri compared by isNewBadHtml: a live item whose uri equals it skips the remote lookup and
	 * gets empty stats. It is written to and read from the saved state.
	 */
	volatile String lastBadHtml;

	private int displayRotation = -1;
	/**
	 * True when the resource arrays describe a list the playlist manager can expand; it chooses
	 * between loading the saved JSON and building the list directly, and gates the save in onStop
	 * and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	// Toggles the current time text on and off while the player is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility, so the time text alternates between shown and hidden;
			// stopTimeBlink and onStop set it back to visible, so a stopped blinker never leaves
			// the text hidden.
			if (null != currentTimeView) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Returns without reposting, so no further updates happen until syncPlayerUi posts the
			// runnable again.
			if (null == audioService) {
				return;
			}
			// With a seek bar the bar tracks the position as well; -1 from getPosition means no
			// known position, and the time text falls back to 0:00.
			if (null != seekBar) {
				final int position = audioService.getPosition();
				if (-1 != position) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				// Reposts itself only while playing, so pausing or stopping ends the loop after at
				// most one more tick.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Radio178975.this.progressUpdater, 1000L);
				}
				return;
			}
			// Without a seek bar only the time text is updated, and the runnable is posted on
			// currentTimeView instead; onStop removes it from both views so neither loop survives.
			isTimeTextEnabled();
			final int position = audioService.getPosition();
			if (-1 != position) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(Radio178975.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Handles the player control buttons. Play, pause and stop are sent as start intents built
	 * from the service's own action strings, so they need the bound audioService and are ignored
	 * before the connection. Prev and next go to the service only when its list matches this one;
	 * otherwise they just move this list's index and redraw the rows, or toast when there is no
	 * list.
	 */
	@Override
	public void onClick(View view) {
		if (null == view) {
			return;
		}

		final int viewId = view.getId();

		if (R.id.play == viewId) {
			if (null != audioService) {
				// The local list is handed over before starting so the TRACK_INDEX extra refers to
				// it; player type 3 is the value this activity uses for every request it sends.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent startIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				startIntent.putExtra(
						"com.LanmeVel.extra.TRACK_INDEX",
						(playlist == null)? 0 : playlist.getCurrentIndex());
				startIntent.putExtra(
						"com.LanmeVel.extra.PLAYER_TYPE",
						3);
				startService(startIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (R.id.pause == viewId) {
			if (null != audioService) {
				final Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (R.id.stop == viewId) {
			if (null != audioService) {
				final Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (R.id.prev == viewId) {
			if (isPlaylistActive()) {
				final Intent prevIntent = new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
				startService(prevIntent);
			} else if (null != playlist) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (R.id.next == viewId) {
			if (isPlaylistActive()) {
				final Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(nextIntent);
			} else if (null != playlist) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (R.id.indicator_shuffle == viewId) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
			// between the two, with a toast for each change.
			final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
			if (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (R.id.indicator_repeat == viewId) {
			// Reads the repeat mode from the local list, else the service's list, else OFF, then
			// steps it through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
			final Playlist.RepeatMode repeatMode = null != playlist ? playlist.repeatMode
					: null != audioService && null != audioService.getPlaylist() ? audioService.getPlaylist().repeatMode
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
			default:
				break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (0 > position) {
			return;
		}

		// Play selected track
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local index first, then reads the item from the adapter rather than the playlist;
	 * without an adapter or item nothing is sent. The service gets this list, auto-play off and
	 * the position as TRACK_INDEX. If the service is not bound, the same intent is used to bind
	 * and onServiceConnected syncs the controls; otherwise they are synced here.
	 */
	private void playTrack(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (null == adapter) ? null : (AudioItem)adapter.getItem(position);
		if (null == item) {
			return;
		}
		if (null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent startIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			startIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Clearing it makes the following syncPlayerUi, which writes the title only while this
			// is null, show the service's current title.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Builds the long-press menu. Each entry uses the list position as its item id and a group id
	 * that onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share. A missing list or invalid position adds nothing, and the ringtone entry also needs a
	 * device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (null == playlist) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		final AudioItem item = playlist.getItem(position);
		if (null != item) {
			menu.setHeaderTitle(item.title);
			menu.add(
				6, // groupId,
				position, // itemId,
				0, // order,
				R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if ((showRingtoneOption) && isPhoneCapable()) {
			menu.add(
				1, // groupId,
				position, // itemId,
				0, // order,
				R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(
				2, // groupId,
				position, // itemId,
				0, // order,
				R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(
				3, // groupId,
				position, // itemId,
				0, // order,
				R.string.audio_context_menu_alarm_sound);
		}
		if (showShareContext) {
			menu.add(
				4, // groupId,
				position, // itemId,
				0, // order,
				R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the list position and the group id picks the action; an item id of -1
	 * goes straight to the superclass. Groups 1 to 3 map to ringtone types 1, 2 and 4 further down
	 * the permission chain, and groups 11 to 19 cover download, cache and play-state actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (-1 == position) {
			return super.onContextItemSelected(item);
		}

		boolean handled = true;

		switch (item.getGroupId()) {
		case 1: { // Ringtone
			if (!showRingtoneOption) {
				break;
			}
			// The settings-write check comes first; only when it holds does the storage step run.
			// Otherwise a dialog leads to the system settings screen and onActivityResult resumes
			// the chain with the stored request.
			if (canWriteSettings()) {
				requestRingtonePermission(1, position);
			} else {
				requestWriteSettingsPermission(1, position);
			}
		} break;

		case 2: { // Notification
			if (!showNotificationOption) {
				break;
			}
			if (canWriteSettings()) {
				requestRingtonePermission(2, position);
			} else {
				requestWriteSettingsPermission(2, position);
			}
		} break;

		case 3: { // Alarm
			if (!showAlarmOption) {
				break;
			}
			if (canWriteSettings()) {
				requestRingtonePermission(3, position);
			} else {
				requestWriteSettingsPermission(3, position);
			}
		} break;

		case 4: { // Share
			if (!showShareContext) {
				break;
			}

			String subject = "";
			Intent shareIntent = null;
			if (null != playlist) {
				final AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem) {
					// Text that we'll be sharing
					subject = buildNowPlayingText(audioItem);
					// An empty result from buildNowPlayingText falls back to listening_to with the
					// station name.
					if (0 == subject.length()) {
						subject = getString(
								R.string.listening_to,
								AppUtils.getStationName(this, appIndex));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT,	subject);
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
					.show();
			}
			if (null != shareIntent) {
				startActivity(shareIntent);
			}
		} break;

		case 6: { // Track Info
			if (null == playlist) {
				break;
			}
			final AudioItem audioItem = playlist.getItem(position);
			if (null != audioItem) {
				// onPrepareDialog for the wait dialog reads pendingInfoItem to start the lookup,
				// so it must be set before showDialog(3).
				pendingInfoItem = audioItem;
				showDialog(3);
			}
		} break;

		case 11: { // Download / play
			if (null == playlist) {
				break;
			}
			final AudioItem audioItem = playlist.getItem(position);
			// Items that are live or not downloadable are skipped, since only downloadable
			// non-live files go to the cache service.
			if ((null == audioItem) || !audioItem.isDownloadable() ||
					audioItem.type.isLive()) {
				break;
			}
			final String from = audioItem.uri;

			// Add a request code so we'll get an available
			// PendingIntent, even if it represents the same intent
			// used for the last item clicked.
			final int requestCode = RequestCodes.next();

			// autoPlay is the PLAY request fired through playWhenReady: it carries the track
			// index, player type, playlist id, manager prefix and title, plus a PendingIntent for
			// the LOAD request on the playlist file.
			final Playlist player = playlist;
			final String path = audioItem.title;
			final Intent autoPlay = new Intent(
				"com.LanmeVel.audio.action.PLAY",
				null,
				this,
				AudioService.class);
			autoPlay.putExtra("com.LanmeVel.extra.TRACK_INDEX", position);
			autoPlay.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
			if (null != player) {
				autoPlay.putExtra("com.LanmeVel.extra.PLAYLIST_ID", player.id);
			}
			autoPlay.putExtra(
				"com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX",
				Radio178975_PlaylistManager.getPrefix());
			if ((null != path) && !path.isEmpty()) {
				autoPlay.putExtra("com.LanmeVel.extra.TITLE", path);
			}

			// This is a PendingIntent that the AudioService can use
			// to load its playlist.
			final Intent load = Radio178975_PlaylistManager.createLoadIntent(
					this,
					"Radio178975_playlist.json");
			// This PendingIntent gets its own RequestCodes.next() value rather than requestCode.
			autoPlay.putExtra(
				"com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(
					this,
					RequestCodes.next(),
					load,
					0)); // flags

			// This is the PendingIntent for AudioCacheService to use
			// when it has finished downloading the file.
			final PendingIntent playWhenReady = PendingIntent.getService(
				this,
				requestCode,
				autoPlay,
				0); // flags

			if (null != playWhenReady) {
				// With a bound cache service the download is requested directly; otherwise a
				// DOWNLOAD intent carrying the same uri, autoplay flag and PendingIntent starts
				// AudioCacheService.
				if (null != audioCacheService) {
					audioCacheService.download(from, false, true, playWhenReady);
				} else {
					final Intent downloadIntent = new Intent(
							"com.LanmeVel.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", from);
					downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", playWhenReady);
					startService(downloadIntent);
				}

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} else {
				Toast.makeText(
						this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG)
					.show();
			}
		} break;

		case 12: { // Download
			if (null == playlist) {
				break;
			}
			final AudioItem audioItem = playlist.getItem(position);
			if ((null == audioItem) ||
					!audioItem.isDownloadable() ||
					audioItem.type.isLive()) {
				break;
			}
			final String from = audioItem.uri;
			// Plain download: same routing as above but with autoplay false and no PendingIntent.
			if (null != audioCacheService) {
				audioCacheService.downloadFile(from);
			} else {
				final Intent downloadIntent = new Intent(
						"com.LanmeVel.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", from);
				downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
		} break;

		case 13: { // Cancel download
			// Cancelling needs the bound cache service; there is no intent path for it.
			if ((null == playlist) || (null == audioCacheService)) {
				break;
			}
			final AudioItem audioItem = playlist.getItem(position);
			if (null == audioItem) {
				break;
			}
			audioCacheService.cancelDownload(audioItem.uri);
		} break;

		// Both group 14 and 15 start the chosen row through playTrack.
		case 14:
		case 15: // Play
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case 16: { // Pause
			if (null == audioService) {
				break;
			}
			// Pause and stop act only when the chosen row is the current track of the list the
			// service is playing; any other row is ignored.
			final boolean isActive =
				(null != playlist) &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(position);
			if (!isActive) {
				break;
			}
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent pauseIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
			startService(pauseIntent);
		} break;

		case 17: { // Stop
			if (null == audioService) {
				break;
			}
			final boolean isActive =
				(null != playlist) &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(position);
			if (!isActive) {
				break;
			}
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
			startService(stopIntent);
		} break;

		case 18: { // Reset
			if (null == audioService) {
				break;
			}
			// Reset sets the item's saved progress to 0 in the cache service; if the row is the
			// active track, playback is stopped first. Rows are redrawn only when something was
			// changed.
			boolean updateViews = false;
			if (null != playlist) {
				final boolean isActive =
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position);
				if (isActive) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stop();
					if (null != audioCacheService) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					updateViews = true;
				} else if (null != audioCacheService) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					updateViews = true;
				}
				if (updateViews) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} break;

		case 19: { // Remove cached file
			if (null == playlist) {
				break;
			}
			final AudioItem audioItem = playlist.getItem(position);
			if (null == audioItem) {
				break;
			}
			if (null != audioCacheService) {
				audioCacheService.deleteCache(audioItem.uri);
			} else {
				final Intent removeCacheIntent = new Intent(
						"com.LanmeVel.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
				removeCacheIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
				startService(removeCacheIntent);
			}
		} break;

		// Only unknown group ids reach the superclass; a known case whose switch is off or whose
		// data is missing still counts as handled.
		default: {
			handled = false;
		} break;
		}

		if (!handled) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Asks the playlist manager to expand the bundled playlist and
	 * shows the refresh indicator in the app bar.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
			"com.LanmeVel.Radio178975.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio178975_PlaylistManager.class);
		// The list built here only has its id, source, modes and owner set. It is stored with
		// setLastPlaylist before the EXPAND request starts, and the PLAYLIST_EXPANDED branch of
		// PlaylistManagerReceiver later reads getLastPlaylist; the refresh spinner runs until that
		// broadcast or an ERROR_EXPANDING status.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio178975/radio_playlist_14";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio178975_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178975_track_files);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178975_track_titles);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178975_track_descriptions);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178975_track_types);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178975_playlist.json");
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIndicator();
	}

	/**
	 * Storage step of setting a sound. It records the request, then asks for
	 * WRITE_EXTERNAL_STORAGE when missing, first showing a rationale dialog if the platform
	 * suggests one; the answer arrives in onRequestPermissionsResult under the same request code.
	 * With the permission held it calls setAsRingtone at once, mapping codes 1, 2, 3 to types 1,
	 * 2, 4, and clears the pending pair, which stays set only while a prompt or dialog is
	 * outstanding.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		final String wantPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, wantPermission)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, wantPermission)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int choice) {
							switch (choice) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio178975.this,
									new String[]{wantPermission},
									pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{wantPermission},
					requestCode);
				return;
			}
		}

		switch (requestCode) {
		case 1: // Ringtone
			setAsRingtone(position, 1);
			break;

		case 2: // Notification
			setAsRingtone(position, 2);
			break;

		case 3: // Alarm
			setAsRingtone(position, 4);
			break;

		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Settings step: shows a dialog whose OK button opens the system MANAGE_WRITE_SETTINGS screen
	 * for this package with request code 50; onActivityResult looks for that code to continue.
	 * Cancel, the negative button or dismissal drop the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int choice) {
					switch (choice) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Open the system screen where the user can grant the permission
						final Intent intent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.LanmeVel"));
						startActivityForResult(
								intent,
								50);
					} break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}
	/**
	 * Both buttons share one listener, which tells them apart by the choice argument; dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * The platform callback carries only the request code, so the position comes from
	 * pendingRingtoneType. An empty grantResults, as on an interrupted prompt, counts as a
	 * refusal. The pending pair is cleared for every code, including those passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: // Ringtone
			if ((grantResults.length > 0) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
				// Permission granted!
				setAsRingtone(pendingRingtoneType, 1);
			}
			break;

		case 2: // Notification
			if ((grantResults.length > 0) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
				// Permission granted!
				setAsRingtone(pendingRingtoneType, 2);
			}
			break;

		case 3: // Alarm
			if ((grantResults.length > 0) && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
				// Permission granted!
				setAsRingtone(pendingRingtoneType, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Code 50 is the one used when opening the settings screen. If the permission is now held and
	 * a request is still pending, the chain continues with the storage step; otherwise the request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (50 == requestCode) {
			if (canWriteSettings()) {
				if ((-1 != pendingRequestCode) && (-1 != pendingRingtoneType)) {
					requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Sound files need external storage; only the MEDIA_MOUNTED state counts, so a read-only mount
	 * is refused.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE marks the device
	 * as unable to use a ringtone.
	 */
	private boolean isPhoneCapable() {
		boolean isPhoneCapable = true;
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tm) {
			if (TelephonyManager.PHONE_TYPE_NONE == tm.getPhoneType()) {
				isPhoneCapable = false;
			}
		}
		return isPhoneCapable;
	}

	/**
	 * Last step of setting a sound. It refuses, with a toast naming the sound type, when external
	 * storage is not mounted, when the item is a live stream, and for type 1 on devices without
	 * telephony. Otherwise the item, the playlist folder and the type go to SetRingtoneService.
	 * reqType must be 1, 2 or 4 because getRingtoneTypeName throws for any other value.
	 */
	private void setAsRingtone(int position, int reqType) {
		if (!isExternalStorageMounted()) {
			String message = getString(
				R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(reqType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (null != playlist) {
			final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (null != item) {
				if (item.type.isLive()) {
					String message = getString(
						R.string.unable_to_set_live_stream,
						getRingtoneTypeName(reqType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneCapable() && (1 == reqType)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Let the ringtone service handle the selected file.
				final Intent setRingtoneIntent =
					new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra(
						"com.LanmeVel.SetRingtoneService.AUDIO_ITEM",
						item);
				setRingtoneIntent.putExtra(
						"com.LanmeVel.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				setRingtoneIntent.putExtra(
						"com.LanmeVel.SetRingtoneService.RINGTONE_TYPE",
						reqType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 0xFFFFFFFF, which onCreate passes, makes the accent come from the toolbar theme's text
	 * color, leaving it unchanged when no toolbar theme resolves; any other value becomes the
	 * accent directly. The dark accent starts equal to the accent and is replaced by
	 * ThemeUtils.getSecondaryColor when a theme exists. Icons are tinted with SRC_IN, which keeps
	 * each icon's shape and replaces its color.
	 */
	private void applyToolbarColor(int color) {
		if (0xFFFFFFFF == color) {
			final int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (0 != toolbarStyle) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		accentDarkColor = accentColor;

		final int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (0 != toolbarStyle) {
			accentDarkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), accentColor);
		}

		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (null != playButton) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (null != pauseButton) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleText = (TextView)findViewById(R.id.track_title);
		if (null != titleText) {
			titleText.setTextColor(accentColor);
		}

		final TextView curTimeText = (TextView)findViewById(R.id.time_current);
		if (null != curTimeText) {
			curTimeText.setTextColor(accentColor);
		}

		final ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (null != stopButton) {
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Maps 1, 2 and 4 to their string resources and throws IllegalArgumentException for anything
	 * else; the default label is written first, but Java still matches the explicit cases before
	 * falling to it.
	 */
	private String getRingtoneTypeName(int reqType) {
		final int typeNameId;
		switch (reqType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + reqType);
		case 1:
			typeNameId = R.string.ringtone;
			break;
		case 2:
			typeNameId = R.string.notification_sound;
			break;
		case 4:
			typeNameId = R.string.alarm_sound;
			break;
		}
		return getString(typeNameId);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track
	 * when the service still plays from the same list.
	 */
	private void syncActivePlaylist(Playlist newPlaylist) {
		if ((null != audioService) && (null != newPlaylist)) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (null != oldPlaylist) {
				// When the service already holds this very object nothing needs carrying over;
				// when it holds a different object for another list the method returns without
				// giving the service the new list.
				if (oldPlaylist != playlist) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Use the track that is currently playing to
					// sync the new playlist object.
					int trackIndex = oldPlaylist.getCurrentIndex();
					// The old list's index is trusted only when it points at the item the service
					// is playing; otherwise the new list is searched with indexOf on that item,
					// then by uri. Example: the service plays uri U and the new list has U at
					// position 5, so the new current index becomes 5.
					if ((-1 == trackIndex) || (null == oldPlaylist.getItem(trackIndex)) || !oldPlaylist.getItem(trackIndex).isSameAs(
							audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (-1 == trackIndex) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes on the service's playback state whenever the service had any
				// list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED both take getLastPlaylist() as the
	 * local list, reapply the current repeat and shuffle modes, sync it into the service and
	 * rebuild the adapter; only LOADED also saves it and refreshes the player controls. NOT_LOADED
	 * starts an expansion, and EXPANDED or an ERROR_EXPANDING status stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local one; it is also true when the service has no list.
				final boolean isSameList = ((null != audioService) && (null == audioService.getPlaylist())) ||
					((null != audioService) && audioService.getPlaylist().isSameAs(playlist));
				// getPlaylistShuffleMode reads the current local list, so it runs before playlist
				// is reassigned to keep the mode the user had.
				final Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				final Playlist thisPlaylist = Radio178975_PlaylistManager.getLastPlaylist();
				if (null != thisPlaylist) {
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncActivePlaylist(playlist);
					refreshTrackList();
					savePlaylist();
					if (isSameList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeTextEnabled();
					syncPlayerUi();
					// A paused active track restarts the blinking time text after the controls are
					// redrawn.
					if ((null != audioService) && isPlaylistActive() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
					isCacheEnabled();
				}
			} else if ("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean haveActiveMedia = (null != audioService) && (null == audioService.getPlaylist()) ||
						((null != audioService) && audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				final Playlist thisPlaylist = Radio178975_PlaylistManager.getLastPlaylist();
				if (null != thisPlaylist) {
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncActivePlaylist(playlist);
					refreshTrackList();
					if (haveActiveMedia) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}

				// Stop the refresh progress action-bar indicator.
				hideRefreshIndicator();
			} else if ("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.LanmeVel.Radio178975.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed with PlaylistStatus.valueOf, so it must be an exact
				// constant name.
				final String statusText = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
				if (null != statusText) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status) {
					case ERROR_EXPANDING:
						hideRefreshIndicator();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.LanmeVel.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.LanmeVel.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Reacts to audio service broadcasts only while the service plays this activity's list;
	 * broadcasts concerning another list are dropped before the action is examined.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.LanmeVel.extra.STATE");
				intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);
				// STATE is parsed with PlaybackState.valueOf, so it must name a constant.
				// Preparing shows the upcoming title, the pause button and a zeroed position.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
				case Preparing:
					if (null != audioService) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					// Update the play-pause button views
					updatePlayPauseButtons(true);

					stopTimeBlink();

					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();

					// Update the play-pause button views
					updatePlayPauseButtons(false);

					stopTimeBlink();

					// On stop the title is blanked only when some status text is stored and it is
					// not the no_track message.
					if ((null != statusText) &&
							!statusText.equals(
								getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing goes through syncPlayerUi, which also restarts the once-a-second
				// progress loop.
				case Playing:
					isSeekBarEnabled();
					isTimeTextEnabled();

					// Sync the player position and track time
					syncPlayerUi();

					// Update the play-pause button views
					updatePlayPauseButtons(true);

					stopTimeBlink();
					break;

				case Paused:
					// Update the play-pause button views
					updatePlayPauseButtons(false);

					startTimeBlink();
					break;

				default:
					break;
				}

				// Every STATE_CHANGED broadcast for the active list ends by redrawing the rows so
				// they reflect the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					final int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					isTimeTextEnabled();
					final int seekPosition = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a non-empty text becomes empty when the
				// service is stopped and a status other than no_track is shown.
				if ((null != text) && (0 != text.length())) {
					if ((null != audioService) &&
							(AudioService.PlaybackState.Stopped == audioService.getState()) &&
							(null != statusText) &&
							!statusText.equals(
								getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.LanmeVel.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Binding callback: takes the service from ServiceBinder's reference, marks it bound and syncs
	 * the controls. It then reconciles lists: a missing or empty service list is replaced by this
	 * one, while a matching one replaces the local object so both share one instance, with the
	 * adapter pointed at it. Finally it uses up a pending auto-play request.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Get the service instance from the binder.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			isTimeTextEnabled();

			// Sync the player position and track time
			syncPlayerUi();

			// Check playback state
			if ((null != audioService) && isPlaylistActive()) {
				final boolean isPaused =
					(audioService.getState() == AudioService.PlaybackState.Paused);
				if (isPaused) {
					startTimeBlink();
				}
			}

			if ((null != playlist) && (null != audioService)) {
				final Playlist activePlaylist = audioService.getPlaylist();
				if ((null == activePlaylist) || (0 == activePlaylist.size())) {
					// Use currently selected playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				} else if (playlist.isSameAs(activePlaylist)) {
					playlist = activePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();

					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(activePlaylist);
					}
				}
				isCacheEnabled();

				// Idle means stopped, or paused on a different list. Example: paused on another
				// station's list, so auto-play starts; paused on this list, so the paused track is
				// left alone and the request is still cleared.
				final boolean idle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to the shared cache file first and then loads this
	 * activity's own cache file, in that order; disconnecting also drops backgroundTask.
	 */
	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Get the service instance from the binder.
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadCache("Radio178975_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			backgroundTask = null;
			isCacheEnabled();
		}
	};

	// Fixed feature switches of this activity.
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeTextEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * False without a bound cache service or a non-empty file name; otherwise checks the file on
	 * disk at the service's cache path. CacheSyncTask calls it from its background thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return (null != audioCacheService) &&
				(null != fileName) &&
				(fileName.length() > 0) &&
				new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private void startTimeBlink() {
		if (null != progressBlinker) {
			progressBlinker.start();
		}
	}

	/**
	 * Sets the text back to visible after stopping, since the blinker may stop on a hidden tick;
	 * does nothing until the time view has been looked up.
	 */
	private void stopTimeBlink() {
		if ((null != progressBlinker) && (null != currentTimeView)) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then zeroes bar and time text.
	 */
	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * True only with a bound service whose list isSameAs the local one; prev, next, receiver
	 * updates and UI sync all depend on it.
	 */
	private boolean isPlaylistActive() {
		return (null != audioService) &&
				(null != playlist) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Pulls the current state from the service into the controls, only for the active list. The
	 * title is written only while trackTitleView is null, which playTrack and onStop arrange. The
	 * progress runnable is removed before posting so repeated syncs keep a single once-a-second
	 * loop.
	 */
	private void syncPlayerUi() {
		if ((null != audioService) && isPlaylistActive()) {
			// Update track title
			if (audioService.hasTrack()) {
				if (null == trackTitleView) {
					setTrackTitle(audioService.getCurrentTitle());
				}

				// Set the time text
				final int seekPosition = audioService.getPosition();
				final String seekText =
						(-1 != seekPosition)
					?
						TimeFormatter.format(seekPosition)
					:
						"0:00";
				setTimeText(seekText);
				if (audioService.isPlaying() && (null != currentTimeView)) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L); // 1 second
				}

			} else {
				setTimeText("0:00");
			}

			// Update the play-pause button views
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Play is hidden and pause shown only for a playing state on the active list; in every
		// other case the reverse.
		final boolean isActive = isPlaying && isPlaylistActive();
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds; callers
	 * pass 86,400,000 (24 * 60 * 60 * 1000, one day) or 0. PlaylistManagerReceiver handles the
	 * LOADED and NOT_LOADED replies, the latter by expanding.
	 */
	private void startPlaylistLoad(long maxAge) {
		final Intent intent = new Intent(
			"com.LanmeVel.Radio178975.PlaylistManager.action.LOAD",
			null,
			this,
			Radio178975_PlaylistManager.class);
		intent.putExtra(
			"com.LanmeVel.PlaylistManager.extra.FILENAME",
			"Radio178975_playlist.json");
		intent.putExtra(
			"com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the player controls into the stub, wires the buttons and list, restores saved
	 * fields and records an auto-play request. If the manager is idle, an expandable list is
	 * loaded asynchronously and a fixed one is built from the resource arrays at once; if the
	 * manager is already loading, only the flags and spinner are restored and the broadcast
	 * delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize the local broadcast manager, to get audio service messages.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio178975_activity_title);

		final ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
		if (null != playerStub) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout with its own id instead of assigning a new one.
			playerStub.setInflatedId(View.NO_ID);
			if (null == playerStub.inflate()) {
				playerStub.setVisibility(View.GONE);
			}
		}
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}
		// Create the track list view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the app index.
		if (-1 == appIndex) {
			appIndex = AppUtils.getStationNameRes(this);
		}

		// Restore the saved instance state.
		boolean fetchTrackInfo = false;
		// Reads back what onSaveInstanceState wrote; the key strings here and there must match
		// exactly.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			fetchTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingInfoItem) {
				fetchTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingRingtoneType = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}

		// The Intent may specify a track to be auto-started after the
		// playlist has been selected.
		boolean fromNotification = false;
		final Intent activityIntent = getIntent();
		if (null != activityIntent) {
			// The AutoPlayTrack extra is honoured only on a fresh start, so recreation does not
			// replay it.
			autoPlayTrack = (null == savedInstanceState)
				? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification =
				activityIntent.getBooleanExtra("fromNotification", false);
		}
		// A fresh start that did not come from the notification asks for track 0 once list and
		// service are ready; a set autoPlayTrack still takes precedence.
		if ((null == savedInstanceState) && !fromNotification) {
			// Auto-play the first item in the playlist, once the playlist is ready.
			autoPlayPending = true;
		}

		// Load the selected playlist.
		if (!Radio178975_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Radio178975_track_types,
				R.array.Radio178975_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // Always show the refresh action
				// The saved list is reused when under a day old (86,400,000 ms); 0 forces a reload
				// when the info dialog was open or its lookup was pending.
				final long maxAge = (!showingTrackInfo && !fetchTrackInfo)
						? 24 * 60 * 60 * 1000 // 1 day (time is in milliseconds)
						: 0; // Do it now
				startPlaylistLoad(maxAge);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio178975/radio_playlist_14";
				final Playlist.PlaylistBuilder resourceBuilder = builder
					.withResources(
						this,
						R.array.Radio178975_track_files,
						R.array.Radio178975_track_titles,
						R.array.Radio178975_track_descriptions,
						R.array.Radio178975_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio178975_track_types,
						R.array.Radio178975_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio178975_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}

		// Starts with theme-derived colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColor(0xFFFFFFFF);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio178975_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A color of 0xFFFFFFFF leaves the control strip background and toolbarColor unchanged, but
	 * the accent is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (0xFFFFFFFF != color) {
			toolbarColor = color;

			final LinearLayout modal = (LinearLayout)findViewById(R.id.music_controls);
			if (null != modal) {
				modal.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Share is kept as an always-visible action when enabled and removed otherwise; refresh is
	 * kept only when needRefreshAction is set, and a spinner requested before the item existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle items leave handled false, so they also reach the superclass; repeat items count as
	 * handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshTrackList can restore it
			// when the expanded list arrives.
			saveListScroll();
			// Expand the playlist to include the latest tracks.
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			if (null != audioService) {
				final Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.share:
			// Uses the service's current title, plus the uri for remote items; without a service
			// track it uses the local current item; if that yields no text it falls back to
			// listening_to with the station name.
			String subject = "";
			if ((null != audioService) && audioService.hasTrack()) {
				final String trackTitle = audioService.getCurrentTitle();
				if ((null != trackTitle) &&
						(0 != trackTitle.length()) &&
						!trackTitle.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to, trackTitle);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if ((null != currentItem) && currentItem.isRemote()) {
					if (0 < subject.length()) {
						subject += " ";
					}
					subject += currentItem.uri;
				}
			} else if (null != playlist) {
				if (playlist.getCurrentIndex() != -1) {
					// Text that we'll be sharing
					subject = buildNowPlayingText(
						playlist.getCurrentItem());
				}
			}
			if (0 == subject.length()) {
				subject =
					getString(
						R.string.listening_to,
						AppUtils.getStationName(
							this,
							appIndex));
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
			startActivity(shareIntent);
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", with the URL appended
	 * if shareable. With no title, only the URL is used. An empty body gives an empty result
	 * instead of going through listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String body = "";
		if (null != audioItem) {
			if ((null != audioItem.title) &&
					(0 < audioItem.title.length())) {
				body = audioItem.title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (null != artist) && (0 < artist.length());
				final boolean hasAlbum = (null != album) && (0 < album.length());
				final boolean hasYear = (null != year) && (0 < year.length());
				// Parts join with ", " in the fixed order artist, album, year, so album "B" and
				// year "Y" without an artist give "T (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					body += " (";
					if (hasArtist) {
						body += artist;
						if (hasAlbum) {
							body += ", " + album;
						}
						if (hasYear) {
							body += ", " + year;
						}
					} else if (hasAlbum) {
						body += album;
						if (hasYear) {
							body += ", " + year;
						}
					} else if (hasYear) {
						body += year;
					}
					body += ")";
				}
				if (audioItem.isRemote()) {
					if (0 < body.length()) {
						body += " ";
					}
					body += audioItem.uri;
				}
			} else if ((null != audioItem.uri) &&
					(0 < audioItem.uri.length())) {
				body = audioItem.uri;
			}
		}

		// An empty body yields an empty string rather than a listening_to sentence, so callers can
		// pick their own fallback.
		return (0 < body.length()) ? getString(R.string.listening_to, body) : "";
	}

	/**
	 * Applies the mode to both the local and the service list, since they may be separate objects,
	 * and stores it under PLAYLIST_MODE; a toast appears only for a non-empty message, so menu
	 * selections passing null stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
			if (null != playlist) {
				playlist.shuffleMode = shuffleMode;
			}
			final Playlist activePlaylist = (null != audioService) ? audioService.getPlaylist() : null;
			if (null != activePlaylist) {
				activePlaylist.shuffleMode = shuffleMode;
			}
			final SharedPreferences prefs = getPrefs();
			if (null != prefs) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putString("PLAYLIST_MODE", shuffleMode.name());
					editor.commit();
				}
			}

			// Display mode change toast.
			if ((null != message) && (message.length() > 0)) {
				showToast(message);
			}
	}
	/**
	 * Sets repeat through the service's setter and directly on the local list, storing it under
	 * REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
			if (null != audioService) {
				audioService.setRepeatMode(repeatMode);
			}
			if (null != playlist) {
				playlist.repeatMode = repeatMode;
			}
			final SharedPreferences prefs = getPrefs();
			if (null != prefs) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putString("REPEAT_MODE", repeatMode.name());
					editor.commit();
				}
			}

			// Display mode change toast.
			if ((null != message) && (message.length() > 0)) {
				showToast(message);
			}
	}
	/**
	 * Local list first, then the service, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Empty or null text shows nothing; otherwise the single cached toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String text) {
			if ((null == text) || (0 == text.length())) {
				return;
			}

			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(text);
				toast.show();
			}
	}

	/**
	 * Stores the text in statusText even when the view cannot be found, so it still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Caches the time view on first use; onStop keeps it, unlike the title view and seek bar.
	 */
	private void setTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Shared preferences file used by both mode setters; per-activity preferences are separate and
	 * hold the scroll state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.LanmeVel.AudioActivity",
				Context.MODE_PRIVATE);
	}
	/**
	 * Reads the row saved by saveListScroll, defaulting to 0, and scrolls the list there.
	 */
	private void restoreListScroll() {
		final SharedPreferences perActivity = getPreferences(Context.MODE_PRIVATE);
		if (null == perActivity) {
			return;
		}
		final int position = perActivity.getInt("listIndex", 0);
		if (null != layoutManager) {
			layoutManager.scrollToPosition(position);
		}
	}
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the local
	 * list's playback state and current index.
	 */
	private void saveListScroll() {
		if (null == layoutManager) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (-1 == index) {
			index = 0;
		}
		final SharedPreferences perActivity = getPreferences(Context.MODE_PRIVATE);
		if (null != perActivity) {
			final SharedPreferences.Editor editor = perActivity.edit();
			if (null != editor) {
				editor.putInt("listIndex", index);
				if (null != playlist) {
					editor.putString(
							"playerState",
							playlist.playbackState.name());
					editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * If the menu item does not exist yet, refreshPending stays true and onCreateOptionsMenu shows
	 * the spinner once it does.
	 */
	private void showRefreshIndicator() {
		refreshPending = true;
		if (null != refreshMenuItem) {
			refreshMenuItem.expandActionView();
			refreshPending = false;
		}
	}

	/**
	 * Clears refreshPending even without a menu item, so a spinner requested earlier is not shown
	 * later.
	 */
	private void hideRefreshIndicator() {
		// Stop the refresh progress action-bar indicator.
		if (null != refreshMenuItem) {
			refreshMenuItem.collapseActionView();
		}
		refreshPending = false;
	}

	/**
	 * The list to write is passed through setLastPlaylist before the SAVE request starts, so it
	 * must be stored first.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
			"com.LanmeVel.Radio178975.PlaylistManager.action.SAVE",
			null,
			this,
			Radio178975_PlaylistManager.class);

		intent.putExtra(
			"com.LanmeVel.PlaylistManager.extra.FILENAME",
			"Radio178975_playlist.json");
		Radio178975_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then restores the saved
	 * scroll and uses up any auto-play request if the service is bound.
	 */
	private void refreshTrackList() {
		if (null == recyclerView) {
			return;
		}
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio178975));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		// If the playlist and service are both available, then auto play
		// the requested item.
		if (null != playlist) {
			if (null != audioService) {
				// Autoplay fires only if the service is idle, or paused on another list. Either
				// way the request is used up, so onServiceConnected will not replay it.
				if (autoPlayTrack >= 0) {
					final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
					// The idle test here uses hasTrack, while onServiceConnected uses isStopped;
					// otherwise both treat pause on another list as idle.
					if (!audioService.hasTrack() || (audioService.isPaused() && !isSameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
					if (!audioService.hasTrack() || (audioService.isPaused() && !isSameList)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Bind and receivers are set up here and torn down in onStop, so they exist only while the
	 * activity is started.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the player type setting.
		playerType = PodcastPreferences.getPlayerType(this);

		// Service binding provides a 2-way comm channel to the playback service.
		final boolean handleServices = !serviceBound && !serviceBinding;
		if (handleServices) {
			serviceBinding = true;
			final Intent intent = new Intent(
				"com.LanmeVel.audio.action.START",
				null,
				this,
				AudioService.class);
			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings
			// it up.
			intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// These receivers provide communication channels from the
		// playback service, the ringtone service, and the playlist manager.
		if (null == audioServiceReceiver) {
			final IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(
					audioServiceReceiver,
					filter);
			}
		}

		if (null == setRingtoneReceiver) {
			final IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(
					setRingtoneReceiver,
					filter);
			}
		}

		if (null == playlistManagerReceiver) {
			final IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeVel.Radio178975.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver,
					filter);
			}
		}

		// Set the player controls to the current state.
		syncPlayerUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saving the scroll here keeps it current when the user leaves without a refresh.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels cache syncing, unbinds if
	 * a bind was made or in flight, unregisters the receivers, stops blinking and progress posts,
	 * and drops cached views so they are found again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio178975_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Clean up all receivers that provide communication
		// channels from the playback service, ringtone service,
		// and playlist manager.
		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// stop blinker if running; it restarts when the service reconnects in a paused state
		if (null != progressBlinker) {
			progressBlinker.stop();
			if (null != currentTimeView) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		if (null != currentTimeView) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (null != seekBar) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clearing trackTitleView also makes the next syncPlayerUi write the title again.
		trackTitleView = null;
		seekBar = null;

		// Stop the refresh progress action-bar indicator.
		hideRefreshIndicator();
	}

	/**
	 * Cancels a running info lookup; audioService is dropped here rather than in onStop, so the
	 * reference spans stop and restart.
	 */
	@Override
	public void onDestroy() {
		if (null != infoTask) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For expandable lists, a manager status of EXPANDED triggers a new expansion and SAVED a
	 * reload of the file if it is older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();

			final PlaylistStatus playlistStatus = Radio178975_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Expand the playlist to include the latest tracks.
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate wait dialog; both are refreshed by
	 * onPrepareDialog whenever shown. Cancelling the wait dialog stops the lookup and removes the
	 * dialog so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			return dialog;
		}

		case 3: {
			final ProgressDialog waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (null != infoTask) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return waitDialog;
		}

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Fills the view only while showingTrackInfo is set; each section (artist, album,
			// year, stream stats, description) is hidden with its heading and line when its text
			// is empty.
			if (!showingTrackInfo || (null == trackInfoView)) {
				break;
			}

			// Update the title
			final TextView titleText =
					(TextView)trackInfoView.findViewById(R.id.title_text);
			if (null != titleText) {
				titleText.setText(
						((null != trackInfoTitle) && (trackInfoTitle.length() > 0))
					?
						trackInfoTitle
					:
						getString(R.string.track_has_no_title));
			}

			// Update the artist
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText =
					(TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
				if (null != artistHeading) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (null != artistLine) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (null != artistText) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != artistHeading) {
					artistHeading.setVisibility(View.GONE);
				}
				if (null != artistLine) {
					artistLine.setVisibility(View.GONE);
				}
				if (null != artistText) {
					artistText.setVisibility(View.GONE);
				}
			}

			// Update the album
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			final TextView albumText =
					(TextView)trackInfoView.findViewById(R.id.album_text);
			if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
				if (null != albumHeading) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (null != albumLine) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (null != albumText) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != albumHeading) {
					albumHeading.setVisibility(View.GONE);
				}
				if (null != albumLine) {
					albumLine.setVisibility(View.GONE);
				}
				if (null != albumText) {
					albumText.setVisibility(View.GONE);
				}
			}

			// Update the year
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			final TextView yearText =
					(TextView)trackInfoView.findViewById(R.id.year_text);
			if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
				if (null != yearHeading) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (null != yearLine) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (null != yearText) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != yearHeading) {
					yearHeading.setVisibility(View.GONE);
				}
				if (null != yearLine) {
					yearLine.setVisibility(View.GONE);
				}
				if (null != yearText) {
					yearText.setVisibility(View.GONE);
				}
			}

			// Update the SHOUTcast metadata
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText =
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
				if (null != shoutcastHeading) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (null != shoutcastLine) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (null != shoutcastText) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (null != shoutcastHeading) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (null != shoutcastLine) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (null != shoutcastText) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			// Update the description
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText =
					(TextView)trackInfoView.findViewById(R.id.description_text);
			if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
				if (null != descriptionHeading) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (null != descriptionLine) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (null != descriptionText) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
						(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (null != scrollView) {
						// Scrolling is posted so it runs after the new description text has been
						// laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (null != descriptionHeading) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (null != descriptionLine) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (null != descriptionText) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} break;

		case 3: {
			// Preparing the wait dialog starts the lookup for pendingInfoItem. Without an item,
			// removal is posted to the handler instead of being done during preparation.
			final AudioItem item = pendingInfoItem;
			if (null == item) {
				if (null != mainHandler) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			// Is it a live stream?
			if (item.type.isLive()) {
				if (isNewBadHtml(item.uri)) {
					pendingInfoItem = item;
					final RemoteInfoTask task = new RemoteInfoTask(new Radio178975TrackInfoResultCallback(this, item));
					infoTask = task;
					task.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, ListenerStats.empty());
				}
				break;
			}

			pendingInfoItem = item;
			final TrackInfoTask.Listener listener = new Radio178975TrackInfoLoadCallback(this, item);

			// Load the track's metadata.
			if (item.isAsset()) {
				final AssetInfoTask task = new AssetInfoTask(listener);
				infoTask = task;
				try {
					final String trackPath = item.uri;
					final String folder = playlist.folder;
					final String openPath = ((null != folder) && !"".equals(folder))
						? (folder + "/" + trackPath)
						: trackPath;
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(openPath)});
				} catch (IOException ioe) {
					ioe.printStackTrace();
					infoTask = null;
					pendingInfoItem = null;

					if (null != mainHandler) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(
										Radio178975.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
									.show();
							}
						});
					}
				}
			} else {
				// Every other non-live item is read by StreamInfoTask from its uri.
				final StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
			}
		} break;

		default:
			break;
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String mp3) {
		return (null != mp3) && !mp3.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state, then on the main handler swaps the wait dialog for the info dialog,
	 * with the description scroll reset to the top.
	 */
	void showTrackInfo(
			final AudioItem item,
			final ListenerStats trackDetails) {
		infoTask = null;
		pendingInfoItem = null;

		if (null != mainHandler) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, trackDetails);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream stats, compared by reference against ListenerStats.empty(), the title gets
	 * the current song after a blank line, and the stats block lists status, current and unique,
	 * peak and max listeners and bitrate on separate lines; any non-zero online reads as online.
	 * Artist, album and year are cleared, so their sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats trackDetails) {
		if ((null != trackDetails) && (trackDetails != ListenerStats.empty())) {
			final String break_ = System.getProperty("line.separator");
			if (trackDetails.getSongTitle().length() > 0) {
				trackInfoTitle =
					item.title +
					break_ +
					break_ +
					trackDetails.getSongTitle();
			} else {
				trackInfoTitle =
					item.title;
			}
			// Any non-zero online is shown as online.
			trackInfoShoutcast =
				getString(
					(trackDetails.online != 0)
						? R.string.metadata_status_online
						: R.string.metadata_status_offline) +
				break_ +
				getString(
					R.string.metadata_current_listeners,
					trackDetails.currentListeners,
					trackDetails.uniqueListeners) +
				break_ +
				getString(
					R.string.metadata_peak_listeners,
					trackDetails.peakListeners) +
				break_ +
				getString(
					R.string.metadata_max_listeners,
					trackDetails.maxListeners) +
				break_ +
				getString(
					R.string.metadata_bitrate,
					trackDetails.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. The description scroll offset is
	 * written only while the info dialog is up; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Note the currently requested track metadata.
		if (null != pendingInfoItem) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Note if the track metadata dialog is being shown.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (null != trackInfoView)) {
			// Save the scroll position of the description.
			final View mdv = trackInfoView.findViewById(R.id.scrollview);
			if (null != mdv) {
				trackInfoScrollY = mdv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Save the current metadata values.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Note if the refresh action indicator is being shown.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Note if the playlist is expandable.
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putInt("PermissionRequestCode", pendingRequestCode);
		savedInstanceState.putInt("PendingRingtoneTrack", pendingRingtoneType);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static final String getAnalyticsEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Brings the cache state of every playlist item in line with the files
	 * on disk and the state of the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read without a null check in both callbacks, so it must be set before execute; the loop
		 * reads the activity's list and services from the background thread.
		 */
		Radio178975 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			final Playlist tracks = activity.playlist;
			boolean changed = false;
			if ((null != tracks) && (null != activity.audioCacheService)) {
				final boolean storageAvailable = NetworkState.isStorageAvailable();
				final boolean canDownload = NetworkState.isDownloadAllowed();
				// With a bound audio service every cached item is reconciled, and the current item
				// of the active list is marked PLAYING, STREAMING or PAUSED; when the current item
				// is neither playing nor paused its state is left as it was.
				if (null != activity.audioService) {
					final boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					final AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem audioItem = activity.playlist.getItem(index);
						if (null == audioItem) {
							continue;
						}
						final String url = audioItem.uri;
						final boolean isCurrent = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.containsItem(url)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A flagged item whose file is gone, or whose storage is unavailable,
							// is unflagged; an unflagged DOWNLOADED item is flagged when its file
							// exists and otherwise reset to NONE.
							if (cacheItem.flagged) {
								if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							final CacheItem.CacheState status = cacheItem.state;
							// QUEUED items start downloading when downloads are allowed; items
							// still marked PLAYING or STREAMING that are no longer the active
							// current track are set to STOPPED.
							if (canDownload && (status == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
									(!isActive || !isCurrent)) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						if (isActive && isCurrent) {
							final CacheItem.CacheState playStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playStatus = CacheItem.CacheState.STREAMING;
								} else {
									playStatus = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playStatus = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(url, playStatus);
							changed = true;
						}
					}
				} else {
					// Without an audio service only the file checks run, and unchanged items are
					// skipped with continue so they do not set changed.
					final int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem audioItem = activity.playlist.getItem(index);
						if (null == audioItem) {
							continue;
						}
						final String url = audioItem.uri;
						if (activity.audioCacheService.containsItem(url)) {
							final CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.flagged) {
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (null != activity.playlist) {
				final AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the task was not cancelled and some item changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (null != activity.recyclerView)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
