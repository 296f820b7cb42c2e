/*
 * Runs one failure check per station class, each row naming by reflection the field that holds the
 * item waiting for track info and the field that records the last unreadable page. The test points
 * that item at a stream on port 1, opens dialog 3, waits for the failure toast, and then expects
 * the stream's uri in the recorded field.
 */
package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.Arrays;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * These stations take their track info through their own helper classes: a listener-statistics
 * page that cannot be read shows the failure toast and is remembered, so it is not asked again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFailureTest {

    /**
     * The name pattern {0} labels each run with its station class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
                {Radio178984.class, "pendingItem", "lastBadHtml"},
                {Radio178985.class, "gettingTrackInfoItem", "lastBadHtml"},
                {Radio254011.class, "pendingTrackInfoItem", "lastBadHtml"},
                {Shoutcastradio_1600586153_ea2e106a0b.class, "pendingItem", "lastHtml"},
                {Shoutcastradio_1609790398_e1031a8427.class, "pendingInfoItem", "lastBadHtml"},
                {Shoutcastradio_1632232202_d9f2b035ac.class, "pendingInfoItem", "lastBadHtml"},
        });
    }

    /**
     * These names are resolved with getDeclaredField, so each field must be declared on the
     * station class itself, not inherited from a superclass.
     */
    private final Class<? extends Activity> station;
    private final String pendingField;
    private final String badPageField;

    public TrackInfoFailureTest(Class<? extends Activity> station, String pendingField,
            String badPageField) {
        this.station = station;
        this.pendingField = pendingField;
        this.badPageField = badPageField;
    }

    @Test
    public void unreadableStatisticsPageShowsTheToastAndIsRemembered() throws Exception {
        StationHost host = new StationHost();
        Activity activity = host.open(station);
        String down = "http://localhost:1/stream/down";
        // No server answers on port 1, so the lookup for this item is bound to fail.
        station.getDeclaredField(pendingField).set(activity,
                new AudioItem(AudioItem.TrackType.LIVE_STREAM, down, "Down", "", "", "", ""));
        activity.showDialog(3);
        assertTrue(host.until(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertEquals(down, station.getDeclaredField(badPageField).get(activity));
    }
}
