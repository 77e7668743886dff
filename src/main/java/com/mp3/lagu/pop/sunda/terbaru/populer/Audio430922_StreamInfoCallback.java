package com.mp3.lagu.pop.sunda.terbaru.populer;

/**
 * Forwards metadata results for one item to the activity.
 */
final class Audio430922_StreamInfoCallback
	implements StreamInfoTask.DownloadCallback
{
	
	final Audio430922 activity;
	final AudioItem item;
	
	Audio430922_StreamInfoCallback(Audio430922 onlineactivity, AudioItem audioitem)
	{
		super();
		activity = onlineactivity;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata) {
		activity.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String string, int previousAction) {
		// Only HTML fetched after action -3 or -1 is kept. Other fetches are dropped.
		if (previousAction == -3 || previousAction == -1) {
			activity.lastFetchedHtml = string;
		}
	}
}
