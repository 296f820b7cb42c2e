package com.LanmeVel;

/**
 * Listener that forwards fetched metadata for one item to its owner's track info display.
 */
final class Radio178985$15 implements TrackMetadataFetcher.Listener {

	Radio178985$15(Radio178985 radio, AudioItem item) {
		owner = radio;
		trackItem = item;
	}

	@Override
	public final void onResult(TrackMetadata metadataBuffer) {
		Radio178985.showTrackInfo(owner, trackItem, metadataBuffer);
	}

	@Override
	public final void onAction(String lastBadHtml, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML on the owner. Other codes are
		// ignored.
		if(statusCode == -3 || statusCode == -1)
			owner.lastBadHtml = lastBadHtml;
	}

	final Radio178985 owner;
	final AudioItem trackItem;
}
