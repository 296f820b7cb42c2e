package com.LanmeVel;

/**
 * Callback that shows listener statistics for one item on its owner.
 */
final class Radio178950TrackInfoResultCallback
    implements RemoteInfoTask.ResultCallback
{
    private final Radio178950 owner;
    private final AudioItem item;

    Radio178950TrackInfoResultCallback(final Radio178950 owner,
                           final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats listenerStats) {
        owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(final String responseString,
                                         final int responseCode) {
        // Only codes -3 and -1 keep the response text, so that page is not asked again. The
        // progress dialog closes with the "unable to get track info" toast.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = responseString;
        }
        owner.pendingTask = null;
        owner.pendingItem = null;
        new Radio178950TrackInfoErrorRunnable(owner).run();
    }
}
