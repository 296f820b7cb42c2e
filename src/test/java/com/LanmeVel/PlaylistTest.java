/*
 * Checks Playlist on its own. It covers how advance and previous move the cursor under the shuffle
 * and repeat modes, a save and load round trip through PlaylistLoader, and parceling one
 * AudioItem. It also covers the builder expanding playlist-file URIs into their streams, and
 * cancelling a build that waits on the network. Tracks come from builder and files, which give
 * track i the title "Track i" and reuse it as the description. The network cases run against a
 * shoutcast stub or a raw ServerSocket on a free port.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shoutcast.ShoutcastStub;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Titles are passed twice, as titles and as descriptions, so after expansion the description
     * still shows the source row's title.
     */
    private static Playlist.PlaylistBuilder builder(String[] files, String[] types) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistBuilder("station/playlist", "Station")
                .addTracks(files, titles, titles, types);
    }

    private static Playlist files(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            // Every track is a plain file, so no entry is expanded and the playlist size equals
            // count.
            files[i] = "http://localhost/files/" + i;
            types[i] = "file";
        }
        return builder(files, types).build();
    }

    /** Every field and item, to compare two playlists by. */
    private static List<Object> contents(Playlist p) {
        // Flattened into one list so that a single assertEquals covers nine playlist values and
        // then seven fields per item.
        List<Object> all = new ArrayList<>(List.of(p.id, p.name, p.folder, p.ownerClassName,
                p.source, p.shuffleMode, p.repeatMode, p.getCurrentIndex(), p.position));
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            all.addAll(List.of(item.type, item.uri, item.title, item.description, item.artist,
                    item.album, item.year));
        }
        return all;
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsUnlessRepeatingAll() {
        Playlist playlist = files(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // The start index counts as played. Set.add returns false on a repeat, so any track played
        // twice fails the loop.
        Set<Integer> played = new HashSet<>(List.of(2));
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        // Six distinct indices before advance returns false means each of the six tracks played
        // once, then playback stopped.
        assertEquals(6, played.size());

        // With ALL_TRACKS, the end of the shuffle no longer stops playback, and the next track
        // differs from the one just played.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        int last = playlist.getCurrentIndex();
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertNotEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void repeatModesDecideWhereTheCursorGoes() {
        Playlist playlist = files(3);
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK repeats only on COMPLETED, keeping index 0; MANUAL still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // With OFF at the last index 2 of 3, COMPLETED returns false and leaves the cursor in
        // place, while MANUAL wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and COMPLETED from 2 goes back to
        // 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aSavedPlaylistReadsBackAsItWas() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = builder(new String[]{"http://localhost/files/a",
                "http://localhost/stream/b", "c.mp3"}, new String[]{"file", "stream", "asset"});
        // Non-default values are set on every builder field, so any field the loader drops or
        // resets shows up in the comparison.
        builder.ownerClassName = "com.LanmeVel.Radio178948";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.currentIndex = 1;
        builder.position = 1234;
        Playlist playlist = builder.build();

        // The time taken before saving bounds the loader's timestamp from below, and the time
        // after loading bounds it from above.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(contents(playlist), contents(loader.getPlaylist(context)));

        // Loading a name that was never saved throws FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> new Playlist.PlaylistLoader().load(context, "none.json"));

        Parcel parcel = Parcel.obtain();
        // Item 1 was given type stream, so after the parcel round trip it must match the original
        // and still be live.
        parcel.writeParcelable(playlist.getItem(1), 0);
        // The read position is rewound to 0 before reading back what was just written.
        parcel.setDataPosition(0);
        AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(item.isSameAs(playlist.getItem(1)) && item.type.isLive());
        parcel.recycle();
    }

    @Test
    public void playlistFilesExpandIntoTheirStreams() throws Exception {
        ShoutcastStub stub = new ShoutcastStub(0).start();
        try {
            // Expected: /jazz.pls gives jazz and jazz 2 and /rock.m3u gives rock and rock 2, all
            // LIVE_STREAM; /files/song stays one FILE item, and each description keeps its source
            // row's title.
            Playlist playlist = builder(new String[]{stub.url("/jazz.pls"), stub.url("/files/song"),
                    stub.url("/rock.m3u")}, new String[]{"stream", "file", "stream"}).build();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                items.add(item.type + " " + item.uri + " " + item.title + " / " + item.description);
            }
            assertEquals(List.of(
                    "LIVE_STREAM " + stub.url("/stream/jazz") + " jazz / Track 0",
                    "LIVE_STREAM " + stub.url("/stream/jazz-2") + " jazz 2 / Track 0",
                    "FILE " + stub.url("/files/song") + " Track 1 / Track 1",
                    "LIVE_STREAM " + stub.url("/stream/rock") + " rock / Track 2",
                    "LIVE_STREAM " + stub.url("/stream/rock-2") + " rock 2 / Track 2"), items);
        } finally {
            stub.stop();
        }
    }

    @Test
    public void aCancelledBuilderStopsWhileTheServerIsSending() throws Exception {
        ShoutcastStub stub = new ShoutcastStub(0).start();
        try {
            // An endless stream where a playlist file should be: only cancel() ends it soon.
            Playlist.PlaylistBuilder builder = builder(new String[]{stub.url("/stream/endless.pls")},
                    new String[]{"stream"});
            AtomicReference<Playlist> result = new AtomicReference<>();
            // build blocks while reading, so it runs on its own thread and leaves its result in an
            // AtomicReference for the test thread.
            Thread thread = new Thread(() -> result.set(builder.build()));
            thread.start();
            // The stub counting a listener shows that the builder has connected and is reading the
            // endless body.
            while (stub.currentListeners() == 0) {
                Thread.sleep(10);
            }
            assertTrue(builder.isRunning());
            builder.cancel();
            // A 2000 ms join bounds the wait. The thread must have ended, the builder must report
            // cancelled, and build must have returned null.
            thread.join(2000);
            assertFalse(thread.isAlive());
            assertTrue(builder.isCancelled());
            assertNull(result.get());
        } finally {
            stub.stop();
        }
    }

    @Test
    public void aBuilderCancelledWhileTheServerHoldsItsAnswerEndsCancelled() throws Exception {
        // The cancel lands while the server holds its answer; where the builder then is (sending,
        // or about to read) varies, so a few rounds cover both.
        for (int round = 0; round < 10; round++) {
            // A raw ServerSocket on a free port lets the test choose when the answer is sent;
            // try-with-resources closes both sockets each round.
            try (ServerSocket server = new ServerSocket(0)) {
                Playlist.PlaylistBuilder builder = builder(
                        new String[]{"http://localhost:" + server.getLocalPort() + "/held.pls"},
                        new String[]{"stream"});
                // build runs on the common pool, and result.get below waits for it at most 5
                // seconds.
                CompletableFuture<Playlist> result = CompletableFuture.supplyAsync(builder::build);
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                        // The whole request is read: the builder now waits for the answer.
                    }
                    // The cancel comes before any byte of the answer, and the answer that follows
                    // is still a valid playlist, yet build must return null.
                    builder.cancel();
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n[playlist]\nFile1=/stream/a\n".getBytes());
                }
                assertNull(result.get(5, TimeUnit.SECONDS));
                assertTrue(builder.isCancelled());
            }
        }
    }
}
