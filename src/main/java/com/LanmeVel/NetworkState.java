package com.LanmeVel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the audio cache.
 */
public final class NetworkState {
    private NetworkState() {
    }

    /**
     * True when the device has a connected network, so downloads can run. True as well when
     * there is no context to ask, so that a download is tried and reports its own error.
     */
    public static boolean isDownloadAllowed() {
        Context context = AppContext.get();
        if (context == null) {
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the app's cache directory, which holds the downloaded files, can be used.
     */
    public static boolean isStorageAvailable() {
        Context context = AppContext.get();
        return context != null && context.getCacheDir() != null
                && (context.getCacheDir().isDirectory() || context.getCacheDir().mkdirs());
    }
}
