/*
 * Turns the result of a tag lookup for one AudioItem into Audio430922's track-info fields, then
 * shows DIALOG_TRACK_INFO.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430922_TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio430922 activity;
	final AudioItem item;
	Audio430922_TrackInfoCallback(Audio430922 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed before the info dialog opens. A null result clears artist, album and year,
		// so no values from an earlier item show.
		activity.removeDialog(Audio430922.DIALOG_GETTING_TRACK_INFO);
		// Clearing pendingTask and pendingItem marks the lookup as finished.
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This path never fills shoutcast; title and description always come from the item,
		// whatever the lookup returned.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll resets, so the dialog opens at the top of the new text.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio430922.DIALOG_TRACK_INFO);
	}
}
