package com.LanmeVel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Activity that lists the radio playlist and drives AudioService through start-service intents. It
 * also reflects the service's broadcasts in its controls, track title and list rows. The playlist
 * comes from resources, or, when expandable, from a JSON file kept by
 * Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager. Track info is shown through the helpers
 * Shoutcastradio_1611567725_a2815c5b3e_TrackInfoResultCallback (listener stats),
 * Shoutcastradio_1611567725_a2815c5b3e_TrackInfoLoadCallback (file tags),
 * Shoutcastradio_1611567725_a2815c5b3e_ShowTrackInfoRunnable (no tags to read) and
 * Shoutcastradio_1611567725_a2815c5b3e_TrackInfoErrorRunnable (failure toast).
 */
public class Shoutcastradio_1611567725_a2815c5b3e extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Constants
	private static final int DIALOG_TRACK_LONG_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These action and broadcast names are built from the same prefix the playlist manager listens
	 * on.
	 */
	private static final String MANAGER_PREFIX = "com.LanmeVel.Shoutcastradio_1611567725_a2815c5b3e.PlaylistManager.";
	private static final String ACTION_LOAD = MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = MANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = MANAGER_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = MANAGER_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.LanmeVel.PlaylistManager.extra.";

	/**
	 * One file name is used for load, save and expand, so all three operate on the same stored
	 * playlist.
	 */
	private static final String FILENAME_PLAYLIST = "Shoutcastradio_1611567725_a2815c5b3e_playlist.json";

	private static final String PLAYLIST_ID = "Shoutcastradio_1611567725_a2815c5b3e/radio_playlist";

	// Static
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Instance Data
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean trackInfoShowing;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	private View trackInfoView;
	private int trackInfoScrollY;

	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private Playlist playlist;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private Toast toast = null;
	/**
	 * Placeholder until applyToolbarColor runs in onCreate. If the toolbar theme attribute cannot
	 * be resolved, this value is kept.
	 */
	private int toolbarThemeColor = -536870913;
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean titleVisible = false;
	private final Handler handler = new Handler();

	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * While paused, each tick flips the time view between visible and invisible.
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
	 * Repaints the elapsed time and reschedules itself one second later, but only while the
	 * service reports playing. A position of -1 means no position is known and is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(this, 1000L);
				}
			}
		}
	};

	//
	// Screen
	//

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The layout must contain the music_controls stub, the recycler list and the ad container
	 * looked up in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return Shoutcastradio_1611567725_a2815c5b3e.parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1611567725_a2815c5b3e_activity_title);

		ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in radio_controls.
			music_controls.setInflatedId(-1);
			music_controls.inflate();
		}
		playButton = (ImageButton) findViewById(R.id.play);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredStateHasTrackInfo = false;
		// Track-info and refresh state come back here rather than in onRestoreInstanceState. The
		// dialog and menu code that runs after onCreate therefore already sees them.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was in progress. Re-showing the progress dialog
			// starts the lookup again in onPrepareDialog.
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
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is already loading or expanding, no new request is sent. The result
		// arrives through PlaylistManagerReceiver, which is registered in onStart.
		if (!Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1611567725_a2815c5b3e_track_types, R.array.Shoutcastradio_1611567725_a2815c5b3e_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Get expanded playlist from JSON file; any age will do while track info shows.
				loadPlaylist(!trackInfoShowing && !restoredStateHasTrackInfo ? 86400000L : 0L);
			} else {
				// Build the playlist from resources
				Playlist.PlaylistBuilder builder = newPlaylistBuilder().withResources(this,
						R.array.Shoutcastradio_1611567725_a2815c5b3e_track_files,
						R.array.Shoutcastradio_1611567725_a2815c5b3e_track_titles,
						R.array.Shoutcastradio_1611567725_a2815c5b3e_track_descriptions,
						R.array.Shoutcastradio_1611567725_a2815c5b3e_track_types);
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// Only a fresh start recomputes these flags. After a restore, the saved values are
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1611567725_a2815c5b3e_track_types, R.array.Shoutcastradio_1611567725_a2815c5b3e_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Restarts the spinner for an expand that outlived the previous instance.
			if (Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make sure that hardware media keys affect the music stream for volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		applyToolbarColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binding from onStart pairs with the unbind in onStop. bindPending prevents a duplicate
		// bind when playTrack already started one.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only if absent, and onStop clears the references, so each start
		// registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeVel.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeVel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlaybackUi();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved when leaving, unless the manager is already saving or expanding.
		// This avoids two writes to the same file at once.
		if (playlistExpandable && !Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Unbinding happens for a completed or a still pending connection. The bind state is reset
		// with it so the next onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		titleBlinker.stop();
		stopRefreshAnimation();
	}

	/**
	 * On return, the manager's last status decides the next step. EXPANDED expands again, and
	 * SAVED reloads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The lookup task is cancelled so its callback cannot show a dialog for a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved so a lookup interrupted by rotation restarts. The scroll
		// offset is read from the live dialog only while it is shown.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollViewWindow = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewWindow != null) {
				trackInfoScrollY = scrollViewWindow.getScrollY();
			}
		}
		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	//
	// Playback
	//

	/**
	 * A negative index, such as a click on a row no longer bound to a position, is ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
		}
	}

	/**
	 * Points the playlist cursor at the index before asking the service to play, so the list
	 * highlights the right row even if the service is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// 3 is the player type every playback request from this activity sends.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the cached view makes the next refresh reload the title from the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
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
				// Without a playlist, track 0 is requested.
				playintent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playintent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
				startService(playintent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// When the service is playing this playlist, prev and next go to the service.
			// Otherwise only the local cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction(),
						null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.previous();
				}
				else {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}
				notifyListChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves on: off, current song, all songs, off.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * The binder exposes the service through serviceReference. If the service already holds this
	 * same playlist, the activity adopts the service's instance so cursor and state are shared. If
	 * it holds none or an empty one, the activity's playlist is given to it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				titleBlinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();
				if (playing != null && playing.size() != 0) {
					if (playlist.isSameAs(playing)) {
						playlist = playing;
						audioService.playerType = 3;
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playing);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Draws the service's title, time and play or pause control, while the service plays this
	 * playlist.
	 */
	void refreshPlaybackUi() {
		// Nothing is drawn while the service is idle or playing another playlist, so that
		// playlist's state never appears here.
		if (!isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getCurrentTitle());
			}
			int seekPosition = audioService.getPosition();
			setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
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
	 * Play and pause swap places. Pause is shown only while the service is playing this playlist.
	 */
	private void updateControls(boolean isPlaying) {
		boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton != null) {
			playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * statusText is kept so the title survives a restore even if the view is not found yet.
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

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Stops the paused blinking and leaves the time shown.
	 */
	private void showTimeSteady() {
		titleBlinker.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
			// Broadcasts about another playlist are dropped so this screen only follows its own
			// playback.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(event)) {
				// The STATE extra must be a PlaybackState constant name, because valueOf throws on
				// null or unknown text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						intent.getStringExtra("com.LanmeVel.extra.STATE"));
				switch (state) {
				case Preparing:
					setTrackTitle(audioService.getCurrentTitle());
					updateControls(true);
					showTimeSteady();
					setTimeText("0:00");
					break;
				case Stopped:
					setTimeText("0:00");
					updateControls(false);
					showTimeSteady();
					// On stop, a real track title is cleared, but the "no track" placeholder is
					// left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updateControls(true);
					showTimeSteady();
					break;
				case Paused:
					updateControls(false);
					titleBlinker.start();
					break;
				default:
					break;
				}
				// Row marks depend on the playback state, so every state change redraws the list.
				notifyListChanged();
			}
			else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(event)) {
				setTimeText(TimeFormatter.format(intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0)));
			}
			else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
				String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
				// Empty text shows the "no track" placeholder. While stopped with a real title
				// showing, the text is cleared rather than showing stale metadata.
				if (text == null || text.length() == 0) {
					setTrackTitle(getString(R.string.no_track));
				}
				else if (audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					setTrackTitle("");
				}
				else {
					setTrackTitle(text);
				}
			}
			else if ("com.LanmeVel.broadcast.ERROR".equals(event)) {
				String text = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	//
	// Playlist and its manager
	//

	private Playlist.PlaylistBuilder newPlaylistBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		return builder;
	}

	/**
	 * The manager sends PLAYLIST_LOADED or PLAYLIST_NOT_LOADED back. This activity expands the
	 * playlist on the latter.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(ACTION_LOAD, null, this, Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME_PLAYLIST);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static holder before the save request
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE, null, this, Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME_PLAYLIST);
		Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager receives an empty shell with this activity's id and modes, plus the resource
	 * arrays to fill it from. Saving after expanding is requested, so the EXPANDED broadcast need
	 * not save again.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND, null,
				getApplicationContext(), Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.class);
		Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Shoutcastradio_1611567725_a2815c5b3e_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Shoutcastradio_1611567725_a2815c5b3e_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1611567725_a2815c5b3e_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1611567725_a2815c5b3e_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", FILENAME_PLAYLIST);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once and then only given the new playlist, which keeps its row state
	 * and scroll.
	 */
	private void refreshList() {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_shoutcastradio_1611567725_a2815c5b3e));
		}
		else {
			adapter.setPlaylist(playlist);
		}
		restoreListPosition();
	}

	private void notifyListChanged() {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Takes the manager's playlist: repeat OFF and the shuffle mode in use, handed to the
	 * service when it plays this playlist or none, keeping the service's current track.
	 */
	private void adoptManagerPlaylist(Playlist loadedPlaylist) {
		// This is computed before the playlist field is replaced, so it compares the service with
		// the old playlist.
		boolean bindingPlaylist = audioService != null &&
				(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		playlist = loadedPlaylist;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = shuffleMode;
		syncServicePlaylist(playlist);
		refreshList();
		if (bindingPlaylist) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
		refreshPlaybackUi();
	}

	// Hands a loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService == null) {
			return;
		}
		Playlist plist = audioService.getPlaylist();
		if (plist != null) {
			if (plist != playlist) {
				if (!plist.isSameAs(loadedPlaylist)) {
					return;
				}
				// The service's track is located in the loaded list by item and then by URI. -1
				// leaves the loaded cursor unchanged.
				AudioItem serviceTrack = audioService.getCurrentItem();
				int plistIndex = -1;
				if (serviceTrack != null) {
					plistIndex = loadedPlaylist.indexOf(serviceTrack);
					if (plistIndex == -1) {
						plistIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
					}
				}
				if (loadedPlaylist.isValidIndex(plistIndex)) {
					loadedPlaylist.setCurrentIndex(plistIndex);
				}
			}
			// The service's playback state is copied so the list shows the right marks after the
			// swap.
			loadedPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 3;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(event)) {
				Playlist loadedPlaylist = Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					adoptManagerPlaylist(loadedPlaylist);
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(event)) {
				// Nothing usable on disk, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(event)) {
				Playlist loadedPlaylist = Shoutcastradio_1611567725_a2815c5b3e_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					adoptManagerPlaylist(loadedPlaylist);
				}
				stopRefreshAnimation();
			}
			else if (BROADCAST_ERROR.equals(event)) {
				// Only an expand error stops the spinner; a failed load keeps the playlist shown.
				String errorStatus = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
				if (errorStatus != null && PlaylistStatus.valueOf(errorStatus) == PlaylistStatus.ERROR_EXPANDING) {
					stopRefreshAnimation();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(prefs.getInt("listIndex", 0));
		}
	}

	/**
	 * -1 from the layout manager means no row is fully visible, which is stored as 0.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
			getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", listIndex).commit();
		}
	}

	//
	// Options menu: share, refresh, stop, shuffle and repeat
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The refresh action is kept only when the playlist is expandable. Its reference is stored
		// so the spinner can be started and stopped later, and a deferred start is applied here.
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
		// The list position is saved before expanding, so refreshList can scroll back to it once
		// the new playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			break;
		case R.id.share:
			String stextshare = "";
			// The service's current track is preferred. Its title is skipped when it equals the
			// "no track" placeholder, and the URI is added only for a remote item.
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
			share(stextshare);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.repeat_mode_single:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
			break;
		case R.id.repeat_mode_all:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
			break;
		case R.id.repeat_mode_off:
			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * When the refresh menu item does not exist yet, the request is remembered in
	 * progressWhenReady and applied in onCreateOptionsMenu.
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
	 * Sends the text, or "listening to" the station when there is none.
	 */
	private void share(String stextshare) {
		if (stextshare.length() == 0) {
			stextshare = getString(R.string.listening_to,
					AppUtils.getStationName(this, R.string.Shoutcastradio_1611567725_a2815c5b3e_activity_title));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, stextshare);
		startActivity(intent);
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
				StringBuilder tags = new StringBuilder();
				for (String tag : new String[] {item.artist, item.album, item.year}) {
					if (tag != null && tag.length() > 0) {
						tags.append(tags.length() > 0 ? ", " : "").append(tag);
					}
				}
				stextshare = tags.length() > 0 ? title + " (" + tags + ")" : title;
				if (item.isRemote()) {
					stextshare += " " + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				stextshare = item.uri;
			}
		}
		return stextshare.length() > 0 ? getString(R.string.listening_to, stextshare) : "";
	}

	/**
	 * The station's own shuffle mode while there is no playlist yet; then the playlist's.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.LanmeVel.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Shuffle is set on both the activity's playlist and the service's current playlist, then
	 * persisted in the shared preferences file.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String popupText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
		showToast(popupText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String popupText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
		showToast(popupText);
	}

	/**
	 * A single Toast is reused so quick repeated taps replace the text instead of queuing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	//
	// Row context menu: track info and share
	//

	/**
	 * The menu item id carries the track index and the group id carries the action:
	 * 6 track info, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu aMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			aMenu.setHeaderTitle(playlist.getItem(index).title);
			aMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			aMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {
		int index = aMenuItem.getItemId();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		switch (aMenuItem.getGroupId()) {
		case 6:		// Track info
			if (item != null) {
				pendingTrackItem = item;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			return true;
		case 4:		// Share
			if (item != null) {
				share(buildTrackLabel(item));
			}
			else {
				Toast.makeText(this, playlist != null ? R.string.error_could_not_get_selected_item
						: R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			return super.onContextItemSelected(aMenuItem);
		}
	}

	//
	// Track info
	//

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running task and removes the dialog, so the next lookup creates
			// a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					hideWaitDialog();
				}
			});
			return progressDialog;
		case DIALOG_TRACK_LONG_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both closing paths clear the flag so the dialog is not reshown after
							// a restore.
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					})
					.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Preparing the info dialog fills it; preparing the progress (wait) dialog starts the lookup
	 * of the pending item, unless one is running already.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_LONG_INFO) {
			printTrackInfo();
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (trackInfoTask == null) {
					startTrackInfoTask(item);
				}
			}
			else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Shoutcastradio_1611567725_a2815c5b3e.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * A live stream asks its server for listener stats, unless its page failed before: then the
	 * dialog shows with empty stats straight away. A file or asset has its tags read.
	 */
	private void startTrackInfoTask(final AudioItem item) {
		if (item.type.isLive()) {
			if (isDifferentFromLastHtml(item.uri)) {
				RemoteInfoTask task = new RemoteInfoTask(new Shoutcastradio_1611567725_a2815c5b3e_TrackInfoResultCallback(this, item));
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
			}
			else {
				showTrackInfo(item, ListenerStats.empty());
			}
		}
		else if (item.isAsset()) {
			AssetInfoTask task = new AssetInfoTask(new Shoutcastradio_1611567725_a2815c5b3e_TrackInfoLoadCallback(this, item));
			trackInfoTask = task;
			try {
				// A non-empty playlist folder is prefixed to the asset name. For example, folder
				// "audio" and uri "a.mp3" open "audio/a.mp3".
				String assetName = item.uri;
				String assetsFolder = playlist != null ? playlist.folder : null;
				if (assetsFolder != null && assetsFolder.length() > 0) {
					assetName = assetsFolder + "/" + assetName;
				}
				task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
			} catch (IOException e1) {
				// No tags to read: the dialog shows the item's own title and description.
				handler.post(new Shoutcastradio_1611567725_a2815c5b3e_ShowTrackInfoRunnable(this, item));
			}
		}
		else {
			StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1611567725_a2815c5b3e_TrackInfoLoadCallback(this, item));
			trackInfoTask = task;
			task.execute(new String[]{item.uri});
		}
	}

	/**
	 * The lookup is over; the dialog work is posted to the handler, which belongs to the thread
	 * that created the activity. A non-empty result with a stream title shows it after a blank
	 * line: title "Station" and stream title "Song" give "Station", a blank line, then "Song".
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// empty() is compared by reference, so only that shared instance counts as "no
				// stats".
				trackInfoTitle = item.title;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoShoutcast = "";
				if (stats != null && stats != ListenerStats.empty()) {
					String nlstr = System.getProperty("line.separator");
					if (stats.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + nlstr + nlstr + stats.getSongTitle();
					}
					trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online :
						R.string.metadata_status_offline) + nlstr +
						getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nlstr +
						getString(R.string.metadata_peak_listeners, stats.peakListeners) + nlstr +
						getString(R.string.metadata_max_listeners, stats.maxListeners) + nlstr +
						getString(R.string.metadata_bitrate, stats.bitrate);
				}
				trackInfoDescription = item.description;
				printTrackInfo();
				trackInfoShowing = true;
				hideWaitDialog();
				Shoutcastradio_1611567725_a2815c5b3e.this.showDialog(DIALOG_TRACK_LONG_INFO);
			}
		});
	}

	/**
	 * The server's page could not be read: the lookup ends with the failure toast.
	 */
	void trackInfoFailed() {
		trackInfoTask = null;
		pendingTrackItem = null;
		handler.post(new Shoutcastradio_1611567725_a2815c5b3e_TrackInfoErrorRunnable(this));
	}

	/**
	 * Shows the wait (progress) dialog while the track info is put together. The lookup it stands
	 * for is running or done, so preparing it starts none.
	 */
	void showWaitDialog() {
		if (pendingTrackItem != null) {
			showDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/**
	 * Ends the lookup: its task and item are let go and the wait dialog is removed. The next
	 * info dialog opens at its top.
	 */
	void hideWaitDialog() {
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
		removeDialog(DIALOG_GETTING_TRACK_INFO);
	}

	/**
	 * Puts the fields into the info dialog's views. A section is hidden when its text is empty;
	 * the title falls back to a "no title" string.
	 */
	void printTrackInfo() {
		if (trackInfoView == null) {
			return;
		}
		TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		}
		showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
				trackInfoDescription)) {
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is posted so it runs after the text has been laid out.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
		}
	}

	private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		boolean shown = text != null && text.length() > 0;
		int visibility = shown ? View.VISIBLE : View.GONE;
		for (int id : new int[] {headingId, lineId, textId}) {
			View view = trackInfoView.findViewById(id);
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		if (shown && textView != null) {
			textView.setText(text);
		}
		return shown;
	}

	/**
	 * The URI of a stream whose page previously failed is stored in lastBadHtml. Only other URIs,
	 * and never null, count as different.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	//
	// Toolbar colours
	//

	/**
	 * -1 means "take the color from the toolbar theme". If the theme attribute is missing, the
	 * previous color stays.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else {
			toolbarThemeColor = color;
		}
		for (int id : new int[] {R.id.play, R.id.pause, R.id.stop}) {
			ImageView imageView = (ImageView)findViewById(id);
			if (imageView != null) {
				imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current}) {
			TextView textView = (TextView)findViewById(id);
			if (textView != null) {
				textView.setTextColor(toolbarThemeColor);
			}
		}
	}

	/**
	 * A swatch color of -1 leaves the controls background unchanged. The text color is always
	 * applied, and -1 there also means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(color);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
