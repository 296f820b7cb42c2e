/*
 * Receives the outcome of a RemoteInfoTask for one AudioItem. A result is passed to the outer
 * activity's showTrackInfo; an error clears the pending request and runs the error task directly
 * on the calling thread.
 */
package com.LanmeVel;

final class Shoutcastradio_1609790398_e1031a8427_TrackInfoResultCallback implements
        RemoteInfoTask.ResultCallback {
    final Shoutcastradio_1609790398_e1031a8427 outer;
    final AudioItem item;

    Shoutcastradio_1609790398_e1031a8427_TrackInfoResultCallback(
            Shoutcastradio_1609790398_e1031a8427 shoutcastradio_1609790398_e1031a8427,
            AudioItem audioItem) {
        outer = shoutcastradio_1609790398_e1031a8427;
        item = audioItem;
    }

    @Override
    public void onResult(ListenerStats stats) {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public void onError(String html, int statusCode) {
        // Only codes -3 and -1 store the returned HTML in lastBadHtml; other codes leave the
        // earlier value.
        if(statusCode == -3 || statusCode == -1)
            outer.lastBadHtml = html;
        // The task and pending item are cleared before the error task runs, so the outer activity
        // no longer holds this request.
        outer.trackInfoTask = null;
        outer.pendingInfoItem = null;
        new Shoutcastradio_1609790398_e1031a8427_TrackInfoErrorTask(outer).run();
    }
}
