/*
 * Listener that receives the tags loaded for one AudioItem and puts them into the owning
 * Radio178963. It clears the old info, fills the track info fields, refreshes the views and
 * playback UI, and then shows dialog 2 in place of dialog 3.
 */
package com.LanmeVel;

final class Radio178963TrackInfoLoadCallback implements TrackInfoTask.Listener {
    final /* synthetic */ Radio178963 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Radio178963TrackInfoLoadCallback(Radio178963 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Runs when tag loading completes. A missing tag comes as an empty string.
     */
    @Override
    public final void onTrackInfo(final String tagTitle, final String artist, final String album,
            final String year) {
    	this.this$0.removeDialog(3);
    	// The old info is cleared first, and every track info field is then assigned again below.
    	this.this$0.clearTrackInfo();
        // An empty tag title falls back to the item's own title, so a title of length 0 shows
        // val$item.title.
        this.this$0.trackInfoTitle = tagTitle.length() > 0 ? tagTitle : val$item.title;
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshPlaybackUi();
		this.this$0.showDialog(2);
    }
}
