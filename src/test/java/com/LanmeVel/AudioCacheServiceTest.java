/*
 * Robolectric tests for AudioCacheService's download, delete, save and load actions. Each test
 * sends the service an action intent through send. It then runs the worker service the service
 * started through runStarted, and waits in await for the matching result broadcast. A SHOUTcast
 * stub serves the files for each test. One receiver registered in setUp collects every AudioCache
 * result broadcast for await to consume.
 */
package com.LanmeVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import shoutcast.ShoutcastStub;

/**
 * Drives AudioCacheService with the intents the stations send. The worker services it starts are
 * run the way the system would run them, and the files come from the SHOUTcast stub.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra keys shared with the service: FROM_URI and FILENAME go on action intents, and TO_PATH
     * is read back from result broadcasts.
     */
    private static final String FROM_URI = "com.LanmeVel.extra.FROM_URI";
    private static final String TO_PATH = "com.LanmeVel.extra.TO_PATH";
    private static final String FILENAME = "com.LanmeVel.extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and emptied one match at a time by await.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ShoutcastStub stub;

    @Before
    public void setUp() throws Exception {
        stub = new ShoutcastStub(0).start();
        // The filter carries CATEGORY_DEFAULT so broadcasts sent with that category still match,
        // since filter matching rejects an intent with a category the filter lacks.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction("com.LanmeVel.AudioCache.broadcast." + result);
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
        stub.stop();
    }

    @Test
    public void downloadCachesTheFileOnceAndDeleteRemovesIt() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        String uri = stub.url("/files/song.mp3");

        send(cache, "DOWNLOAD", FROM_URI, uri);
        // The service only asks for a FileDownloader to be started, and Robolectric does not run
        // it by itself. Without runStarted, no DOWNLOADED broadcast would arrive.
        runStarted(FileDownloader.class);
        File file = new File(await("DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals(cache.get().getCachePath(uri), file.getPath());
        assertTrue(file.getPath().startsWith(cache.get().getCacheDirectory()));
        // The cached bytes must equal a fresh fetch of the same address from the stub.
        try (InputStream in = new URL(uri).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertTrue(cache.get().isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getItem(uri).state);

        // A second DOWNLOAD of a cached address starts no worker. It answers ALREADY_IN_CACHE with
        // the same path and has stopped foreground.
        send(cache, "DOWNLOAD", FROM_URI, uri);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        send(cache, "DELETE", FROM_URI, uri);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void downloadFromAMissingAddressEndsInError() throws Exception {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        String uri = stub.url("/missing/song.mp3");

        // The error message must carry the 404 code, the item must end in ERROR, and no file may
        // remain at its cache path.
        send(cache, "DOWNLOAD", FROM_URI, uri);
        runStarted(FileDownloader.class);
        assertTrue(await("ERROR").getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getItem(uri).state);
        assertFalse(new File(cache.get().getCachePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBackInAFreshService() throws Exception {
        String name = "test_cache.dat";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        String song = stub.url("/files/song.mp3");
        String other = stub.url("/files/other.mp3");
        send(first, "DOWNLOAD", FROM_URI, song);
        runStarted(FileDownloader.class);
        await("DOWNLOADED");
        // After the download, song gets progress 1234, and other, never downloaded, gets an entry
        // marked PAUSED. The saved file therefore holds two different states.
        first.get().setItemProgress(song, 1234);
        first.get().setItemStatus(other, CacheItem.CacheState.PAUSED);
        CacheItem[] saved = {first.get().getItem(song), first.get().getItem(other)};

        send(first, "SAVE_CACHE", FILENAME, name);
        runStarted(AudioCacheSaver.class);
        await("SAVED");
        first.destroy();
        AudioCacheService.registerCache(name, null); // as in a new process, only the file is left

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        send(second, "LOAD_CACHE", FILENAME, name);
        runStarted(AudioCacheLoader.class);
        // The load runs in the AudioCacheLoader worker. This loop polls findCache every 10 ms, up
        // to 500 times (about 5 seconds), and stops early once the name is registered.
        for (int i = 0; i < 500 && AudioCacheService.findCache(name) == null; i++) {
            Thread.sleep(10);
        }
        second.get().switchCache(name);
        CacheItem[] loaded = {second.get().getItem(song), second.get().getItem(other)};
        for (int i = 0; i < saved.length; i++) {
            assertEquals(saved[i].fileName, loaded[i].fileName);
            assertEquals(saved[i].state, loaded[i].state);
            assertEquals(saved[i].flagged, loaded[i].flagged);
            assertEquals(saved[i].progress, loaded[i].progress);
        }
        assertEquals(1234, loaded[0].progress);
        assertTrue(second.get().isCached(song));
    }

    /**
     * Delivers one action as a started command with flags 0 and start id 1. The action name is
     * prefixed with com.LanmeVel.AudioCache.action.
     */
    private static void send(ServiceController<AudioCacheService> cache, String action, String extra, String value) {
        cache.withIntent(new Intent("com.LanmeVel.AudioCache.action." + action).putExtra(extra, value))
                .startCommand(0, 1);
    }

    /** Runs the next worker service of that type that AudioCacheService started. */
    private <T extends Service> void runStarted(Class<T> type) {
        // Pulls started-service intents in order and fails if none is left. Intents for other
        // components are consumed and dropped on the way.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for an AudioCache broadcast, letting the main looper deliver what workers sent. */
    private Intent await(String result) throws InterruptedException {
        // Each round runs what is queued on the main looper, checks the collected broadcasts, then
        // sleeps 10 ms, so a worker has up to about 10 seconds to report.
        String action = "com.LanmeVel.AudioCache.broadcast." + result;
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    // Only the first match is removed, so a later await for the same action needs
                    // a new broadcast. Returning at once avoids changing the list while still
                    // iterating it.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + result + " broadcast; got " + broadcasts);
        // fail always throws; this return is there only for the compiler.
        return null;
    }
}
