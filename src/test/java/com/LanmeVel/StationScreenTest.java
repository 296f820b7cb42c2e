/*
 * Runs five screen tests for every station activity class listed in stations(). Each test builds
 * its own StationHost, opens the station, and waits for as many playlist rows as the station's
 * _track_files array implies. It then drives the on-screen buttons and checks AudioService's state
 * against the views, notifications, toasts and stored preferences. Per-station resources are found
 * by name, using the class's simple name as the prefix.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Each station opens from its launcher entry with its title and playlist rows, and its controls
 * play, pause, move on and stop through AudioService, following its broadcasts. A station joins by
 * its class in stations().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {

    /**
     * Each parameter set is labelled with the station class, so failures name the station.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // A class added here must have the resources <simple name>_activity_title and <simple
        // name>_track_files. resource() returns 0 for an unknown name, and looking up id 0 throws.
        return Arrays.asList(new Object[][] {
                {Radio178948.class},
                {Radio178950.class},
                {Radio178951.class},
                {Radio178960.class},
                {Radio178961.class},
                {Radio178962.class},
                {Radio178964.class},
                {Radio178965.class},
                {Radio178967.class},
                {Radio178969.class},
                {Radio178966.class},
                {Radio178963.class},
                {Shoutcastradio_1611567725_a2815c5b3e.class},
                {Radio178972.class},
                {Radio178973.class},
                {Radio178974.class},
                {Radio178975.class},
                {Radio178976.class},
                {Radio178977.class},
                {Radio178978.class},
                {Radio178979.class},
                {Radio178980.class},
                {Radio178981.class},
                {Radio178984.class},
                {Radio178985.class},
                {Radio254011.class},
                {Shoutcastradio_1600586153_ea2e106a0b.class},
                {Shoutcastradio_1609790398_e1031a8427.class},
                {Shoutcastradio_1632232202_d9f2b035ac.class},
                {Radio178970.class},
                {Radio178971.class},
                {Radio178982.class},
                {Radio178983.class},
        });
    }

    private final Class<? extends Activity> station;

    public StationScreenTest(Class<? extends Activity> station) {
        this.station = station;
    }

    @Test
    public void opensWithTitleAndRowsAndPlaysThroughTheAudioService() {
        // A new host means a new AudioService each test, while the static stub server is shared
        // across tests.
        StationHost host = new StationHost();
        Activity activity = host.open(station);
        String name = station.getSimpleName();
        Context context = activity;

        assertEquals(context.getString(resource(context, "string", name + "_activity_title")),
                activity.getTitle().toString());
        RecyclerView list = waitForRows(host, activity);
        // RecyclerView only creates row views during layout, so without this getChildAt(0) would
        // return null.
        layOut(list);
        View first = list.getChildAt(0);
        assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(0).title,
                ((TextView) first.findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.play).performClick();
        // until also runs the service start that the click queued, which is how AudioService
        // receives the play command.
        assertTrue(host.until(() -> host.audio.isPlaying(), 3000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(host.audio.getCurrentTitle(),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the notification AudioService last passed to startForeground while playing.
        Notification playing = shadowOf(host.audio).getLastForegroundNotification();
        assertNotNull(playing);
        // Tapping the notification must reopen this same station class, marked with
        // fromNotification set to true.
        Intent opens = shadowOf(playing.contentIntent).getSavedIntent();
        assertTrue(shadowOf(playing.contentIntent).isActivityIntent());
        assertEquals(station.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        activity.findViewById(R.id.pause).performClick();
        assertTrue(host.until(() -> host.audio.isPaused(), 3000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        AudioItem before = host.audio.getCurrentItem();
        activity.findViewById(R.id.next).performClick();
        assertTrue(host.until(() -> host.audio.isPlaying(), 3000));
        // next must change the current item, judged by equals on AudioItem.
        assertNotEquals(before, host.audio.getCurrentItem());

        activity.findViewById(R.id.stop).performClick();
        assertTrue(host.until(() -> host.audio.getState() == AudioService.PlaybackState.Stopped, 3000));
        // After stop, the time text must be back at 0:00 and no notification may remain posted.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals(0, shadowOf(notifications).size());
    }

    /** A source that fails while it plays leaves its error in the now-playing text, and no notification. */
    @Test
    public void aSourceThatFailsWhilePlayingShowsItsErrorAndEndsTheNotification() {
        StationHost host = new StationHost();
        // Replaces the provider set in the StationHost constructor, so it must come after that.
        // From here on, every source reports a server-died error 500 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180000, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return info;
        });
        Activity activity = host.open(station);
        waitForRows(host, activity);

        activity.findViewById(R.id.play).performClick();
        assertTrue(host.until(() -> host.audio.isPlaying(), 3000));
        // Built while still playing, because the message needs the current title.
        String unable = activity.getString(R.string.error_unable_to_play, host.audio.getCurrentTitle());
        // One simulated second passes the 500 ms offset, so the scheduled error fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.until(() -> host.audio.isStopped(), 3000));
        // Lets the activity receive the broadcasts that followed the stop before its text is read.
        host.settle();
        assertEquals(unable, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** Each tap moves on from the current mode: shuffle on and off, repeat one, all, off; each is stored. */
    @Test
    public void indicatorsToggleAndStoreTheModes() {
        StationHost host = new StationHost();
        Activity activity = host.open(station);
        waitForRows(host, activity);
        SharedPreferences prefs = activity.getSharedPreferences("com.LanmeVel.AudioActivity", Activity.MODE_PRIVATE);
        // Each row holds the view to tap and the toast it must show. Rows are paired by index with
        // the stored values below.
        int[][] taps = {
                {R.id.indicator_shuffle, R.string.audio_shuffle_is_on},
                {R.id.indicator_shuffle, R.string.audio_shuffle_is_off},
                {R.id.indicator_repeat, R.string.repeating_current_song},
                {R.id.indicator_repeat, R.string.repeating_all_songs},
                {R.id.indicator_repeat, R.string.repeat_is_off},
        };
        // The sequence assumes fresh preferences, with shuffle off and repeat off at the start.
        String[] stored = {"SHUFFLE", "SEQUENTIAL", "ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < taps.length; i++) {
            activity.findViewById(taps[i][0]).performClick();
            assertEquals(activity.getString(taps[i][1]), ShadowToast.getTextOfLatestToast());
            // The first two taps are shuffle taps, stored under PLAYLIST_MODE, and the rest go
            // under REPEAT_MODE. For example, at i = 3 the second repeat tap must toast
            // repeating_all_songs and store "ALL_TRACKS".
            assertEquals(stored[i], prefs.getString(i < 2 ? "PLAYLIST_MODE" : "REPEAT_MODE", ""));
        }
    }

    /** Opening the station again from the launcher leaves the track that plays alone. */
    @Test
    public void openingTheStationAgainKeepsWhatPlays() {
        StationHost host = new StationHost();
        Activity activity = host.open(station);
        waitForRows(host, activity);
        activity.findViewById(R.id.play).performClick();
        assertTrue(host.until(() -> host.audio.isPlaying(), 3000));
        // Moving on to the next track means a reopen that restarted the first track would be
        // caught.
        activity.findViewById(R.id.next).performClick();
        assertTrue(host.until(() -> host.audio.isPlaying(), 3000));
        AudioItem playing = host.audio.getCurrentItem();

        // Opens a second instance of the station against the same host and service.
        waitForRows(host, host.open(station));
        assertTrue(host.audio.isPlaying());
        assertEquals(playing, host.audio.getCurrentItem());
    }

    /** The time text blinks while paused and stays shown while playing. */
    @Test
    public void theTimeBlinksWhilePausedAndStaysShownWhilePlaying() {
        StationHost host = new StationHost();
        Activity activity = host.open(station);
        waitForRows(host, activity);
        View time = activity.findViewById(R.id.time_current);

        activity.findViewById(R.id.play).performClick();
        assertTrue(host.until(() -> host.audio.isPlaying(), 3000));
        activity.findViewById(R.id.pause).performClick();
        assertTrue(host.until(() -> host.audio.isPaused(), 3000));
        boolean hidden = false;
        boolean shown = false;
        // Twenty steps of 100 ms give 2 s of simulated time. Blinking means both hidden and shown
        // states must be seen in that span.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            hidden |= time.getVisibility() != View.VISIBLE;
            shown |= time.getVisibility() == View.VISIBLE;
        }
        assertTrue("hidden while paused", hidden);
        assertTrue("shown while paused", shown);

        activity.findViewById(R.id.play).performClick();
        assertTrue(host.until(() -> host.audio.isPlaying(), 3000));
        // After resuming play, the time text must be visible at every step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    private RecyclerView waitForRows(StationHost host, Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        int rows = expectedRows(activity, station.getSimpleName());
        // The row count must match exactly, so extra or missing rows time out after 5 s.
        assertTrue("rows of " + station.getSimpleName(), host.until(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == rows, 5000));
        return list;
    }

    /** One row a track, and the stub's two streams for each .pls or .m3u playlist file. */
    static int expectedRows(Context context, String station) {
        int rows = 0;
        for (String file : context.getResources().getStringArray(
                resource(context, "array", station + "_track_files"))) {
            // For example, the files {"a.mp3", "b.pls"} give 1 + 2 = 3 rows.
            rows += file.endsWith(".pls") || file.endsWith(".m3u") ? 2 : 1;
        }
        return rows;
    }

    static int resource(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    static void layOut(RecyclerView list) {
        // Uses the same fixed 480x800 size as the picture in Start, with exact measure specs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
