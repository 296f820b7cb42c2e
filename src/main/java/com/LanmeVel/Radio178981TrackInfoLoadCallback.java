/*
 * Receives the track lookup result for one captured item and writes the radio's track info fields.
 * It resets the scroll position, clears the task and the pending item, and then opens dialog 2.
 */
package com.LanmeVel;

final class Radio178981TrackInfoLoadCallback implements TrackInfoTask.Listener
{
	@Override
	public final void onTrackInfo(String title, String artist, String album, String year)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		
		// A null result clears artist, album and year so values from an earlier track are not
		// shown.
		if (artist != null)
		{
			radio.trackInfoArtist = artist;
			radio.trackInfoAlbum = album;
			radio.trackInfoYear = year;
			
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			
		}
		
		radio.trackInfoShoutcast = "";
		// Here the title is set after the other fields. An empty lookup title uses the item's
		// title instead.
		radio.trackInfoTitle = title.length() > 0 ? title : item.title;
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
		radio.pendingInfoItem = null;
		radio.showDialog(2);
	}
	
	Radio178981TrackInfoLoadCallback(Radio178981 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	final Radio178981 radio;
	final AudioItem item;
}
