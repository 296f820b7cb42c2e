/*
 * Prints a readable trace of one station screen going from opening through play to stop, for
 * someone running it by hand. The activity is the package's first launcher entry when -Dstation is
 * empty, or the named class otherwise. StationHost opens it and pumps the looper and any started
 * services. After the rows load, it prints the title and each row, then the visible controls,
 * elapsed time and now-playing text at three points: before play, while playing, and after stop.
 * While playing it also tries to save a 480x800 PNG of the screen under target/.
 */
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
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (the host's part, run by the README's start command, not by the
 * test suite): opens the manifest's first launcher entry, or the station named by -Dstation,
 * plays it against the stub server and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        StationHost host = new StationHost();
        // For example, -Dstation=Radio178948 becomes com.LanmeVel.Radio178948, while a name
        // containing a dot is used as given.
        String station = System.getProperty("station", "");
        if (station.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(host.app.getPackageName());
            List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            // Only the first resolved launcher activity is used, even if the package declares
            // several.
            station = entries.get(0).activityInfo.name;
        } else if (!station.contains(".")) {
            station = "com.LanmeVel." + station;
        }
        // The cast checks nothing at runtime, so the name must denote an Activity subclass.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(station);
        Activity activity = host.open(type);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The boolean result is ignored, so after 5 s the trace continues even with no rows. The
        // adapter null check in the loop below covers that case.
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            System.out.println("  row " + i + ": " + adapter.getItem(i).title + " | " + adapter.getItem(i).description);
        }
        show(activity, "before play");
        activity.findViewById(R.id.play).performClick();
        host.until(() -> host.audio.isPlaying(), 5000);
        // Advances the main looper's clock three simulated seconds, running the tasks posted for
        // that span before the next snapshot.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                .idleFor(java.time.Duration.ofSeconds(3));
        show(activity, "playing");
        writePng(activity, "target/start-" + type.getSimpleName() + ".png");
        activity.findViewById(R.id.stop).performClick();
        // settle pumps the looper and started services for 300 ms, so the stop reaches
        // AudioService and its effects reach the screen.
        host.settle();
        show(activity, "stopped");
    }

    /**
     * Prints, for example, "[playing] controls: prev pause stop next | time 0:03 | now playing:
     * ...". It lists the resource entry names of the visible transport buttons, in a fixed order.
     */
    private static void show(Activity activity, String moment) {
        StringBuilder controls = new StringBuilder();
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next}) {
            View button = activity.findViewById(id);
            // A layout without one of these buttons simply omits it from the list.
            if (button != null && button.getVisibility() == View.VISIBLE) {
                controls.append(activity.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        System.out.println("  [" + moment + "] controls: " + controls.toString().trim()
                + " | time " + text(activity, R.id.time_current)
                + " | now playing: " + text(activity, R.id.track_title));
    }

    /** A picture of the screen, where Robolectric's native graphics draw it. */
    private static void writePng(Activity activity, String path) {
        try {
            View root = activity.getWindow().getDecorView();
            // Forces an exact 480x800 measure and layout, so the drawing has a definite size
            // whatever layout the activity had.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(480, 800,
                    android.graphics.Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            // The path is relative to the working directory, so a missing target directory makes
            // this throw, which is reported below.
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + path);
        } catch (Exception | LinkageError e) {
            System.out.println("  no picture: " + e);
        }
    }

    /**
     * Returns an empty string when the layout has no view with this id.
     */
    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
