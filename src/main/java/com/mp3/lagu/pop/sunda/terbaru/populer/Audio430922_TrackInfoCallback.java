package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430922_TrackInfoCallback
	implements TrackInfoCallback
{

	final Audio430922 activity;
	final AudioItem item;
	Audio430922_TrackInfoCallback(Audio430922 onlineactivity, AudioItem audioitem)
	{
		super();
		activity = onlineactivity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 opens. A null result clears artist, album and year,
		// so no values from an earlier item show.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
