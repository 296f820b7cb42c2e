/*
 * Robolectric tests for AudioService and its SoundboardService subclass, driven by start-service
 * intents. setUp registers both stream addresses with ShadowMediaPlayer and records every state,
 * track and error broadcast in events as a short name. It also binds the service to hand it a
 * two-track playlist. Tests deliver actions with send, move the looper clock with elapse, and
 * check the exact broadcast order with assertEvents.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/** Drives AudioService and SoundboardService with the start-service intents the stations send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String[] URLS = {"http://localhost/stream/one", "http://localhost/stream/two"};
    /**
     * Prepare delay given to each stream. Only after elapse(PREPARE_MILLIS) does a preparing track
     * reach Playing.
     */
    private static final long PREPARE_MILLIS = 200;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast names in arrival order; assertEvents compares and clears it.
     */
    private final List<String> events = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * The same Playlist object the services receive, so the test can read its current index after
     * NEXT.
     */
    private final Playlist playlist = new Playlist.PlaylistBuilder("station/playlist", "Station")
            .addTracks(URLS, new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"stream", "stream"})
            .build();
    private AudioService service;

    @Before
    public void setUp() {
        for (String url : URLS) {
            // Each address gets a 60000 ms duration and a 200 ms prepare delay, counted in looper
            // time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(60000, (int) PREPARE_MILLIS));
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction("com.LanmeVel.broadcast.STATE_CHANGED");
        filter.addAction("com.LanmeVel.broadcast.TRACK_CHANGED");
        filter.addAction("com.LanmeVel.broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.LanmeVel.extra.STATE");
                // A state broadcast is recorded by its STATE extra, such as Playing. Any other is
                // recorded by its action with the prefix cut, so
                // com.LanmeVel.broadcast.TRACK_CHANGED becomes TRACK_CHANGED.
                events.add(state != null ? state : intent.getAction().replace("com.LanmeVel.broadcast.", ""));
            }
        }, filter);
        // A bound client (the station) hands the service its playlist.
        service = (AudioService) ((ServiceBinder<?>) start(AudioService.class)
                .onBind(new Intent(app, AudioService.class))).serviceReference.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
    }

    private <T extends AudioService> T start(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Calls onStartCommand directly with an explicit intent for the target's class, then runs what
     * is due on the main looper. Tasks delayed into the future, such as a pending prepare, still
     * need elapse.
     */
    private void send(AudioService target, String action, Integer track) {
        Intent intent = new Intent(action, null, app, target.getClass());
        if (track != null) {
            intent.putExtra("com.LanmeVel.extra.TRACK_INDEX", track);
        }
        target.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void elapse(long millis) {
        // Advances the main looper clock by that many milliseconds, running the tasks that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void assertEvents(String... expected) {
        // The list must match exactly and in order. It is then emptied, so the next check sees
        // only new broadcasts.
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void playPreparesThenPlaysWithANotification() {
        send(service, "com.LanmeVel.audio.action.PLAY", 1);
        // Index 1 selects the second track. Preparing comes before TRACK_CHANGED, and Playing
        // comes only after the prepare delay.
        assertEvents("Preparing", "TRACK_CHANGED");
        assertEquals("Two", service.getCurrentItem().title);

        elapse(PREPARE_MILLIS);
        assertEvents("Playing");
        elapse(1000);
        // One second of looper time moves the player position forward by at least 1000 ms.
        assertTrue("the player runs", service.getPosition() >= 1000);

        // Notification id 1 is the foreground one. Its text starts with the track title followed
        // by " (".
        Notification shown = notifications().getNotification(1);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Two ("));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void pauseAndStopReportTheirStates() {
        send(service, "com.LanmeVel.audio.action.PLAY", 0);
        elapse(PREPARE_MILLIS);
        events.clear();

        send(service, "com.LanmeVel.audio.action.PAUSE", null);
        assertEvents("Paused");
        // While paused, a second of elapsed time leaves the position unchanged.
        int position = service.getPosition();
        elapse(1000);
        assertEquals(position, service.getPosition());

        send(service, "com.LanmeVel.audio.action.STOP", null);
        assertEvents("Stopped");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, notifications().size());
    }

    @Test
    public void aSourceThatCannotBeSetStopsFirstThenReportsAndEndsTheNotification() {
        send(service, "com.LanmeVel.audio.action.PLAY", 0);
        elapse(PREPARE_MILLIS);
        events.clear();
        // Setting the second address now throws IOException, so the next PLAY fails. The service
        // reports Stopped before ERROR and drops the notification.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URLS[1]), new IOException("gone"));

        send(service, "com.LanmeVel.audio.action.PLAY", 1);
        assertEvents("Stopped", "ERROR");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, notifications().size());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        send(service, "com.LanmeVel.audio.action.PLAY", 0);
        elapse(PREPARE_MILLIS);
        events.clear();

        send(service, "com.LanmeVel.audio.action.NEXT", null);
        elapse(PREPARE_MILLIS);
        // NEXT goes through the same prepare path as PLAY, and the shared playlist's index follows
        // it.
        assertEvents("Preparing", "TRACK_CHANGED", "Playing");
        assertEquals(URLS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());

        // No elapse here: the current item changes at once, before any prepare completes.
        send(service, "com.LanmeVel.audio.action.PREVIOUS", null);
        assertEquals(URLS[0], service.getCurrentItem().uri);
    }

    @Test
    public void soundboardPlaysThenPauses() {
        // The soundboard uses its own action prefix but the same playlist and broadcast names.
        SoundboardService soundboard = start(SoundboardService.class);
        soundboard.setPlaylist(playlist);

        send(soundboard, "com.LanmeVel.soundboard.action.PLAY", 0);
        elapse(PREPARE_MILLIS + 1000);
        assertEvents("Preparing", "TRACK_CHANGED", "Playing");
        assertTrue("the clip plays", soundboard.getPosition() >= 1000);

        send(soundboard, "com.LanmeVel.soundboard.action.PAUSE", null);
        assertEvents("Paused");
        assertTrue(soundboard.isPaused());
    }

    @Test
    public void soundboardResumesAPausedUrlClipWhereItWas() {
        String clip = "http://localhost/clips/bell";
        // Zero prepare delay, so the clip plays without an elapse.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        SoundboardService soundboard = start(SoundboardService.class);
        soundboard.setPlaylist(playlist);

        // The URL action plays the address in the intent's data rather than a playlist index.
        soundboard.onStartCommand(new Intent("com.LanmeVel.soundboard.action.URL", Uri.parse(clip)), 0, 1);
        elapse(1000);
        send(soundboard, "com.LanmeVel.soundboard.action.PAUSE", null);
        int position = soundboard.getPosition();
        events.clear();

        // Resuming a paused clip sends only Playing, with no Preparing or TRACK_CHANGED, and
        // continues from the paused position.
        send(soundboard, "com.LanmeVel.soundboard.action.PLAY_IF_PAUSED", null);
        assertEvents("Playing");
        assertEquals(clip, soundboard.getCurrentItem().uri);
        elapse(500);
        assertTrue("resumed at " + position, soundboard.getPosition() >= position + 500);
    }
}
