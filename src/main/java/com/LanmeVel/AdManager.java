// A plain stand-in for the ad service, which is not rebuilt here: it only lets the screens run.
// It does nothing and opens no network connection; the screens' ad containers stay empty.
package com.LanmeVel;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdManager {

    private AdManager() {
    }

    /** Where the ad service would load an ad into the screen's ad container. */
    public static void loadInto(Activity activity, ViewGroup container) {
    }

    /** Where the ad service would resume its ads when a screen comes back. */
    public static void resume() {
    }
}
