package com.mp3.lagu.pop.sunda.terbaru.populer;

final class Audio430922$18
	implements Runnable
{

	final Audio430922 activity;
	final AudioItem item;

	Audio430922$18(Audio430922 onlineactivity, AudioItem audioitem)
	{
		super();
		activity = onlineactivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description. Every other field is blanked
		// so nothing from an earlier item remains.
		activity.removeDialog(3);
		Audio430922.access$5300(activity);
		Audio430922.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio430922.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
