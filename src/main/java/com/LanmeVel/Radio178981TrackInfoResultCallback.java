/*
 * Routes a remote listener-stats request for one item back to the radio. A result goes to
 * showTrackInfo, and an error runs the error runnable at once on the calling thread.
 */
package com.LanmeVel;

final class Radio178981TrackInfoResultCallback implements RemoteInfoTask.ResultCallback
{
	@Override
	public final void onResult(ListenerStats result)
	{
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// Keeps the HTML only for codes -3 and -1; other errors are ignored.
		if (code == -3 || code == -1) {
			radio.lastBadHtml = html;
		}
		new Radio178981TrackInfoErrorRunnable(radio).run();
	}
	
	Radio178981TrackInfoResultCallback(Radio178981 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	final Radio178981 radio;
	final AudioItem item;
}
