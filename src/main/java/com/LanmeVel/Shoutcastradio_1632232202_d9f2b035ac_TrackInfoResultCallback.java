/*
 * Receives the outcome of a RemoteInfoTask for an audio item. A result goes to showTrackInfo with
 * the listener statistics. An error clears the pending look-up and runs the error runnable
 * directly on the calling thread.
 */
package com.LanmeVel;

final class Shoutcastradio_1632232202_d9f2b035ac_TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    final Shoutcastradio_1632232202_d9f2b035ac activity;
    final AudioItem item;

    Shoutcastradio_1632232202_d9f2b035ac_TrackInfoResultCallback(Shoutcastradio_1632232202_d9f2b035ac activity, AudioItem audioitem) {
        super();
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats listenerstats) {
        activity.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
        // Cleared on every error code, not only -3 and -1.
        activity.trackInfoTask = null;
        activity.pendingInfoItem = null;
        new Shoutcastradio_1632232202_d9f2b035ac_TrackInfoErrorRunnable(activity).run();
    }
}
