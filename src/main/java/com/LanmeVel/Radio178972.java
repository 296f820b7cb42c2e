/*
 * Shows one station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, keeping the play, pause, title, time and blink views in step with it. The playlist
 * comes straight from resource arrays or, when it is expandable, is loaded, expanded and saved as
 * JSON by Radio178972_PlaylistManager. PlaylistManagerReceiver applies that manager's local
 * broadcasts through applyLoadedPlaylist and refreshList. onStart binds the service and registers
 * three receivers, and onStop saves the playlist and undoes those steps. Row context menus send
 * sound requests through a write-settings step, then a storage permission step, kept in
 * pendingRequestCode and pendingRequestTrack. Track details are fetched by background tasks and
 * shown in two managed dialogs.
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
 * Implements the button click listener for the control bar and the adapter's row click and row
 * context menu callbacks, so PlaylistAdapter reports taps straight back to this activity, which
 * turns them into service intents.
 */
public class Radio178972 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Constants
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * IDs for the two managed dialogs. onCreateDialog builds each one once, and onPrepareDialog
	 * fills the track info view or starts the lookup task every time showDialog is called with the
	 * ID.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	// Static
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Variables
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText, kept even when the title view is absent. It is saved in
	 * instance state and compared with the no_track string before the title is blanked on stop.
	 */
	private String statusText;
	/**
	 * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
	 * goes through the manager service, onStop saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create that did not come from a notification. The first of
	 * onServiceConnected or refreshList that can act on it may play track 0, and then it is
	 * cleared so a later bind does not replay.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configurationChanging;
	/**
	 * Refresh action item captured in onCreateOptionsMenu when needRefreshAction is set; it is
	 * null otherwise and before the menu exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
	 * expand the item once it is created; saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps the refresh item; set from the expandable check.
	 */
	private boolean needRefreshAction;
	/**
	 * This flag and the trackInfo fields below back the track info dialog. They are saved in
	 * onSaveInstanceState so the dialog can be refilled after recreation, and the dialog's OK and
	 * cancel handlers clear the flag.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched and the task fetching it. showTrackInfo, cancelling the
	 * progress dialog and onDestroy clear them, and a non-null item is saved as a Parcelable in
	 * instance state.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTrackTask;
	/**
	 * Written from the RemoteInfoTask error callback and read by hasNewHtml; volatile makes each
	 * write visible to later reads on any thread. It is also saved in instance state.
	 */
	volatile String lastBadHtml;

	// Features
	private boolean ringtoneAllowed = false;
	/**
	 * The three sound flags decide both whether onCreateItemContextMenu adds the ringtone,
	 * notification and alarm entries and whether onContextItemSelected acts on them.
	 */
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	/**
	 * contextShareAllowed gates the row share entry, and shareAllowed keeps or removes the toolbar
	 * share item.
	 */
	private boolean contextShareAllowed = true;
	private boolean shareAllowed = true;

	// Data
	private Playlist playlist;
	/**
	 * Resource ID of the station name, -1 until onCreate asks AppUtils for it; it supplies the
	 * share text fallback.
	 */
	int stationNameRes = -1;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private BackgroundTask pendingPlaylistLoader;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Services
	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice before
	 * the connection arrives. onStop unbinds and clears both flags, even while the bind is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	/**
	 * Set when cacheConnection connects and cleared when it disconnects.
	 */
	private boolean audioCacheServiceBound;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is null whenever it is not registered. onStart creates and registers only the
	 * null ones, and onStop unregisters and nulls them, so registrations stay paired with start
	 * and stop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Broadcasts
	private LocalBroadcastManager localBroadcastManager;

	// Tasks
	private PlaylistCacheSyncTask cacheSyncTask;

	// Views
	protected RecyclerView recyclerView;
	/**
	 * Kept so saveScrollPosition and restoreScrollPosition can read and restore the first visible
	 * row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Only resetSeekBar looks this up, and onStop nulls it. While it is null, the progress updater
	 * posts on the time view instead.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Pending permission request
	private int pendingRequestCode = -1;
	/**
	 * -1 in both means no request is pending. The code is 1, 2 or 3 for ringtone, notification or
	 * alarm, the same numbers as the context menu groups. The track is the playlist index to apply
	 * once permission arrives.
	 */
	private int pendingRequestTrack = -1;

	// Misc
	private Toast toast = null;
	/**
	 * applyToolbarColor replaces both values before they tint anything, and it derives
	 * secondaryColor from primaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	// Members
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there; task callbacks
	 * use it to reach dialog calls.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, read only when there is no saved
	 * state. -1 means none, and a set value wins over autoPlayOnStart.
	 */
	private int autoPlayTrack = -1;

	// Service connections
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Runs when the bind from onStart or playTrack completes. It takes the service out of the
		// binder's reference, refreshes the now-playing views, then reconciles playlists. If the
		// service holds a playlist that isSameAs this one, the activity adopts the service's
		// instance so both edit one object. If the service has none, it is given this one. Last,
		// it may start the requested track or the first one.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cast and assign the service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Update UI
			updateNowPlaying();

			// A service paused on this playlist restarts the blinker, which onStop had stopped.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinker();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// A non-empty service playlist that is not the same is left alone, so another
					// playlist keeps playing.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service's copy of this playlist
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							// Rebinds the rows to the service's instance, so the current index and
							// state shown are the service's own.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// No playlist in service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Idle means stopped, or paused on some other playlist. A track paused on this
				// playlist is not restarted: for example, a service paused with this playlist
				// gives idle false, and nothing plays.
				boolean idle = audioService.isStopped() || (audioService.isPaused()
						&& !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track from the intent takes priority over autoPlayOnStart. Both are
				// cleared whether or not it played, so a rebind after onStop does not start
				// playback again.
				if (autoPlayTrack >= 0)
				{
					// Play the specified track
					if (idle)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart)
				{
					// Play first track
					if (idle)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cast and assign the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheServiceBound = true;

			// Selects the shared audio cache, then loads this activity's own cache file into the
			// service.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadCache("Radio178972_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheServiceBound = false;
			pendingPlaylistLoader = null;
		}
	};

	// Blinker and progress

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the time view. blinkVisible holds the visibility to apply next, so
		// alternate ticks hide and show it, and stopBlinker forces it visible again.
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// Toggle text view
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service about once a second while it plays, moving the seek bar and time text; a
	 * position of -1 shows 0:00. It re-posts itself only while isPlaying is true, so a pause or
	 * stop ends the chain until updateNowPlaying starts a new one.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Check for service
			if (audioService == null)
			{
				return;
			}

			// The next run is posted on whichever view exists, which is why onStop removes
			// callbacks from both the seek bar and the time view.
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				// Keep updating while playing
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Utility methods
	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getPrefs()
	{
		// Holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the getPreferences file that
		// stores the scroll position and playback state.
		return getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
	}

	private void applyToolbarColor(int color)
	{
		// -1 asks for the toolbar theme's text color; if the theme attribute is absent,
		// primaryColor keeps its previous value. secondaryColor starts equal to primaryColor and
		// is replaced by the theme's secondary color when the theme exists. The primary color
		// tints play, pause and stop and colors the title and time text.
		if (color == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
		}

		// Apply to components
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists only from API 23, so older versions report true.
		boolean res = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			res = Settings.System.canWrite(Radio178972.this);
		}
		return res;
	}

	private boolean hasTelephony()
	{
		// Defaults to true when there is no TelephonyManager. Only PHONE_TYPE_NONE yields false,
		// which hides the ringtone entry and blocks ringtone requests.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				// No phone
				result = false;
			}
		}

		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException, and callers only pass the three handled types.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameResId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;

			default:
				// Invalid
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}

		return getString(nameResId);
	}

	/**
	 * Does nothing until the layout manager exists. It stores the first fully visible row, or 0
	 * when no row is fully visible, plus the playlist's playback state name and current index.
	 * commit writes synchronously.
	 */
	private void saveScrollPosition()
	{
		// Stash the scroll position
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				// Use first item
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					// Store the state of the current playlist and the index of the current track
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A missing value gives 0, which scrolls to the top.
	 */
	private void restoreScrollPosition()
	{
		// Restore the scroll position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * maxAge is in milliseconds. onCreate passes 0 while track info is open or pending and
	 * 86400000 (24 hours) otherwise, and onRestart passes 24 hours. The outcome arrives as a
	 * PlaylistManager broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Create intent with the default load
		Intent intent = new Intent("com.LanmeVel.Radio178972.PlaylistManager.action.LOAD", null, this, Radio178972_PlaylistManager.class);

		// Pass filename and age
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178972_playlist.json");
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// Start a new load or query the result of the previous one
		startService(intent);
	}

	/**
	 * Uses the activity playlist's mode first, then the service's, then SEQUENTIAL. The local
	 * starts null, so the outer check always passes.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				// Get shuffle mode from playlist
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
	 * False whenever the service or the playlist is null; otherwise it is whatever isSameAs says
	 * about the service's current playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = false;

		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSameAs(servicePlaylist);
		}

		return result;
	}

	/**
	 * Requires the cache service, a non-empty path and an existing file at the cache path the
	 * service maps it to.
	 */
	private boolean isCachedFile(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Builds the share and status text. Without a title the URI alone is used. With a title, the
	 * album, artist and year that are present are joined in brackets, and a remote item's URI
	 * follows after a space. For example, title "Song", no album, artist "Band" and year "1999"
	 * give "Song (Band, 1999)" wrapped in listening_to. Nothing usable gives "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title == null) || (title.length() == 0))
			{
				// Use file
				String used = item.uri;
				if ((used != null) && (used.length() > 0))
				{
					text = item.uri;
				}
			}
			else
			{
				// Use album, artist and year

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				text = title;

				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";

					if (hasAlbum)
					{
						// Album

						text += album;

						// Check for artist

						if (hasArtist)
						{
							text += ", " + artist;
						}

						// Check for year

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						// Artist

						text += artist;

						// Check for year

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						// Year only

						text += year;
					}

					// Close bracket

					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						// Add space for URL
						text += " ";
					}

					text += item.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Looks the time view up lazily, so calls made before the controls exist are ignored.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated before the view check, so it keeps the text even when the title view
	 * is missing.
	 */
	private void setTitleText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * One Toast is reused, so a quick second message replaces the first instead of queueing; null
	 * or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Expands the refresh item's action view. Without the item, the request is deferred through
	 * progressStartPending until onCreateOptionsMenu runs.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			progressStartPending = false;
		}
		else
		{
			// Remember to start once the menu item exists
			progressStartPending = true;
		}
	}

	/**
	 * Also drops any deferred start, so a result that arrives before the menu exists does not
	 * leave the progress showing later.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}

		progressStartPending = false;
	}

	/**
	 * Does nothing while the time view has not been looked up, in which case the blinker keeps
	 * running.
	 */
	private void stopBlinker()
	{
		if ((blinker != null) && (timeCurrentView != null))
		{
			blinker.stop();

			// Show time (blinker may have left it invisible)
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinker()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Looks the seek bar up if needed and puts both the bar and the time text back to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Only acts when the service is playing this playlist. The title is fetched only when the
	 * cached title view is null, which playTrack forces by clearing it. Any pending progress run
	 * is removed before a new one is posted, so only one polling chain exists. The buttons follow
	 * isPlaying in every case.
	 */
	private void updateNowPlaying()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			// Update UI for current track
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					// Set the title text for this track
					setTitleText(audioService.getCurrentTitle());
				}

				// Update seek timer
				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				// Start the progress updater
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
			else
			{
				// Not yet playing
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Playing is forced false when the service holds another playlist, so this list shows play.
	 * When both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Playlist methods
	private void expandPlaylist()
	{
		// Create intent with the default load and expand
		Intent intent = new Intent("com.LanmeVel.Radio178972.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio178972_PlaylistManager.class);

		// Expand from resources

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// A template with this playlist's ID, AUTOMATIC source, current shuffle mode and repeat
		// OFF goes into the manager's static slot before the EXPAND intent is sent. That intent
		// names the four resource arrays and the JSON file, and asks for a save afterwards.
		builder.id = "Radio178972/radio_playlist_47";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio178972_PlaylistManager.setCurrentPlaylist(builder.build());

		// Pass resource identifiers
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILES_RES_ID", R.array.Radio178972_track_files);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio178972_track_titles);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio178972_track_descriptions);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio178972_track_types);

		// Pass actions
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178972_playlist.json");
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start a new expand or query the result of the previous one
		startService(intent);

		// The progress stays up until PlaylistManagerReceiver gets PLAYLIST_EXPANDED, or ERROR
		// with ERROR_EXPANDING status.
		showRefreshItem();
	}

	/**
	 * The playlist to save goes through the same static slot as in expandPlaylist, set just before
	 * the intent is sent.
	 */
	private void savePlaylist()
	{
		// Create intent with the default save
		Intent intent = new Intent("com.LanmeVel.Radio178972.PlaylistManager.action.SAVE", null, this, Radio178972_PlaylistManager.class);
		intent.putExtra("com.LanmeVel.PlaylistManager.extra.FILENAME", "Radio178972_playlist.json");
		Radio178972_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Writes the mode to the activity playlist and to the service playlist, which may be the same
	 * object, and stores its name under PLAYLIST_MODE. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			// Store preferences
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Follows the same pattern as setShuffleMode: service, activity playlist, then REPEAT_MODE in
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Update repeat mode
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Remember
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Store preferences
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			// Show the toast
			showToast(message);
		}
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; null is never new.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	// Events

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
		{
			return;
		}

		// Play the track
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Group IDs carry the action and item IDs carry the track index, which
		// onContextItemSelected reads back. Entries are added only for a valid index, and a null
		// item gets the generic header without the track info entry.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, which setAsSound checks again.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio178972_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If the permission is now held, the
	 * remembered request continues to the storage step; otherwise it is dropped. Other request
	 * codes only reach the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRequestTrack != -1))
				{
					requestSoundPermission(pendingRequestCode, pendingRequestTrack);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and asks for its current index, or 0 without a
	 * playlist. Prev and next go through the service only when it holds this playlist; otherwise
	 * they just move the list's current index and redraw. The indicator IDs toggle shuffle and
	 * cycle repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Set the playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// The action string and class come from the bound service object rather than
					// from constants.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				if (id == R.id.pause)
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else
				{
					if (id == R.id.stop)
					{
						if (audioService != null)
						{
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else
					{
						if (id == R.id.prev)
						{
							if (isPlayingThisPlaylist())
							{
								Intent next;

								// Step to previous track in playlist
								next = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
								startService(next);
							}
							else
							{
								if (playlist != null)
								{
									// Move to previous track in list

									playlist.previous();

									// Force redraw
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (id == R.id.next)
							{
								if (isPlayingThisPlaylist())
								{
									Intent next;

									// Step to next track in playlist
									next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(next);
								}
								else
								{
									if (playlist != null)
									{
										// Advance to next track in list

										playlist.advance(Playlist.AdvanceReason.MANUAL);

										// Force redraw
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							}
							else if (id == R.id.indicator_shuffle)
							{
								// Toggle shuffle mode
								if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								{
									// SEQUENTIAL turns shuffle on; any other mode falls to the
									// else branch and goes back to SEQUENTIAL.
									setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								}
								else
								{
									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								}
							}
							else if (id == R.id.indicator_repeat)
							{
								// Toggle between off, one track, and all tracks

								switch (playlist != null ? playlist.repeatMode
										: audioService != null && audioService.getPlaylist() != null ? audioService.getPlaylist().repeatMode
										: Playlist.RepeatMode.OFF)
								{
									// The current mode comes from the activity playlist, then the
									// service's playlist, then OFF. For example, ONE_TRACK moves
									// to ALL_TRACKS with the repeating_all_songs toast.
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
				}
			}
		}
	}

	/**
	 * Checks, in order: external storage mounted, playlist present, valid index, non-live item,
	 * and a phone when a ringtone is asked for; each failure shows its own toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the sound type, and
	 * SetRingtoneReceiver listens for its result broadcasts.
	 */
	private void setAsSound(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (!item.type.isLive())
					{
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
						{
							// Set ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_ITEM", item);

							// Add the folder so we can find it
							intent.putExtra("com.LanmeVel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

							// Add the sound type
							intent.putExtra("com.LanmeVel.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else
						{
							// Ringtone requested on a device without a phone
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Can't export a stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Invalid item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// No external storage available to write to

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The request is remembered first, because onRequestPermissionsResult only gets the code and
	 * must find the track in pendingRequestTrack. If storage permission is held, the sound is set
	 * at once and the pending pair is cleared; otherwise a rationale dialog or the system prompt
	 * follows. For example, requestSoundPermission(2, 5) with permission held sets track 5 as the
	 * notification sound.
	 */
	private void requestSoundPermission(int requestCode, int index)
	{
		// Remember the pending request
		pendingRequestCode = requestCode;
		pendingRequestTrack = index;

		// Check permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								// Request
								ActivityCompat.requestPermissions(Radio178972.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							// default sits with the negative case, so any button other than OK
							// drops the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:

								// Clear pending request

								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Clear pending request

						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
			}
			else
			{
				// The result arrives in onRequestPermissionsResult(int, String[], int[])

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Already have WRITE_EXTERNAL_STORAGE permission

			switch (requestCode)
			{
				case 1:

					// Set ringtone
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:

					// Set notification sound
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:

					// Set alarm sound
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Clear request

			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Remembers the request and explains it. On OK, it opens the system write-settings screen for
	 * this package with startActivityForResult, and onActivityResult then goes on to
	 * requestSoundPermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Remember the pending request
		pendingRequestCode = requestCode;
		pendingRequestTrack = index;

		// Explain why

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:

						// Request
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.LanmeVel"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
					case DialogInterface.BUTTON_NEGATIVE:

						// Clear pending request

						pendingRequestCode = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				// Clear pending request

				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Cancelling by
	 * back or an outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String query, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(query).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item IDs hold the track index set when the entries were added; -1 is not a track and
		// goes to the base class.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// Ringtone, notification and alarm share one path. Without write-settings permission,
			// that request runs first, and its result later leads to the storage permission check
			// and setAsSound.
			case 1:

				// Check permission to write settings
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(1, index);
					}
					else
					{
						// Request WRITE_SETTINGS permission
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(2, index);
					}
					else
					{
						// Request WRITE_SETTINGS permission
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestSoundPermission(3, index);
					}
					else
					{
						// Request WRITE_SETTINGS permission
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (contextShareAllowed)
				{
					Intent sendIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Empty text falls back to listening_to with the station name, as the
							// toolbar share does.
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								// Use app as a default

								text = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
							}

							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							// Invalid item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// No playlist
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Get track info

						pendingTrackItem = audioItem;
						// showDialog makes onPrepareDialog run, and it starts the lookup for
						// pendingTrackItem, so the item must be set first.
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;

			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// Download the item and play it when the download finishes
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.LanmeVel.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_MANAGER_PREFIX", Radio178972_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.LanmeVel.extra.TITLE", title);
						}
						Intent loadIntent = Radio178972_PlaylistManager.createLoadIntent(this, "Radio178972_playlist.json");
						playIntent.putExtra("com.LanmeVel.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null)
						{
							// A bound cache service takes the PendingIntent directly; otherwise a
							// DOWNLOAD intent carries it to the cache service with AUTOPLAY set.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// Add this item to the cache
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.LanmeVel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.LanmeVel.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both groups play the row.
			case 14:
			case 15:
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop only act on the row that is the service's current track in this
				// same playlist; other rows are ignored.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case 18:
				if ((audioService != null) && (playlist != null))
				{
					// Resets a row's saved progress to 0. For the service's current track of this
					// playlist, playback is also stopped, and the list is redrawn even when no
					// cache service was there to reset. Other rows need a cache service.
					boolean cacheEntryChanged = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						// Reset the current track
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stop();

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						cacheEntryChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						cacheEntryChanged = true;
					}

					if (cacheEntryChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Run the audio cache service
						if (audioCacheService == null)
						{
							// Without a bound cache service, the DELETE action starts it with the
							// URI; otherwise the bound service deletes directly.
							Intent deleteIntent = new Intent("com.LanmeVel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.LanmeVel.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its guard skipped the action.
		return true;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll.
	 * With a service and a playlist, it may start the intent's track or track 0. Play happens when
	 * the service has a track, or is paused on another playlist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio178972));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore view
		restoreScrollPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.hasTrack() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayOnStart)
				{
					return;
				}

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.hasTrack() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}

			// Reached whenever a request was handled, so autoPlayOnStart is cleared whether or not
			// a track started.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Sets the playlist's current index, then takes the row item from the adapter, so recyclerView
	 * must exist. Without an item or a service nothing is sent. The PLAY intent carries the index,
	 * and clearing trackTitleView makes the next updateNowPlaying fetch the new title.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(index);
		}

		if ((audioItem != null) && (audioService != null))
		{
			// Set the playlist

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Queue the track for play

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear the title part of text fields
			trackTitleView = null;

			if (!serviceBound)
			{
				// Start the bind
				bindRequested = true;

				// The PLAY intent also serves as the bind intent. serviceBound stays false until
				// playerConnection connects, and bindRequested keeps onStart from binding again
				// meanwhile.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Update UI
			updateNowPlaying();
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
	 * service holds a different instance that isSameAs the loaded one, the current index is kept
	 * when its item still matches the service's current item; otherwise it is looked up in the
	 * loaded list by item, then by URI. An unrelated service playlist makes it return untouched.
	 * For example, if service index 3 holds another item and the playing item is at 5 in the
	 * loaded list, 5 becomes current.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}

					// Carry the current track over to the loaded playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) || servicePlaylist.getItem(currentIndex) == null
							|| !servicePlaylist.getItem(currentIndex).isSameAs(audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded playlist takes the service's playback state whenever the service
				// already had a playlist.
				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	// Activity methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio178972_activity_title);

		// Pick up the control buttons
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar layout is inflated into the stub. NO_ID keeps whatever ID the inflated
		// root declares instead of overriding it.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				// Hide the stub
				stub.setVisibility(View.GONE);
			}
		}
		// The three control buttons send their clicks to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The layout must provide R.id.recycler; later code uses it directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Create a linear layout manager and apply it
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationNameRes == -1)
		{
			stationNameRes = AppUtils.getStationNameRes(this);
		}

		// Get stashed elements
		boolean retrievingTrackInfo = false;
		// Keys match those written in onSaveInstanceState; a saved pending item marks a track info
		// lookup in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			retrievingTrackInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get the current status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			pendingRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
			pendingRequestTrack = savedInstanceState.getInt("PendingRingtoneTrack", -1);
		}

		// Check the intent
		boolean playFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Get the track that we're supposed to be playing
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			// Check if we're starting from a notification
			playFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto play on a fresh start that did not come from a notification
		autoPlayOnStart = (savedInstanceState == null) && !playFromNotification;

		// Load the playlist
		if (!Radio178972_PlaylistManager.isLoadingOrExpanding(this))
		{
			// With the manager idle, an expandable playlist is requested from the saved JSON: max
			// age 0 while track info is shown or being fetched, otherwise 24 hours. A
			// non-expandable one is built from resources now and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio178972_track_types, R.array.Radio178972_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist
				loadPlaylist(showingTrackInfo || retrievingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// Get playlist from resources

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio178972/radio_playlist_47";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio178972_track_files, R.array.Radio178972_track_titles,
						R.array.Radio178972_track_descriptions, R.array.Radio178972_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Update the list
				refreshList();
			}
		}
		else
		{
			// Playlist is loading or expanding

			if (savedInstanceState == null)
			{
				// The manager is already busy, so the result arrives by broadcast. Only a fresh
				// create recomputes the flags; recreation restored them from saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio178972_track_types, R.array.Radio178972_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show refresh action progress indicator
			if (Radio178972_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);

		// Get the rotation and store it
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Reset toolbar elements
		applyToolbarColor(-1);
	}

	/**
	 * Managed dialogs: each ID is built once and reused until removeDialog is called. The track
	 * info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
	 * Cancelling the progress dialog cancels the running task and removes the dialog, so the next
	 * request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
				// Inflate the track info contents
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO_ID:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;

							// Remove dialog from stack
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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

	/**
	 * The refresh item is captured only when needRefreshAction is set, and a progress request made
	 * before the menu existed is honoured now; otherwise the item is removed. When allowed, share
	 * stays pinned to the toolbar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show share
		if (shareAllowed)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh the list

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the pending progress indicator
			if (progressStartPending)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, adLayout);
	}

	/**
	 * cancel(true) may interrupt the lookup's worker thread, and the service reference is dropped
	 * before the base class finishes.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel track info task
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that leave result false also go to the base class; this includes both shuffle entries
	 * and the repeat entries when there is no playlist. Share text is taken from the first source
	 * that has one: the service's current title (unless it equals no_track) plus a remote item's
	 * URI, then the playlist's current item, then the station name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:

				// Update and set the playlist again
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.share:
				{
					String text = "";
					if ((audioService != null) && (audioService.hasTrack()))
					{
						String trackTitle = audioService.getCurrentTitle();
						if ((trackTitle != null) && (trackTitle.length() > 0) && !(trackTitle.equals(getString(R.string.no_track))))
						{
							// Have track title
							text = getString(R.string.listening_to, trackTitle);
						}

						AudioItem audioItem = audioService.getCurrentItem();
						if ((audioItem != null) && audioItem.isRemote())
						{
							if (text.length() > 0)
							{
								// Add space for URL
								text += " ";
							}

							// Have stream URL
							text += audioItem.uri;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						text = buildNowPlayingText(playlist.getCurrentItem());
					}

					if (text.length() == 0)
					{
						// Use app as a default

						text = getString(R.string.listening_to, AppUtils.getStationName(this, stationNameRes));
					}

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);

					startActivity(sendIntent);

					result = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

			default:
				break;
		}

		if (result)
		{
			// Nothing to do
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * The scroll position and playback state are saved on every pause, and configurationChanging
	 * is reset afterwards.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Save the scroll position
		saveScrollPosition();

		configurationChanging = false;
	}

	/**
	 * For track info, each section is shown only when its text is non-empty, and the description's
	 * scroll offset is applied in a post so it runs after layout. For the progress dialog, the
	 * pending item picks the lookup. Live items fetch listener stats unless hasNewHtml rejects
	 * their URI, bundled assets are read through an AssetFileDescriptor, and other items use
	 * StreamInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_ID)
		{
			// Set track info next show
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					// Set title
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// Falls back to track_has_no_title when the title is null or empty.
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Set artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}

					// Set album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}

					// Set year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					// Set stream statistics
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// Set description
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Delay setting scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO_ID)
		{
			// Copied to a final local so the callbacks still hold the item after showTrackInfo
			// clears pendingTrackItem.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLive())
				{
					// Only query the stream when its last page was not a bad one

					if (hasNewHtml(audioItem.uri))
					{
						pendingTrackItem = audioItem;
						RemoteInfoTask.ResultCallback receiver = new RemoteInfoTask.ResultCallback()
						{
							@Override
							public void onResult(ListenerStats stats)
							{
								showTrackInfo(audioItem, stats);
							}

							@Override
							public void onError(String html, int code)
							{
								// Record the bad page so it is not requested again
								lastBadHtml = html;
								showTrackInfo(audioItem, ListenerStats.empty());
							}
						};

						RemoteInfoTask task = new RemoteInfoTask(receiver);

						// Retrieve the stream information
						pendingTrackTask = task;
						task.execute(audioItem.uri);
						return;
					}

					// Show no stats
					showTrackInfo(audioItem, ListenerStats.empty());
					return;
				}

				pendingTrackItem = audioItem;
				// Both the asset task and the stream task report to this one callback object.
				TrackInfoTask.Listener assetInfoReceiver = new Radio178972TrackInfoLoadCallback(this, audioItem);

				if (audioItem.isAsset())
				{
					// Read the info from the bundled asset
					AssetInfoTask task = new AssetInfoTask(assetInfoReceiver);
					pendingTrackTask = task;

					try
					{
						String path = audioItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// For example, folder "audio" and URI "intro.mp3" open "audio/intro.mp3";
						// a null or empty folder opens the URI as it is.
						if (audioFolder != null && !"".equals(audioFolder))
						{
							// Expand to full path
							path = audioFolder + "/" + path;
						}

						AssetFileDescriptor afd = getAssets().openFd(path);

						// Start the task
						task.execute(afd);
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the pending fields are cleared and
						// empty info is posted, so the progress dialog is replaced by the info
						// dialog.
						e.printStackTrace();

						pendingTrackTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(audioItem, ListenerStats.empty());
								}
							});
						}
					}
					return;
				}

				StreamInfoTask task = new StreamInfoTask(assetInfoReceiver);

				// Retrieve the stream information
				pendingTrackTask = task;
				task.execute(audioItem.uri);
				return;
			}

			// Without an item there is nothing to fetch. The removal is posted so it runs after
			// this prepare call returns.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				});
			}
		}
	}

	/**
	 * May be called from task callbacks, so it clears the pending fields at once and posts the
	 * dialog work. That work removes the progress dialog, fills the fields, resets the scroll to
	 * the top, sets showingTrackInfo, then shows the info dialog, whose onPrepareDialog reads
	 * those fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final ListenerStats stats)
	{
		// Clear the pending request

		pendingTrackTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			// Show track information

			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove dialog from stack
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

					populateTrackInfo(audioItem, stats);

					// Position at head and show
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO_ID);

					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Stats are used only when non-null and not the very object ListenerStats.empty() returns,
	 * compared by reference. The title then gains two line separators and the song title when one
	 * is known. The stats text lists online state, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are always blanked, so those sections hide.
	 */
	private void populateTrackInfo(AudioItem audioItem, ListenerStats stats)
	{
		String comment;
		if ((stats != null) && (stats != ListenerStats.empty()))
		{
			String separator = System.getProperty("line.separator");

			trackInfoTitle = stats.getSongTitle().length() > 0 ? audioItem.title + separator + separator + stats.getSongTitle() : audioItem.title;
			comment = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator
					+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator
					+ getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
					+ getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else
		{
			// No stats

			trackInfoTitle = audioItem.title;
			comment = "";
		}

		// Metadata
		trackInfoShoutcast = comment;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		// User-entered
		trackInfoDescription = audioItem.description;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Permission results carry only the code, so the track comes from pendingRequestTrack. Every
	 * code, granted or denied, clears the pending pair afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Set ringtone
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Set notification sound
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Set alarm sound
					setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * On return to the foreground, an expandable playlist is refreshed according to the manager's
	 * last status. EXPANDED re-expands, SAVED reloads with a 24-hour max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			// See if we are loading from cache or expanding
			PlaylistStatus status = Radio178972_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand from defaults
				expandPlaylist();
			}
			else
			{
				if (status == PlaylistStatus.SAVED)
				{
					loadPlaylist(86400000L);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The track info scroll offset is re-read and saved only
	 * while the dialog is showing and its scroll view is found; otherwise the key is absent and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				// Get the scroll view for the track info
				View descriptionScrollView = trackInfoView.findViewById(R.id.scrollview);
				if (descriptionScrollView != null)
				{
					// Stash the scroll position
					trackInfoScrollY = descriptionScrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);

		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh status
		state.putBoolean("StartProgressWhenActionReady", progressStartPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putInt("PermissionRequestCode", pendingRequestCode);
		state.putInt("PendingRingtoneTrack", pendingRequestTrack);

		state.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action and player type 3, and the connection arrives in
	 * playerConnection. Then it registers the player, ringtone and playlist manager receivers
	 * through LocalBroadcastManager and refreshes the now-playing views from any service that is
	 * already connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			// Begin receiving notifications from the player service
			bindRequested = true;
			Intent intent = new Intent("com.LanmeVel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.LanmeVel.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Player state change receiver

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
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Ringtone receiver

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeVel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.LanmeVel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Playlist manager receiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.LanmeVel.Radio178972.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update display
		updateNowPlaying();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The
	 * unbind runs even when the bind was only requested. Cached view fields are nulled so the next
	 * start looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Save current playlist

			if (!Radio178972_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			// Cancel any pending task

			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop listening to service

		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Player state receiver

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Ringtone state receiver

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Playlist manager state receiver

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stop the blinker; onServiceConnected starts it again while playback is paused
		if (blinker != null)
		{
			blinker.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Cached fields

		trackTitleView = null;
		seekBar = null;

		// Remove refresh status item
		hideRefreshItem();
	}

	/**
	 * -1 means no toolbar color, so the control bar keeps its background. The accent goes to
	 * applyToolbarColor, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor)
	{
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout toolbarContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarContainer != null)
			{
				// Set current toolbar color
				toolbarContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Broadcast receivers

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Neither result is acted on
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
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist with repeat OFF and the current shuffle mode, apply it to the service and
	 * redraw. LOADED also saves it back and refreshes the now-playing views, while EXPANDED hides
	 * the progress. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Resume in the service when it has no playlist or the same one

				boolean resume = false;
				// Decided against the playlist held before the replacement, so a service on
				// another playlist is not switched over.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
				{
					resume = true;
				}

				// Get shuffle and repeat modes defaults
				Playlist.RepeatMode repeatModeDefault = getRepeatModeDefault();
				// getShuffleMode still reads the old playlist here, so its mode carries over to
				// the new one.
				Playlist.ShuffleMode shuffleModeDefault = getShuffleMode();

				Playlist loadedPlaylist = Radio178972_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Set internal playlist

					playlist = loadedPlaylist;

					// Apply default shuffle and repeat modes

					playlist.repeatMode = repeatModeDefault;
					playlist.shuffleMode = shuffleModeDefault;

					// Complete the load

					applyLoadedPlaylist(playlist);

					// Update UI

					refreshList();

					// Saving right after the load writes back the reset repeat mode and the
					// carried shuffle mode.
					savePlaylist();

					if (resume)
					{
						// Set data in service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinker();
					}
				}
			}
			else if ("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand playlist from defaults

				expandPlaylist();
			}
			else if ("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Resume in the service when it has no playlist or the same one

				boolean resume = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)))
				{
					resume = true;
				}

				// Get shuffle and repeat modes defaults
				Playlist.RepeatMode repeatModeDefault = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleModeDefault = getShuffleMode();

				Playlist expandedPlaylist = Radio178972_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					// Set internal playlist

					playlist = expandedPlaylist;

					// Apply default shuffle and repeat modes

					playlist.repeatMode = repeatModeDefault;
					playlist.shuffleMode = shuffleModeDefault;

					// Complete the expand

					applyLoadedPlaylist(playlist);

					// Update UI

					refreshList();

					if (resume)
					{
						// Set data in service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hidden even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ("com.LanmeVel.Radio178972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.LanmeVel.Radio178972.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.LanmeVel.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// IllegalArgumentException otherwise; only ERROR_EXPANDING hides the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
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
	 * Player broadcasts are ignored unless the service is playing this playlist, which is also
	 * false when no service is bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Check if service is playing this playlist
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.LanmeVel.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.LanmeVel.extra.STATE");
				intent.getIntExtra("com.LanmeVel.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name. Preparing and Stopped put the
				// time back to zero, and Stopped also blanks any title other than no_track.
				// Playing refreshes everything, and Paused shows play and starts the blinker. The
				// list is redrawn after every state.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getCurrentTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinker();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopBlinker();

						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
						{
							// Blank the title
							setTitleText("");
						}
						break;

					case Playing:
						updateNowPlaying();

						updatePlayPauseButtons(true);
						stopBlinker();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						// Start the blinker
						startBlinker();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.LanmeVel.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra counts as position 0.
					int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.LanmeVel.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.LanmeVel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped, unless the title already reads no_track.
				String text = intent.getStringExtra("com.LanmeVel.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
				{
					// No text

					text = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !(statusText.equals(getString(R.string.no_track))))
					{
						// Not playing - blank the title
						text = "";
					}
				}

				setTitleText(text);
			}
			else if ("com.LanmeVel.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.LanmeVel.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title; a null message leaves the title
				// as it is.
				String message = intent.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with the player. The activity field must
	 * be set before execute, because doInBackground reads that activity's playlist and services.
	 * The loops stop early when the task is cancelled, and onPostExecute redraws only if something
	 * changed and the task was not cancelled.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		Radio178972 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean dataSetChanged = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// canDownload comes from isStorageAvailable and canStream from isDownloadAllowed;
				// both are read once per run.
				boolean canDownload = NetworkState.isStorageAvailable();
				boolean canStream = NetworkState.isDownloadAllowed();

				// Run through all items
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem current;
					if (playingThisPlaylist)
					{
						current = activity.audioService.getCurrentItem();
					}
					else
					{
						current = AudioItem.empty();
					}

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fileName = item.uri;
							boolean isThisCurrentItem = item.isSameAs(current);

							if (activity.audioCacheService.containsItem(fileName))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

								// A pinned entry keeps its flag only while canDownload holds and
								// its cached file exists. An unpinned DOWNLOADED entry is pinned
								// when the file exists and otherwise reset to NONE.
								if (cacheItem.flagged)
								{
									if (!(canDownload && activity.isCachedFile(cacheItem.fileName)))
									{
										// Can't use this file - clear the pinned flag
										activity.audioCacheService.setItemFlag(fileName, false);
										dataSetChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (canDownload && activity.isCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(fileName, true);
									}
									else
									{
										// Set state to none
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}

									dataSetChanged = true;
								}

								// QUEUED entries start downloading when canStream holds. PLAYING
								// or STREAMING entries that are not the service's current item on
								// this playlist become STOPPED.
								CacheItem.CacheState state = cacheItem.state;

								// Start queued downloads when streaming is possible
								if (canStream && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !(item.type.isLive()))
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isThisCurrentItem))
								{
									// Playing or streaming but not current item
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}

							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and untouched when stopped.
							if (playingThisPlaylist && isThisCurrentItem)
							{
								// Mirror the state of the current item
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
									}
									dataSetChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Run through all items without using the service

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fileName = item.uri;

							if (activity.audioCacheService.containsItem(fileName))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

								// Same pinning rules as above. continue skips entries that need no
								// change, so dataSetChanged is set only after an update.
								if (cacheItem.flagged)
								{
									if (canDownload && activity.isCachedFile(cacheItem.fileName))
									{
										continue;
									}

									// Can't use this file - clear the pinned flag
									activity.audioCacheService.setItemFlag(fileName, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (canDownload && activity.isCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(fileName, true);
									}
									else
									{
										// Set state to none
										activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
									}
								}

								dataSetChanged = true;
							}
						}
					}
				}
			}

			return dataSetChanged;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The redraw is skipped when the task was cancelled, when nothing changed, or when
			// there is no recycler.
			if (!isCancelled() && result && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
