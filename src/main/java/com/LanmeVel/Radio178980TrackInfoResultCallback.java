/*
 * Connects a RemoteInfoTask lookup of one AudioItem to Radio178980: stats go to showTrackInfo,
 * while an error may record the failing text and then shows the failure toast.
 */
package com.LanmeVel;

final class Radio178980TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
	final Radio178980 this$0;
	final AudioItem val$a;
	
	Radio178980TrackInfoResultCallback(Radio178980 activity, final AudioItem selItem) {
		this$0 = activity;
		val$a = selItem;
	}

	/* (non-Javadoc)
	 * @see com.LanmeVel.RemoteInfoTask.ResultCallback#onResult(com.LanmeVel.ListenerStats)
	 */
	@Override
	public final void onResult(ListenerStats stats) {
		this$0.showTrackInfo( val$a, stats );
	}

	/* (non-Javadoc)
	 * @see com.LanmeVel.RemoteInfoTask.ResultCallback#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String json, int status) {
	    // Only RemoteInfoTask's -1 (page unreadable) and -3 (not a stats page) are kept in
	    // lastErrorHtml. In every case the error runnable then runs at once on this thread.
	    if(status == -3 || status == -1) {
			this$0.lastErrorHtml = json;
    	}
	    new Radio178980TrackInfoErrorRunnable(this$0).run();
	}
}
