/*
 * Drives the EXPAND, SAVE and LOAD actions of the reference station's playlist manager, checking
 * after each one the broadcast sent and the status stored. Each run handles one intent
 * synchronously, then drains the main looper so that local broadcasts land in the broadcasts list
 * in order. next then consumes them oldest first. setUp starts the stub and installs the proxy
 * selector, and tearDown puts the previous selector back and stops the stub.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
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
import shoutcast.ShoutcastStub;

/**
 * Drives Radio178948_PlaylistManager as its station does. The station's resources name the server
 * http://localhost:8000; the requests reach the stub, on any free port, through an HTTP proxy
 * setting, so the test needs neither that port nor other resources.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the station in this prefix; extra keys use the shared EXTRA
     * prefix.
     */
    private static final String PREFIX = "com.LanmeVel.Radio178948.PlaylistManager.";
    private static final String EXTRA = "com.LanmeVel.PlaylistManager.extra.";
    private static final String FILENAME = "Radio178948_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Captured when the instance is created, before setUp replaces it, so tearDown can restore it.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private ShoutcastStub stub;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take any free port.
        stub = new ShoutcastStub(0).start();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", stub.port())));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver collects all five broadcast kinds the manager can send, in arrival order.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(systemProxies);
        stub.stop();
    }

    private static Intent intent(String action) {
        // An explicit component plus the shared file name, so every action in a test reads and
        // writes the same file.
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
                Radio178948_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILENAME);
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(Radio178948_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String next(String broadcast, PlaylistStatus storedStatus) {
        // Removes the oldest broadcast; an empty list makes remove(0) throw, failing the test.
        Intent intent = broadcasts.remove(0);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        // The stored status is read after the whole run, so both broadcasts of one run are checked
        // against the same value.
        assertEquals(storedStatus, Radio178948_PlaylistManager.readStatus(app));
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    private void expandAndSave() {
        // The slot gets a playlist with only an id and a name; EXPAND then builds the tracks from
        // the resource arrays named by the extras.
        Radio178948_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("Radio178948/radio_playlist_43", "Radio 178948").build());
        run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio178948_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio178948_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio178948_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio178948_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandSaveAndLoadRoundTrip() {
        expandAndSave();
        // One EXPAND with saving sends PLAYLIST_EXPANDED then PLAYLIST_SAVED, and the stored
        // status is SAVED at both.
        next("PLAYLIST_EXPANDED", PlaylistStatus.SAVED);
        next("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = Radio178948_PlaylistManager.getCurrentPlaylist();
        // The two stream entries come back on the stub's own address, while the file entry keeps
        // the localhost:8000 URI from the resources.
        List<String> expected = Arrays.asList(stub.url("/stream/Radio178948"),
                stub.url("/stream/Radio178948-2"), "http://localhost:8000/files/Radio178948.mp3");
        assertEquals(expected, uris(expanded));

        // The cursor is set to 2 before saving so that the load can be checked to restore it.
        expanded.setCurrentIndex(2);
        run(intent("SAVE"));
        next("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        Radio178948_PlaylistManager.setCurrentPlaylist(null);
        // Clearing the slot makes LOAD read the file; with a 60000 ms maximum age, the file just
        // saved counts as FRESH.
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        next("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = Radio178948_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expected, uris(loaded));
        assertEquals(2, loaded.getCurrentIndex());
        // No broadcast is left over, so each run sent only the ones consumed above.
        assertEquals(0, broadcasts.size());
    }

    @Test
    public void loadReportsAStaleMissingOrUnreadablePlaylistAsNotLoaded() throws Exception {
        // No file has been written yet in this test, so LOAD reports NOT_FOUND both in the
        // broadcast's STATUS extra and in the stored status.
        run(intent("LOAD"));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND));

        expandAndSave();
        broadcasts.clear();
        // Sleeping 20 ms makes the saved file at least 20 ms old, past the 10 ms maximum age given
        // below.
        Thread.sleep(20);
        Radio178948_PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE));
        // A stale file leaves the slot empty.
        assertNull(Radio178948_PlaylistManager.getCurrentPlaylist());

        // Overwriting the file with text that is not a saved playlist makes LOAD report
        // ERROR_LOADING; this LOAD passes no maximum age.
        Files.write(new File(app.getFilesDir(), FILENAME).toPath(), "not a playlist".getBytes());
        run(intent("LOAD"));
        assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING));
    }
}
