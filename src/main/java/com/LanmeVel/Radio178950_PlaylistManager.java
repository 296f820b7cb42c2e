/*
 * Runs playlist loads, expansions and saves as queued background requests, and reports each
 * outcome through local broadcasts and a status saved in shared preferences. A load reads a stored
 * playlist, checks its age and makes it the shared current playlist. An expand rebuilds the
 * current playlist from four resource string arrays and can save the result. A save writes the
 * current playlist to a named file. Cancellation arrives on the main thread through
 * onStartCommand, which sets flags that the running request checks.
 */
package com.LanmeVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles onHandleIntent calls one at a time on one worker thread, while
 * onStartCommand and onDestroy run on the main thread. The volatile fields are the state these
 * threads share.
 */
public class Radio178950_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file; its STATUS key holds the name of the last PlaylistStatus set,
	 * which readStatus parses.
	 */
	private static final String PREFS = "com.LanmeVel.Radio178950.PlaylistManager";
	private static final String STATUS = "STATUS";
	static final String ACTION_LOAD = "com.LanmeVel.Radio178950.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.LanmeVel.Radio178950.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.LanmeVel.Radio178950.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.LanmeVel.Radio178950.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_SAVED = "com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LanmeVel.Radio178950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.LanmeVel.Radio178950.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.LanmeVel.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.LanmeVel.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.LanmeVel.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeVel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.LanmeVel.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Static, so it outlives a single service instance. A successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the loader or saver of the latest operation so that onStartCommand and onDestroy can
	 * mark it CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader store = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel intent sets this to true, and nothing here resets it, so later loads and
	 * expands in the same instance report cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Null until onCreate runs; every broadcast method uses it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	public Radio178950_PlaylistManager() {
		super("Radio178950_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file is accepted whatever its
	 * timestamp. Without the extra, onHandleIntent would use a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio178950_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only if the load was not cancelled, did not fail and is young enough,
	 * recording a status for each outcome. For example, with a max age of 86,400,000 and a stored
	 * timestamp 90,000,000 ms before now, the age exceeds the limit, so the status is STALE and
	 * the result is null. A timestamp in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		store = new Playlist.PlaylistLoader();
		if (store == null) {
			return null;
		}

		Playlist playlist = null;

		try {
			// Taken before loading, so the age is measured from when the request started, not from
			// when reading finished.
			long now = System.currentTimeMillis();
			store.load(this, filename);
			// A cancelled load returns null without changing the status. A failed load returns
			// null and reports ERROR_LOADING.
			if (!store.isCancelled() && !store.isFailed()) {
				long age = now - store.timestamp;

				// A non-positive maximum age disables the staleness check.
				if (maxAgeMillisecs > 0) {
					if ((age < 0) || (age > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else if (!store.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	// The status is kept in shared preferences so other components can query it.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				retval = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}

	/**
	 * Shared start of the action and broadcast constants; the EXTRA_ constants use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.LanmeVel.Radio178950.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING plus an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, each with its broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;

		}

		setStatus(PlaylistStatus.SAVING);

		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}

		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets both the field, which broadcastError and the not-loaded broadcast put into their
	 * extras, and the persisted copy that readStatus returns, so callers set the status before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String what, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor p = prefs.edit();
			if (p != null) {
				p.putString(what, status.name());
				// commit writes synchronously, so the status is on disk before the next step runs.
				p.commit();
			}
		}
	}

	/**
	 * The extra carries the current status name, so receivers can tell a cancellation from an
	 * error; the filename and ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so any ContextWrapper can query it without reaching
	 * the service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left to finish; only load and expand work is
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is recorded before the filename check, so an empty filename moves the
				// status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default limit is 24 hours; createLoadIntent passes 0 to turn
				// the check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {

					final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked after loading finishes. If any flag is set,
					// CANCELLED_LOADING replaces whatever status loadPlaylist recorded and the
					// loaded playlist is dropped.
					if ((!cancelled) && ((store == null) || (!store.isCancelled())) && ((builder == null) || (!builder.isCancelled()))) {
						if (loaded != null) {

							if (loaded != null) {

								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = loaded;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								broadcastManager.sendBroadcast(intent2);

							}

						} else {
							// The STATUS extra carries the status loadPlaylist recorded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static current playlist. If no load or setCurrentPlaylist
				// has supplied one, the request ends with ERROR_EXPANDING and an error broadcast
				// with no ids.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {

                    final String playlistID = playlist.id;
                    Playlist builtPlaylist = null;

                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(filename);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        builtPlaylist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {

                                // The four arrays are passed together to addTracks on the new
                                // builder.
                                final String[] filenames = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResID);

                                final Playlist built = builder.addTracks(filenames, titles, descriptions, trackTypeNames).build();

                                builtPlaylist = built;
                            }
                        }
                    }

                    // builder may be null when resources were unavailable. A null result then
                    // reports ERROR_EXPANDING.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The early cancellation has already been reported.
                    } else if (builder == null || (!builder.isCancelled())) {
                        if (builtPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, which replaces the
                            // source one if it plays that.
                            AudioService.onPlaylistExpanded(builtPlaylist);

                            if (builtPlaylist != null) {

                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replacing the current playlist means a later save writes the
                                // expanded version.
                                currentPlaylist = builtPlaylist;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                                broadcastManager.sendBroadcast(intent2);

                            }

                            if (saveAfterExpanding) {
                                savePlaylist(builtPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else {
                        // Reached when the builder was cancelled while building, by onStartCommand
                        // or onDestroy.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null current playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, possibly while onHandleIntent is busy. The flags reach the
		// running work through the volatile fields.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (builder != null) {
				builder.cancel();
			}

			// stopSelf stops the service, which leads to onDestroy and its own cancellation of any
			// pending work.
			stopSelf();
		}
		// The cancel intent still goes to super, which queues it like any other, so onHandleIntent
		// receives it too.
		return super.onStartCommand(intent, flags, startId);
	}
}
