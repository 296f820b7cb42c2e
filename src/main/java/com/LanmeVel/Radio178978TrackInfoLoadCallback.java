/*
 * Listener that stores the loaded tags for one AudioItem in Radio178978. It clears trackInfoTask
 * first and gettingTrackInfoItem last, and then replaces dialog 3 with dialog 2.
 */
package com.LanmeVel;

final class Radio178978TrackInfoLoadCallback implements TrackInfoTask.Listener
{
  final Radio178978 this$0;
  final AudioItem val$item;

  Radio178978TrackInfoLoadCallback(Radio178978 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(String title, String artist, String album, String year)
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    // The title must be non-null; an empty one uses val$item.title instead.
    this.this$0.trackInfoTitle = title.length() > 0 ? title : this.val$item.title;
    // A null artist blanks artist, album and year together. Otherwise album and year are taken
    // exactly as passed, even if they are null.
    if (artist != null)
    {
      this.this$0.trackInfoArtist = artist;
      this.this$0.trackInfoAlbum = album;
      this.this$0.trackInfoYear = year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.gettingTrackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
