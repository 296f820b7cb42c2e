/*
 * Relays a RemoteInfoTask outcome for one AudioItem to Radio178985: stats go to showTrackInfo, and
 * errors end the lookup and show the failure toast.
 */
package com.LanmeVel;

final class Radio178985TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {

	Radio178985TrackInfoResultCallback(Radio178985 radio, AudioItem item) {
		owner = radio;
		trackItem = item;
	}

	@Override
	public final void onResult(ListenerStats metadataBuffer) {
		owner.showTrackInfo(trackItem, metadataBuffer);
	}

	@Override
	public final void onError(String lastBadHtml, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML on the owner.
		if(statusCode == -3 || statusCode == -1)
			owner.lastBadHtml = lastBadHtml;
		// Only the error path clears trackInfoTask and gettingTrackInfoItem here; onResult leaves
		// them to showTrackInfo. The error runnable is then run directly, not posted.
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		new Radio178985TrackInfoErrorRunnable(owner).run();
	}

	final Radio178985 owner;
	final AudioItem trackItem;
}
