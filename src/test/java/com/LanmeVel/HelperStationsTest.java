/*
 * Runs the same four checks against each of five station activities and their playlist managers.
 * The parameters give the name of each manager's static setter, getter and status reader, which
 * differ by station and are called by reflection. StationHost opens the station and polls
 * conditions with a timeout. Track info is asked for with a context menu item whose id is the row
 * index. Requests reach a shoutcast stub directly for the listener check, and through a default
 * ProxySelector for the manager check, which restores the previous selector afterwards.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import shoutcast.ShoutcastStub;

/**
 * Stations whose track info runs through their helper classes (listener statistics, tags, the
 * failure toast and the stream not asked again), and their playlist managers' EXPAND / SAVE /
 * LOAD, each under its own names for the playlist slot and the stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HelperStationsTest {

    /**
     * Each row holds the station class, the setter and getter names of its manager's playlist
     * slot, and the name of its static status reader; the station's simple name also names the
     * test run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio178950.class, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
                {Radio178951.class, "setLoadedPlaylist", "getLoadedPlaylist", "getStatus"},
                {Radio178960.class, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
                {Radio178961.class, "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
                {Radio178962.class, "setLastPlaylist", "getLastPlaylist", "readStatus"},
        });
    }

    private final Class<? extends Activity> station;
    private final String setPlaylist;
    private final String getPlaylist;
    private final String readStatus;
    /**
     * One host per test instance, so each test opens its station afresh.
     */
    private final StationHost host = new StationHost();

    public HelperStationsTest(Class<? extends Activity> station, String setPlaylist,
                              String getPlaylist, String readStatus) {
        this.station = station;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.readStatus = readStatus;
    }

    private Activity open() {
        Activity activity = host.open(station);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The expected row count comes from StationScreenTest, so the wait of up to 5000 ms ends
        // only once the adapter holds the full playlist.
        int rows = StationScreenTest.expectedRows(activity, station.getSimpleName());
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows, 5000));
        return activity;
    }

    private static void askTrackInfo(Activity activity, int index) {
        // The row index goes in as the item id and the group is set to 6; each track info request
        // in this class goes through this path.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void liveStreamShowsListenerStatistics() throws Exception {
        Activity activity = open();
        // Opening the station's stream on the stub and reading one byte keeps a listener
        // connected, so the statistics should report at least one listener.
        InputStream listener = new URL("http://localhost:" + StationHost.STUB_PORT + "/stream/"
                + station.getSimpleName()).openStream();
        try {
            listener.read();
            // The latest dialog is noted first so that the wait below ends only on a new dialog,
            // not on one left from before.
            Dialog before = ShadowDialog.getLatestDialog();
            askTrackInfo(activity, 0);
            assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != before
                    && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null, 5000));
            String stats = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
            assertTrue(stats, stats.contains(activity.getString(R.string.metadata_status_online)));
            // (?s) lets .* cross line breaks, so the count may sit on any line of the statistics
            // text; [1-9] rules out a count of zero.
            assertTrue(stats, stats.matches("(?s).*Current listeners: [1-9].*"));
        } finally {
            // The stream is closed even when an assertion fails, so the stub can drop this
            // listener.
            listener.close();
        }
    }

    @Test
    public void fileShowsItsTags() {
        Activity activity = open();
        // Tags are registered for the file row's URI on localhost port 8000, so the retriever
        // shadow returns them when that URI is read.
        DataSource source = DataSource.toDataSource("http://localhost:8000/files/"
                + station.getSimpleName() + ".mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Stub Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Row 1 is asked for here, while row 0 served the live stream in the test above.
        askTrackInfo(activity, 1);
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Stub Title", text(dialog, R.id.title_text));
        assertEquals("Stub Artist", text(dialog, R.id.artist_text));
        assertEquals("Stub Album", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void unreachableServerShowsTheToastAndIsNotAskedAgain() throws Exception {
        Activity activity = open();
        Field pending = null;
        // The pending item field's name differs by station, so it is found by its AudioItem type;
        // if several fields match, the last one declared is used.
        for (Field field : station.getDeclaredFields()) {
            if (field.getType() == AudioItem.class) {
                pending = field;
            }
        }
        pending.setAccessible(true);
        // Nothing listens on localhost port 1, so fetching track info for this live stream fails.
        AudioItem down = new AudioItem(AudioItem.TrackType.LIVE_STREAM,
                "http://localhost:1/stream/down", "Down", "", "", "", "");
        pending.set(activity, down);
        // Dialog 3 is shown with the failing item, and a toast with unable_to_get_track_info is
        // expected.
        activity.showDialog(3);
        assertTrue(host.until(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // The toast shadow is reset so that the second attempt's toast count starts at zero.
        ShadowToast.reset();
        // Same item again: now no toast may appear and the dialog shows the item's own title, so
        // the failing stream is not asked a second time.
        pending.set(activity, down);
        activity.showDialog(3);
        host.settle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Down", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void managerExpandsSavesAndLoads() throws Exception {
        String name = station.getSimpleName();
        // Manager class names are the station name plus _PlaylistManager. Actions carry the
        // station in their prefix, while extra keys share one prefix across stations.
        Class<?> manager = Class.forName("com.LanmeVel." + name + "_PlaylistManager");
        Method set = manager.getDeclaredMethod(setPlaylist, Playlist.class);
        Method get = manager.getDeclaredMethod(getPlaylist);
        Method status = manager.getDeclaredMethod(readStatus, ContextWrapper.class);
        String prefix = "com.LanmeVel." + name + ".PlaylistManager.action.";
        String extra = "com.LanmeVel.PlaylistManager.extra.";
        ContextWrapper app = org.robolectric.RuntimeEnvironment.getApplication();
        ShoutcastStub stub = new ShoutcastStub(0).start();
        ProxySelector proxies = ProxySelector.getDefault();
        // Requests to the address named in the resource arrays go through the stub acting as HTTP
        // proxy, so they reach it on whatever free port it took.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", stub.port())));
        try {
            // The reference station's arrays list a .pls, which EXPAND fetches and replaces.
            set.invoke(null, new Playlist.PlaylistBuilder(name + "/expanded", name).build());
            // The expanded playlist is saved under a per-station file name, so stations never
            // share a saved file.
            run(manager, new Intent(prefix + "EXPAND")
                    .putExtra(extra + "FILES_RES_ID", R.array.Radio178948_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Radio178948_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio178948_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio178948_track_types)
                    .putExtra(extra + "FILENAME", name + "_test.json")
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            // After EXPAND with SAVE_AFTER_EXPANDING, the stored status reads SAVED, three rows
            // remain, and row 1 points at the stub's second stream.
            assertEquals(PlaylistStatus.SAVED, status.invoke(null, app));
            Playlist expanded = (Playlist) get.invoke(null);
            assertEquals(3, expanded.size());
            assertEquals(stub.url("/stream/Radio178948-2"), expanded.getUri(1));

            // The slot is cleared so that LOAD must rebuild the playlist from the file; a 60000 ms
            // maximum age keeps the file just saved FRESH.
            set.invoke(null, (Playlist) null);
            run(manager, new Intent(prefix + "LOAD").putExtra(extra + "FILENAME", name + "_test.json")
                    .putExtra(extra + "MAX_AGE_MILLISECS", 60000L));
            assertEquals(PlaylistStatus.FRESH, status.invoke(null, app));
            Playlist loaded = (Playlist) get.invoke(null);
            assertEquals(name + "/expanded", loaded.id);
            assertEquals(3, loaded.size());
        } finally {
            // The previous proxy selector is restored even on failure, so later tests do not route
            // through a stopped stub.
            ProxySelector.setDefault(proxies);
            stub.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static void run(Class<?> manager, Intent intent) {
        Robolectric.buildIntentService((Class<android.app.IntentService>) manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
