/*
 * Plays one track at a time from the held playlist, creating a fresh MediaPlayer for each track,
 * and reports every step as a local broadcast that carries the player type. Start commands go to
 * play, pause, stop, skip or rewind. playItem releases the old player, sets the data source (an
 * asset under the playlist folder, or a uri), takes audio focus, enters Preparing, goes foreground
 * and prepares asynchronously. The prepared listener starts playback and moves to Playing, which
 * starts the once-a-second position ticker; completion advances the playlist or stops. A play
 * request naming a playlist not yet held waits in pendingPlayIntent until a playlist manager hands
 * that playlist over through the static instance.
 */
package com.LanmeVel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the current playlist with a MediaPlayer: live streams, files and assets. It
 * is driven by start-service intents (START, PLAY, PAUSE, STOP, NEXT, PREVIOUS) and by bound
 * clients, which set its playlist, and it reports through local broadcasts (STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR). A notification shows while it
 * plays.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Copied into playlist.playbackState and broadcast by name on every change; Preparing lasts
     * from playItem until the prepared callback.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Lets requestFocus and releaseFocus call the audio manager only on a real change; set from
     * request results and from focus callbacks.
     */
    enum FocusState { NO_FOCUS, FOCUSED }

    /**
     * Start-command actions are this prefix plus PLAY, PAUSE, STOP, NEXT or PREVIOUS.
     */
    private static final String ACTION_PREFIX = "com.LanmeVel.audio.action.";
    /**
     * Every broadcast action and extra key is built from these prefixes, so receivers must match
     * them exactly, e.g. com.LanmeVel.broadcast.STATE_CHANGED with the extra
     * com.LanmeVel.extra.STATE.
     */
    private static final String BROADCAST_PREFIX = "com.LanmeVel.broadcast.";
    private static final String EXTRA_PREFIX = "com.LanmeVel.extra.";
    private static final String CHANNEL_ID = "com.LanmeVel.audio";
    /**
     * The same id is used by startForeground and by later notify calls, so each update replaces
     * the one notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, which the playlist managers' static calls reach. */
    private static AudioService instance;

    /**
     * Taken from each start command's PLAYER_TYPE extra (kept as it is when the extra is absent)
     * and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState focusState = FocusState.NO_FOCUS;
    protected FocusListener focusListener;
    /**
     * Replaced with each new player and cleared on release, so it only ever describes the current
     * track.
     */
    protected MediaCommands commands;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    private String notificationText;
    /**
     * A play request waiting for its playlist to load; adoptPlaylist carries it out when a
     * playlist with the matching id arrives.
     */
    private Intent pendingPlayIntent;
    /**
     * Bound to the main looper, so the ticker and the playlist hand-over run on the main thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Broadcasts the position once a second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops rescheduling itself once the state leaves Playing; setPlaybackState
            // posts it again on the next Playing.
            if (playbackState == PlaybackState.Playing) {
                int position = getPosition();
                // position is -1 when the player cannot report one, and that value is broadcast as
                // it is.
                onProgress(TimeFormatter.format(position), position);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Hands the service a fresh copy of the playlist it plays, loaded by a playlist manager. A
     * play request that waited for this playlist is carried out.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        // The static instance is read once; when no service is running, the loaded playlist is
        // dropped.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // Posted so that adoptPlaylist runs on the main thread even when the manager calls from
        // another thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.adoptPlaylist(loaded);
            }
        });
    }

    /** Hands the service the expanded playlist of the one it plays. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // Handled exactly like a load: adoptPlaylist takes the playlist only if it matches the
        // waiting request or the held playlist.
        onPlaylistLoaded(expanded);
    }

    private void adoptPlaylist(Playlist loaded) {
        Intent pending = pendingPlayIntent;
        // First case: the playlist a waiting play request asked for, matched by id; the request is
        // cleared before it is replayed against that playlist.
        if (pending != null && loaded.id != null
                && loaded.id.equals(pending.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
            pendingPlayIntent = null;
            playlist = loaded;
            play(pending);
        } else if (playlist != null && playlist.isSameAs(loaded)) {
            if (currentItem != null) {
                int index = loaded.indexOf(currentItem);
                // The track may be missing from the new copy; the copy then keeps its own current
                // index.
                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static playlist callbacks; onDestroy clears it only while it still
        // points to this instance.
        instance = this;
        focusListener = new FocusListener();
    }

    @Override
    public void onDestroy() {
        // The ticker is stopped before the player is released, so no tick asks a released player
        // for its position.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        releaseFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, including a null intent, does nothing.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Updated before dispatch, so the broadcasts this command causes already carry the new
            // type.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                play(intent);
            } else if (action.equals(getPauseAction())) {
                // A pause from a command also gives up audio focus.
                pause(true);
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getNextAction())) {
                skip();
            } else if (action.equals(getPrevAction())) {
                rewind();
            }
        }
        // Not sticky: the system does not recreate a killed service just to hand it a null intent.
        return Service.START_NOT_STICKY;
    }

    //
    // Actions
    //

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Skip and rewind are aliases of next and previous, so both names send the same action.
     */
    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return getPrevAction();
    }

    //
    // Playlist and state
    //

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player; the playing track goes on until the
        // next skip or completion.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is dropped, not kept for later.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** True when the current track comes from a server rather than a file on the device. */
    public boolean isStreaming() {
        // Remote means an http or https address, whatever the track type.
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the address when the title is empty, e.g. for a url played by playUrl
        // without a TITLE extra.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    /** The position in milliseconds, or -1 when none is known. */
    public int getPosition() {
        // The player is asked only while Playing or Paused; in any other state the answer is -1.
        if (player != null && (playbackState == PlaybackState.Playing
                || playbackState == PlaybackState.Paused)) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    protected void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Kept in the playlist too, so holders of the playlist see the state.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
        // Removing the ticker before posting it keeps a single ticker running when Playing is set
        // twice in a row.
        if (state == PlaybackState.Playing) {
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
    }

    //
    // Playback
    //

    /**
     * Plays the track given by the TRACK_INDEX extra, or the playlist's current one. A request for
     * a playlist the service does not hold waits until its manager loads it (PLAYLIST_LOAD_INTENT).
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // Waits only when both a playlist id and a load intent are given and the held playlist has
        // another id; otherwise the held playlist is played as it is.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlayIntent = intent;
            try {
                // The manager is expected to answer through onPlaylistLoaded; a cancelled intent
                // drops the request and broadcasts the error.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlayIntent = null;
                broadcastError(e.getMessage());
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A missing TRACK_INDEX means the playlist's current index; an invalid one, such as 7 in a
        // 5-track list, falls back to the first track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Asking again for the paused track resumes it from its position instead of restarting it.
        if (playbackState == PlaybackState.Paused && item != null && item.isSameAs(currentItem)) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playItem(item);
    }

    /** Plays the URL carried as the intent's data or its FROM_URI extra, outside any playlist. */
    void playUrl(Intent intent) {
        // The data string wins over FROM_URI; the item is always typed FILE and the held playlist
        // is left as it is.
        String url = intent.getDataString();
        if (url == null) {
            url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        }
        if (url == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playItem(new AudioItem(AudioItem.TrackType.FILE, url,
                intent.getStringExtra(EXTRA_PREFIX + "TITLE"), "", "", "", ""));
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /** Pauses; releaseFocus is false when the pause comes from a transient loss of focus. */
    void pause(boolean releaseFocus) {
        // Only a playing player is paused; in Preparing this call only gives up focus.
        if (player != null && playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getCurrentTitle());
            updateNotification();
            onPlaybackPaused();
        }
        // Focus is given up even when nothing was paused.
        if (releaseFocus) {
            releaseFocus();
        }
    }

    private void resume() {
        // Focus is asked for first, but playback starts whether or not it is granted.
        requestFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
        onPlaybackResumed();
    }

    void stop() {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        releaseFocus();
        setPlaybackState(PlaybackState.Stopped);
        // Removing the foreground state also removes the notification, and updateNotification will
        // not rebuild it while Stopped.
        stopForeground(true);
        onPlaybackStopped();
    }

    /** Moves to the next track of the playlist, as its shuffle and repeat modes say. */
    void skip() {
        // When the playlist reports no next track, the current player is left as it is.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Moves to the previous track of the playlist. */
    void rewind() {
        // previous moves the playlist's current index; nothing is played when it returns false.
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        // The old player is released first, so at most one MediaPlayer is held; currentItem is set
        // early so error texts name this track.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        // The player is started here before the hook runs, so an override of onPrepared does not
        // have to start it.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        commands = new MediaCommands(player, item);
        // Audio attributes are set only on Lollipop and later; older devices use the player's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        }
        try {
            if (item.isAsset()) {
                // An asset's uri is relative to the playlist's folder: folder music with uri a.mp3
                // opens music/a.mp3.
                String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed as soon as the data source is set; MediaPlayer keeps its own
                    // reference to the descriptor.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        // Focus, the Preparing state, the title and TRACK_CHANGED broadcasts and the foreground
        // notification all come before prepareAsync, so listeners know the track before it sounds.
        requestFocus();
        setPlaybackState(PlaybackState.Preparing);
        onTitleChanged(getCurrentTitle());
        Intent changed = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast(changed);
        setNotificationText(getCurrentTitle());
        // The foreground notification starts with the bare title; onPrepared adds the playing
        // suffix.
        startForeground(NOTIFICATION_ID, buildNotification());
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            commands = null;
        }
    }

    /** Called once the prepared player has started; subclasses may replace it whole. */
    public void onPrepared(MediaPlayer mp) {
        // Entering Playing here also starts the position ticker.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // COMPLETED lets the playlist apply its repeat and shuffle modes; with no next track the
        // service stops and leaves the foreground.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        broadcastError(getString(R.string.error_unable_to_play, getCurrentTitle()));
        return true;
    }

    //
    // Hooks; the base class broadcasts what the station screens show
    //

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * progress is the formatted text; the base only broadcasts the milliseconds, narrowed to int.
     */
    protected void onProgress(String progress, long progressValue) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", (int) progressValue);
        broadcast(intent);
    }

    protected void onTitleChanged(String title) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", title);
        broadcast(intent);
    }

    //
    // Notification
    //

    /** The usage of the audio attributes (AudioAttributes.USAGE_MEDIA). */
    int getNotificationType() {
        // Despite its name, this value is the usage of the attributes for both playback and focus
        // requests.
        return AudioAttributes.USAGE_MEDIA;
    }

    /** The content type of the audio attributes (AudioAttributes.CONTENT_TYPE_MUSIC). */
    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getNotificationType())
                .setContentType(getContentType())
                .build();
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void updateNotification() {
        // Once stopped, no update is sent, so a late call cannot bring back the removed
        // notification.
        if (playbackState == PlaybackState.Stopped) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on first use on Android O and later, with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing);
        // Tapping opens the screen that owns the playlist, with fromNotification set; a playlist
        // without an owner gives a notification with no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    //
    // Audio focus
    //

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    void requestFocus() {
        // Asks only when focus is not held, with a focus request on Android O and later and with
        // the stream type before that.
        if (focusState == FocusState.NO_FOCUS && focusListener != null) {
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.requestFocus(buildFocusRequest())
                    : focusListener.requestFocus();
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    void releaseFocus() {
        if (focusState != FocusState.NO_FOCUS && focusListener != null) {
            // Focus is abandoned the same way it was requested for the Android version; the state
            // clears only when the manager reports success.
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandonFocus(buildFocusRequest())
                    : focusListener.abandonFocus(AudioManager.STREAM_MUSIC);
            if (abandoned) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    /** Asks the audio manager for focus and pauses or resumes as focus comes and goes. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        /**
         * Set on a transient loss while playing, so a regain undoes only a pause that focus
         * caused.
         */
        private boolean resumeOnGain;

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus() {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** Abandons the focus taken for the given stream type. */
        boolean abandonFocus(int streamType) {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // The regain resumes only a track that is still paused; a track paused by the user
                // in the meantime has its flag reset by the next loss.
                focusState = FocusState.FOCUSED;
                if (resumeOnGain && playbackState == PlaybackState.Paused) {
                    resumeOnGain = false;
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses with no resume later; marking focus as lost makes the
                // next play ask for it again.
                focusState = FocusState.NO_FOCUS;
                pause(false);
            } else {
                // Every other change, such as a transient loss, pauses and remembers whether
                // playback was running. focusState stays FOCUSED, so resume's requestFocus does
                // not ask again.
                resumeOnGain = playbackState == PlaybackState.Playing;
                pause(false);
            }
        }
    }

    /** What the current player can do; live streams can't seek. */
    static class MediaCommands {
        enum Command { SEEK_TO }

        private final MediaPlayer player;
        private final AudioItem item;

        MediaCommands(MediaPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        boolean supports(Command command) {
            // Seeking is the only command, and it is supported for every type except live streams.
            return command == Command.SEEK_TO && !item.type.isLive();
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    //
    // Broadcasts
    //

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts are delivered only to receivers registered within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }
}
