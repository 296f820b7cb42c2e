/*
 * Runs SetRingtoneService once per test under Robolectric and checks the single local broadcast it
 * answers with. An asset item, or a file served over HTTP by a ShoutcastStub, must end as the
 * default sound, with bytes equal to the source. An absent asset must produce an error broadcast
 * with the formatted message and leave no default notification sound. setUp collects the service's
 * RINGTONE_SET and ERROR broadcasts into a list, and set() starts the service, drains the main
 * looper and returns the one broadcast.
 */
package com.LanmeVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shoutcast.ShoutcastStub;

/** Sends SetRingtoneService the intent a station sends from its row menu ("set as ... sound"). */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name used here is built from this prefix, except the error message
     * extra read in the last test.
     */
    private static final String PREFIX = "com.LanmeVel.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the receiver registered in setUp. JUnit builds a new test instance for each
     * test, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter rejects any intent carrying a category the filter lacks, so adding DEFAULT lets
        // broadcasts with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the broadcast has been sent
        // by the time this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through a main-looper handler, so the receiver only sees
        // the broadcast once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast is required, so a service that sent both a success and an error
        // would fail here.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void assetItemBecomesTheDefaultNotificationSound() throws Exception {
        AudioItem chime = new AudioItem(AudioItem.TrackType.ASSET, "chime.mp3", "Chime", "", "", "", "");

        assertEquals(PREFIX + "RINGTONE_SET", set(chime, RingtoneManager.TYPE_NOTIFICATION).getAction());

        try (InputStream asset = app.getAssets().open("audio/chime.mp3")) {
            // The expected bytes are read from the same asset path the service was given: folder
            // "audio" plus the item's name.
            assertArrayEquals(asset.readAllBytes(), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    @Test
    public void itemAtAnHttpAddressIsFetchedAndBecomesTheDefaultRingtone() throws Exception {
        ShoutcastStub stub = new ShoutcastStub(0).start();
        try {
            String url = stub.url("/files/tone.mp3");
            AudioItem tone = new AudioItem(AudioItem.TrackType.FILE, url, "Tone", "", "", "", "");

            assertEquals(PREFIX + "RINGTONE_SET", set(tone, RingtoneManager.TYPE_RINGTONE).getAction());

            // The file is fetched from the stub a second time to get the bytes the service should
            // have stored.
            try (InputStream sent = new URL(url).openStream()) {
                assertArrayEquals(sent.readAllBytes(), defaultSound(RingtoneManager.TYPE_RINGTONE));
            }
        } finally {
            stub.stop();
        }
    }

    private byte[] defaultSound(int type) throws Exception {
        // Null here means the service set no default for this type, and the assertion below fails.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            return copy.readAllBytes();
        }
    }

    @Test
    public void itemWithoutItsAudioBroadcastsError() {
        AudioItem missing = new AudioItem(AudioItem.TrackType.ASSET, "missing.mp3", "Missing", "", "", "", "");

        Intent error = set(missing, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "ERROR", error.getAction());
        assertEquals(app.getString(R.string.unable_to_set_sound, "Missing"),
                error.getStringExtra("com.LanmeVel.extra.ERROR_MESSAGE"));
        // A failed set must not leave a default notification sound behind.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
