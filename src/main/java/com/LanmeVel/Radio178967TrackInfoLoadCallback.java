/*
 * Receives loaded tags for the captured item and copies them into the outer activity's track info
 * fields, then shows dialog 2 after removing dialog 3.
 */
package com.LanmeVel;

final class Radio178967TrackInfoLoadCallback implements TrackInfoTask.Listener
{
    public final void onTrackInfo(final String title, final String artist,
			final String album, final String year)
	{
		outer.removeDialog(3);
		// title must be non-null. An empty title falls back to item.title.
		outer.trackInfoTitle = title.length() > 0 ? title : item.title;
		outer.trackInfoArtist = artist;
		outer.trackInfoAlbum = album;
		outer.trackInfoYear = year;
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}

	final AudioItem item;

	final Radio178967 outer;
	
	Radio178967TrackInfoLoadCallback(final Radio178967 a0, final AudioItem a1)
	{
		super();
		outer = a0;
		item = a1;
		return;
	}
}
