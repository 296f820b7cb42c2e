/*
 * Receives a remote info result for one audio item: success hands the stats to the owner to show;
 * an error clears the owner's track info state and shows the failure toast.
 */
package com.LanmeVel;

final class TrackDownloadListener implements RemoteInfoTask.ResultCallback {
		final Radio178966 owner;
		final AudioItem item;

		TrackDownloadListener(
				final Radio178966 owner,
				final AudioItem item
			) {
			this.owner = owner;
			this.item	= item;
		}

		@Override
		public final void onResult(final ListenerStats result) {
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onError(
				final String partialResult,
				final int errorCode
			) {
			// The partial result is kept in lastBadHtml only for codes -3 and -1; other codes
			// leave it unchanged.
			if (errorCode == -3 || errorCode == -1) {
				owner.lastBadHtml = partialResult;
			}
			owner.clearTrackInfoState();
			new Radio178966UnableToGetTrackInfoRunnable(owner).run();
		}
	}
