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
 * Track info of Radio178982 and Radio178983, which go through their helpers $15 to $18: a live
 * stream shows its server's listener stats, a file its title and description; a server that cannot
 * be read gives the failure toast, and the stream is then not asked again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HelperTrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio178982.class, "pendingTrackInfoItem"},
                {Radio178983.class, "pendingItem"},
        });
    }

    private final Class<? extends Activity> station;
    private final String pendingField;

    public HelperTrackInfoTest(Class<? extends Activity> station, String pendingField) {
        this.station = station;
        this.pendingField = pendingField;
    }

    @Test
    public void showsStatsTagsAndTheFailureToast() throws Exception {
        StationHost host = new StationHost();
        Activity activity = host.open(station);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 5000));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();

        AudioItem stream = adapter.getItem(0);
        assertTrue(stream.type.isLive());
        Dialog info = trackInfo(host, activity, 0);
        assertTrue(text(info, R.id.title_text).startsWith(stream.title));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(host, activity, info);

        AudioItem file = adapter.getItem(1);
        info = trackInfo(host, activity, 1);
        assertEquals(file.title, text(info, R.id.title_text));
        assertEquals(file.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(host, activity, info);

        // No server answers on port 1.
        AudioItem down = new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://localhost:1/stream/x",
                "Down", "", "", "", "");
        station.getDeclaredField(pendingField).set(activity, down);
        activity.showDialog(3);
        String unable = activity.getString(R.string.unable_to_get_track_info);
        assertTrue(host.until(() -> unable.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(down.uri, station.getDeclaredField("lastBadHtml").get(activity));

        station.getDeclaredField(pendingField).set(activity, down);
        activity.showDialog(3);
        info = latestInfoDialog(host);
        assertEquals("Down", text(info, R.id.title_text));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Robolectric's showDialog prepares a dialog only when it creates it, so the closed info
     * dialog is removed for the next one to be prepared, as Android prepares it on every show.
     */
    private static void close(StationHost host, Activity activity, Dialog info) {
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> !info.isShowing(), 5000));
        activity.removeDialog(2);
    }

    private static Dialog trackInfo(StationHost host, Activity activity, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return latestInfoDialog(host);
    }

    private static Dialog latestInfoDialog(StationHost host) {
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
