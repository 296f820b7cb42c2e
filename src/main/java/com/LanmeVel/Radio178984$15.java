package com.LanmeVel;

final class Radio178984$15 implements RemoteInfoTask.ResultCallback {
    final Radio178984 owner;
    final AudioItem item;

    Radio178984$15(final Radio178984 oParam, final AudioItem item) {
        owner = oParam;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ListenerStats listenerStats) {
    	owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(final String errorMessage, final int resultCode) {
    	// Only result codes -1 and -3 keep the message in lastBadHtml. Other errors are dropped
    	// silently.
    	if (resultCode == -3 || resultCode == -1) {
    		owner.lastBadHtml = errorMessage;
    	}
    }
}
