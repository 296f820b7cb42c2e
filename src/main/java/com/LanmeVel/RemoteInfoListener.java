package com.LanmeVel;

/**
 * Forwards remote listener stats to the owner for the given item.
 */
final class RemoteInfoListener implements RemoteInfoTask.ResultCallback
{
	final Radio178970 owner;
	final AudioItem item;

	RemoteInfoListener(Radio178970 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats listenerStats)
	{
		owner.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(String error, int errorCode)
	{
		// Only these two codes keep the error text; other codes leave it unchanged.
		if ((errorCode == -3) || 
			(errorCode == -1))
			owner.lastBadHtml = error;
		owner.clearTrackInfo();
		new UnableToGetInfoTask(owner).run();
	}
}
