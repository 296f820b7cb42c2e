package com.LanmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationBaseTest {

    public static class Station extends AndromoActivity {
        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    public static class Home extends AndromoActivity {
        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {getClass().getName(), "com.LanmeVel.NotDeclared"};
        }
    }

    @Test
    public void timeIsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("62:05", TimeFormatter.format(3725000));
    }

    @Test
    public void parentIsReachableOnlyWhenAnotherListedScreenIsDeclared() {
        Station station = Robolectric.buildActivity(Station.class).setup().get();
        ActivityInfo home = new ActivityInfo();
        home.packageName = station.getPackageName();
        home.name = "com.LanmeVel.Radio178948";
        shadowOf(station.getPackageManager()).addOrUpdateActivity(home);
        assertTrue(new AndromoActivity.ParentChecker().isReachable(station, "material"));

        Home self = Robolectric.buildActivity(Home.class).setup().get();
        assertFalse(new AndromoActivity.ParentChecker().isReachable(self, "material"));
    }
}
