/*
 * Runnable that shows dialog 2 for Radio178967 using only the item's title and description. The
 * other track fields are blanked after dialog 3 is removed.
 */
package com.LanmeVel;

final class Radio178967ShowTrackInfoRunnable implements Runnable
{
    public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}

	final AudioItem item;

	final Radio178967 outer;
	
	Radio178967ShowTrackInfoRunnable(final Radio178967 a0, final AudioItem a1)
	{
		super();
		outer = a0;
		item = a1;
		return;
	}
}
