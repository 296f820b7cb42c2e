package com.LanmeVel;

final class Radio178978$16 implements TrackInfoCallback
{
  final Radio178978 this$0;
  final AudioItem val$item;

  Radio178978$16(Radio178978 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown last, after
    // showingTrackInfo is set.
    this.this$0.removeDialog(3);
    Radio178978.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result gives empty strings, not nulls, so later display code needs no null checks.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio178978.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio178978.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
