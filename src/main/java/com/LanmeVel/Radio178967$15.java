package com.LanmeVel;

final class Radio178967$15 implements TrackInfoLoader.ResultListener
{
    public final void onResult(final LoadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	public final void onFailure(final String rawHTML, final int exceptionCode)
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
	}

	final AudioItem item;

	final Radio178967 outer;
	
	Radio178967$15(final Radio178967 a0, final AudioItem a1)
	{
		super();
		outer = a0;
		item = a1;
		return;
	}
}
