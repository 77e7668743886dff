/*
 * Binds a StreamInfoTask download to one AudioItem. Metadata goes to showTrackInfo with that item,
 * and error HTML goes to lastFetchedHtml.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio430922_StreamInfoCallback
	implements StreamInfoTask.DownloadCallback
{
	
	final Audio430922 activity;
	final AudioItem item;
	
	Audio430922_StreamInfoCallback(Audio430922 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// The captured item goes along with the metadata, so the activity matches each result to
		// its item.
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int previousAction) {
		// Only HTML fetched after action -3 or -1 is kept. Other fetches are dropped.
		if (previousAction == -3 || previousAction == -1) {
			activity.lastFetchedHtml = html;
		}
	}
}
