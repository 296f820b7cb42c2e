package com.LanmeVel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The station's name, for texts such as "Listening to ..." when no track gives one.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource naming the calling station: its label in the manifest, or the app's
     * label when it has none of its own. The stations keep it and hand it to
     * {@link #getStationName(Context, int)}.
     */
    public static int getStationNameRes(Context context) {
        if (context instanceof Activity) {
            try {
                ActivityInfo info = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0);
                if (info.labelRes != 0) {
                    return info.labelRes;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the app's label below
            }
        }
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the name resource. Without one (0 or -1) it is the screen's title, or, for a
     * context that is not a screen, the app's label.
     */
    public static String getStationName(Context context, int nameResId) {
        if (nameResId != 0 && nameResId != -1) {
            return context.getString(nameResId);
        }
        if (context instanceof Activity) {
            CharSequence title = ((Activity) context).getTitle();
            if (title != null && title.length() > 0) {
                return title.toString();
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
