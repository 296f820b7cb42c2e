/*
 * Receives the outcome of a RemoteInfoTask for one AudioItem. A result is passed to the outer
 * activity's showTrackInfo; an error clears the pending request and runs the error task directly
 * on the calling thread.
 */
package com.LanmeVel;

final class Shoutcastradio_1600586153_ea2e106a0b_TrackInfoResultCallback implements
        RemoteInfoTask.ResultCallback {
    final Shoutcastradio_1600586153_ea2e106a0b outer;
    final AudioItem item;

    Shoutcastradio_1600586153_ea2e106a0b_TrackInfoResultCallback(
            Shoutcastradio_1600586153_ea2e106a0b shoutcastradio_1600586153_ea2e106a0b, AudioItem audioItem) {
        outer = shoutcastradio_1600586153_ea2e106a0b;
        item = audioItem;
    }

    @Override
    public void onResult(ListenerStats stats) {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public void onError(String html, int statusCode) {
        // Only codes -3 and -1 store the returned HTML in lastHtml; other codes leave the earlier
        // value.
        if(statusCode == -3 || statusCode == -1)
            outer.lastHtml = html;
        // The pending task and item are cleared before the error task runs, so the outer activity
        // no longer holds this request.
        outer.pendingTask = null;
        outer.pendingItem = null;
        new Shoutcastradio_1600586153_ea2e106a0b_TrackInfoErrorTask(outer).run();
    }
}
