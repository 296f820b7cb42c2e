/*
 * Forwards a remote info task's outcome to the owner: a result goes to showTrackInfo, and an error
 * clears the task state and reports the failure.
 */
package com.LanmeVel;

final class Radio178975TrackInfoResultCallback implements RemoteInfoTask.ResultCallback
{
	final Radio178975 owner;

	final AudioItem item;

	Radio178975TrackInfoResultCallback(Radio178975 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorHtml, int errorCode)
	{
		// Only codes -3 and -1 overwrite lastBadHtml; other codes keep its earlier value.
		if (errorCode == -3
				|| errorCode == -1)
		{
			owner.lastBadHtml = errorHtml;
		}
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		new Radio178975TrackInfoErrorRunnable(owner).run();
	}
}
