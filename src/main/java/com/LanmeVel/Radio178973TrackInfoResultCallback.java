/*
 * Result callback for Radio178973's remote lookup. A result goes to showTrackInfo with the bound
 * item. An error clears trackInfoTask and gettingTrackInfoItem and then runs the error runnable
 * directly on the current thread.
 */
package com.LanmeVel;

/**
 * ResultListener for getting current track info.
 */
final class Radio178973TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    final Radio178973 radio;
    final AudioItem val$curItem;

    Radio178973TrackInfoResultCallback(Radio178973 radio, AudioItem audioitem) {
        this.radio = radio;
        val$curItem = audioitem;
    }

    @Override
    public final void onResult(ListenerStats result) {
        radio.showTrackInfo(val$curItem, result);
    }

    @Override
    public final void onError(String s, int status) {
        // Keep the response text for these error codes.
        if (status == -3 || status == -1) {
            radio.lastBadHtml = s;
        }
        radio.trackInfoTask = null;
        radio.gettingTrackInfoItem = null;
        new Radio178973TrackInfoErrorRunnable(radio).run();
    }
}
