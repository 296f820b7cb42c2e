/*
 * Drives the Radio178948 activity through StationHost and checks what its track-info dialog, share
 * action and mode indicators produce. Each test first waits, through openStation, for the
 * three-row playlist to load. Track info is then triggered either by a context-menu item or by
 * setting pendingTrackItem and calling showDialog(3). Dialog contents are read from Robolectric's
 * latest shown dialog, toasts from ShadowToast, and the share intent from the activity's
 * started-activity queue.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The reference station's track info (listener statistics of a live stream, tags of a file, the
 * failure toast and the stream not asked again), its share text and its mode indicators.
 */
@RunWith(RobolectricTestRunner.class)
public class StationTrackInfoTest {

    private final StationHost host = new StationHost();

    /**
     * Blocks until the playlist adapter holds exactly three rows; the tests below index rows 0 and
     * 2, so using the activity any earlier would race the load.
     */
    private Radio178948 openStation() {
        Radio178948 activity = host.open(Radio178948.class);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 5000));
        return activity;
    }

    /**
     * Simulates a context-menu pick: the item id is the playlist row, and group id 6 is the group
     * these tests use to reach the track-info action.
     */
    private void askTrackInfo(Radio178948 activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamShowsTheServersListenerStatistics() throws Exception {
        Radio178948 activity = openStation();
        // Opens a real listener connection on the stub's stream so that its statistics page counts
        // at least one listener.
        InputStream listener = new URL("http://localhost:" + StationHost.STUB_PORT
                + "/stream/Radio178948").openStream();
        try {
            // Reading one byte guarantees the stub has registered this listener, because it
            // records the opening before writing its first chunk; without this read the count
            // could still be zero.
            listener.read();
            // Remembered so that the wait below only accepts a dialog created by this request, not
            // one left from earlier.
            Dialog before = ShadowDialog.getLatestDialog();
            askTrackInfo(activity, 0);
            assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != before
                    && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null, 5000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            String stats = text(dialog, R.id.shoutcast_text);
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_status_online)));
            // The (?s) flag lets the dot cross line breaks, so the listener line may sit anywhere
            // in the multi-line text; [1-9] rejects a count of zero.
            assertTrue(stats, stats.matches("(?s).*Current listeners: [1-9].*"));
            // 128 is the bitrate the stub's statistics page reports.
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, 128)));
            assertTrue(text(dialog, R.id.title_text).contains("Stub Song"));
        } finally {
            listener.close();
        }
    }

    @Test
    public void fileShowsItsTags() {
        Radio178948 activity = openStation();
        String uri = "http://localhost:8000/files/Radio178948.mp3";
        // The shadow looks metadata up by data source, so this uri and the empty header map must
        // equal what the activity passes for row 2, or these values are not returned.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Row 2 is the file entry of the playlist.
        askTrackInfo(activity, 2);
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Stub Artist", text(dialog, R.id.artist_text));
        assertEquals("Stub Album", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void unreachableServerShowsTheToastAndIsNotAskedAgain() {
        Radio178948 activity = openStation();
        // Port 1 has no server, so the statistics lookup for this stream fails.
        activity.pendingTrackItem = new AudioItem(AudioItem.TrackType.LIVE_STREAM,
                "http://localhost:1/stream/down", "Down", "", "", "", "");
        // showDialog(3) opens track info for whatever pendingTrackItem holds at that moment.
        activity.showDialog(3);
        assertTrue(host.until(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failed uri is kept in lastBadHtml; the second request below relies on it.
        assertEquals("http://localhost:1/stream/down", activity.lastBadHtml);

        // Clears the toast record, so a zero count below means the repeat request showed no toast.
        ShadowToast.reset();
        activity.pendingTrackItem = new AudioItem(AudioItem.TrackType.LIVE_STREAM,
                "http://localhost:1/stream/down", "Down", "", "", "", "");
        activity.showDialog(3);
        // Lets queued work run before counting toasts, so a late failure toast would still be
        // seen.
        host.settle();
        assertEquals(0, ShadowToast.shownToastCount());
        // The dialog still opens with the item's own title, only without the server lookup.
        assertEquals("Down", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void shareSendsTheListeningToTextAndIndicatorsStoreTheModes() {
        Radio178948 activity = openStation();
        // The share menu item must start an ACTION_SEND intent whose text begins with the
        // listening_to string formatted with the station name.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String shared = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith(activity.getString(R.string.listening_to, "Radio178948")));

        // Each indicator click switches a mode, shows its toast and stores it; the toast is
        // checked right after each click because only the latest one is readable.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        android.content.SharedPreferences prefs =
                activity.getSharedPreferences("com.LanmeVel.AudioActivity", Context.MODE_PRIVATE);
        // The modes are stored by enum name in the AudioActivity preferences file, and the repeat
        // mode also reaches the playlist held by the host's audio object.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        assertNotEquals(View.GONE, activity.findViewById(R.id.indicator_shuffle).getVisibility());
    }
}
