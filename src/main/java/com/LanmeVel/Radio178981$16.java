package com.LanmeVel;

final class Radio178981$16 implements LoadCallback
{
	@Override
	public final void onTrackInfoLoaded(TrackInfo result)
	{
		radio.removeDialog(3);
		Radio178981.access$5200(radio);
		
		// A null result clears artist, album and year so values from an earlier track are not
		// shown.
		if (result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
			
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoTitle = item.title;
		radio.trackInfoDescription = item.description;
		
		Radio178981.access$5000(radio);
		
		radio.showingTrackInfo = true;
		Radio178981.access$5400(radio);
		radio.showDialog(2);
	}
	
	Radio178981$16(Radio178981 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	final Radio178981 radio;
	final AudioItem item;
}
