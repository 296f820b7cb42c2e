/*
 * For each listed station, opens the activity, waits for its three-row playlist and asks track
 * info for row 0, a live stream, and row 2, a file, checking which dialog fields each one fills.
 * It then sets pendingTrackItem to a stream on port 1 and opens dialog 3 twice: the first time
 * must give the failure toast and record the uri in lastBadHtml, the second must show the dialog
 * with no new toast. trackInfo and latestInfoDialog hand back the dialog only once it is a showing
 * AlertDialog.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info of the stations whose lookup goes through their own helpers: a live stream
 * shows its server's listener stats, a file its own title and description; a server that cannot
 * be read gives the failure toast, and the stream is then not asked again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WrittenStationsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio178963.class},
                {Shoutcastradio_1611567725_a2815c5b3e.class},
        });
    }

    private final Class<? extends Activity> station;

    public WrittenStationsTest(Class<? extends Activity> station) {
        this.station = station;
    }

    @Test
    public void showsStatsTagsAndTheFailureToast() throws Exception {
        StationHost host = new StationHost();
        Activity activity = host.open(station);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 5000));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();

        AudioItem stream = adapter.getItem(0);
        assertTrue(stream.type.isLive());
        Dialog info = trackInfo(host, activity, 0);
        // Only a prefix is required for the stream title, while the file title below must match
        // exactly.
        assertTrue(text(info, R.id.title_text).startsWith(stream.title));
        // The listener-stats view is shown for a live stream and hidden for a file.
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The first dialog was closed just above, so the wait inside trackInfo cannot return it
        // again for this row.
        AudioItem file = adapter.getItem(2);
        info = trackInfo(host, activity, 2);
        assertEquals(file.title, text(info, R.id.title_text));
        assertEquals(file.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // No server answers on port 1.
        AudioItem down = new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://localhost:1/stream/x",
                "Down", "", "", "", "");
        station.getDeclaredField("pendingTrackItem").set(activity, down);
        activity.showDialog(3);
        String unable = activity.getString(R.string.unable_to_get_track_info);
        // Matches the toast's text rather than any toast, so an earlier unrelated toast cannot end
        // the wait.
        assertTrue(host.until(() -> unable.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(down.uri, station.getDeclaredField("lastBadHtml").get(activity));

        // The same uri again: it now equals lastBadHtml, so the statistics page is not requested.
        station.getDeclaredField("pendingTrackItem").set(activity, down);
        activity.showDialog(3);
        info = latestInfoDialog(host);
        assertEquals("Down", text(info, R.id.title_text));
        // The count stays at one, showing that the repeat request added no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Selects the given row with group id 6, as the track-info tests do, then waits for the
     * resulting dialog.
     */
    private static Dialog trackInfo(StationHost host, Activity activity, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return latestInfoDialog(host);
    }

    /**
     * Checking isShowing keeps a closed dialog from an earlier request from passing the wait.
     */
    private static Dialog latestInfoDialog(StationHost host) {
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
