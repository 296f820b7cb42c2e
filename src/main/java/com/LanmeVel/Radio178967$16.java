package com.LanmeVel;

final class Radio178967$16 implements TrackInfoCallback
{
    public final void onLoaded(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		com.LanmeVel.Radio178967.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// A null result clears artist, album and year so dialog 2 doesn't show values left from an
		// earlier item.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		com.LanmeVel.Radio178967.access$5000(outer);
		outer.showingTrackInfo = true;
		com.LanmeVel.Radio178967.access$5400(outer);
		outer.showDialog(2);
		return;
	}

	final AudioItem item;

	final Radio178967 outer;
	
	Radio178967$16(final Radio178967 a0, final AudioItem a1)
	{
		super();
		outer = a0;
		item = a1;
		return;
	}
}
