package com.LanmeVel;

/**
 * Receives listener stats for a single item and shows them in the track info.
 */
final class Radio178963TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
    final /* synthetic */ Radio178963 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio178963TrackInfoResultCallback(Radio178963 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final ListenerStats listenerStats) {
		this.this$0.showTrackInfo(val$item, listenerStats);
    }
    
    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the HTML in lastBadHtml. Every error ends the lookup with
        // the failure toast.
        if (reason == -3 || reason == -1) 
        	this.this$0.lastBadHtml = html;
        this.this$0.trackInfoFailed();
    }
}
