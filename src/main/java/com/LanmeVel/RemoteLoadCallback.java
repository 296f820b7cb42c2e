/*
 * Routes the outcome of a remote info lookup for one item back to its owner: a result goes to
 * showTrackInfo, while an error clears the owner's lookup state and runs NoTrackRunnable.
 */
package com.LanmeVel;

final class RemoteLoadCallback implements RemoteInfoTask.ResultCallback {
    final Radio178984 owner;
    final AudioItem item;

    RemoteLoadCallback(final Radio178984 oParam, final AudioItem item) {
        owner = oParam;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats listenerStats) {
    	owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(final String errorMessage, final int resultCode) {
    	// Only result codes -1 and -3 keep the message in lastBadHtml.
    	if (resultCode == -3 || resultCode == -1) {
    		// RemoteInfoTask passes the stream address as this string, so lastBadHtml ends up
    		// holding the failed address.
    		owner.lastBadHtml = errorMessage;
    	}
    	// The task and pending item are cleared for every error code, before the failure runnable
    	// runs.
    	owner.infoTask = null;
    	owner.pendingItem = null;
    	new NoTrackRunnable(owner).run();
    }
}
