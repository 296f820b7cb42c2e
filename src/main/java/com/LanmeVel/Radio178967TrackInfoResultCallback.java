/*
 * Routes a remote lookup for one captured item. A result goes to outer.showTrackInfo, while an
 * error clears trackInfoTask and runs the error runnable directly.
 */
package com.LanmeVel;

final class Radio178967TrackInfoResultCallback implements RemoteInfoTask.ResultCallback
{
    public final void onResult(final ListenerStats result)
	{
		outer.showTrackInfo(item, result);
	}

	public final void onError(final String rawHTML, final int exceptionCode)
	{
		// Code -3 falls through into -1, so both store the raw HTML; other codes are ignored.
		switch(exceptionCode)
		{
			case -3 : {}
			case -1 : 
			{
				outer.lastBadHtml = rawHTML;
				break;
			}
			default : 
			{
				break;
			}
		}
		// Cleared on every error code, before the toast is shown.
		outer.trackInfoTask = null;
		new Radio178967TrackInfoErrorRunnable(outer).run();
	}

	final AudioItem item;

	final Radio178967 outer;
	
	Radio178967TrackInfoResultCallback(final Radio178967 a0, final AudioItem a1)
	{
		super();
		outer = a0;
		item = a1;
		return;
	}
}
