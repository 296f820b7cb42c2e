package com.LanmeVel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's launcher (the host's part, run by the README's start command, not by the
 * test suite): opens the manifest's first launcher entry, or the station named by -Dstation,
 * plays it against the stub server and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        StationHost host = new StationHost();
        String station = System.getProperty("station", "");
        if (station.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            station = entries.get(0).activityInfo.name;
        } else if (!station.contains(".")) {
            station = "com.LanmeVel." + station;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(station);
        Activity activity = host.open(type);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            System.out.println("  row " + i + ": " + adapter.getItem(i).title + " | " + adapter.getItem(i).description);
        }
        show(activity, "before play");
        activity.findViewById(R.id.play).performClick();
        host.until(() -> host.audio.isPlaying(), 5000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                .idleFor(java.time.Duration.ofSeconds(3));
        show(activity, "playing");
        activity.findViewById(R.id.stop).performClick();
        host.settle();
        show(activity, "stopped");
    }

    private static void show(Activity activity, String moment) {
        StringBuilder controls = new StringBuilder();
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next}) {
            View button = activity.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                controls.append(activity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        System.out.println("  [" + moment + "] controls: " + controls.toString().trim()
                + " | time " + text(activity, R.id.time_current)
                + " | now playing: " + text(activity, R.id.track_title));
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
