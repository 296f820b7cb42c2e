/*
 * Hands a RemoteInfoTask outcome for one AudioItem back to Radio178982. Stats go to showTrackInfo;
 * on an error, the first argument is kept in lastBadHtml for codes -1 and -3 only, and then the
 * failure runnable runs directly.
 */
package com.LanmeVel;

final class Radio178982TrackInfoResultCallback implements RemoteInfoTask.ResultCallback {
	
	private final Radio178982 outer;

	private final AudioItem item;

	Radio178982TrackInfoResultCallback(final Radio178982 _outer, final AudioItem _item) { outer = _outer; item = _item; }

	@Override
	public final void onResult(final ListenerStats listenerStats) {
		outer.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = html;
		new Radio178982TrackInfoErrorRunnable(outer).run();
	}

}
