/*
 * Routes a RemoteInfoTask outcome for one AudioItem back to Radio178979: stats go to
 * showTrackInfo, and an error goes to the failure runnable.
 */
package com.LanmeVel;

final class Radio178979TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
	final Radio178979 owner;
	final AudioItem item;

	Radio178979TrackInfoResultCallback(Radio178979 self, AudioItem item) {
		owner = self;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 keep the first argument in lastBadHtml.
		if ((code == -3) || (code == -1)) {
			owner.lastBadHtml = html;
		}
		// run() is called directly, so it runs on the calling thread instead of being posted.
		new Radio178979TrackInfoErrorRunnable(owner).run();
	}
}
