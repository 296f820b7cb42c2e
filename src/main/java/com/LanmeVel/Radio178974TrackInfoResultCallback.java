/*
 * Handles a remote lookup for one captured item. A result is passed with that item to
 * owner.showTrackInfo. An error clears the load task and pending item, then shows the failure
 * toast.
 */
package com.LanmeVel;

final class Radio178974TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {

    final Radio178974 owner;

    final AudioItem item;

    Radio178974TrackInfoResultCallback(Radio178974 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ListenerStats result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String reason, int code) {
        // Only codes -3 and -1 record the reason in lastBadHtml. Other error codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = reason;
        }
        owner.trackInfoLoadTask = null;
        owner.pendingItem = null;
        // The runnable's run() is called directly rather than posted.
        new Radio178974TrackInfoErrorRunnable(owner).run();
    }

}
