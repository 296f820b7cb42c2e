/*
 * Runnable that ends Radio178978's lookup by clearing trackInfoTask and gettingTrackInfoItem. It
 * shows dialog 2 with the item's title and description, empty tag fields and trackInfoScrollY at
 * zero.
 */
package com.LanmeVel;

final class Radio178978ShowTrackInfoRunnable
  implements Runnable
{
  final Radio178978 this$0;
  final AudioItem val$item;

  Radio178978ShowTrackInfoRunnable(Radio178978 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the lookup fields are cleared and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.gettingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
