/*
 * Result callback for Radio178977's remote lookup. A result goes to showTrackInfo with the bound
 * item. An error stores the text in lastErrorHtml for statuses -3 and -1 only, clears the lookup
 * fields and runs the error runnable directly.
 */
package com.LanmeVel;

final class Radio178977TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    final Radio178977 this$0;
    final AudioItem val$item;

    Radio178977TrackInfoResultCallback(Radio178977 radio178977, AudioItem audioitem) {
        this.this$0 = radio178977;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats ls) {
        this.this$0.showTrackInfo(this.val$item, ls);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            this.this$0.lastErrorHtml = s;
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        new Radio178977TrackInfoErrorRunnable(this.this$0).run();
    }
}
