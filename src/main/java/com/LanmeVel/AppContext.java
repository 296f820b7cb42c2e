package com.LanmeVel;

import android.content.Context;

/**
 * The application context for the static helpers that are called without one (NetworkState,
 * AudioCacheMap). It is the process's Application, which the framework creates before any
 * activity or service, read from ActivityThread.currentApplication().
 */
final class AppContext {
    private static Context context;

    private AppContext() {
    }

    /**
     * Returns the application context, or null if the process has no Application yet.
     */
    static synchronized Context get() {
        if (context == null) {
            try {
                context = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                return null;
            }
        }
        return context;
    }
}
