/*
 * Checks track info on four stations, one test each. For each station it reads the tags of a file
 * row, the listener statistics of a live row, and the handling of a failing live stream, which
 * raises the failure toast once and is not fetched again. Each test opens its station through
 * StationHost, waits for its rows, then uses statsAndTags and failureToastOnce in that order. The
 * stations differ in which row holds the file and in the field that holds the pending item. After
 * the failure, each station's lastBadHtml must hold the failing URI.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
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
 * Track info of the stations that go through their helpers (listener statistics, tags, the
 * failure toast and the stream not asked again).
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTrackInfoTest {

    private final StationHost host = new StationHost();

    /**
     * Waits up to 5000 ms for the adapter to hold the row count that StationScreenTest expects for
     * this station.
     */
    private <T extends Activity> T open(Class<T> station) {
        T activity = host.open(station);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        int rows = StationScreenTest.expectedRows(activity, station.getSimpleName());
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows, 5000));
        return activity;
    }

    private static AudioItem item(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The item comes from the station's own adapter, so tags are keyed by the exact URI the
        // station holds for that row.
        return ((PlaylistAdapter) list.getAdapter()).getItem(index);
    }

    /** The track info dialog once its text view textId shows something containing expected. */
    private Dialog askTrackInfo(Activity activity, int index, int textId, String expected) {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        // Waits for a dialog that is showing and whose text already contains expected, since the
        // text may be filled in after the dialog appears.
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(textId) != null
                && text(ShadowDialog.getLatestDialog(), textId).contains(expected), 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void tags(String uri) {
        // Registers four tags for this URI on the retriever shadow, with an empty header map as
        // part of the data source key.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Stub Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    private void statsAndTags(Activity activity, int live, int file) {
        tags(item(activity, file).uri);
        // The file row goes first; its dialog counts as ready once the artist text shows the stub
        // artist.
        Dialog dialog = askTrackInfo(activity, file, R.id.artist_text, "Stub Artist");
        assertEquals("Stub Title", text(dialog, R.id.title_text));
        assertEquals("Stub Album", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares
        // it on every show.
        activity.removeDialog(2);

        // The live row's dialog is ready once the statistics show the online status; the bitrate
        // is expected to be 128 and the title to contain the stub's song.
        dialog = askTrackInfo(activity, live, R.id.shoutcast_text,
                activity.getString(R.string.metadata_status_online));
        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(dialog, R.id.title_text).contains("Stub Song"));
    }

    private static AudioItem down() {
        return new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://localhost:1/stream/down", "Down", "", "", "", "");
    }

    private void failureToastOnce(Activity activity, Runnable ask) {
        // Dialog 2, left from statsAndTags, is removed before the failing requests.
        activity.removeDialog(2);
        ask.run();
        assertTrue(host.until(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Second request for the same failing item: no toast may appear, and the dialog shows the
        // item's own title.
        ask.run();
        host.settle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Down", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void radio178970() {
        Radio178970 activity = open(Radio178970.class);
        // Row 0 is live and row 2 is the file for this station; the other three stations have
        // their file at row 1.
        statsAndTags(activity, 0, 2);
        failureToastOnce(activity, () -> {
            activity.pendingItem = down();
            activity.showDialog(3);
        });
        // lastBadHtml must hold the URI of the stream that failed.
        assertEquals("http://localhost:1/stream/down", activity.lastBadHtml);
    }

    @Test
    public void radio178971() {
        Radio178971 activity = open(Radio178971.class);
        statsAndTags(activity, 0, 1);
        failureToastOnce(activity, () -> {
            activity.pendingItem = down();
            activity.showDialog(3);
        });
        assertEquals("http://localhost:1/stream/down", activity.lastBadHtml);
    }

    @Test
    public void radio178982() {
        Radio178982 activity = open(Radio178982.class);
        statsAndTags(activity, 0, 1);
        failureToastOnce(activity, () -> {
            // This station keeps its pending item in pendingTrackInfoItem rather than pendingItem.
            activity.pendingTrackInfoItem = down();
            activity.showDialog(3);
        });
        assertEquals("http://localhost:1/stream/down", activity.lastBadHtml);
    }

    @Test
    public void radio178983() {
        Radio178983 activity = open(Radio178983.class);
        statsAndTags(activity, 0, 1);
        failureToastOnce(activity, () -> {
            activity.pendingItem = down();
            activity.showDialog(3);
        });
        assertEquals("http://localhost:1/stream/down", activity.lastBadHtml);
    }
}
