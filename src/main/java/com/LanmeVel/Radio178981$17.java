package com.LanmeVel;

/**
 * Fallback showing only the item's own title and description, with every other track field
 * cleared.
 */
final class Radio178981$17 implements Runnable
{
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio178981.access$5200(radio);
		Radio178981.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio178981.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	Radio178981$17(Radio178981 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	final Radio178981 radio;
	final AudioItem item;
}
