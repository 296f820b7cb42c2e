/*
 * Result callback for Radio178965's remote lookup. A result goes to showTrackInfo with the bound
 * item. An error clears trackInfoTask and then runs the error runnable at once, on the current
 * thread, instead of posting it.
 */
package com.LanmeVel;

/**
 * ResultCallback methods
 */
final class Radio178965TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    final Radio178965 outer;
    final AudioItem item;

    Radio178965TrackInfoResultCallback(Radio178965 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats loadResult) {
        outer.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String badHtml, int status) {
        // keep the returned text only for these failure statuses
        if (status == -3 || status == -1) {
            outer.lastBadHtml = badHtml;
        }
        outer.trackInfoTask = null;
        new Radio178965TrackInfoErrorRunnable(outer).run();
    }
}
